// Stand-in for androidx.media3 (a player/renderer is not rebuilt): a side-loaded subtitle file as one sample.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

public final class SingleSampleMediaSource implements MediaSource {
    private final DataSource.Factory dataSourceFactory;
    private final MediaItem.SubtitleConfiguration subtitleConfiguration;
    private final long durationUs;

    private SingleSampleMediaSource(DataSource.Factory dataSourceFactory, MediaItem.SubtitleConfiguration subtitleConfiguration,
                                    long durationUs) {
        this.dataSourceFactory = dataSourceFactory;
        this.subtitleConfiguration = subtitleConfiguration;
        this.durationUs = durationUs;
    }

    /** Reads the whole subtitle file. The stand-in renders no cues from it. */
    @Override public long load() throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        try {
            source.open(new DataSpec(subtitleConfiguration.uri));
            byte[] buffer = new byte[8192];
            while (source.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
            }
        } finally {
            source.close();
        }
        return durationUs;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public SingleSampleMediaSource createMediaSource(MediaItem.SubtitleConfiguration subtitleConfiguration, long durationUs) {
            return new SingleSampleMediaSource(dataSourceFactory, subtitleConfiguration, durationUs);
        }
    }
}
