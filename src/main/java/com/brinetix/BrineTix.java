package com.brinetix;

import com.brinetix.commands.MusicCommand;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple Music Player — Fabric client mod.
 *
 * Plays audio from YouTube, SoundCloud, direct audio URLs or local files.
 *
 * Commands (client-side):
 *   /music play <song or url>   — search & play
 *   /music stop                 — stop playback
 *   /music pause                — pause current track
 *   /music resume               — resume paused track
 *   /music skip                 — skip current track
 *   /music volume <0-150>       — set volume
 *   /music volume               — show current volume
 *   /music local                — list local tracks
 *   /music local <n>            — play a local file
 *   /music queue <url>          — add to queue
 *   /music queue                — list queue
 *   /music nowplaying           — show current track info
 *   /music download <url>       — download only (no play)
 *   /music help                 — show help
 *
 * Keybinds (rebindable in Controls > Simple Music Player):
 *   Pause/Resume  — default: unbound (set your own in Controls)
 *   Stop          — default: unbound
 *   Skip          — default: unbound
 *   Volume Up     — default: unbound
 *   Volume Down   — default: unbound
 *
 * Audio files saved to: .minecraft/simplemusicplayer/
 */
public class BrineTix implements ClientModInitializer {

    /**
     * Also used as the logger name and the keybind category namespace; translation keys elsewhere
     * spell out the same string.
     */
    public static final String MOD_ID = "simplemusicplayer";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Shared player instance — set in onInitializeClient(). */
    private static LocalMusicPlayer musicPlayer;

    @Override
    public void onInitializeClient() {
        LOGGER.info("[Simple Music Player] Initializing...");

        // The player may report from a background thread, so each message is handed to the client
        // thread. The null check runs there because the world may be gone by then, in which case
        // the message is dropped.
        musicPlayer = new LocalMusicPlayer(msg -> {
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> {
                if (mc.player != null) {
                    mc.player.sendSystemMessage(Component.literal(msg));
                }
            });
        }, FabricLoader.getInstance().getGameDir());

        // Commands and keybinds share this one player instance, so state changed by either is seen
        // by both.
        MusicCommand.register(musicPlayer);
        MusicKeybinds.register(musicPlayer);

        // Releases the player's audio resources when the client closes.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            LOGGER.info("[Simple Music Player] Shutting down audio...");
            musicPlayer.shutdown();
        });

        LOGGER.info("[Simple Music Player] Ready. Type /music help in-game.");
    }

    public static LocalMusicPlayer getMusicPlayer() {
        return musicPlayer;
    }
}
