/*
 * Binds the arguments captured at construction to PlaybackControls.handleSubtitleKey, so key
 * events on the attached view reach that handler together with the shared flag array, callbacks
 * and button.
 */
package com.galnelix.marcomovie;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/**
 * Sends key events to PlaybackControls.handleSubtitleKey. Returning true consumes the key so it is not
 * dispatched further.
 */
final class SubtitleAdjusterKeyListener implements View.OnKeyListener {
    /**
     * The array is stored by reference, not copied, so writes made by the handler are seen by
     * every other holder of the same array.
     */
    private final boolean[] changed;
    private final MainActivity activity;
    private final Runnable onStep, onRepeat;
    private final Button button;

    SubtitleAdjusterKeyListener(
            boolean[] changed, MainActivity activity, Runnable onStep, Runnable onRepeat, Button button) {
        this.changed = changed;
        this.activity = activity;
        this.onStep = onStep;
        this.onRepeat = onRepeat;
        this.button = button;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        return PlaybackControls.handleSubtitleKey(
                changed, activity, onStep, onRepeat, button, view, keyCode, event);
    }
}
