/*
 * Checks end to end what reaches the sound device. Each test starts a client in a temporary game
 * folder that already holds a 3 s stereo tone.wav. It drives the client with /music commands typed
 * into chat, waits for the chat replies, and then measures the loudest sample written to
 * sound-device.pcm. Streamed tracks come from a local HTTP server, so no network is needed, and
 * local tracks come from the simplemusicplayer folder. Above 4000, half the tone's peak, counts as
 * heard, and exactly 0 counts as silence.
 */
package com.brinetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the sound device gets; the test tones peak at 8000, and the volume starts at 80. */
class LocalMusicPlayerTest {
    @TempDir
    Path gameDir;
    GameClient client;

    @BeforeEach
    void start() throws Exception {
        // The folder and tone are written before the client starts, so the tone is there whenever
        // a test asks for it.
        Files.createDirectories(gameDir.resolve("simplemusicplayer"));
        Files.write(gameDir.resolve("simplemusicplayer/tone.wav"), GameClient.wav(44100, 2, 3));
        client = new GameClient(gameDir);
    }

    @AfterEach
    void stop() throws Exception {
        // Kills the client process even when a test failed midway, so no client outlives its test.
        client.close();
    }

    @Test
    void playedUrlIsHeardAtOnce() throws Exception {
        client.type("/music play " + GameClient.serve("a.wav", GameClient.wav(44100, 2, 3)));
        client.await("Searching: http://127.0.0.1:");
        // Served WAVs carry no title or artist tags, hence the Unknown placeholders, and 3 s of
        // audio shows as [0:03].
        client.await("Queued: Unknown title by Unknown artist [0:03]");
        // At the starting volume of 80 the 8000 peak comes out near 6400, so more than 4000 holds
        // only while the tone is really playing.
        assertTrue(client.loudestOver(300) > 4000);
    }

    @Test
    void queuedTrackIsListedAndStartsWhenTheFirstEnds() throws Exception {
        // A 1 s track plays first and a 3 s one is queued behind it, so the durations in the
        // status lines tell them apart.
        client.type("/music play " + GameClient.serve("a.wav", GameClient.wav(44100, 2, 1)));
        client.await("Queued: Unknown title by Unknown artist [0:01]");
        client.type("/music queue " + GameClient.serve("b.wav", GameClient.wav(44100, 2, 3)));
        client.await("Queued: Unknown title by Unknown artist [0:03]");
        client.type("/music queue");
        client.await("Queue (1 track(s)):");
        client.await("1. Unknown title - Unknown artist");
        client.type("/music nowplaying");
        client.await("PLAYING Unknown title by Unknown artist [0:01]");
        client.await("Queue: 1 track(s)");
        // 1.5 s is past the end of the 1 s track, so the second track must have started on its own
        // and left the queue empty.
        Thread.sleep(1500);
        client.type("/music nowplaying");
        client.await("PLAYING Unknown title by Unknown artist [0:03]");
        client.await("Queue: 0 track(s)");
        assertTrue(client.loudestOver(300) > 4000);
    }

    @Test
    void skipStartsTheNextAtOnce() throws Exception {
        // Leaves a 3 s track playing and a 2 s one queued, so after the skip the current track
        // must be the 2 s one.
        client.playAndQueueTwoTracks();
        client.type("/music skip");
        client.await("Skipped.");
        client.type("/music nowplaying");
        client.await("PLAYING Unknown title by Unknown artist [0:02]");
        client.await("Queue: 0 track(s)");
    }

    @Test
    void pauseHoldsBackWhatIsHeardAndResumeLetsItGoOn() throws Exception {
        String url = GameClient.serve("a.wav", GameClient.wav(44100, 2, 3));
        // The same pause and resume checks run once for a streamed URL and once for the local
        // tone, so both kinds of source are covered.
        for (String play : new String[] {"/music play " + url, "/music local tone"}) {
            client.type(play);
            client.await(play.contains("local") ? "Playing local: tone.wav" : "Queued:");
            client.type("/music pause");
            client.await("Paused.");
            // Nothing at all may reach the device while paused; loudestOver ignores the first 100
            // ms, which may already be on its way.
            assertEquals(0, client.loudestOver(500));
            client.type("/music nowplaying");
            client.await("PAUSED");
            client.type("/music resume");
            client.await("Resumed.");
            assertTrue(client.loudestOver(300) > 4000, play);
        }
    }

    @Test
    void stopEndsWhatIsHeardAndEmptiesTheQueue() throws Exception {
        // Stop must both silence the current track and drop the queued one.
        client.playAndQueueTwoTracks();
        client.type("/music stop");
        client.await("Playback stopped.");
        client.type("/music queue");
        client.await("Queue is empty.");
        assertEquals(0, client.loudestOver(500));
        // The same check is repeated for a local track, after which the bare status must report
        // idle.
        client.type("/music local tone");
        client.await("Playing local: tone.wav");
        client.type("/music stop");
        client.await("Playback stopped.");
        client.type("/music");
        client.await("Nothing playing.");
        assertEquals(0, client.loudestOver(500));
    }

    @Test
    void volumeFiftyHalvesALocalWav() throws Exception {
        // Volume 100 comes first so that 50 is an exact half: about 8000 at full, so about 4000 is
        // expected.
        client.type("/music volume 100");
        client.type("/music local tone");
        client.await("Playing local: tone.wav");
        int full = client.loudestOver(400);
        client.type("/music volume 50");
        client.await("Volume set to 50%");
        // The delta of 2 allows for rounding when samples are scaled.
        assertEquals(full / 2.0, client.loudestOver(400), 2);
    }

    @Test
    void localPlaysA22050HzMonoWav() throws Exception {
        Files.write(gameDir.resolve("simplemusicplayer/mono.wav"), GameClient.wav(22050, 1, 3));
        client.type("/music local mono");
        client.await("Playing local: mono.wav");
        client.type("/music nowplaying");
        client.await("PLAYING mono.wav [LOCAL]");
        // The mono 22050 Hz file must play at the same level as stereo: 8000 at volume 80 gives
        // 6400, with 100 of slack. Local tracks show [LOCAL] in place of a title and duration.
        assertEquals(6400, client.loudestOver(400), 100);
    }
}
