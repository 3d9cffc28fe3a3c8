/*
 * Builds the client command tree rooted at the literal music and turns each verb into a call on
 * MusicCommandHelper with the shared player and any parsed argument. Each handler passes a
 * consumer that queues sendFeedback through the source client's execute, so replies reach chat
 * through the client's task queue. Where a verb takes an optional argument, executes is attached
 * both to the argument node and to the literal itself. This gives the bare verb its own behaviour,
 * such as reporting the volume instead of setting it.
 */
package com.brinetix.fabric.commands;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.brinetix.LocalMusicPlayer;
import com.brinetix.commands.MusicCommandHelper;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

/**
 * Fabric implementation — registers all verbs via ClientCommandRegistrationCallback.
 * Delegates all logic to MusicCommandHelper.
 */
public final class FabricMusicCommand {

    /**
     * Holds only a static method; the private constructor blocks instances.
     */
    private FabricMusicCommand() {}

    /**
     * The player is captured by every handler and suggestion provider below and is only used when
     * a command runs or is completed, not while the tree is built.
     */
    public static void register(
            CommandDispatcher<FabricClientCommandSource> dispatcher,
            LocalMusicPlayer player) {

        // Each then adds a sibling verb under music; the executes on the root at the end handles
        // the command typed with no verb.
        dispatcher.register(literal("music")

            // /music play <query>
            .then(literal("play")
                .then(argument("query", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        // greedyString consumes the rest of the line, spaces included, so /music
                        // play some song name yields the query some song name.
                        String query = StringArgumentType.getString(ctx, "query");
                        FabricClientCommandSource src = ctx.getSource();
                        // Wrapping sendFeedback in execute queues each reply on the client,
                        // whichever thread the helper invokes the consumer from.
                        MusicCommandHelper.play(player, query,
                            msg -> src.getClient().execute(() ->
                                src.sendFeedback(class_2561.method_43470(msg))));
                        // Returning 1 reports success to Brigadier whatever the helper did;
                        // outcomes reach the player only as messages.
                        return 1;
                    })))

            // /music stop
            .then(literal("stop")
                .executes(ctx -> {
                    FabricClientCommandSource src = ctx.getSource();
                    MusicCommandHelper.stop(player, msg ->
                        src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                    return 1;
                }))

            // /music pause
            .then(literal("pause")
                .executes(ctx -> {
                    FabricClientCommandSource src = ctx.getSource();
                    MusicCommandHelper.pause(player, msg ->
                        src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                    return 1;
                }))

            // /music resume
            .then(literal("resume")
                .executes(ctx -> {
                    FabricClientCommandSource src = ctx.getSource();
                    MusicCommandHelper.resume(player, msg ->
                        src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                    return 1;
                }))

            // /music skip
            .then(literal("skip")
                .executes(ctx -> {
                    FabricClientCommandSource src = ctx.getSource();
                    MusicCommandHelper.skip(player, msg ->
                        src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                    return 1;
                }))

            // /music volume <level>
            .then(literal("volume")
                .then(argument("level", IntegerArgumentType.integer(0, 150))
                    .executes(ctx -> {
                        // The integer(0, 150) bound makes Brigadier reject out-of-range input
                        // while parsing, so /music volume 200 never reaches this handler and vol
                        // is always 0 to 150 here.
                        int vol = IntegerArgumentType.getInteger(ctx, "level");
                        FabricClientCommandSource src = ctx.getSource();
                        MusicCommandHelper.setVolume(player, vol, msg ->
                            src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                        return 1;
                    }))
                .executes(ctx -> {
                    // Reached for /music volume with no level: reports the current volume instead
                    // of changing it.
                    FabricClientCommandSource src = ctx.getSource();
                    MusicCommandHelper.getVolume(player, msg ->
                        src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                    return 1;
                }))

            // /music nowplaying
            .then(literal("nowplaying")
                .executes(ctx -> {
                    FabricClientCommandSource src = ctx.getSource();
                    MusicCommandHelper.nowPlaying(player, msg ->
                        src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                    return 1;
                }))

            // /music queue  (list or add)
            .then(literal("queue")
                .then(argument("query", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        // A query after queue adds a track; the greedy argument keeps spaces, as
                        // with play.
                        String query = StringArgumentType.getString(ctx, "query");
                        FabricClientCommandSource src = ctx.getSource();
                        MusicCommandHelper.queueAdd(player, query, msg ->
                            src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                        return 1;
                    }))
                .executes(ctx -> {
                    // Bare /music queue lists the queue rather than adding to it.
                    FabricClientCommandSource src = ctx.getSource();
                    MusicCommandHelper.queueList(player, msg ->
                        src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                    return 1;
                }))

            // /music download <query>
            .then(literal("download")
                .then(argument("query", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        // Download takes the same greedy query text as play and queue.
                        String query = StringArgumentType.getString(ctx, "query");
                        FabricClientCommandSource src = ctx.getSource();
                        MusicCommandHelper.download(player, query, msg ->
                            src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                        return 1;
                    })))

            // /music local [name]
            .then(literal("local")
                .then(literal("list")
                    .executes(ctx -> {
                        // The list literal and bare /music local both call localList.
                        FabricClientCommandSource src = ctx.getSource();
                        MusicCommandHelper.localList(player, msg ->
                            src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                        return 1;
                    }))
                .then(argument("name", StringArgumentType.greedyString())
                    .suggests((ctx, builder) -> {
                        // Suggestions are recomputed from listLocalTracks on every request: each
                        // name loses the text from its last dot, duplicates are dropped
                        // case-sensitively, and the rest are matched by lowercase prefix. For
                        // remaining ro, tracks Rock.mp3, rock.ogg and a.b.mp3 give Rock and rock,
                        // while a.b.mp3 becomes a.b and is filtered out.
                        String remaining = builder.getRemaining().toLowerCase();
                        player.listLocalTracks().stream()
                            .map(t -> t.contains(".") ? t.substring(0, t.lastIndexOf('.')) : t)
                            .distinct()
                            .filter(t -> t.toLowerCase().startsWith(remaining))
                            .forEach(builder::suggest);
                        // The builder already holds every match, so the returned future is already
                        // complete.
                        return builder.buildFuture();
                    })
                    .executes(ctx -> {
                        // The name is whatever the player typed, not necessarily a suggestion;
                        // resolving it to a track is up to MusicCommandHelper.local.
                        String name = StringArgumentType.getString(ctx, "name");
                        FabricClientCommandSource src = ctx.getSource();
                        MusicCommandHelper.local(player, name, msg ->
                            src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                        return 1;
                    }))
                .executes(ctx -> {
                    FabricClientCommandSource src = ctx.getSource();
                    MusicCommandHelper.localList(player, msg ->
                        src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                    return 1;
                }))

            // /music help
            .then(literal("help")
                .executes(ctx -> {
                    // help is the only handler that does not take the player.
                    FabricClientCommandSource src = ctx.getSource();
                    MusicCommandHelper.help(msg ->
                        src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                    return 1;
                }))

            // /music  (status)
            .executes(ctx -> {
                // Reached for /music alone: shows the player's status.
                FabricClientCommandSource src = ctx.getSource();
                MusicCommandHelper.status(player, msg ->
                    src.getClient().execute(() -> src.sendFeedback(class_2561.method_43470(msg))));
                return 1;
            })
        );
    }
}
