// Stand-in for androidx.media3 (a player/renderer is not rebuilt): codec configuration handed to a decoder.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.media3.common.Format;

public interface MediaCodecAdapter {

    /**
     * Has no createAdapter method, unlike media3's factory, so nothing can build a codec adapter
     * from it.
     */
    interface Factory {
    }

    final class Configuration {
        public final MediaCodecInfo codecInfo;
        public final MediaFormat mediaFormat;
        public final Format format;
        public final Surface surface;
        public final MediaCrypto crypto;

        private Configuration(MediaCodecInfo codecInfo, MediaFormat mediaFormat, Format format, Surface surface, MediaCrypto crypto) {
            this.codecInfo = codecInfo;
            this.mediaFormat = mediaFormat;
            this.format = format;
            this.surface = surface;
            this.crypto = crypto;
        }

        public static Configuration createForVideoDecoding(MediaCodecInfo codecInfo, MediaFormat mediaFormat, Format format,
                                                           Surface surface, MediaCrypto crypto) {
            return new Configuration(codecInfo, mediaFormat, format, surface, crypto);
        }
    }
}
