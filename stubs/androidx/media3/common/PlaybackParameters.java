// Stand-in for androidx.media3 (a player/renderer is not rebuilt): playback speed.
package androidx.media3.common;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

    public final float speed;

    public PlaybackParameters(float speed) {
        if (!(speed > 0)) throw new IllegalArgumentException("speed must be positive");
        this.speed = speed;
    }
}
