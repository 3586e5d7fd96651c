// Stand-in for androidx.media3 (a player/renderer is not rebuilt): decoder buffer counters.
package androidx.media3.exoplayer;

public final class DecoderCounters {
    public int renderedOutputBufferCount;
    public int droppedBufferCount;

    /** Counters are written on one thread only here, so there is nothing to synchronise. */
    public synchronized void ensureUpdated() {}
}
