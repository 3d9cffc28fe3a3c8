/*
 * Checks the chat replies of the /music commands: help, status, volume bounds, idle refusals,
 * search without a network, the numbered local listing, tab completion, unknown names and
 * downloading. Each test starts its own client in a temporary game folder and kills it afterwards.
 * Downloads are served from a local HTTP server.
 */
package com.brinetix.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinetix.GameClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusicCommandTest {
    @TempDir
    Path gameDir;
    GameClient client;

    @BeforeEach
    void start() throws Exception {
        client = new GameClient(gameDir);
    }

    @AfterEach
    void stop() throws Exception {
        client.close();
    }

    @Test
    void helpShowsTheMenu() throws Exception {
        client.type("/music help");
        client.await("=== Simple Music Player ===");
        client.await("/music local list");
    }

    @Test
    void bareMusicShowsTheStatus() throws Exception {
        client.type("/music");
        client.await("[Music] Nothing playing. Use /music play <song>.");
    }

    @Test
    void volumeIsSetAndShownAndTheParserRefusesOutOfRange() throws Exception {
        client.type("/music volume 40");
        client.await("Volume set to 40%");
        client.type("/music volume 200");
        // 200 is refused by the integer argument's own upper bound of 150, so the earlier 40 stays
        // in force, as the next reply shows.
        client.await("Integer must not be more than 150, found 200");
        client.type("/music volume");
        client.await("Current volume: 40%");
    }

    @Test
    void idleTransportCommandsRefuse() throws Exception {
        client.type("/music skip");
        client.await("Nothing is playing.");
        client.type("/music resume");
        client.await("Not paused.");
    }

    @Test
    void searchWithoutInternetSaysSo() throws Exception {
        // Words that are not a URL start a search, which has to report that there is no network in
        // the test.
        client.type("/music play some words");
        client.await("Searching: some words...");
        // await returns the whole chat line, so this compares the full text, [Music] prefix
        // included.
        assertEquals("[Music] No internet connection. Check your network and try again.",
                client.await("No internet connection."));
    }

    @Test
    void localListsTheFolderNumbered() throws Exception {
        // No file exists at the first listing, yet createFile below needs the folder to exist, so
        // the client must have made it by then.
        client.type("/music local");
        client.await("No local tracks found.");
        Files.createFile(gameDir.resolve("simplemusicplayer/a.wav"));
        Files.createFile(gameDir.resolve("simplemusicplayer/B.wav"));
        client.type("/music local");
        client.await("Local tracks (2) in simplemusicplayer/:");
        // B.wav comes before a.wav, the order a case-sensitive sort gives, since uppercase letters
        // sort before lowercase.
        assertEquals("  1. B.wav", client.await("1."));
        assertEquals("  2. a.wav", client.await("2."));
    }

    @Test
    void tabCompletesLocalNamesWithoutExtensionIgnoringCase() throws Exception {
        Files.createDirectories(gameDir.resolve("simplemusicplayer"));
        Files.createFile(gameDir.resolve("simplemusicplayer/a.wav"));
        Files.createFile(gameDir.resolve("simplemusicplayer/B.wav"));
        // The tab asks for completions of b, which must still match B.wav, offered without its
        // extension.
        client.type("/music local b\t");
        // The status reply of this bare /music marks the end of the completion output, and the
        // indented line before it is the suggestion.
        client.type("/music");
        assertEquals("  B", client.await("  "));
        client.await("Nothing playing.");
    }

    @Test
    void unknownLocalNameIsRefused() throws Exception {
        client.type("/music local nosuch");
        client.await("No local track named 'nosuch' found.");
    }

    @Test
    void downloadWritesAWavThatLocalPlays() throws Exception {
        // Half of a WAV file fails to decode, and no partial Unknown_title.wav may be left behind.
        byte[] cut = GameClient.wav(44100, 2, 2);
        client.type("/music download " + GameClient.serve("cut.wav", Arrays.copyOf(cut, cut.length / 2)));
        client.await("Download failed: Something went wrong when decoding the track.");
        assertFalse(Files.exists(gameDir.resolve("simplemusicplayer/Unknown_title.wav")));
        String url = GameClient.serve("tone.wav", GameClient.wav(44100, 2, 1));
        long start = System.currentTimeMillis();
        client.type("/music download " + url);
        client.await("Downloading: Unknown title [0:01]");
        // The download of a 1 s track must finish soon after the track has ended, and 10 s is the
        // limit allowed.
        client.await("Downloaded: Unknown_title.wav");
        assertTrue(System.currentTimeMillis() - start < 10_000, "done once the track has ended");
        client.await("Play with: /music local Unknown_title");
        byte[] wav = Files.readAllBytes(gameDir.resolve("simplemusicplayer/Unknown_title.wav"));
        // A RIFF header and more than 170,000 bytes after the 44-byte header are expected: one
        // second at 44100 Hz, 2 channels and 2 bytes a sample is 176,400 bytes.
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(wav, 4));
        assertTrue(wav.length > 44 + 170_000, "about a second of 44100 Hz stereo audio");
        // The saved file plays through /music local, named without its extension.
        client.type("/music local Unknown_title");
        client.await("Playing local: Unknown_title.wav");
        assertTrue(client.loudestOver(300) > 4000);
    }
}
