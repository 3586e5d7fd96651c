/*
 * Forwards each touch on the attached view to PlaybackControls.handleSubtitlePinch, together with
 * the pinch detector and mutable arrays captured at construction.
 */
package com.galnelix.marcomovie;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Sends every touch to PlaybackControls.handleSubtitlePinch along with the captured detector and
 * state. Its return value decides whether the touch is consumed.
 */
final class SubtitleAdjusterTouchListener implements View.OnTouchListener {
    /**
     * The same detector instance is reused for every event, so it can follow a pinch gesture that
     * spans many MotionEvents.
     */
    private final ScaleGestureDetector detector;
    /**
     * Both arrays are held by reference, so values the handler writes into them carry over from
     * one touch event to the next.
     */
    private final float[] scales;
    private final int[] pointers;
    private final MainActivity activity;
    private final SubtitleOverlayView subtitleView;
    private final boolean[] changed;
    private final Runnable onDone;

    SubtitleAdjusterTouchListener(
            ScaleGestureDetector detector,
            float[] scales,
            int[] pointers,
            MainActivity activity,
            SubtitleOverlayView subtitleView,
            boolean[] changed,
            Runnable onDone) {
        this.detector = detector;
        this.scales = scales;
        this.pointers = pointers;
        this.activity = activity;
        this.subtitleView = subtitleView;
        this.changed = changed;
        this.onDone = onDone;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return PlaybackControls.handleSubtitlePinch(
                detector, scales, pointers, activity, subtitleView, changed, onDone, view, event);
    }
}
