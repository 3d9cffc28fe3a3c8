package com.brinetix;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusicKeybindsTest {
    @TempDir
    Path gameDir;

    @Test
    void volumeKeysStepByTenWithinBounds() throws Exception {
        try (GameClient client = new GameClient(gameDir)) {
            client.type("/music volume 145");
            client.type("key.simplemusicplayer.volume_up");
            client.await("Volume: 150%");
            client.type("/music volume 5");
            client.type("key.simplemusicplayer.volume_down");
            client.await("Volume: 0%");
        }
    }

    @Test
    void skipKeyWhileIdleSaysNothingIsPlaying() throws Exception {
        try (GameClient client = new GameClient(gameDir)) {
            client.type("key.simplemusicplayer.skip");
            client.await("[Music] Nothing is playing.");
        }
    }
}
