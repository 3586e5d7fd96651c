// Stand-in for androidx.media3 (a player/renderer is not rebuilt): builds the source of a media item (HLS playlists are read, other media are opened).
package androidx.media3.exoplayer.source;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.ExtractorsFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultMediaSourceFactory {
    private static final int MAX_PLAYLIST_BYTES = 4 * 1024 * 1024;

    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    /** The item's own source, merged with one single-sample source per subtitle configuration. */
    public MediaSource createMediaSource(MediaItem mediaItem) {
        if (mediaItem.localConfiguration == null) throw new NullPointerException("MediaItem has no URI");
        MediaSource main = new UriMediaSource(mediaItem.localConfiguration, dataSourceFactory, extractorsFactory);
        List<MediaItem.SubtitleConfiguration> subtitles = mediaItem.localConfiguration.subtitleConfigurations;
        if (subtitles.isEmpty()) return main;
        MediaSource[] sources = new MediaSource[subtitles.size() + 1];
        sources[0] = main;
        SingleSampleMediaSource.Factory subtitleFactory = new SingleSampleMediaSource.Factory(dataSourceFactory);
        for (int i = 0; i < subtitles.size(); i++) sources[i + 1] = subtitleFactory.createMediaSource(subtitles.get(i), C.TIME_UNSET);
        return new MergingMediaSource(false, sources);
    }

    private static final class UriMediaSource implements MediaSource {
        private final MediaItem.LocalConfiguration item;
        private final DataSource.Factory dataSourceFactory;
        private final ExtractorsFactory extractorsFactory;
        private Map<String, List<String>> responseHeaders = Collections.emptyMap();

        UriMediaSource(MediaItem.LocalConfiguration item, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.item = item;
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        @Override public long load() throws IOException, PlaybackException {
            String mime = item.mimeType;
            boolean hls = mime == null ? Util.inferContentType(item.uri) == C.CONTENT_TYPE_HLS : MimeTypes.APPLICATION_M3U8.equals(mime);
            return hls ? loadHls() : loadProgressive();
        }

        /**
         * Opens the stream and waits for its first bytes. Playlist text read as a progressive
         * stream, or a stream with no bytes or no extractor to try, is unsupported.
         */
        private long loadProgressive() throws IOException, PlaybackException {
            Uri[] opened = new Uri[1];
            byte[] head = read(item.uri, 7, opened);
            String start = new String(head, StandardCharsets.ISO_8859_1);
            // The extractors are never run on the data, so any stream with bytes that is not a
            // playlist passes once the list is non-empty, unlike media3, which sniffs each
            // extractor in turn; the container is never parsed, so the duration is always
            // C.TIME_UNSET.
            if (head.length == 0 || start.startsWith("#EXTM3U")
                    || extractorsFactory.createExtractors(opened[0], responseHeaders).length == 0)
                throw new PlaybackException("None of the available extractors could read the stream.", null,
                        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
            return C.TIME_UNSET;
        }

        /**
         * Reads the playlist (the first variant of a master playlist) and opens its first segment.
         * The duration is the sum of the segment durations once the playlist is complete
         * (#EXT-X-ENDLIST); a live playlist has none.
         */
        private long loadHls() throws IOException, PlaybackException {
            Uri[] opened = new Uri[1];
            String playlist = playlist(item.uri, opened);
            if (playlist.contains("#EXT-X-STREAM-INF")) {
                String variant = firstUri(playlist, "#EXT-X-STREAM-INF");
                if (variant == null) throw malformed("Master playlist has no variant");
                // Always the first variant listed, unlike media3's HLS source, which chooses and
                // switches among variants through track selection.
                playlist = playlist(resolve(opened[0], variant), opened);
            }
            double seconds = 0;
            for (String line : playlist.split("\r?\n")) {
                line = line.trim();
                if (!line.startsWith("#EXTINF:")) continue;
                String value = line.substring(8);
                int comma = value.indexOf(',');
                try { seconds += Double.parseDouble((comma >= 0 ? value.substring(0, comma) : value).trim()); }
                catch (NumberFormatException e) { throw malformed("Bad #EXTINF: " + line); }
            }
            String segment = firstUri(playlist, null);
            // Only the first segment is opened, and only one byte of it is read, unlike media3,
            // which loads and parses segments as playback goes on.
            if (segment != null) read(resolve(opened[0], segment), 1, new Uri[1]);
            return playlist.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1_000_000) : C.TIME_UNSET;
        }

        private String playlist(Uri uri, Uri[] opened) throws IOException, PlaybackException {
            String text = new String(read(uri, MAX_PLAYLIST_BYTES, opened), StandardCharsets.UTF_8);
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            if (!text.trim().startsWith("#EXTM3U")) throw malformed("Input does not start with the #EXTM3U header.");
            return text;
        }

        /** First URI line of the playlist, or the first one after a line starting with the tag. */
        private static String firstUri(String playlist, String afterTag) {
            boolean armed = afterTag == null;
            for (String line : playlist.split("\r?\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#")) { if (afterTag != null && line.startsWith(afterTag)) armed = true; continue; }
                if (armed) return line;
            }
            return null;
        }

        private static Uri resolve(Uri base, String reference) {
            try { return Uri.parse(URI.create(base.toString()).resolve(reference.replace(" ", "%20")).toString()); }
            catch (IllegalArgumentException e) { return Uri.parse(reference); }
        }

        private static PlaybackException malformed(String message) {
            return new PlaybackException(message, null, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED);
        }

        /** Reads up to max bytes from the start of the URI; opened[0] receives the URI after redirects. */
        private byte[] read(Uri uri, int max, Uri[] opened) throws IOException {
            DataSource source = dataSourceFactory.createDataSource();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                source.open(new DataSpec(uri));
                opened[0] = source.getUri() != null ? source.getUri() : uri;
                responseHeaders = source.getResponseHeaders();
                byte[] buffer = new byte[Math.min(max, 16 * 1024)];
                while (out.size() < max) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    int n = source.read(buffer, 0, Math.min(buffer.length, max - out.size()));
                    if (n == C.RESULT_END_OF_INPUT) break;
                    out.write(buffer, 0, n);
                }
            } finally {
                source.close();
            }
            return out.toByteArray();
        }
    }
}
