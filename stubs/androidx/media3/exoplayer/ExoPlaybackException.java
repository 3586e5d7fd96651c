// Stand-in for androidx.media3 (a player/renderer is not rebuilt): a playback error with the failing renderer's format.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;

public final class ExoPlaybackException extends PlaybackException {
    /** Null for errors of the source rather than a renderer. */
    public final Format rendererFormat;

    ExoPlaybackException(String message, Throwable cause, int errorCode, Format rendererFormat) {
        super(message, cause, errorCode);
        this.rendererFormat = rendererFormat;
    }
}
