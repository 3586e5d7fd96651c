// Stand-in for androidx.media3 (a player/renderer is not rebuilt): a source of media the player loads.
package androidx.media3.exoplayer.source;

import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.util.List;

public interface MediaSource {
    /**
     * Stand-in hook, not media3 API: opens the media through the source's data sources on the
     * calling (loader) thread and returns its duration in microseconds, or C.TIME_UNSET when it is
     * not known. I/O failures are thrown as they happen; unreadable media as a PlaybackException
     * with a parsing error code.
     */
    long load() throws IOException, PlaybackException;

    /** Stand-in hook, not media3 API: adds the side-loaded subtitle sources within this source, in order. */
    default void collectSubtitles(List<SingleSampleMediaSource> into) {}
}
