package com.galnelix.marcomovie;

import android.view.Surface;

/**
 * Runnable that passes its eleven captured values to PlaybackController.attachPlayer in
 * field order, which differs from the other playerPage runnable. The boolean[] and Surface[]
 * arrays are held by reference, so the target's writes are shared.
 */
public final class AttachPlayerTask implements Runnable {
    public final int ticket;
    public final MainActivity activity;
    public final MoviePlayer nextPlayer;
    public final boolean systemEngine;
    public final Surface[] surfaceHolder;
    public final boolean[] playerStarted;
    public final PlaybackControls playbackControls;
    public final VideoOutput output;
    public final Cms.Site site;
    public final Cms.Video video;
    public final Cms.Episode episode;

    public AttachPlayerTask(int i, MainActivity mainActivity, MoviePlayer moviePlayer, boolean flag, Surface[] surfaces, boolean[] flags, PlaybackControls playbackControls, VideoOutput videoOutput, Cms.Site site, Cms.Video video, Cms.Episode episode) {
        this.ticket = i;
        this.activity = mainActivity;
        this.nextPlayer = moviePlayer;
        this.systemEngine = flag;
        this.surfaceHolder = surfaces;
        this.playerStarted = flags;
        this.playbackControls = playbackControls;
        this.output = videoOutput;
        this.site = site;
        this.video = video;
        this.episode = episode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlaybackController.attachPlayer(this.ticket, this.activity, this.nextPlayer, this.systemEngine, this.surfaceHolder, this.playerStarted, this.playbackControls, this.output, this.site, this.video, this.episode);
    }
}
