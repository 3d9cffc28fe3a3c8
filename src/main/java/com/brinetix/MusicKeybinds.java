/*
 * Creates five key mappings under one mod category, all with no default key, and polls them once
 * per client tick to drive the shared LocalMusicPlayer. register is the entry point: it fills the
 * static KeyMapping fields through registerKeybinds before installing the tick listener that reads
 * them. On each tick the listener drains every queued press of each key in a fixed order
 * (pause/resume, stop, skip, volume up, volume down) and reports each result in chat.
 */
package com.brinetix;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Registers and handles the music control keybindings.
 * Keys can be remapped in Minecraft's in-game Controls menu (Options → Controls → Key Binds).
 *
 * Default bindings:
 *   Pause / Resume — unbound (set yours in Controls)
 *   Stop           — unbound
 *   Skip           — unbound
 *   Volume Up      — unbound
 *   Volume Down    — unbound
 */
public class MusicKeybinds {

    /**
     * The category is registered under the mod id, so all five bindings appear together in the
     * Controls screen.
     */
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(BrineTix.MOD_ID, "category"));

    private static final String PREFIX = "§b[Music] ";

    public static KeyMapping KEY_PAUSE_RESUME;
    public static KeyMapping KEY_STOP;
    public static KeyMapping KEY_SKIP;
    public static KeyMapping KEY_VOLUME_UP;
    public static KeyMapping KEY_VOLUME_DOWN;

    /**
     * InputConstants.UNKNOWN leaves each mapping without a default key. The static fields keep the
     * registered mappings that the tick handler polls.
     */
    public static void registerKeybinds() {
        KEY_PAUSE_RESUME = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.simplemusicplayer.pause_resume",
                        InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY));
        KEY_STOP = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.simplemusicplayer.stop",
                        InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY));
        KEY_SKIP = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.simplemusicplayer.skip",
                        InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY));
        KEY_VOLUME_UP = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.simplemusicplayer.volume_up",
                        InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY));
        KEY_VOLUME_DOWN = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.simplemusicplayer.volume_down",
                        InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY));

        BrineTix.LOGGER.info("[Simple Music Player] Keybindings registered successfully!");
    }

    public static void register(LocalMusicPlayer player) {
        registerKeybinds();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no player, for example on the title screen, the handler returns before any
            // consumeClick, so presses are not consumed during that tick.
            if (client.player == null) return;

            // The null guards cover any tick that runs before registerKeybinds has assigned the
            // fields.
            if (KEY_PAUSE_RESUME != null) {
                // The while loop handles every press queued since the last tick, so two presses in
                // one tick toggle twice and send two messages.
                while (KEY_PAUSE_RESUME.consumeClick()) {
                    // When nothing is playing or paused, presses are still consumed but have no
                    // effect.
                    if (player.isPlaying() || player.isPaused()) {
                        // The new state is the opposite of the current one, so a paused track
                        // resumes and a playing one pauses.
                        boolean nowPaused = !player.isPaused();
                        player.setPaused(nowPaused);
                        sendMsg(client, nowPaused ? PREFIX + "§ePaused." : PREFIX + "§aResumed.");
                    }
                }
            }
            if (KEY_STOP != null) {
                while (KEY_STOP.consumeClick()) {
                    player.stop();
                    sendMsg(client, PREFIX + "§cPlayback stopped.");
                }
            }
            if (KEY_SKIP != null) {
                while (KEY_SKIP.consumeClick()) {
                    // Skip acts only while playing; otherwise the press only produces a notice.
                    if (player.isPlaying()) {
                        player.skip();
                        sendMsg(client, PREFIX + "§7Skipped.");
                    } else {
                        sendMsg(client, PREFIX + "§7Nothing is playing.");
                    }
                }
            }
            if (KEY_VOLUME_UP != null) {
                while (KEY_VOLUME_UP.consumeClick()) {
                    // Steps of 10 are clamped to 0–150, so 145 becomes 150, and a further press
                    // stays at 150 but still reports it.
                    int vol = VolumeUtil.clamp(player.getVolume() + 10);
                    player.setVolume(vol);
                    sendMsg(client, PREFIX + "§7Volume: §e" + vol + "%");
                }
            }
            if (KEY_VOLUME_DOWN != null) {
                while (KEY_VOLUME_DOWN.consumeClick()) {
                    // Going down from 5 clamps to 0 rather than -5.
                    int vol = VolumeUtil.clamp(player.getVolume() - 10);
                    player.setVolume(vol);
                    sendMsg(client, PREFIX + "§7Volume: §e" + vol + "%");
                }
            }
        });
    }

    /**
     * Messages are posted without scheduling because tick callbacks already run on the client
     * thread.
     */
    private static void sendMsg(Minecraft client, String msg) {
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal(msg));
        }
    }
}
