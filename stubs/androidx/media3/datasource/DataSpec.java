// Stand-in for androidx.media3 (a player/renderer is not rebuilt): what to read (URI, range, request headers).
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps only URI, range and headers, while the library's DataSpec also has HTTP method and body,
 * flags, key and custom data, plus a public Builder that can change the URI.
 */
public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET, Collections.emptyMap());
    }

    private DataSpec(Uri uri, long position, long length, Map<String, String> httpRequestHeaders) {
        if (position < 0 || (length <= 0 && length != C.LENGTH_UNSET)) throw new IllegalArgumentException("bad range " + position + "/" + length);
        this.uri = uri;
        this.position = position;
        this.length = length;
        this.httpRequestHeaders = Collections.unmodifiableMap(new LinkedHashMap<>(httpRequestHeaders));
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static final class Builder {
        private final Uri uri;
        private long position, length;
        private Map<String, String> httpRequestHeaders;

        private Builder(DataSpec spec) {
            uri = spec.uri; position = spec.position; length = spec.length; httpRequestHeaders = spec.httpRequestHeaders;
        }

        public Builder setPosition(long position) { this.position = position; return this; }
        public Builder setLength(long length) { this.length = length; return this; }
        public Builder setHttpRequestHeaders(Map<String, String> headers) { this.httpRequestHeaders = headers; return this; }
        public DataSpec build() { return new DataSpec(uri, position, length, httpRequestHeaders); }
    }
}
