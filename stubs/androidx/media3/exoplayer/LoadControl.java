// Stand-in for androidx.media3 (a player/renderer is not rebuilt): buffering policy type.
package androidx.media3.exoplayer;

public interface LoadControl {
}
