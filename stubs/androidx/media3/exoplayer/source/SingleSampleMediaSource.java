// Stand-in for androidx.media3 (a player/renderer is not rebuilt): a side-loaded subtitle file as one sample; SubRip and WebVTT files give timed text cues, other subtitle types (SSA/ASS, TTML) give none.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.text.Cue;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SingleSampleMediaSource implements MediaSource {
    /** A cue's timing line, SubRip's 00:00:01,000 or WebVTT's 00:01.000 (hours optional), settings after it ignored. */
    private static final Pattern TIMING = Pattern.compile(
            "((?:\\d+:)?\\d{1,2}:\\d{1,2}[,.]\\d{1,3})\\s*-->\\s*((?:\\d+:)?\\d{1,2}:\\d{1,2}[,.]\\d{1,3})");

    private final DataSource.Factory dataSourceFactory;
    private final MediaItem.SubtitleConfiguration subtitleConfiguration;
    private final long durationUs;
    private volatile List<TimedCue> cues = Collections.emptyList();

    private SingleSampleMediaSource(DataSource.Factory dataSourceFactory, MediaItem.SubtitleConfiguration subtitleConfiguration,
                                    long durationUs) {
        this.dataSourceFactory = dataSourceFactory;
        this.subtitleConfiguration = subtitleConfiguration;
        this.durationUs = durationUs;
    }

    /** Reads the whole subtitle file and keeps its cues when it is SubRip or WebVTT. */
    @Override public long load() throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            source.open(new DataSpec(subtitleConfiguration.uri));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
                out.write(buffer, 0, n);
            }
        } finally {
            source.close();
        }
        String mime = subtitleConfiguration.mimeType;
        boolean timedText = "application/x-subrip".equals(mime) || "text/vtt".equals(mime);
        cues = timedText ? parse(new String(out.toByteArray(), StandardCharsets.UTF_8)) : Collections.emptyList();
        return durationUs;
    }

    @Override public void collectSubtitles(List<SingleSampleMediaSource> into) {
        into.add(this);
    }

    /** Stand-in hook, not media3 API: the configuration this source was made from. */
    public MediaItem.SubtitleConfiguration subtitleConfiguration() {
        return subtitleConfiguration;
    }

    /** Stand-in hook, not media3 API: the cues read by the last load, in file order. */
    public List<TimedCue> cues() {
        return cues;
    }

    /**
     * Blocks are separated by blank lines; a block's timing line is followed by its text lines,
     * with markup tags removed. A block without a timing line (an index alone, WEBVTT, NOTE,
     * STYLE) gives no cue.
     */
    static List<TimedCue> parse(String text) {
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        List<TimedCue> cues = new ArrayList<>();
        for (String block : text.replace("\r\n", "\n").replace('\r', '\n').split("\n[ \t]*\n")) {
            String[] lines = block.split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher timing = TIMING.matcher(lines[i]);
                if (!timing.find()) continue;
                StringBuilder body = new StringBuilder();
                for (int j = i + 1; j < lines.length; j++) {
                    if (body.length() > 0) body.append('\n');
                    body.append(lines[j].replaceAll("<[^>]*>", "").trim());
                }
                cues.add(new TimedCue(millis(timing.group(1)), millis(timing.group(2)), new Cue.Builder().setText(body.toString()).build()));
                break;
            }
        }
        return cues;
    }

    private static long millis(String time) {
        String[] parts = time.split("[,.]");
        long seconds = 0;
        for (String unit : parts[0].split(":")) seconds = seconds * 60 + Long.parseLong(unit);
        return seconds * 1000 + Long.parseLong((parts[1] + "00").substring(0, 3));
    }

    /** Stand-in type, not media3 API: a cue with the time range, in milliseconds, in which it shows. */
    public static final class TimedCue {
        public final long startMs, endMs;
        public final Cue cue;

        TimedCue(long startMs, long endMs, Cue cue) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.cue = cue;
        }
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
