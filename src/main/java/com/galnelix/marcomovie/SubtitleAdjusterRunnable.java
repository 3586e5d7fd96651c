/*
 * Keeps the subtitle adjuster's views, controls, flag array and completion callback together, so
 * one Runnable can re-sync them through PlaybackControls.syncSubtitleAdjuster each time it is run.
 */
package com.galnelix.marcomovie;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Holds the subtitle-adjuster state and hands it to PlaybackControls.syncSubtitleAdjuster on each
 * run. The same instance can be posted repeatedly.
 */
final class SubtitleAdjusterRunnable implements Runnable {
    private final MainActivity activity;
    private final SubtitleOverlayView subtitleView;
    /**
     * These arrays are stored as given, not copied, so each run passes on whatever elements they
     * hold at that moment, including ones replaced after construction.
     */
    private final boolean[] changed;
    private final SeekBar[] seekBars, fineSeekBars;
    private final TextView[] valueLabels, fineLabels, offsetLabels, scaleLabels;
    /**
     * This is kept apart from subtitleView and passed in its own argument position; the
     * constructor does not require the two to be different objects.
     */
    private final SubtitleOverlayView overlayView;
    /**
     * It is handed to syncSubtitleAdjuster on every run; that method decides whether and when it
     * is called.
     */
    private final Runnable onDone;

    SubtitleAdjusterRunnable(
            MainActivity activity,
            SubtitleOverlayView subtitleView,
            boolean[] changed,
            SeekBar[] seekBars,
            SeekBar[] fineSeekBars,
            TextView[] valueLabels,
            TextView[] fineLabels,
            TextView[] offsetLabels,
            TextView[] scaleLabels,
            SubtitleOverlayView overlayView,
            Runnable onDone) {
        this.activity = activity;
        this.subtitleView = subtitleView;
        this.changed = changed;
        this.seekBars = seekBars;
        this.fineSeekBars = fineSeekBars;
        this.valueLabels = valueLabels;
        this.fineLabels = fineLabels;
        this.offsetLabels = offsetLabels;
        this.scaleLabels = scaleLabels;
        this.overlayView = overlayView;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        // The instance keeps no state of its own between runs, so posting it again repeats the
        // sync with the same references.
        PlaybackControls.syncSubtitleAdjuster(
                activity,
                subtitleView,
                changed,
                seekBars,
                fineSeekBars,
                valueLabels,
                fineLabels,
                offsetLabels,
                scaleLabels,
                overlayView,
                onDone);
    }
}
