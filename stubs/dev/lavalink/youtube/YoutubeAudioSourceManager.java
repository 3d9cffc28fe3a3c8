// Stand-in for the YouTube source dev.lavalink.youtube, which no registry here serves: LavaPlayer's own
// YouTube source does the work.
package dev.lavalink.youtube;

public class YoutubeAudioSourceManager
        extends com.sedmelluq.discord.lavaplayer.source.youtube.YoutubeAudioSourceManager {
}
