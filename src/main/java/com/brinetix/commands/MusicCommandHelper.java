package com.brinetix.commands;

import com.brinetix.LocalMusicPlayer;

import java.util.List;
import java.util.function.Consumer;

/**
 * Helper methods for all {@code /music} sub-commands.
 *
 * <p>Each method accepts a {@code Consumer<String>} that receives the feedback message; the
 * caller decides how to wrap it into a Minecraft {@code Component} and how to schedule it on
 * the game thread (if needed).
 */
public final class MusicCommandHelper {

    public static final String PREFIX = "\u00a7b[Music] ";

    private MusicCommandHelper() {}

    // -------------------------------------------------------------------------
    // Online playback
    // -------------------------------------------------------------------------

    /**
     * Starts playback of {@code query} and emits feedback via {@code feedback}.
     * {@code feedback} may be called from a background thread — callers must schedule it on
     * the correct thread if necessary.
     */
    public static void play(LocalMusicPlayer player, String query, Consumer<String> feedback) {
        // The search notice goes out before player.play is called, so the user sees it before any
        // result the player reports.
        feedback.accept(PREFIX + "\u00a77Searching: \u00a7f" + query + "\u00a77...");
        // The wrapping lambda adds PREFIX to every message the player sends later.
        player.play(query, msg -> feedback.accept(PREFIX + msg));
    }

    // -------------------------------------------------------------------------
    // Transport controls
    // -------------------------------------------------------------------------

    public static void stop(LocalMusicPlayer player, Consumer<String> feedback) {
        // The confirmation is sent whether or not anything was playing.
        player.stop();
        feedback.accept(PREFIX + "\u00a7cPlayback stopped.");
    }

    public static void pause(LocalMusicPlayer player, Consumer<String> feedback) {
        // Only the paused flag is checked; a second pause sends the hint and does not call
        // setPaused again.
        if (player.isPaused()) {
            feedback.accept(PREFIX + "\u00a77Already paused. Use \u00a7e/music resume\u00a77.");
        } else {
            player.setPaused(true);
            feedback.accept(PREFIX + "\u00a7ePaused.");
        }
    }

    public static void resume(LocalMusicPlayer player, Consumer<String> feedback) {
        // Resume mirrors pause: it calls setPaused(false) only when the paused flag is set.
        if (!player.isPaused()) {
            feedback.accept(PREFIX + "\u00a77Not paused.");
        } else {
            player.setPaused(false);
            feedback.accept(PREFIX + "\u00a7aResumed.");
        }
    }

    public static void skip(LocalMusicPlayer player, Consumer<String> feedback) {
        // skip is only called while isPlaying is true; otherwise the user gets a notice.
        if (!player.isPlaying()) {
            feedback.accept(PREFIX + "\u00a77Nothing is playing.");
        } else {
            player.skip();
            feedback.accept(PREFIX + "\u00a77Skipped.");
        }
    }

    // -------------------------------------------------------------------------
    // Volume
    // -------------------------------------------------------------------------

    public static void setVolume(LocalMusicPlayer player, int level, Consumer<String> feedback) {
        // The level is not clamped here; the command's argument bounds already limit it to 0–150.
        player.setVolume(level);
        feedback.accept(PREFIX + "\u00a77Volume set to \u00a7e" + level + "%");
    }

    public static void getVolume(LocalMusicPlayer player, Consumer<String> feedback) {
        // The volume is read at the time of the call, so it reflects any change made with the
        // keybinds.
        feedback.accept(PREFIX + "\u00a77Current volume: \u00a7e" + player.getVolume() + "%");
    }

    // -------------------------------------------------------------------------
    // Status
    // -------------------------------------------------------------------------

    public static void nowPlaying(LocalMusicPlayer player, Consumer<String> feedback) {
        // A null track name is the only case treated as nothing playing.
        String track = player.getCurrentTrackName();
        if (track == null) {
            feedback.accept(PREFIX + "\u00a77Nothing is playing.");
        } else {
            // The paused flag selects the yellow pause icon or the green play icon placed before
            // the track name.
            String state = player.isPaused() ? "\u00a7e\u23f8 PAUSED" : "\u00a7a\u25b6 PLAYING";
            // The embedded newline puts volume and queue size on a second chat line, for example
            // "Volume: 80% | Queue: 2 track(s)".
            feedback.accept(PREFIX + state + " " + track
                    + "\n  \u00a77Volume: \u00a7e" + player.getVolume() + "%"
                    + " \u00a77| Queue: \u00a7e" + player.getQueueSize() + " \u00a77track(s)");
        }
    }

    // -------------------------------------------------------------------------
    // Queue
    // -------------------------------------------------------------------------

    public static void queueAdd(LocalMusicPlayer player, String query, Consumer<String> feedback) {
        // After announcing the addition, the query goes to player.play with the same prefixing
        // wrapper used by play.
        feedback.accept(PREFIX + "\u00a77Adding to queue: \u00a7f" + query);
        player.play(query, msg -> feedback.accept(PREFIX + msg));
    }

