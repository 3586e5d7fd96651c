package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

import java.util.Collections;
import java.util.List;

/**
 * Media source used on TV devices: the item's subtitles are side-loaded as single-sample sources
 * read through the subtitle data source, and merged with the item's main source.
 */
public final class TvSubtitleSource {
    private TvSubtitleSource() {}

    /**
     * The main source is built from the item without its subtitle configurations, so each
     * subtitle is loaded once, through {@code subtitleDataSourceFactory}. With no subtitles the
     * main source is returned as it is.
     */
    public static MediaSource create(DefaultMediaSourceFactory factory, DataSource.Factory subtitleDataSourceFactory,
                                     MediaItem item) {
        List<MediaItem.SubtitleConfiguration> subtitles = item.localConfiguration == null
                ? Collections.emptyList() : item.localConfiguration.subtitleConfigurations;
        if (subtitles.isEmpty()) return factory.createMediaSource(item);
        MediaSource[] sources = new MediaSource[subtitles.size() + 1];
        sources[0] = factory.createMediaSource(item.buildUpon().setSubtitleConfigurations(Collections.emptyList()).build());
        SingleSampleMediaSource.Factory subtitleFactory = new SingleSampleMediaSource.Factory(subtitleDataSourceFactory);
        // Subtitles keep the item's order, so the first one, flagged default by the caller, stays first.
        for (int i = 0; i < subtitles.size(); i++)
            sources[i + 1] = subtitleFactory.createMediaSource(subtitles.get(i), C.TIME_UNSET);
        return new MergingMediaSource(false, sources);
    }
}
