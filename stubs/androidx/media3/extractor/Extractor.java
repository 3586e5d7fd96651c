// Stand-in for androidx.media3 (a player/renderer is not rebuilt): extractor type (the stand-in parses nothing).
package androidx.media3.extractor;

public interface Extractor {
}
