// Stand-in for androidx.media3 (a player/renderer is not rebuilt): transfer listener type (the stand-in reports no transfers).
package androidx.media3.datasource;

public interface TransferListener {
}
