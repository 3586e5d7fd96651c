// Stand-in for androidx.media3 (a player/renderer is not rebuilt): the cues shown at one time.
package androidx.media3.common.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CueGroup {
    public final List<Cue> cues;
    public final long presentationTimeUs;

    public CueGroup(List<Cue> cues, long presentationTimeUs) {
        this.cues = Collections.unmodifiableList(new ArrayList<>(cues));
        this.presentationTimeUs = presentationTimeUs;
    }
}
