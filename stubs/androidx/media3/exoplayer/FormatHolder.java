// Stand-in for androidx.media3 (a player/renderer is not rebuilt): holds the format handed to a renderer.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public final class FormatHolder {
    public Format format;
}
