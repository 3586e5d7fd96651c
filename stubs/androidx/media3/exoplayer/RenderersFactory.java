// Stand-in for androidx.media3 (a player/renderer is not rebuilt): builds the player's renderers (video only here).
package androidx.media3.exoplayer;

import android.os.Handler;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

public interface RenderersFactory {
    Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener);
}
