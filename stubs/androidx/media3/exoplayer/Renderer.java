// Stand-in for androidx.media3 (a player/renderer is not rebuilt): renderer type.
package androidx.media3.exoplayer;

public interface Renderer {
}
