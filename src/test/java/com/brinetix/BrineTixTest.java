/*
 * Starts a client, ends its input once one command has been answered, and checks the log for the
 * player's start and its audio shutdown.
 */
package com.brinetix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrineTixTest {
    @Test
    void endOfInputShutsTheAudioDown(@TempDir Path gameDir) throws Exception {
        try (GameClient client = new GameClient(gameDir)) {
            client.type("/music");
            client.await("Nothing playing.");
            String log = client.closeInput();
            assertTrue(log.contains("[Simple Music Player] Ready."), log);
            assertTrue(log.contains("[Simple Music Player] Shutting down audio..."), log);
        }
    }
}
