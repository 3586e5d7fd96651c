// Stand-in for androidx.media3 (a player/renderer is not rebuilt): plays several sources side by side (e.g. video plus separate audio).
package androidx.media3.exoplayer.source;

import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.util.List;

public final class MergingMediaSource implements MediaSource {
    private final boolean adjustPeriodTimeOffsets;
    private final MediaSource[] mediaSources;

    public MergingMediaSource(boolean adjustPeriodTimeOffsets, MediaSource... mediaSources) {
        if (mediaSources.length == 0) throw new IllegalArgumentException("no media sources");
        this.adjustPeriodTimeOffsets = adjustPeriodTimeOffsets;
        this.mediaSources = mediaSources.clone();
    }

    /** Every source must load; the first one's duration is the merged duration. */
    @Override public long load() throws IOException, PlaybackException {
        long duration = mediaSources[0].load();
        for (int i = 1; i < mediaSources.length; i++) mediaSources[i].load();
        return duration;
    }

    @Override public void collectSubtitles(List<SingleSampleMediaSource> into) {
        for (MediaSource source : mediaSources) source.collectSubtitles(into);
    }
}
