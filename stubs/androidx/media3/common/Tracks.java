// Stand-in for androidx.media3 (a player/renderer is not rebuilt): the current tracks and their support/selection.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        // The caller's list is wrapped, not copied, so later changes to it show through, unlike
        // the library, which copies the groups into an immutable list.
        this.groups = Collections.unmodifiableList(groups);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final int[] trackSupport;
        private final boolean[] trackSelected;

        /**
         * adaptiveSupported is ignored here, while the library keeps it and reports it from
         * isAdaptiveSupported.
         */
        public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
            if (trackSupport.length != mediaTrackGroup.length || trackSelected.length != mediaTrackGroup.length)
                throw new IllegalArgumentException("track arrays do not match the group");
            this.length = mediaTrackGroup.length;
            this.mediaTrackGroup = mediaTrackGroup;
            this.trackSupport = trackSupport.clone();
            this.trackSelected = trackSelected.clone();
        }

        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public int getType() { return mediaTrackGroup.type; }
        public Format getTrackFormat(int trackIndex) { return mediaTrackGroup.getFormat(trackIndex); }

        public boolean isSupported(boolean allowExceedsCapabilities) {
            for (int i = 0; i < length; i++) if (isTrackSupported(i, allowExceedsCapabilities)) return true;
            return false;
        }

        public boolean isSelected() {
            for (boolean selected : trackSelected) if (selected) return true;
            return false;
        }

        public boolean isTrackSupported(int trackIndex) { return isTrackSupported(trackIndex, false); }

        private boolean isTrackSupported(int trackIndex, boolean allowExceedsCapabilities) {
            return trackSupport[trackIndex] == C.FORMAT_HANDLED
                    || (allowExceedsCapabilities && trackSupport[trackIndex] == C.FORMAT_EXCEEDS_CAPABILITIES);
        }

        public boolean isTrackSelected(int trackIndex) { return trackSelected[trackIndex]; }
    }
}
