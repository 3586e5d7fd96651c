package com.galnelix.marcomovie;

/**
 * Runnable that passes its six captured values in field order to
 * PlaybackController.openEpisodeIfCurrent. The two ints keep their constructor order.
 */
public final class OpenEpisodeIfCurrentTask implements Runnable {
    public final int ticket;
    public final MainActivity activity;
    public final int generation;
    public final Cms.Site site;
    public final Cms.Video video;
    public final Cms.Episode episode;

    public OpenEpisodeIfCurrentTask(int firstValue, MainActivity mainActivity, int secondValue, Cms.Site site, Cms.Video video, Cms.Episode episode) {
        this.ticket = firstValue;
        this.activity = mainActivity;
        this.generation = secondValue;
        this.site = site;
        this.video = video;
        this.episode = episode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlaybackController.openEpisodeIfCurrent(this.ticket, this.activity, this.generation, this.site, this.video, this.episode);
    }
}
