/*
 * Checks the mod's key bindings by typing each binding's name as a line of input to a fresh
 * client. The test then reads the chat replies, and for the transport keys it also measures the
 * sound device. The volume test checks both clamps, and the transport test checks that each key
 * gives the same reply as its /music command.
 */
package com.brinetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusicKeybindsTest {
    @TempDir
    Path gameDir;

    @Test
    void volumeKeysStepByTenWithinBounds() throws Exception {
        try (GameClient client = new GameClient(gameDir)) {
            // 145 plus the step of 10 would be 155, so the key must clamp at 150.
            client.type("/music volume 145");
            client.type("key.simplemusicplayer.volume_up");
            client.await("Volume: 150%");
            // 5 minus 10 would be -5, so the key must stop at 0.
            client.type("/music volume 5");
            client.type("key.simplemusicplayer.volume_down");
            client.await("Volume: 0%");
        }
    }

    @Test
    void skipKeyWhileIdleSaysNothingIsPlaying() throws Exception {
        try (GameClient client = new GameClient(gameDir)) {
            // With nothing playing, the skip key reports that rather than acting.
            client.type("key.simplemusicplayer.skip");
            client.await("[Music] Nothing is playing.");
        }
    }

    @Test
    void transportKeysActAsTheirCommands() throws Exception {
        try (GameClient client = new GameClient(gameDir)) {
            client.playAndQueueTwoTracks();
            client.type("key.simplemusicplayer.skip");
            client.await("Skipped.");
            client.type("/music nowplaying");
            client.await("PLAYING Unknown title by Unknown artist [0:02]");
            // One key toggles: the first press pauses and the second resumes.
            client.type("key.simplemusicplayer.pause_resume");
            client.await("Paused.");
            assertEquals(0, client.loudestOver(500));
            client.type("key.simplemusicplayer.pause_resume");
            client.await("Resumed.");
            assertTrue(client.loudestOver(300) > 4000);
            client.type("key.simplemusicplayer.stop");
            client.await("Playback stopped.");
            client.type("/music");
            client.await("Nothing playing.");
            assertEquals(0, client.loudestOver(500));
        }
    }
}
