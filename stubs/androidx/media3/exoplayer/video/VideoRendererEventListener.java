// Stand-in for androidx.media3 (a player/renderer is not rebuilt): video renderer event listener type.
package androidx.media3.exoplayer.video;

public interface VideoRendererEventListener {
}
