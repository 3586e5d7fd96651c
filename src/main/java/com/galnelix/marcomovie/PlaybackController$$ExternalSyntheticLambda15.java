package com.galnelix.marcomovie;

import android.view.Surface;

/**
 * Runnable that passes its ten captured values in field order to
 * PlaybackController.startPlayerInit. The boolean[] and Surface[] arrays are shared by
 * reference, so the target's writes to them are visible to every holder.
 */
public final class PlaybackController$$ExternalSyntheticLambda15 implements Runnable {
    public final boolean[] f$0;
    public final int f$1;
    public final MainActivity f$2;
    public final Cms.Site f$3;
    public final Cms.Episode f$4;
    public final boolean f$5;
    public final Surface[] f$6;
    public final PlaybackControls f$7;
    public final VideoOutput f$8;
    public final Cms.Video f$9;

    public PlaybackController$$ExternalSyntheticLambda15(boolean[] flags, int i, MainActivity mainActivity, Cms.Site site, Cms.Episode episode, boolean flag, Surface[] surfaces, PlaybackControls playbackControls, VideoOutput videoOutput, Cms.Video video) {
        this.f$0 = flags;
        this.f$1 = i;
        this.f$2 = mainActivity;
        this.f$3 = site;
        this.f$4 = episode;
        this.f$5 = flag;
        this.f$6 = surfaces;
        this.f$7 = playbackControls;
        this.f$8 = videoOutput;
        this.f$9 = video;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlaybackController.startPlayerInit(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
