/*
 * Builds the client-side /music Brigadier tree and registers it through Fabric's client command
 * callback. Each node is bound to one MusicCommandHelper method and to the player passed in. Each
 * executes lambda reads its arguments, wraps the source's sendFeedback in a Consumer and returns
 * 1. Sub-commands that start lookups or playback (play, queue with a query, download, local with a
 * name) route feedback through the client's execute, so messages produced later on other threads
 * reach chat on the game thread; the rest call sendFeedback directly. The volume, queue and local
 * nodes each have an argument child and their own executes, so leaving out the argument runs a
 * listing or status action.
 */
package com.brinetix.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.brinetix.LocalMusicPlayer;
import com.brinetix.VolumeUtil;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * Registers the {@code /music} command tree.
 *
 * <p>The logic of each sub-command lives in {@link MusicCommandHelper}.
 */
public class MusicCommand {

    public static void register(LocalMusicPlayer player) {
        // The dispatcher comes from the callback, and the player reference is captured by every
        // lambda below, so all sub-commands act on the same instance.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(LiteralArgumentBuilder.<FabricClientCommandSource>literal("music")

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("play")
                            .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("query",
                                            StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        // greedyString takes the rest of the input, so a query
                                        // such as "lofi hip hop radio" arrives as one string with
                                        // its spaces.
                                        String query = StringArgumentType.getString(ctx, "query");
                                        FabricClientCommandSource source = ctx.getSource();
                                        // Feedback is scheduled with getClient().execute because
                                        // the helper may call it from a background thread; execute
                                        // queues the chat message onto the client thread.
                                        MusicCommandHelper.play(player, query,
                                                msg -> source.getClient().execute(
                                                        () -> source.sendFeedback(Component.literal(msg))));
                                        // Returning 1 reports success to Brigadier right away,
                                        // while the outcome of the lookup arrives later through
                                        // feedback.
                                        return 1;
                                    })))

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("stop")
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                // Direct sendFeedback is enough here because stop calls feedback
                                // once, synchronously, after player.stop returns.
                                MusicCommandHelper.stop(player, msg -> source.sendFeedback(Component.literal(msg)));
                                return 1;
                            }))

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("pause")
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                MusicCommandHelper.pause(player, msg -> source.sendFeedback(Component.literal(msg)));
                                return 1;
                            }))

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("resume")
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                MusicCommandHelper.resume(player, msg -> source.sendFeedback(Component.literal(msg)));
                                return 1;
                            }))

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("skip")
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                MusicCommandHelper.skip(player, msg -> source.sendFeedback(Component.literal(msg)));
                                return 1;
                            }))

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("volume")
                            .then(RequiredArgumentBuilder.<FabricClientCommandSource, Integer>argument("level",
                                            IntegerArgumentType.integer(VolumeUtil.MIN_VOLUME, VolumeUtil.MAX_VOLUME))
                                    .executes(ctx -> {
                                        // The IntegerArgumentType bounds make Brigadier reject a
                                        // value such as 200 before this lambda runs, so level is
                                        // within 0–150 here.
                                        int vol = IntegerArgumentType.getInteger(ctx, "level");
                                        FabricClientCommandSource source = ctx.getSource();
                                        MusicCommandHelper.setVolume(player, vol, msg -> source.sendFeedback(Component.literal(msg)));
                                        return 1;
                                    }))
                            .executes(ctx -> {
                                // This executes belongs to the volume literal itself, so a plain
                                // "/music volume" reports the current level instead of failing for
                                // a missing argument.
                                FabricClientCommandSource source = ctx.getSource();
                                MusicCommandHelper.getVolume(player, msg -> source.sendFeedback(Component.literal(msg)));
                                return 1;
                            }))

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("nowplaying")
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                MusicCommandHelper.nowPlaying(player, msg -> source.sendFeedback(Component.literal(msg)));
                                return 1;
                            }))

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("queue")
                            .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("query",
                                            StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        String query = StringArgumentType.getString(ctx, "query");
                                        FabricClientCommandSource source = ctx.getSource();
                                        // queueAdd also hands the query to player.play, so it uses
                                        // the same thread-scheduled feedback as play.
                                        MusicCommandHelper.queueAdd(player, query,
                                                msg -> source.getClient().execute(
                                                        () -> source.sendFeedback(Component.literal(msg))));
                                        return 1;
                                    }))
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                // A bare "/music queue" falls through to this listing.
                                MusicCommandHelper.queueList(player, msg -> source.sendFeedback(Component.literal(msg)));
                                return 1;
                            }))

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("download")
                            .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("query",
                                            StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        String query = StringArgumentType.getString(ctx, "query");
                                        FabricClientCommandSource source = ctx.getSource();
                                        // Download results come back through the player's
                                        // callback, so this feedback is also scheduled onto the
                                        // client thread.
                                        MusicCommandHelper.download(player, query,
                                                msg -> source.getClient().execute(
                                                        () -> source.sendFeedback(Component.literal(msg))));
                                        return 1;
                                    })))

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("local")
                            .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("list")
                                    .executes(ctx -> {
                                        FabricClientCommandSource source = ctx.getSource();
                                        // "/music local list" and a bare "/music local" both
                                        // produce the same listing.
                                        MusicCommandHelper.localList(player, msg -> source.sendFeedback(Component.literal(msg)));
                                        return 1;
                                    }))
                            .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("name",
                                            StringArgumentType.greedyString())
                                    .suggests((ctx, builder) -> {
                                        // remaining is the text typed so far for the name,
                                        // lowercased so that matching ignores case.
                                        String remaining = builder.getRemaining().toLowerCase();
                                        // Suggestions drop the part after the last dot, and
                                        // distinct merges duplicates: with "Song.mp3" and
                                        // "Song.ogg" present and "so" typed, a single suggestion
                                        // "Song" is offered. Names without a dot pass through
                                        // unchanged.
                                        player.listLocalTracks().stream()
                                                .map(t -> t.contains(".")
                                                        ? t.substring(0, t.lastIndexOf('.'))
                                                        : t)
                                                .distinct()
                                                .filter(t -> t.toLowerCase().startsWith(remaining))
                                                .forEach(builder::suggest);
                                        // The suggestions are built synchronously from
                                        // listLocalTracks, so the returned future is already
                                        // complete.
                                        return builder.buildFuture();
                                    })
                                    .executes(ctx -> {
                                        // The name may be the extension-less form offered by the
                                        // suggestions; turning it into a file is left to
                                        // playLocal.
                                        String name = StringArgumentType.getString(ctx, "name");
                                        FabricClientCommandSource source = ctx.getSource();
                                        MusicCommandHelper.local(player, name,
                                                msg -> source.getClient().execute(
                                                        () -> source.sendFeedback(Component.literal(msg))));
                                        return 1;
                                    }))
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                MusicCommandHelper.localList(player, msg -> source.sendFeedback(Component.literal(msg)));
                                return 1;
                            }))

                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("help")
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                // help takes only a feedback consumer because it reads no player
                                // state.
                                MusicCommandHelper.help(msg -> source.sendFeedback(Component.literal(msg)));
                                return 1;
                            }))

                    .executes(ctx -> {
                        FabricClientCommandSource source = ctx.getSource();
                        // This executes belongs to the root literal, so a bare "/music" prints a
                        // one-line status.
                        MusicCommandHelper.status(player, msg -> source.sendFeedback(Component.literal(msg)));
                        return 1;
                    })
            )
        );
    }
}
