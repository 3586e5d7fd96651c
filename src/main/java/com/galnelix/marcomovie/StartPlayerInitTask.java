package com.galnelix.marcomovie;

import android.view.Surface;

/**
 * Runnable that passes its ten captured values in field order to
 * PlaybackController.startPlayerInit. The boolean[] and Surface[] arrays are shared by
 * reference, so the target's writes to them are visible to every holder.
 */
public final class StartPlayerInitTask implements Runnable {
    public final boolean[] started;
    public final int ticket;
    public final MainActivity activity;
    public final Cms.Site site;
    public final Cms.Episode episode;
    public final boolean systemEngine;
    public final Surface[] surfaceHolder;
    public final PlaybackControls playbackControls;
    public final VideoOutput output;
    public final Cms.Video video;

    public StartPlayerInitTask(boolean[] flags, int i, MainActivity mainActivity, Cms.Site site, Cms.Episode episode, boolean flag, Surface[] surfaces, PlaybackControls playbackControls, VideoOutput videoOutput, Cms.Video video) {
        this.started = flags;
        this.ticket = i;
        this.activity = mainActivity;
        this.site = site;
        this.episode = episode;
        this.systemEngine = flag;
        this.surfaceHolder = surfaces;
        this.playbackControls = playbackControls;
        this.output = videoOutput;
        this.video = video;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlaybackController.startPlayerInit(this.started, this.ticket, this.activity, this.site, this.episode, this.systemEngine, this.surfaceHolder, this.playbackControls, this.output, this.video);
    }
}
