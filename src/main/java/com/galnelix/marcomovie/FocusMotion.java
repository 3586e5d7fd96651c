/*
 * Animates the focus look of a view: a GradientDrawable background whose fill, border and corner
 * radius follow two springs, plus text color, scale and alpha. style() stores the idle and
 * selected colors in a State kept on the view's tag and aims the emphasis spring at 1 or 0;
 * press() and key() aim the compression spring the same way. transition() either snaps both
 * springs and paints once, or registers one MotionLoop step that advances them and calls paint()
 * each frame until both settle. paint() turns the clamped spring values into colors and
 * transforms, and apply() writes only what changed. Attaching a view can also turn off clipping in
 * its ancestors so the enlarged view is not cut off.
 */
package com.galnelix.marcomovie;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

final class FocusMotion {
    /**
     * Per-view animation state, created once by state() and kept under the focus_motion tag;
     * emphasis follows selection and compression follows press. The cached color, stroke and
     * radius let apply() skip drawable updates that would change nothing, and appliedRadiusPx and
     * strokeWidthPx start at -1 to mean not yet set.
     */
    static final class State {
        final GradientDrawable background = new GradientDrawable();
        final MotionSpring emphasis = new MotionSpring(0, 30, 0.0025f);
        final MotionSpring compression = new MotionSpring(0, 40, 0.0025f);
        MotionLoop.Step animator;
        boolean ready, pressed, border, unclipped;
        int targetColor, color, normal, active, stroke, text, idleText, activeText;
        int radiusPx, appliedRadiusPx = -1, strokeWidthPx = -1;
        float scale = 1f, elevation, gain = 1f;
    }

