package com.galnelix.marcomovie;

/**
 * Runnable that passes its six captured values in field order to
 * PlaybackController.openEpisodeIfCurrent. The two ints keep their constructor order.
 */
public final class PlaybackController$$ExternalSyntheticLambda2 implements Runnable {
    public final int f$0;
    public final MainActivity f$1;
    public final int f$2;
    public final Cms.Site f$3;
    public final Cms.Video f$4;
    public final Cms.Episode f$5;

    public PlaybackController$$ExternalSyntheticLambda2(int firstValue, MainActivity mainActivity, int secondValue, Cms.Site site, Cms.Video video, Cms.Episode episode) {
        this.f$0 = firstValue;
        this.f$1 = mainActivity;
        this.f$2 = secondValue;
        this.f$3 = site;
        this.f$4 = video;
        this.f$5 = episode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlaybackController.openEpisodeIfCurrent(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
