// Stand-in for androidx.media3 (a player/renderer is not rebuilt): a group of tracks of one type.
package androidx.media3.common;

public final class TrackGroup {
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        if (formats.length == 0) throw new IllegalArgumentException("empty track group");
        this.formats = formats;
        this.length = formats.length;
        this.type = MimeTypes.getTrackType(formats[0].sampleMimeType);
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    /** Groups of equal formats are equal, so an override still names a group after a re-prepare. */
    @Override public boolean equals(Object o) {
        return this == o || o instanceof TrackGroup && java.util.Arrays.equals(formats, ((TrackGroup) o).formats);
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(formats);
    }
}
