package com.galnelix.marcomovie;

import android.view.Surface;

/**
 * Runnable that passes its eleven captured values to PlaybackController.attachPlayer in
 * field order, which differs from the other playerPage runnable. The boolean[] and Surface[]
 * arrays are held by reference, so the target's writes are shared.
 */
public final class PlaybackController$$ExternalSyntheticLambda4 implements Runnable {
    public final int f$0;
    public final MainActivity f$1;
    public final MoviePlayer f$2;
    public final boolean f$3;
    public final Surface[] f$4;
    public final boolean[] f$5;
    public final PlaybackControls f$6;
    public final VideoOutput f$7;
    public final Cms.Site f$8;
    public final Cms.Video f$9;
    public final Cms.Episode f$10;

    public PlaybackController$$ExternalSyntheticLambda4(int i, MainActivity mainActivity, MoviePlayer moviePlayer, boolean flag, Surface[] surfaces, boolean[] flags, PlaybackControls playbackControls, VideoOutput videoOutput, Cms.Site site, Cms.Video video, Cms.Episode episode) {
        this.f$0 = i;
        this.f$1 = mainActivity;
        this.f$2 = moviePlayer;
        this.f$3 = flag;
        this.f$4 = surfaces;
        this.f$5 = flags;
        this.f$6 = playbackControls;
        this.f$7 = videoOutput;
        this.f$8 = site;
        this.f$9 = video;
        this.f$10 = episode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlaybackController.attachPlayer(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
