// Stand-in for androidx.media3 (a player/renderer is not rebuilt): HTTP(S) reads over HttpURLConnection.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DefaultHttpDataSource implements HttpDataSource {
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final Map<String, String> defaultRequestProperties;
    private final boolean allowCrossProtocolRedirects;
    private final int connectTimeoutMs, readTimeoutMs;
    private HttpURLConnection connection;
    private InputStream stream;
    private Uri uri;
    private long bytesToRead, bytesRead;

    private DefaultHttpDataSource(Factory factory) {
        userAgent = factory.userAgent;
        defaultRequestProperties = new LinkedHashMap<>(factory.defaultRequestProperties);
        allowCrossProtocolRedirects = factory.allowCrossProtocolRedirects;
        connectTimeoutMs = factory.connectTimeoutMs;
        readTimeoutMs = factory.readTimeoutMs;
    }

    /**
     * Listeners are dropped here, so no transfer start, progress or end is reported, while the
     * library's HTTP source reports each transfer to added listeners.
     */
    @Override public void addTransferListener(TransferListener transferListener) {}

    @Override public long open(DataSpec dataSpec) throws IOException {
        bytesRead = 0;
        uri = dataSpec.uri;
        connection = connect(dataSpec);
        int code = connection.getResponseCode();
        uri = Uri.parse(connection.getURL().toString());
        if (code < 200 || code > 299) {
            Map<String, List<String>> headers = getResponseHeaders();
            // A 416 at exactly the document's end is an empty read, not an error.
            if (code == 416 && dataSpec.position == documentSize(connection.getHeaderField("Content-Range"))) {
                closeConnection();
                bytesToRead = 0;
                return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : 0;
            }
            String message = connection.getResponseMessage();
            closeConnection();
            // The exception gets an empty body here, while the library reads the error response
            // body into it and keeps the headers and DataSpec, which this stub's exception drops.
            throw new InvalidResponseCodeException(code, message, null, headers, dataSpec, new byte[0]);
        }
        // A server that ignored the range answers 200 from the start: skip to the position.
        long skip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        // Only Content-Length is consulted here, while the library also uses a Content-Range
        // header to work out the length.
        long contentLength = connection.getContentLengthLong();
        if (dataSpec.length != C.LENGTH_UNSET) bytesToRead = dataSpec.length;
        else bytesToRead = contentLength >= 0 ? contentLength - skip : C.LENGTH_UNSET;
        try {
            stream = connection.getInputStream();
            while (skip > 0) {
                long skipped = stream.skip(skip);
                if (skipped <= 0) {
                    if (stream.read() < 0) throw new IOException("Position out of range");
                    skipped = 1;
                }
                skip -= skipped;
            }
        } catch (IOException e) {
            closeConnection();
            throw e;
        }
        return bytesToRead;
    }

    /**
     * Connection and redirect failures come out as plain IOException here, while the library wraps
     * them in HttpDataSourceException.
     */
    private HttpURLConnection connect(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(connectTimeoutMs);
            c.setReadTimeout(readTimeoutMs);
            c.setInstanceFollowRedirects(false);
            Map<String, String> headers = new LinkedHashMap<>(defaultRequestProperties);
            headers.putAll(dataSpec.httpRequestHeaders);
            for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) range += dataSpec.position + dataSpec.length - 1;
                c.setRequestProperty("Range", range);
            }
            if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
            // An uncompressed body is always requested here, while the library allows gzip when
            // the DataSpec sets its gzip flag, which this DataSpec cannot carry.
            c.setRequestProperty("Accept-Encoding", "identity");
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if ((code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && location != null) {
                c.disconnect();
                URL next = new URL(url, location);
                if (!next.getProtocol().equals("http") && !next.getProtocol().equals("https"))
                    throw new IOException("Unsupported protocol redirect: " + next.getProtocol());
                if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol()))
                    throw new IOException("Disallowed cross-protocol redirect (" + url.getProtocol() + " to " + next.getProtocol() + ")");
                url = next;
                continue;
            }
            return c;
        }
        throw new IOException("Too many redirects: " + (MAX_REDIRECTS + 1));
    }

    private static long documentSize(String contentRange) {
        if (contentRange == null) return C.LENGTH_UNSET;
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0) return C.LENGTH_UNSET;
        try { return Long.parseLong(contentRange.substring(slash + 1).trim()); } catch (NumberFormatException e) { return C.LENGTH_UNSET; }
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (stream == null) return C.RESULT_END_OF_INPUT;
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining <= 0) return C.RESULT_END_OF_INPUT;
            length = (int) Math.min(length, remaining);
        }
        int read = stream.read(buffer, offset, length);
        if (read < 0) return C.RESULT_END_OF_INPUT;
        bytesRead += read;
        return read;
    }

    @Override public Uri getUri() {
        return uri;
    }

    /** Header fields of the last response, without the status line. */
    @Override public Map<String, List<String>> getResponseHeaders() {
        if (connection == null) return Collections.emptyMap();
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet())
            if (e.getKey() != null) headers.put(e.getKey(), e.getValue());
        return headers;
    }

    @Override public void close() throws IOException {
        try {
            if (stream != null) stream.close();
        } finally {
            stream = null;
            closeConnection();
        }
    }

    private void closeConnection() {
        if (connection != null) connection.disconnect();
        connection = null;
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private Map<String, String> defaultRequestProperties = Collections.emptyMap();
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8_000, readTimeoutMs = 8_000;

        public Factory() {}

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties = new LinkedHashMap<>(properties); return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { allowCrossProtocolRedirects = allow; return this; }
        public Factory setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; return this; }
        public Factory setReadTimeoutMs(int readTimeoutMs) { this.readTimeoutMs = readTimeoutMs; return this; }

        @Override public DefaultHttpDataSource createDataSource() { return new DefaultHttpDataSource(this); }
    }
}
