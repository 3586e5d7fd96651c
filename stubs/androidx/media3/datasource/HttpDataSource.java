// Stand-in for androidx.media3 (a player/renderer is not rebuilt): HTTP data source type and its bad-status error.
package androidx.media3.datasource;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends DataSource {

    /** Thrown when the server answers with a status outside 2xx. */
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String responseMessage, IOException cause,
                                            Map<String, List<String>> headerFields, DataSpec dataSpec, byte[] responseBody) {
            super("Response code: " + responseCode + (responseMessage == null ? "" : " " + responseMessage), cause);
            this.responseCode = responseCode;
        }
    }
}
