package com.brinetix;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common initialization and shared state.
 */
public class BrineTixCommon {
    public static final String MOD_ID = "simplemusicplayer";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Null until init runs, so getMusicPlayer returns null before then.
     */
    private static LocalMusicPlayer musicPlayer;

    /**
     * Called by the loader entrypoint BEFORE registering commands/keybinds.
     * @param messageCallback   sends chat messages to the player
     * @param gameDir           Minecraft game directory
     */
    public static void init(Consumer<String> messageCallback, Path gameDir) {
        LOGGER.info("[Simple Music Player] Initializing...");

        // Built here so that callers that run after init get a non-null player from
        // getMusicPlayer.
        musicPlayer = new LocalMusicPlayer(messageCallback, gameDir);

        LOGGER.info("[Simple Music Player] Ready. Type /music help in-game.");
    }

    /** Called to stop audio when the game exits. */
    public static void shutdown() {
        LOGGER.info("[Simple Music Player] Shutting down audio...");
        // Skips the player when init never ran, so shutdown can be called at any point.
        if (musicPlayer != null) {
            musicPlayer.shutdown();
        }
    }

    public static LocalMusicPlayer getMusicPlayer() { return musicPlayer; }
}