    /**
     * Interpolates each ARGB channel on its own and rounds it; progress at or past either end
     * returns that end color unchanged. For example 0xff000000 to 0xffffffff at 0.5 gives 0 +
     * round(127.5) = 128 per color channel, so 0xff808080.
     */
    static int lerpColor(int from, int to, float progress) {
        if (from == to || progress <= 0) return from;
        if (progress >= 1) return to;
        int aFrom = from >>> 24 & 0xff, rFrom = from >>> 16 & 0xff, gFrom = from >>> 8 & 0xff, bFrom = from & 0xff;
        int aTo = to >>> 24 & 0xff, rTo = to >>> 16 & 0xff, gTo = to >>> 8 & 0xff, bTo = to & 0xff;
        int a = aFrom + Math.round((aTo - aFrom) * progress);
        int r = rFrom + Math.round((rTo - rFrom) * progress);
        int g = gFrom + Math.round((gTo - gFrom) * progress);
        int b = bFrom + Math.round((bTo - bFrom) * progress);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * True when any direct child is a scroll view or carries the scroll-viewport-clip tag; only
     * one level is checked.
     */
    static boolean hasDirectScrollChild(ViewGroup group) {
        int count = group.getChildCount();
        for (int index = 0; index < count; index++) {
            View child = group.getChildAt(index);
            if (child instanceof ScrollView || child instanceof HorizontalScrollView
                    || "scroll-viewport-clip".equals(child.getTag())) return true;
        }
        return false;
    }

    /**
     * Walks up from the parent, turning off child and padding clipping on each ViewGroup until it
     * meets a scroll view, a group clipping to its outline, or one tagged as a viewport or a named
     * panel; that stopping group keeps its clipping. Nothing changes when the context is a
     * MainActivity that is not a TV device.
     */
    static void unclipAncestors(View start) {
        if (start == null) return;
        if (start.getContext() instanceof MainActivity && !((MainActivity) start.getContext()).isTvDevice()) return;
        for (ViewParent current = start.getParent(); current instanceof ViewGroup; current = ((ViewGroup) current).getParent()) {
            ViewGroup group = (ViewGroup) current;
            Object tag = group.getTag();
            if (group instanceof ScrollView || group instanceof HorizontalScrollView
                    || group.getClipToOutline() || "scroll-viewport-clip".equals(tag)
                    || "player-dock".equals(tag) || "app-dialog".equals(tag)
                    || "source-picker".equals(tag) || "account-panel".equals(tag)) break;
            // Containers that directly host a scroll viewport keep their clipping.
            if (!hasDirectScrollChild(group)) {
                if (group.getClipChildren()) group.setClipChildren(false);
                if (group.getClipToPadding()) group.setClipToPadding(false);
            }
        }
    }

    /**
     * Returns the view's State and creates it on the first call; the attach listener is added only
     * then, so each view gets one. On detach it stops the animation, clears the press, snaps
     * compression to zero and restores full alpha, so a reattached view starts unpressed, and
     * resets unclipped so clipping is lifted again on the next attach.
     */
    static State state(View view) {
        State state = (State) view.getTag(R.id.focus_motion);
        if (state == null) {
            state = new State();
            view.setTag(R.id.focus_motion, state);
            final State saved = state;
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attached) {
                    unclipAncestors(attached);
                    saved.unclipped = true;
                }

                @Override
                public void onViewDetachedFromWindow(View detached) {
                    cancel(saved);
                    saved.pressed = false;
                    saved.unclipped = false;
                    saved.compression.snap(0);
                    detached.setAlpha(1f);
                }
            });
        }
        return state;
    }

    /**
     * Clearing the field matters because transition() skips registering a new step while animator
     * is set.
     */
    static void cancel(State state) {
        if (state.animator != null) {
            MotionLoop.remove(state.animator);
            state.animator = null;
        }
    }

    /**
     * Called whenever selection or colors change; each call overwrites the stored colors, border
     * flag and gain, then retargets the springs. The first call starts from the idle color and
     * idle text.
     */
    static void style(final MainActivity activity, final View view, boolean selected,
                      int normal, int active, int radius, int idleText,
                      int activeText, boolean border, float gain) {
        State state = state(view);
        // unclipped is set only for an attached view, so a call made before attach retries on a
        // later call or on attach.
        if (!state.unclipped) {
            unclipAncestors(view);
            if (view.isAttachedToWindow()) state.unclipped = true;
        }
        // Stroke width is 2dp rounded, at least 1px: density 2.625 gives round(5.25) = 5.
        if (state.strokeWidthPx < 0) {
            state.strokeWidthPx = Math.max(1, Math.round(
                    view.getResources().getDisplayMetrics().density * 2));
        }
        if (!state.ready) {
            state.ready = true;
            state.color = normal;
            state.text = idleText;
            // The border starts as that RGB with zero alpha, so it stays invisible until emphasis
            // fades it in.
            state.stroke = 0xf5f5f7;
            state.background.setColor(normal);
            state.background.setStroke(state.strokeWidthPx, state.stroke);
            // Cancels any running view.animate() animation before the springs take over scale and
            // alpha.
            view.animate().cancel();
        }
        state.targetColor = selected ? active : normal;
        state.normal = normal;
        state.active = active;
        state.idleText = idleText;
        state.activeText = activeText;
        state.border = border;
        state.gain = gain;

        state.radiusPx = activity.dp(radius);
        // The radius is set here only before layout (width 0); once laid out, apply() sets it,
        // clamped to half the shorter side.
        if (state.appliedRadiusPx != state.radiusPx && view.getWidth() == 0) {
            state.appliedRadiusPx = state.radiusPx;
            state.background.setCornerRadius(state.radiusPx);
        }
        if (view.getBackground() != state.background)
            view.setBackground(state.background);

        // Losing selection also drops any press, so the view does not stay compressed.
        if (!selected) {
            state.pressed = false;
            state.compression.target(0f);
        }
        state.emphasis.target(selected ? 1f : 0f);
        transition(activity, view, state);
    }

    /**
     * With reduced motion, or a detached view, both springs jump to their targets and one paint is
     * made; with reduced motion paint() also keeps scale at 1.
     */
    static void transition(MainActivity activity, View view, State state) {
        if (activity.reduced || !view.isAttachedToWindow()) {
            cancel(state);
            state.emphasis.snap(state.emphasis.target);
            state.compression.snap(state.compression.target);
            paint(view, state, activity.reduced);
            return;
        }
        // A zero-time step serves as a probe of whether a spring still has motion left; if neither
        // does, one paint is enough.
        if (!state.emphasis.step(0) && !state.compression.step(0)) {
            paint(view, state, false);
            return;
        }
        // Only one step per view is registered; a running step picks up the new targets on its
        // next frame.
        if (state.animator != null) return;
        state.animator = dt -> {
            // A view detached mid-animation ends its step by returning false and clearing the
            // field.
            if (!view.isAttachedToWindow()) {
                state.animator = null;
                return false;
            }
            // The non-short-circuit | advances both springs every frame even when the first
            // already reports more motion.
            boolean more = state.emphasis.step(dt) | state.compression.step(dt);
            paint(view, state, false);
            if (!more) state.animator = null;
            return more;
        };
        MotionLoop.add(state.animator);
    }

    static void paint(View view, State state, boolean instant) {
        // Spring values are clamped to 0..1, so interpolated colors and scale stay between their
        // end values.
        float emphasis = Math.max(0f, Math.min(1f, state.emphasis.value));
        float compression = Math.max(0f, Math.min(1f, state.compression.value));
        int color = FocusMotion.lerpColor(state.normal, state.active, emphasis);
        int stroke = state.border ? FocusMotion.lerpColor(
                0xf5f5f7, 0xfff5f5f7, emphasis) : 0xf5f5f7;
        int idle = state.idleText;
        // Text switches to the active color in one jump at the emphasis midpoint instead of
        // blending.
        int activeText = emphasis < .5f ? idle : state.activeText;
        if (view instanceof TextView && Color.alpha(color) > 220) {
            // Dark text on bright opaque fills, light text on dark ones.
            float solidLuma = Color.red(color) * 0.299f
                    + Color.green(color) * 0.587f + Color.blue(color) * 0.114f;
            int white = 0xfff5f5f7;
            int black = 0xff101013;
            // A fill of 0xffffffff has luma 255, above 150, so text turns dark; on darker fills an
            // active text equal to the dark color becomes the light one and any other color stays.
            activeText = solidLuma > 150.0f
                    ? black
                    : (activeText == black ? white : activeText);
        }
        // At full press alpha is 0.9; with gain 1.1, full emphasis and full press the scale is 1.1
        // × 0.97 = 1.067.
        float alpha = 1f - (.1f * compression);
        float scale = instant ? 1f : ((1f + ((state.gain - 1f) * emphasis))
                * (1f - (.03f * compression)));
        apply(view, state, color, stroke, activeText, scale, 0f, alpha);
    }

    /**
     * Writes each value only when it differs from the view or the cached state, then records the
     * new values in State.
     */
    static void apply(View view, State state, int color, int strokeColor, int textColor,
                      float scale, float elevation, float alpha) {
        if (state.color != color) state.background.setColor(color);
        // Once laid out the radius is capped at half the shorter side: a 200x48 view with radiusPx
        // 40 gets 24. Before layout the requested radius is used.
        int halfHeight = view.getWidth() > 0 && view.getHeight() > 0
                ? Math.min(view.getWidth(), view.getHeight()) / 2 : state.radiusPx;
        int effectiveRadius = Math.min(state.radiusPx, halfHeight);
        // Setting the stroke also reapplies and records the radius, so appliedRadiusPx matches the
        // drawable.
        if (state.stroke != strokeColor) {
            int width = state.strokeWidthPx > 0 ? state.strokeWidthPx : Math.max(1, Math.round(
                    view.getResources().getDisplayMetrics().density * 2));
            state.background.setStroke(width, strokeColor);
            state.background.setCornerRadius(effectiveRadius);
            state.appliedRadiusPx = effectiveRadius;
        } else if (state.appliedRadiusPx != effectiveRadius) {
            state.background.setCornerRadius(effectiveRadius);
            state.appliedRadiusPx = effectiveRadius;
        }
        if (view instanceof TextView && ((TextView) view).getCurrentTextColor() != textColor)
            ((TextView) view).setTextColor(textColor);
        if (view.getScaleX() != scale) view.setScaleX(scale);
        if (view.getScaleY() != scale) view.setScaleY(scale);
        if (view.getElevation() != elevation) view.setElevation(elevation);
        if (view.getAlpha() != alpha) view.setAlpha(alpha);
        state.color = color;
        state.stroke = strokeColor;
        state.text = textColor;
        state.scale = scale;
        state.elevation = elevation;
    }

    /**
     * Does nothing for a view never styled (no State) or when the pressed flag is unchanged, so
     * repeated events do not restart the spring.
     */
    static void press(MainActivity activity, View view, boolean pressed) {
        State state = (State) view.getTag(R.id.focus_motion);
        if (state == null || state.pressed == pressed) return;
        state.pressed = pressed;
        state.compression.target(pressed ? 1f : 0f);
        transition(activity, view, state);
    }

    /**
     * Only the center and enter keys count; ACTION_DOWN presses and any other action, such as
     * ACTION_UP, releases.
     */
    static void key(MainActivity activity, View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return;
        // Only the press phase is driven here.
        press(activity, view, event.getAction() == KeyEvent.ACTION_DOWN);
    }
}