    public static void queueList(LocalMusicPlayer player, Consumer<String> feedback) {
        List<String> queue = player.getQueueList();
        // An empty queue returns early with a short notice instead of an empty header.
        if (queue.isEmpty()) {
            feedback.accept(PREFIX + "\u00a77Queue is empty.");
            return;
        }
        StringBuilder sb = new StringBuilder(PREFIX + "\u00a77Queue (\u00a7e")
                .append(queue.size()).append(" \u00a77track(s)):");
        for (int i = 0; i < queue.size(); i++) {
            // Numbering starts at 1, so queue.get(0) is listed as "1.".
            sb.append("\n  \u00a7e").append(i + 1)
              .append(". \u00a7f").append(queue.get(i));
        }
        feedback.accept(sb.toString());
    }

    // -------------------------------------------------------------------------
    // Download
    // -------------------------------------------------------------------------

    public static void download(LocalMusicPlayer player, String query, Consumer<String> feedback) {
        feedback.accept(PREFIX + "\u00a77Looking up: \u00a7f" + query + "\u00a77...");
        // The player reports the outcome through the wrapped consumer, each message carrying
        // PREFIX.
        player.download(query, msg -> feedback.accept(PREFIX + msg));
    }

    // -------------------------------------------------------------------------
    // Local files
    // -------------------------------------------------------------------------

    public static void local(LocalMusicPlayer player, String name, Consumer<String> feedback) {
        // No message is sent up front; all feedback comes from playLocal.
        player.playLocal(name, msg -> feedback.accept(PREFIX + msg));
    }

    public static void localList(LocalMusicPlayer player, Consumer<String> feedback) {
        List<String> tracks = player.listLocalTracks();
        // When the folder is empty, the reply names the folder, the download command and the
        // accepted file types.
        if (tracks.isEmpty()) {
            feedback.accept(PREFIX + "\u00a77No local tracks found."
                    + "\n  \u00a77Folder: \u00a7e.minecraft/simplemusicplayer/"
                    + "\n  \u00a77Download one with \u00a7e/music download <song>\u00a77, or drop audio files (.wav .mp3 .ogg .flac) into that folder.");
            return;
        }
        // The header shows the track count, then one numbered line per file, then a usage hint.
        StringBuilder sb = new StringBuilder(PREFIX + "\u00a77Local tracks (\u00a7e")
                .append(tracks.size()).append("\u00a77) in \u00a7esimplemusicplayer/\u00a77:");
        for (int i = 0; i < tracks.size(); i++) {
            sb.append("\n  \u00a7e").append(i + 1)
              .append(". \u00a7f").append(tracks.get(i));
        }
        sb.append("\n  \u00a77Play with: \u00a7e/music local <name>");
        feedback.accept(sb.toString());
    }

    // -------------------------------------------------------------------------
    // Help & status
    // -------------------------------------------------------------------------

    public static void help(Consumer<String> feedback) {
        // The help text uses its own header instead of PREFIX and needs no player.
        feedback.accept(
                "\u00a7b=== Simple Music Player ==="
                + "\n\u00a77\u2014 Online \u2014"
                + "\n\u00a7e/music play <song or URL>      \u00a77\u2014 Search & play"
                + "\n\u00a7e/music queue <song or URL>     \u00a77\u2014 Add to queue"
                + "\n\u00a7e/music queue                   \u00a77\u2014 Show queue"
                + "\n\u00a7e/music nowplaying              \u00a77\u2014 Current track info"
                + "\n\u00a7e/music pause \u00a77/ \u00a7e resume         \u00a77\u2014 Pause or resume"
                + "\n\u00a7e/music skip                    \u00a77\u2014 Skip current track"
                + "\n\u00a7e/music volume <0-150>          \u00a77\u2014 Set volume (80 = default)"
                + "\n\u00a7e/music stop                    \u00a77\u2014 Stop & clear queue"
                + "\n\u00a77\u2014 Offline \u2014"
                + "\n\u00a7e/music download <song or URL>  \u00a77\u2014 Save track to simplemusicplayer/"
                + "\n\u00a7e/music local <name>            \u00a77\u2014 Play a local file"
                + "\n\u00a7e/music local list              \u00a77\u2014 List downloaded / added tracks"
                + "\n\u00a7e/music help                    \u00a77\u2014 Show this menu"
                + "\n\u00a77Sources: YouTube, SoundCloud, direct audio URLs"
        );
    }

    /**
     * status is the short form of nowPlaying: an icon and the track name, without volume or queue
     * size.
     */
    public static void status(LocalMusicPlayer player, Consumer<String> feedback) {
        String track = player.getCurrentTrackName();
        if (track == null) {
            feedback.accept(PREFIX + "\u00a77Nothing playing. Use \u00a7e/music play <song>\u00a77.");
        } else {
            String state = player.isPaused() ? "\u00a7e\u23f8" : "\u00a7a\u25b6";
            feedback.accept(PREFIX + state + " " + track);
        }
    }
}
