// Stand-in for androidx.media3 (a player/renderer is not rebuilt): reads file: and content: URIs, hands other schemes to the base source.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class DefaultDataSource implements DataSource {
    private final Context context;
    private final DataSource baseDataSource;
    private DataSource openBase;
    private InputStream stream;
    private Uri uri;
    private long bytesRemaining;

    private DefaultDataSource(Context context, DataSource baseDataSource) {
        this.context = context.getApplicationContext();
        this.baseDataSource = baseDataSource;
    }

    @Override public void addTransferListener(TransferListener transferListener) {
        baseDataSource.addTransferListener(transferListener);
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String scheme = dataSpec.uri.getScheme();
        boolean file = scheme == null || scheme.isEmpty() || scheme.equals("file");
        // Only file and content URIs are read locally here, and every other scheme goes to the
        // base source, while the library reads asset, data, raw-resource, rtmp and udp URIs with
        // their own sources and opens file paths under /android_asset/ as assets.
        if (!file && !scheme.equals("content")) {
            openBase = baseDataSource;
            return baseDataSource.open(dataSpec);
        }
        long available;
        if (file) {
            String path = dataSpec.uri.getPath();
            if (path == null) throw new IOException("No file path in " + dataSpec.uri);
            FileInputStream in = new FileInputStream(path);
            stream = in;
            available = in.getChannel().size();
        } else {
            stream = context.getContentResolver().openInputStream(dataSpec.uri);
            if (stream == null) throw new IOException("Could not open input stream for " + dataSpec.uri);
            // Content URIs always report an unknown length here, while the library's content
            // source takes the length from the file descriptor when it is known.
            available = C.LENGTH_UNSET;
        }
        long skip = dataSpec.position;
        while (skip > 0) {
            long skipped = stream.skip(skip);
            if (skipped <= 0) {
                if (stream.read() < 0) { close(); throw new EOFException("Position out of range: " + dataSpec.position); }
                skipped = 1;
            }
            skip -= skipped;
        }
        // A file position past the end gives 0 bytes here, because FileInputStream may skip past
        // the end, while the library's file source throws position-out-of-range.
        if (available != C.LENGTH_UNSET) available = Math.max(0, available - dataSpec.position);
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : available;
        return bytesRemaining;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (openBase != null) return openBase.read(buffer, offset, length);
        if (length == 0) return 0;
        if (stream == null || bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
        if (bytesRemaining != C.LENGTH_UNSET) length = (int) Math.min(length, bytesRemaining);
        int read = stream.read(buffer, offset, length);
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
        return read;
    }

    @Override public Uri getUri() {
        return openBase != null ? openBase.getUri() : uri;
    }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return openBase != null ? openBase.getResponseHeaders() : DataSource.super.getResponseHeaders();
    }

    @Override public void close() throws IOException {
        DataSource base = openBase;
        InputStream in = stream;
        openBase = null;
        stream = null;
        if (base != null) base.close();
        if (in != null) in.close();
    }

    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.context = context.getApplicationContext();
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override public DefaultDataSource createDataSource() {
            return new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        }
    }
}
