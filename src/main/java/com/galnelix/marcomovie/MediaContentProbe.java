/*
 * Detects the media type of an HTTP or HTTPS resource by reading at most its first 512 bytes
 * within a three-second budget, then matching those bytes against container signatures and text
 * manifest markers. probe checks the caller's Range header and follows at most three same-origin
 * redirects by hand. It reads in chunks and calls classify after each read, so it can stop as soon
 * as a signature matches. initialRangeLength sizes the buffer for 206 responses, and any failure,
 * timeout or unrecognised content yields null.
 */
package com.galnelix.marcomovie;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Sniffs the first bytes of a remote resource over HttpURLConnection to detect its media type. */
final class MediaContentProbe {
    static final String BINARY = "application/octet-stream";
    static final String HLS = "application/x-mpegURL";
    static final String DASH = "application/dash+xml";
    /**
     * Matches the default bytes=0-511 request and covers classify's largest fixed offset, which is
     * 376 for the transport stream check.
     */
    static final int MAX_BYTES = 512;

    /**
     * The budget covers all redirects and reads together; each single connect or read timeout is
     * the smaller of 1200 ms and what remains.
     */
    static final int BUDGET_MS = 3000;
    /**
     * Returns true only when the whole lowercased path ends in .iso or .mp3; null gives false.
     */
    static boolean disguisedPath(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).matches(".*\\.(iso|mp3)$");
    }

    /**
     * Masking with 0xff compares bytes as unsigned, so 0xdf matches 223 rather than -33; fewer
     * than sig.length bytes read gives false.
     */
    static boolean starts(byte[] b, int n, int... sig) {
        if (n < sig.length) return false;
        for (int i = 0; i < sig.length; i++) if ((b[i] & 0xff) != sig[i]) return false;
        return true;
    }
    /**
     * Compares each byte with the char code, so it only matches ASCII text, and it fails when pos
     * plus the text length runs past n.
     */
    static boolean at(byte[] b, int n, int pos, String text) {
        if (pos + text.length() > n) return false;
        for (int i = 0; i < text.length(); i++) if ((b[pos + i] & 0xff) != text.charAt(i)) return false;
        return true;
    }

    /**
     * Binary signatures are tried before the text decode; null means no verdict yet, which tells
     * probe to keep reading.
     */
    static String classify(byte[] b, int n, String contentType) {
        // The box type of an MP4 or segment stream sits at offset 4, after the 4-byte box size.
        if (n >= 12 && (at(b, n, 4, "ftyp") || at(b, n, 4, "styp"))) return "video/mp4";
        if (starts(b, n, 0x1a, 0x45, 0xdf, 0xa3)) return "video/x-matroska";
        if (at(b, n, 0, "FLV") && n >= 9 && b[3] == 1) return "video/x-flv";
        if (at(b, n, 0, "RIFF") && at(b, n, 8, "AVI ")) return "video/x-msvideo";
        if (at(b, n, 0, "RIFF") && at(b, n, 8, "WAVE")) return "audio/wav";
        if (at(b, n, 0, "fLaC")) return "audio/flac";
        // Ogg and ID3 return BINARY rather than null, so probe stops reading early.
        if (at(b, n, 0, "OggS")) return BINARY;
        if (at(b, n, 0, "ID3")) return BINARY;
        // Transport stream packets are 188 bytes, each starting with sync byte 0x47, so three
        // packets need n >= 377.
        if (n >= 377 && b[0] == 0x47 && b[188] == 0x47 && b[376] == 0x47) return "video/mp2t";
        String s = new String(b, 0, n, StandardCharsets.UTF_8).replaceFirst("^\\s+", "");
        // A byte order mark may sit before or after the leading whitespace, so whitespace is
        // stripped again after removing it.
        if (s.startsWith("\uFEFF")) s = s.substring(1).replaceFirst("^\\s+", "");
        // The marker must be followed by a line break, so a partial read of just "#EXTM3U" returns
        // null and more bytes are read.
        if (s.matches("(?s)^#EXTM3U[\\t ]*(?:\\r\\n|\\n|\\r).*")) return HLS;
        if (s.matches("(?s)^(?:<\\?xml[^>]*\\?>\\s*)?(?:<!--.*?-->\\s*)*<MPD(?:\\s|>).*"))
            return DASH;
        return null;
    }

    static long initialRangeLength(String contentRange) {
        if (contentRange == null) return -1;
        if (!contentRange.matches("(?i)bytes 0-[0-9]+/(?:[0-9]+|\\*)")) return -1;
        try {
            int slash = contentRange.indexOf('/');
            // Offset 8 skips "bytes 0-" in either letter case; an end too large for a long throws
            // and yields -1.
            long end = Long.parseLong(contentRange.substring(8, slash));
            if (end == Long.MAX_VALUE) return -1;
            String total = contentRange.substring(slash + 1);
            if (!"*".equals(total) && end >= Long.parseLong(total)) return -1;
            return end + 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static boolean sameOrigin(URL first, URL second) {
        return first.getProtocol().equalsIgnoreCase(second.getProtocol())
            && first.getHost().equalsIgnoreCase(second.getHost())
            && (first.getPort() < 0 ? first.getDefaultPort() : first.getPort())
                == (second.getPort() < 0 ? second.getDefaultPort() : second.getPort());
    }

    static String probe(URL url, Map<String, String> headers, String userAgent, RequestScope scope) {
        if (!"http".equalsIgnoreCase(url.getProtocol())
            && !"https".equalsIgnoreCase(url.getProtocol())) return null;
        String range = null;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase("Range")) range = header.getValue();
        }
        // The caller's Range must start at byte 0 because classify needs the leading bytes; if
        // several keys match, the last one wins.
        if (range != null && !range.matches("(?i)bytes=0-[0-9]*")) return null;
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(BUDGET_MS);
        URL current = url;
        for (int redirects = 0; redirects <= 3; redirects++) {
            HttpURLConnection connection = null;
            try {
                if (scope != null) scope.check();
                int remaining = (int)
                    TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remaining <= 0) return null;
                connection = ProxyAddress.openHttpConnection(current);
                RequestScope.attach(connection);
                connection.setConnectTimeout(Math.min(1200, remaining));
                connection.setReadTimeout(Math.min(1200, remaining));
                // Redirects are handled here so that each target can be checked against the
                // original URL.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", userAgent);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (range == null) connection.setRequestProperty("Range", "bytes=0-511");
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303
                    || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) return null;
                    URL target = new URL(current, location);
                    if (!sameOrigin(url, target)) return null;
                    // Setting connection to null after detaching keeps finally from disconnecting
                    // it again.
                    RequestScope.detach(connection);
                    connection.disconnect();
                    connection = null;
                    current = target;
                    continue;
                }
                if (status != 200 && status != 206) return null;
                // A 200 means the server ignored the Range, so up to MAX_BYTES are read; a 206 is
                // sized by its Content-Range.
                long available = status == 206
                    ? initialRangeLength(connection.getHeaderField("Content-Range"))
                    : MAX_BYTES;
                if (available <= 0) return null;
                byte[] bytes = new byte[(int) Math.min(MAX_BYTES, available)];
                int total = 0;
                try (InputStream input = connection.getInputStream()) {
                    while (total < bytes.length) {
                        if (scope != null) scope.check();
                        int left =
                            (int) TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                        if (left <= 0) break;
                        connection.setReadTimeout(Math.min(1200, left));
                        int read = input.read(bytes, total, bytes.length - total);
                        if (read < 0) break;
                        total += read;
                        // Classifying after each read lets a signature found early end the read
                        // before the buffer fills.
                        String type = classify(bytes, total, connection.getContentType());
                        if (type != null) return type;
                    }
                }
                return classify(bytes, total, connection.getContentType());
            } catch (Exception ignored) {
                return null;
            } finally {
                if (connection != null) {
                    RequestScope.detach(connection);
                    connection.disconnect();
                }
            }
        }
        // Reached when the fourth response is still a redirect.
        return null;
    }
}
