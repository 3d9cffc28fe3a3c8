package com.brinetix;

import com.sedmelluq.discord.lavaplayer.container.MediaContainerRegistry;
import com.sedmelluq.discord.lavaplayer.format.StandardAudioDataFormats;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManagers;
import com.sedmelluq.discord.lavaplayer.source.bandcamp.BandcampAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.beam.BeamAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.getyarn.GetyarnAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.nico.NicoAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.vimeo.VimeoAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.yamusic.YandexMusicAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackState;
import com.sedmelluq.discord.lavaplayer.track.InternalAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioTrackExecutor;

import dev.lavalink.youtube.YoutubeAudioSourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The constructor opens the output path at once, so each instance runs one output thread until
 * shutdown() is called.
 */
public class LocalMusicPlayer {

    private final AudioPlayerManager playerManager;
    private final AudioPlayer audioPlayer;
    private final TrackScheduler trackScheduler;
    /**
     * Set once by startAudioOutput(); shutdown() interrupts it and waits for it.
     */
    private Thread audioThread;
    /**
     * Java Sound stream, already converted to the line's format, that the output thread plays
     * whenever the LavaPlayer player gives no frame; null means there is no fallback. It is
     * swapped with atomic operations so that whichever of the output thread, playWavFallback(),
     * stop() or shutdown() takes a stream out also closes it.
     */
    private final AtomicReference<AudioInputStream> wavFallbackStream = new AtomicReference<>();
    private volatile Consumer<String> wavFallbackCallback;
    /**
     * Read by getCurrentTrackName() only while a fallback stream is set.
     */
    private volatile String wavFallbackTitle;
    /**
     * Percentage handed to the LavaPlayer player through setVolume; the fallback path scales its
     * own samples by it in applyVolume(), where 100 leaves bytes untouched.
     */
    private volatile int volume = 80;
    private final Path musicDir;

    /**
     * A failure to create the folder is only logged, because the download thread calls
     * createDirectories again before it writes.
     */
    public LocalMusicPlayer(Consumer<String> messageCallback, Path gameDir) {
        this.musicDir = gameDir.resolve("simplemusicplayer");
        try {
            Files.createDirectories(musicDir);
        } catch (IOException e) {
            BrineTix.LOGGER.warn("[Music] Could not create music folder '{}': {}", musicDir, e.getMessage());
        }
        playerManager = new DefaultAudioPlayerManager();
        // The manager outputs big-endian signed 16-bit stereo PCM, the layout of the line opened
        // in startAudioOutput(), so frames can be written to it unchanged.
        playerManager.getConfiguration().setOutputFormat(
                StandardAudioDataFormats.COMMON_PCM_S16_BE
        );

        // Kept in its own try so a failure here only logs and the other sources still register;
        // the "ytsearch:" identifiers built in play() and download() depend on this source.
        try {
            playerManager.registerSourceManager(new YoutubeAudioSourceManager());
            BrineTix.LOGGER.info("[Music] YouTube source registered.");
        } catch (Exception e) {
            BrineTix.LOGGER.warn("[Music] YouTube source unavailable: {}", e.getMessage());
        }

        playerManager.registerSourceManager(new YandexMusicAudioSourceManager(true));

        playerManager.registerSourceManager(SoundCloudAudioSourceManager.createDefault());
        playerManager.registerSourceManager(new BandcampAudioSourceManager());
        playerManager.registerSourceManager(new VimeoAudioSourceManager());
        playerManager.registerSourceManager(new TwitchStreamAudioSourceManager());

        playerManager.registerSourceManager(new BeamAudioSourceManager());
        playerManager.registerSourceManager(new GetyarnAudioSourceManager());
        playerManager.registerSourceManager(new NicoAudioSourceManager());

        // LavaPlayer asks the source managers in the order they were registered, so the generic
        // HTTP source only gets URLs that none of the site-specific sources above claimed.
        playerManager.registerSourceManager(new HttpAudioSourceManager(
                MediaContainerRegistry.DEFAULT_REGISTRY
        ));

        // Lets the file URIs built in playLocal() load.
        AudioSourceManagers.registerLocalSource(playerManager);

        audioPlayer = playerManager.createPlayer();
        // Starts at the volume field's value, which the fallback path uses.
        audioPlayer.setVolume(volume);
        trackScheduler = new TrackScheduler(audioPlayer, messageCallback);
        // The scheduler gets end, exception and stuck events, which is how queued tracks advance.
        audioPlayer.addListener(trackScheduler);

        startAudioOutput();
    }

    /**
     * Each pass of the loop writes exactly one chunk to the line: a player frame if there is one,
     * else bytes from the WAV fallback, else silence. SourceDataLine.write blocks until the line
     * accepts the data, so the silence writes pace the loop and keep it from spinning while
     * nothing plays.
     */
    private void startAudioOutput() {
        audioThread = new Thread(() -> {
            try {
                // Signed 16-bit, two channels, 4-byte frames, big-endian: the layout the manager
                // emits, playWavFallback() converts to and applyVolume() assumes.
                AudioFormat format = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED,
                        44100,
                        16,
                        2,
                        4,
                        44100,
                        true
                );

                DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, format);
                // If the line is unsupported the thread simply ends; the player keeps working but
                // nothing is heard.
                if (!AudioSystem.isLineSupported(lineInfo)) {
                    BrineTix.LOGGER.error("[Music] Audio output not supported on this system.");
                    return;
                }

                SourceDataLine line = (SourceDataLine) AudioSystem.getLine(lineInfo);
                // The line buffer is 14112 bytes, four times the 3528-byte chunk used below; at 4
                // bytes per frame and 44100 frames per second that is 80 ms of audio.
                line.open(format, 14112);
                line.start();
                BrineTix.LOGGER.info("[Music] Audio output started.");

                // All-zero bytes are silence in signed PCM; 3528 bytes hold 882 frames, 20 ms at
                // this rate.
                byte[] silence = new byte[3528];
                while (!Thread.currentThread().isInterrupted()) {
                    // provide() does not wait for audio, so null and terminator frames both fall
                    // through to the fallback or to silence.
                    AudioFrame frame = audioPlayer.provide();
                    if (frame != null && !frame.isTerminator()) {
                        line.write(frame.getData(), 0, frame.getData().length);
                    } else {
                        // Pause holds the fallback back too: only silence is written then.
                        AudioInputStream fallback = audioPlayer.isPaused() ? null : wavFallbackStream.get();
                        // The stream is read into a fresh buffer on each pass, and a read may
                        // return fewer than 3528 bytes.
                        if (fallback != null) {
                            byte[] buf = new byte[3528];
                            int read;
                            // A read error is treated like end of stream, which clears the
                            // fallback and closes it.
                            try { read = fallback.read(buf); } catch (IOException e) { read = -1; }
                            if (read > 0) {
                                // Only fallback bytes are scaled here, since the LavaPlayer player
                                // applies its own volume to its frames.
                                applyVolume(buf, read, volume);
                                line.write(buf, 0, read);
                            } else if (read < 0) {
                                // compareAndSet means that if stop() or a new WAV has already
                                // taken the stream, the new stream and its title are left alone
                                // and nothing is closed twice.
                                if (wavFallbackStream.compareAndSet(fallback, null)) {
                                    wavFallbackTitle = null;
                                    wavFallbackCallback = null;
                                    try { fallback.close(); } catch (IOException ignored) {}
                                }
                                // Silence is also written on the pass that ends the stream and
                                // when a read returns zero bytes, so the loop still waits on the
                                // line.
                                line.write(silence, 0, silence.length);
                            } else {
                                line.write(silence, 0, silence.length);
                            }
                        } else {
                            line.write(silence, 0, silence.length);
                        }
                    }
                }

                // Reached only after an interrupt; drain lets the audio already written finish
                // before the line is closed.
                line.drain();
                line.close();
            } catch (LineUnavailableException e) {
                BrineTix.LOGGER.error("[Music] Audio line unavailable: {}", e.getMessage());
            }
            BrineTix.LOGGER.info("[Music] Audio output stopped.");
        }, "BrineTix-Audio");
        // Daemon, so this thread does not keep the JVM alive.
        audioThread.setDaemon(true);
        audioThread.start();
    }

    /**
     * For example, "lofi beats" is loaded as "ytsearch:lofi beats", while a full URL is passed on
     * as it is. loadItem works in the background, so the handler methods and onResult run on
     * LavaPlayer's threads after this method returns.
     */
    public void play(String query, Consumer<String> onResult) {
        String identifier = query.startsWith("http://") || query.startsWith("https://")
                ? query
                : "ytsearch:" + query;

        playerManager.loadItem(identifier, new AudioLoadResultHandler() {

            @Override
            public void trackLoaded(AudioTrack track) {
                trackScheduler.queue(track);
                onResult.accept("§aQueued: " + formatTrack(track));
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                // A search result arrives as a playlist with no selected track, so the first hit
                // is used; only one track is queued, never the whole list.
                AudioTrack first = playlist.getSelectedTrack() != null
                        ? playlist.getSelectedTrack()
                        : playlist.getTracks().get(0);
                trackScheduler.queue(first);
                onResult.accept("§aQueued: " + formatTrack(first));
            }

            @Override
            public void noMatches() {
                onResult.accept("§cNo results found for: §f" + query);
            }

            @Override
            public void loadFailed(FriendlyException e) {
                BrineTix.LOGGER.error("[Music] Load failed for '{}': {}", query, e.getMessage());
                // NetworkErrorDetector decides between the offline message and the library's own
                // message.
                if (NetworkErrorDetector.isNetworkError(e)) {
                    onResult.accept("§cNo internet connection. Check your network and try again.");
                } else {
                    onResult.accept("§cFailed to load: §f" + e.getMessage());
                }
            }
        });
    }

    /**
     * Resolves the query the same way play() does, rejects live streams, reports the title and
     * length, then hands the track to startDownloadThread() under a name from sanitizeFilename().
     */
    public void download(String query, Consumer<String> onResult) {
        String identifier = query.startsWith("http://") || query.startsWith("https://")
                ? query : "ytsearch:" + query;

        // Load track info to get title/duration, then convert to WAV
        playerManager.loadItem(identifier, new AudioLoadResultHandler() {

            @Override
            public void trackLoaded(AudioTrack track) {
                AudioTrackInfo info = track.getInfo();
                if (info.isStream) {
                    onResult.accept("§cLive streams cannot be downloaded.");
                    return;
                }
                String filename = sanitizeFilename(info.title);
                // For example, a length of 215000 ms gives 215 s, shown as "3:35".
                long durationSec = info.length / 1000;
                onResult.accept("§7Downloading: §f" + info.title
                        + " §7[" + (durationSec/60) + ":" + String.format("%02d", durationSec%60) + "] §7— converting to WAV, please wait...");
                startDownloadThread(track, filename, onResult);
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                // Goes through trackLoaded() so the live-stream check also applies to search
                // results.
                AudioTrack track = playlist.getSelectedTrack() != null
                        ? playlist.getSelectedTrack() : playlist.getTracks().get(0);
                trackLoaded(track);
            }

            @Override
            public void noMatches() {
                onResult.accept("§cNo results found for: §f" + query);
            }

            @Override
            public void loadFailed(FriendlyException e) {
                BrineTix.LOGGER.error("[Music] Download search failed for '{}': {}", query, e.getMessage());
                if (NetworkErrorDetector.isNetworkError(e)) {
                    onResult.accept("§cNo internet connection. Check your network and try again.");
                } else {
                    onResult.accept("§cCould not find track: §f" + e.getMessage());
                }
            }
        });
    }

    private void startDownloadThread(AudioTrack track, String filename, Consumer<String> onResult) {
        // The file goes into musicDir as the sanitized title plus ".wav".
        Path outPath = musicDir.resolve(filename + ".wav");
        Thread thread = new Thread(() -> {
            // Use a fresh headless player so we don't affect playback
            AudioPlayer dlPlayer = playerManager.createPlayer();
            // The player takes the terminator itself, so a decoding error reaches this thread
            // only through its listener.
            AtomicReference<FriendlyException> failure = new AtomicReference<>();
            dlPlayer.addListener(new AudioEventAdapter() {
                @Override
                public void onTrackException(AudioPlayer player, AudioTrack t, FriendlyException e) {
                    failure.set(e);
                }
            });
            try {
                // A clone gives dlPlayer its own instance of the track instead of the one the load
                // handler returned.
                AudioTrack dlTrack = track.makeClone();
                dlPlayer.playTrack(dlTrack);
                // The player lets go of the track once it has taken the terminator, so its executor
                // is kept: it finishes only after any decoding error has reached the listener.
                AudioTrackExecutor executor = ((InternalAudioTrack) dlTrack).getActiveExecutor();

                // The whole track is held in memory as big-endian PCM until the loop ends.
                ByteArrayOutputStream bePcmBuf = new ByteArrayOutputStream();
                // For example, a 200000 ms track gets 215000 ms of wall time; if the loop stops on
                // this limit, the frames collected so far are still written.
                long maxMs = dlTrack.getInfo().length + 15_000; // +15s timeout buffer
                long start = System.currentTimeMillis();
                long lastProgressMs = start;
                // For example, 200000 ms gives an expected 200000 * 44100 * 4 / 1000 = 35,280,000
                // bytes.
                long totalMs = dlTrack.getInfo().length;
                // stereo 16-bit 44100 Hz: bytes = ms * 44100 * 4 / 1000
                long expectedBytes = totalMs * 44100L * 4L / 1000L;

                while (System.currentTimeMillis() - start < maxMs) {
                    AudioFrame frame = dlPlayer.provide();
                    if (frame == null) {
                        // provide() returns null while the track is still loading, so a short
                        // sleep avoids a busy loop, and for good once the track has finished.
                        if (executor.getState() == AudioTrackState.FINISHED) break;
                        Thread.sleep(1);
                    } else {
                        // The terminator frame marks the end of the track, so collection stops
                        // there.
                        if (frame.isTerminator()) break;
                        bePcmBuf.write(frame.getData());
                    }

                    long now = System.currentTimeMillis();
                    // A progress message goes out at most once every 8 seconds.
                    if (now - lastProgressMs >= 8_000) {
                        lastProgressMs = now;
                        // Capped at 99 so 100% is never shown before the file exists, and 0 when
                        // the expected size is 0, which avoids dividing by zero. For example,
                        // 17,640,000 of 35,280,000 bytes shows 50%.
                        int pct = expectedBytes > 0
                                ? (int) Math.min(99, (long) bePcmBuf.size() * 100 / expectedBytes)
                                : 0;
                        onResult.accept("§7Downloading... §e" + pct + "% §7complete.");
                    }
                }

                // A track that failed partway writes no file, so an earlier one of that name stays.
                if (failure.get() != null) {
                    onResult.accept("§cDownload failed: §f" + failure.get().getMessage());
                    return;
                }

                // WAV stores 16-bit samples little-endian, so each sample's two bytes are swapped
                // first.
                byte[] lePcm = beToLePcm(bePcmBuf.toByteArray());
                AudioFormat leFormat = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 2, 4, 44100, false);
                // The length is given in frames of 4 bytes, e.g. 35,280,000 bytes make 8,820,000
                // frames.
                AudioInputStream ais = new AudioInputStream(
                    new ByteArrayInputStream(lePcm), leFormat, lePcm.length / 4);

                // Created again here in case the constructor could not create it or the folder has
                // since been removed.
                Files.createDirectories(musicDir);
                AudioSystem.write(ais, AudioFileFormat.Type.WAVE, outPath.toFile());

                onResult.accept("§a✔ Downloaded: §e" + filename + ".wav"
                        + "\n  §7Play with: §e/music local " + filename);

            } catch (InterruptedException e) {
                // Restores the interrupt flag before the partial file at outPath is removed.
                Thread.currentThread().interrupt();
                safeDelete(outPath);
                onResult.accept("§cDownload interrupted.");
            } catch (Exception e) {
                BrineTix.LOGGER.error("[Music] Download failed for '{}': {}", filename, e.getMessage());
                // Any other exception also deletes the file at outPath before the failure is
                // reported.
                safeDelete(outPath);
                onResult.accept("§cDownload failed: §f" + e.getMessage());
            } finally {
                // Runs on success, failure and interrupt alike, releasing the download player.
                dlPlayer.destroy();
            }
        }, "BrineTix-Download");
        thread.setDaemon(true);
        thread.start();
    }

    // ── PCM helpers ──────────────────────────────────────────────────────────

    /** Applies volume scaling directly to PCM buffer in-place (16-bit BE). */
    private static void applyVolume(byte[] buf, int len, int vol) {
        // At 100 the scale would be 1, so the buffer is left as it is.
        if (vol == 100) return;
        float scale = vol / 100f;
        // The i + 1 < len test skips a trailing odd byte, since a sample needs two.
        for (int i = 0; i + 1 < len; i += 2) {
            // Rebuilds the big-endian sample: the high byte keeps its sign and the low byte is
            // masked. For example, 0x12 0x34 is 4660; at volume 80 it becomes 3728, written back
            // as 0x0E 0x90. The clamping keeps scales above 1 from wrapping around.
            short sample = (short) ((buf[i] << 8) | (buf[i + 1] & 0xFF));
            int scaled = Math.round(sample * scale);
            if (scaled > Short.MAX_VALUE) scaled = Short.MAX_VALUE;
            else if (scaled < Short.MIN_VALUE) scaled = Short.MIN_VALUE;
            buf[i]     = (byte) (scaled >> 8);
            buf[i + 1] = (byte) (scaled & 0xFF);
        }
    }

    /** Converts big-endian 16-bit stereo PCM (LavaPlayer output) to little-endian (WAV format). */
    private static byte[] beToLePcm(byte[] bePcm) {
        byte[] le = new byte[bePcm.length];
        // Swaps each byte pair, e.g. 0x12 0x34 becomes 0x34 0x12; an odd trailing byte stays zero
        // in the result.
        for (int i = 0; i + 1 < bePcm.length; i += 2) {
            le[i]     = bePcm[i + 1];
            le[i + 1] = bePcm[i];
        }
        return le;
    }

    private static void safeDelete(Path path) {
        // A failed delete is ignored, so the caller reports only its own error.
        try { Files.deleteIfExists(path); } catch (IOException ignored) {}
    }

    /**
     * Tries the name as typed and then each suffix in order; for "song" that is song, song.wav,
     * song.mp3 and so on, and the first file that exists wins.
     */
    public void playLocal(String name, Consumer<String> onResult) {
        // Try name as-is first (may have extension), then try common audio extensions
        String[] extensions = {"", ".wav", ".mp3", ".ogg", ".flac", ".m4a"};
        Path found = null;
        for (String ext : extensions) {
            Path candidate = musicDir.resolve(name + ext);
            if (Files.exists(candidate)) { found = candidate; break; }
        }
        if (found == null) {
            onResult.accept("§cNo local track named §f'" + name + "'§c found."
                    + "\n  §7Folder: §e" + musicDir.getFileName()
                    + "\n  §7Use §e/music local list §7to see available tracks, "
                    + "or §e/music download <song> §7to download one.");
            return;
        }
        Path localTrack = found;
        // The file URI is loaded by the local source registered in the constructor.
        playerManager.loadItem(localTrack.toUri().toString(), new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                trackScheduler.queue(track);
                onResult.accept("§a▶ Playing local: §f" + track.getInfo().title);
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                // Every track of a playlist is queued, unlike play(), which takes only one.
                for (AudioTrack t : playlist.getTracks()) trackScheduler.queue(t);
                onResult.accept("§aQueued §e" + playlist.getTracks().size() + " §alocal tracks.");
            }

            @Override
            public void noMatches() {
                // WAV may be in a PCM encoding LavaPlayer can't decode — try Java Sound API fallback
                if (localTrack.getFileName().toString().toLowerCase().endsWith(".wav")) {
                    // Only files whose name ends in ".wav" get the Java Sound fallback; anything
                    // else is reported as unreadable.
                    playWavFallback(localTrack, onResult);
                } else {
                    onResult.accept("§cCould not read §f'" + name + "'§c — unsupported format?");
                }
            }

            @Override
            public void loadFailed(FriendlyException e) {
                onResult.accept("§cFailed to play local track: §f" + e.getMessage());
            }
        });
    }

    public List<String> listLocalTracks() {
        // Returns an empty list when the folder is missing or cannot be listed.
        if (!Files.exists(musicDir)) return List.of();
        // Lists full file names, extensions included, with only the five suffixes playLocal()
        // tries, sorted in plain String order, which puts upper case before lower case.
        try (Stream<Path> stream = Files.list(musicDir)) {
            return stream
                    .filter(p -> {
                        String n = p.getFileName().toString().toLowerCase();
                        return n.endsWith(".wav") || n.endsWith(".mp3") || n.endsWith(".ogg")
                                || n.endsWith(".flac") || n.endsWith(".m4a");
                    })
                    .map(p -> p.getFileName().toString())
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            BrineTix.LOGGER.warn("[Music] Could not list local tracks: {}", e.getMessage());
            return List.of();
        }
    }

    public Path getMusicDir() {
        return musicDir;
    }

    private String formatTrack(AudioTrack track) {
        AudioTrackInfo info = track.getInfo();
        if (info.isStream) {
            return "§f" + info.title + " §7by §e" + info.author + " §7[LIVE]";
        }
        // For example, 215000 ms is 3 whole minutes and 35 seconds left over, shown as "3:35".
        long ms = info.length;
        return "§f" + info.title + " §7by §e" + info.author + " §7["
                + (ms / 60000) + ":" + String.format("%02d", (ms % 60000) / 1000) + "]";
    }

    private static String sanitizeFilename(String name) {
        // Characters not allowed in file names and runs of whitespace become underscores, and
        // repeated underscores collapse to one; for example, "Song: Live / Remix" becomes
        // "Song_Live_Remix".
        return name
                .replaceAll("[\\\\/:*?\"<>|]", "_")
                .replaceAll("\\s+", "_")
                .replaceAll("_+", "_")
                .trim();
    }

    /**
     * Clears the scheduler, which stops the current LavaPlayer track, so provide() returns nothing
     * and the output thread falls through to this stream. Any previous fallback stream is swapped
     * out and closed.
     */
    private void playWavFallback(Path wavPath, Consumer<String> onResult) {
        try {
            // Throws UnsupportedAudioFileException when Java Sound cannot read the file; that is
            // handled at the end of this method.
            AudioInputStream raw = AudioSystem.getAudioInputStream(wavPath.toFile());
            AudioFormat target = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED, 44100f, 16, 2, 4, 44100f, true);
            // Converts to the line's big-endian 44100 Hz stereo format so the audio thread can
            // write bytes directly. If no converter exists, this throws IllegalArgumentException,
            // which closes the file and is handled below.
            AudioInputStream converted;
            try {
                // A file already in the target format is used as it is, with no converter in
                // between.
                converted = raw.getFormat().matches(target)
                    ? raw : AudioSystem.getAudioInputStream(target, raw);
            } catch (IllegalArgumentException e) {
                raw.close();
                throw e;
            }
            // Without stopping the player its frames would keep going to the line and the fallback
            // would never be heard.
            trackScheduler.clearQueue();
            AudioInputStream old = wavFallbackStream.getAndSet(converted);
            if (old != null) try { old.close(); } catch (IOException ignored) {}
            // The title is set after the stream, so getCurrentTrackName() may, for a moment, see
            // the stream without it and return null.
            wavFallbackTitle = wavPath.getFileName().toString();
            wavFallbackCallback = onResult;
            onResult.accept("§a▶ Playing local: §f" + wavPath.getFileName());
        } catch (UnsupportedAudioFileException e) {
            BrineTix.LOGGER.warn("[Music] WAV fallback — unsupported format '{}': {}", wavPath.getFileName(), e.getMessage());
            onResult.accept("§cUnsupported WAV format: §f" + wavPath.getFileName()
                + "\n  §7Supported: standard PCM WAV (any sample rate, 8/16-bit, mono/stereo).");
        } catch (IllegalArgumentException e) {
            BrineTix.LOGGER.warn("[Music] WAV fallback — cannot convert '{}': {}", wavPath.getFileName(), e.getMessage());
            onResult.accept("§cCannot convert WAV to playback format. §7Try re-encoding as 44100 Hz 16-bit stereo WAV.");
        } catch (IOException e) {
            BrineTix.LOGGER.error("[Music] WAV fallback — IO error '{}': {}", wavPath.getFileName(), e.getMessage());
            onResult.accept("§cFailed to read file: §f" + e.getMessage());
        }
    }

    /**
     * Stops both paths: the queue is emptied and the LavaPlayer track stopped, then the fallback
     * stream is removed and closed.
     */
    public void stop() {
        trackScheduler.clearQueue();
        AudioInputStream wav = wavFallbackStream.getAndSet(null);
        wavFallbackTitle = null; wavFallbackCallback = null;
        if (wav != null) try { wav.close(); } catch (IOException ignored) {}
    }

    /**
     * The output thread also holds back the fallback stream while the player is paused.
     */
    public void setPaused(boolean paused) {
        audioPlayer.setPaused(paused);
    }

    public boolean isPaused() { return audioPlayer.isPaused(); }

    /**
     * Still true while paused, because a paused track stays the player's playing track and a
     * paused fallback stays in the reference.
     */
    public boolean isPlaying() {
        return audioPlayer.getPlayingTrack() != null || wavFallbackStream.get() != null;
    }

    public void setVolume(int vol) {
        // The same clamped value goes to the player and to the field that the fallback path reads.
        int clamped = VolumeUtil.clamp(vol);
        audioPlayer.setVolume(clamped);
        volume = clamped;
    }

    public int getVolume() { return volume; }

    /**
     * Starts the next queued track, or stops playback when the queue is empty; the WAV fallback is
     * not touched.
     */
    public void skip() {
        trackScheduler.nextTrack();
    }

    public String getCurrentTrackName() {
        AudioTrack track = audioPlayer.getPlayingTrack();
        if (track != null) return formatTrack(track);
        // The title is read once into a local so that it is not read again while the output thread
        // or stop() clears it.
        String title = wavFallbackTitle;
        if (wavFallbackStream.get() != null && title != null) return "§f" + title + " §7[LOCAL]";
        return null;
    }

    public int getQueueSize() {
        return trackScheduler.getQueueSize();
    }

    public List<String> getQueueList() {
        return trackScheduler.getQueueList();
    }

    /**
     * The fallback is closed first, then the output thread gets up to 2 seconds to drain and close
     * its line before the manager is shut down.
     */
    public void shutdown() {
        AudioInputStream wav = wavFallbackStream.getAndSet(null);
        if (wav != null) try { wav.close(); } catch (IOException ignored) {}
        if (audioThread != null) {
            audioThread.interrupt();
            try { audioThread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        playerManager.shutdown();
    }

    /**
     * Bridges the player's events and the queue. Its methods are synchronized because commands and
     * player events call it from different threads.
     */
    private static class TrackScheduler extends AudioEventAdapter {

        private final AudioPlayer player;
        /**
         * Holds only tracks waiting to play; the current track lives in the player.
         */
        private final Deque<AudioTrack> queue = new LinkedList<>();
        private final Consumer<String> messageCallback;

        TrackScheduler(AudioPlayer player, Consumer<String> messageCallback) {
            this.player = player;
            this.messageCallback = messageCallback;
        }

        public synchronized void queue(AudioTrack track) {
            // With noInterrupt true, startTrack starts the track only when nothing is playing and
            // returns false otherwise, in which case the track waits at the back of the queue.
            if (!player.startTrack(track, true)) {
                queue.addLast(track);
            }
        }

        public synchronized void nextTrack() {
            // On an empty queue pollFirst() gives null, and starting null stops the player.
            player.startTrack(queue.pollFirst(), false);
        }

        public synchronized void clearQueue() {
            // The queue is emptied before the stop, and a stopped track's end reason does not
            // allow a next track, so nothing starts again.
            queue.clear();
            player.stopTrack();
        }

        public synchronized int getQueueSize() {
            return queue.size();
        }

        public synchronized List<String> getQueueList() {
            List<String> list = new ArrayList<>();
            for (AudioTrack t : queue) {
                list.add(t.getInfo().title + " - " + t.getInfo().author);
            }
            return list;
        }

        @Override
        public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason endReason) {
            // True when a track finishes or fails to load, false when it is stopped or replaced,
            // so skip() and clearQueue() do not advance twice.
            if (endReason.mayStartNext) {
                nextTrack();
            }
        }

        @Override
        public void onTrackException(AudioPlayer player, AudioTrack track, FriendlyException exception) {
            BrineTix.LOGGER.error("[Music] Track error on '{}': {}", track.getInfo().title, exception.getMessage());
            // Reports the error to the user, choosing the connection message when
            // NetworkErrorDetector flags it, then moves on to the next track.
            if (NetworkErrorDetector.isNetworkError(exception)) {
                messageCallback.accept("§c[Music] §7Connection lost while playing §f" + track.getInfo().title + "§7. Check your internet.");
            } else {
                messageCallback.accept("§c[Music] §7Playback error on §f" + track.getInfo().title + "§7: " + exception.getMessage());
            }
            nextTrack();
        }

        /**
         * Called when no audio has come for thresholdMs; the track is skipped just as an error
         * would be.
         */
        @Override
        public void onTrackStuck(AudioPlayer player, AudioTrack track, long thresholdMs) {
            BrineTix.LOGGER.warn("[Music] Track stuck, skipping: {}", track.getInfo().title);
            messageCallback.accept("§c[Music] §7Stream timed out on §f" + track.getInfo().title + "§7. This may be a connection issue. Skipping...");
            nextTrack();
        }
    }
}
