/*
 * A vertical ScrollView for D-pad navigation that animates scrolling with a spring stepped by the
 * shared MotionLoop instead of scrolling instantly. Focus changes, rectangle requests and up/down
 * keys all lead to reveal or moveTo. These clamp a target with bound, then either jump there when
 * the activity's reduced flag is set or register a per-frame step. While motion is non-null, goal
 * holds the destination, and later decisions start from goal instead of getScrollY. Reading mode
 * changes up/down keys so they page through long text before moving focus.
 */
package com.galnelix.marcomovie;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

final class TvScrollView extends ScrollView {
    final MainActivity activity;
    /**
     * The spring's value follows scrollY when idle: cancelling, layout-time scrolls and direct
     * scrolls all snap it to the current position.
     */
    final MotionSpring spring = new MotionSpring(0, 20f, 0.4f);
    final Rect tempRect = new Rect();
    /**
     * Non-null exactly while a step callback is registered with MotionLoop.
     */
    MotionLoop.Step motion;
    /**
     * The clamped destination of the latest moveTo, or the position after a direct scroll.
     */
    int goal;
    /**
     * These two flags are true only during the matching super call, so the overrides can tell
     * platform-driven scrolls apart.
     */
    boolean layingOut;
    boolean focusing;
    boolean readingMode;
    /**
     * Event time of the last handled reading-mode step, used to throttle key repeats.
     */
    long lastReadingStep;

    TvScrollView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        // Smooth scrolling is off, so platform scroll calls land at once and only the spring
        // animates.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setSmoothScrollingEnabled(false);
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // clipChildren is off, so children could draw anywhere. This clips drawing to the visible
        // viewport, which in scrolled canvas coordinates starts at (scrollX, scrollY).
        int count = canvas.save();
        canvas.clipRect(
                getScrollX(),
                getScrollY(),
                getScrollX() + getWidth(),
                getScrollY() + getHeight());
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }

    /**
     * The maximum scroll offset, never negative. For example, a 1500px child in a 1080px view with
     * no padding gives 420; with no child it is 0.
     */
    int limit() {
        return getChildCount() == 0
                ? 0
                : Math.max(0, getChildAt(0).getHeight() - getHeight()
                + getPaddingTop() + getPaddingBottom());
    }

    int bound(int value) {
        return Math.max(0, Math.min(value, limit()));
    }

    /**
     * Unregisters the step and resyncs the spring to the real position, so the next animation
     * starts from where the view actually is.
     */
    void cancelMotion() {
        if (motion != null) {
            com.galnelix.marcomovie.MotionLoop.remove(motion);
        }
        motion = null;
        spring.snap(getScrollY());
    }

    /**
     * goal is set before any branch, so reveal and the key handling see the destination even while
     * an animation is still running.
     */
    void moveTo(int wanted) {
        int final_target = bound(wanted);
        this.goal = final_target;
        // With reduced motion, it jumps straight to the target with no animation.
        if (activity.reduced) {
            cancelMotion();
            spring.snap(final_target);
            super.scrollTo(0, final_target);
            return;
        }
        // Only an idle spring is resynced; a running one keeps its state and is simply retargeted.
        if (motion == null) {
            spring.snap(getScrollY());
        }
        spring.target(final_target);
        // A running step picks up the new target on its next frame, so no second callback is
        // added. Nothing starts when the view already rests on the target.
        if (motion != null || (getScrollY() == final_target
                && spring.velocity == 0)) {
            return;
        }
        motion = frame -> {
            // A detached view ends the loop and clears motion, so no frames are spent on an
            // invisible view.
            if (!isAttachedToWindow()) {
                motion = null;
                return false;
            }
            boolean running = spring.step(frame);
            // The value is re-clamped every frame because the content height can change during the
            // animation.
            int value = bound(Math.round(spring.value));
            if (value != getScrollY()) {
                // Calls the ScrollView implementation directly, because the override below would
                // cancel this same motion.
                TvScrollView.super.scrollTo(0, value);
            }
            if (!running) {
                motion = null;
                return false;
            }
            return true;
        };
        com.galnelix.marcomovie.MotionLoop.add(motion);
    }

    void reveal(View child) {
        if (child == null || getHeight() == 0) {
            return;
        }
        // Converts the child's own bounds into this view's content coordinates. Nothing happens
        // before the first layout, while the height is 0.
        tempRect.set(0, 0, child.getWidth(), child.getHeight());
        offsetDescendantRectToMyCoords(child, tempRect);
        reveal(tempRect);
    }

    void reveal(Rect rect) {
        // While animating, this uses goal, so repeated reveals chain from the destination and not
        // from a point mid-animation.
        int margin = activity.dp(14), current =
                motion == null ? getScrollY() : goal,
                top = current + margin, bottom = current + getHeight() - margin,
                target;
        // A rect taller than the viewport minus both margins is top-aligned with a margin. A rect
        // above the band goes a third of the free space from the top, and one below it goes the
        // same from the bottom. Example: height 1000, margin 14, current 200 and a 100-tall rect
        // at top 50 give a target of 50 - max(14, 300) = -250, which moveTo clamps to 0.
        if (rect.height() > getHeight() - margin * 2) {
            target = rect.top - margin;
        } else if (rect.top < top) {
            target = rect.top - Math.max(margin,
                    (getHeight() - rect.height()) / 3);
        } else if (rect.bottom > bottom) {
            target = rect.bottom - getHeight() + Math.max(margin,
                    (getHeight() - rect.height()) / 3);
        } else {
            return;
        }
        moveTo(target);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // While focusing is set, scrollTo and requestChildRectangleOnScreen ignore the platform's
        // own focus scrolling, and finally always clears the flag. reveal then scrolls with the
        // spring instead.
        focusing = true;
        try {
            super.requestChildFocus(child, focused);
        } finally {
            focusing = false;
        }
        reveal(focused);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (focusing) {
            return;
        }
        // Scrolls that happen during layout are accepted only when no animation is running, so an
        // animation in progress is not cut off.
        if (layingOut) {
            if (motion == null) {
                super.scrollTo(x, y);
                spring.snap(getScrollY());
            }
            return;
        }
        // Any other direct scroll cancels the animation and becomes the new goal.
        cancelMotion();
        super.scrollTo(x, y);
        spring.snap(getScrollY());
        goal = getScrollY();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layingOut = true;
        try {
            super.onLayout(changed, left, top, right, bottom);
        } finally {
            layingOut = false;
        }
        // If the content shrank below the animation's goal, the animation is retargeted to the new
        // limit so the goal stays reachable.
        if (motion != null && goal > limit()) {
            moveTo(limit());
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Returning false reports that no scroll happened; the reveal after the focus request does
        // the scrolling.
        if (focusing) {
            return false;
        }
        Rect local = new Rect(rectangle);
        offsetDescendantRectToMyCoords(child, local);
        int before = goal;
        // Immediate requests outside reading mode jump through the platform delta and the
        // overridden scrollTo, which cancels any motion. Other requests animate through reveal.
        if (immediate && !readingMode) {
            int dx = computeScrollDeltaToGetChildRectOnScreen(local);
            scrollTo(0, getScrollY() + dx);
        } else {
            reveal(local);
        }
        // Reports a scroll when goal changed or an animation is running.
        return before != goal || motion != null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // In reading mode, plain up/down keys skip the default dispatch, so the focused child
        // never sees them first.
        if (readingMode
                && (key == KeyEvent.KEYCODE_DPAD_UP
                || key == KeyEvent.KEYCODE_DPAD_DOWN)
                && !event.isAltPressed()) {
            return executeKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    boolean readingKey(KeyEvent event, int direction, View active, View candidate) {
        // Auto-repeat is throttled to one step per 120 ms of event time. Throttled repeats are
        // still consumed, so focus does not move instead.
        if (event.getRepeatCount() > 0
                && event.getEventTime() - lastReadingStep < 120) {
            return true;
        }
        lastReadingStep = event.getEventTime();
        int current = motion == null ? getScrollY() : goal;
        // A 12dp band inside the viewport defines what counts as fully visible.
        int top = current + activity.dp(12),
                bottom = current + getHeight() - activity.dp(12);
        boolean text_edge = false;
        // A non-clickable TextView counts as text being read. If it still extends past the band in
        // the key's direction, the view keeps scrolling through it rather than moving focus.
        if (active instanceof TextView && !active.isClickable()) {
            Rect rect = new Rect(0, 0, active.getWidth(), active.getHeight());
            offsetDescendantRectToMyCoords(active, rect);
            text_edge = direction == View.FOCUS_DOWN
                    ? rect.bottom > bottom : rect.top < top;
        }
        if (!text_edge && candidate != null && candidate != this
                && candidate != active) {
            if (candidate.requestFocus(direction)) {
                Rect rect = new Rect(0, 0, candidate.getWidth(), candidate.getHeight());
                offsetDescendantRectToMyCoords(candidate, rect);
                // Moving up onto an item nearly as tall as the viewport shows its bottom with a
                // 14dp margin instead of jumping to its top.
                if (direction == View.FOCUS_UP
                        && rect.height() > getHeight() - activity.dp(28)) {
                    moveTo(rect.bottom - getHeight() + activity.dp(14));
                } else {
                    reveal(candidate);
                }
                return true;
            }
        }
        // The base step is the line height for text and 24dp otherwise. TvReadingScrollPolicy.step
        // then adjusts it using the viewport height minus 24dp and 48dp.
        int step = active instanceof TextView && !active.isClickable()
                ? ((TextView) active).getLineHeight() : activity.dp(24);
        step = TvReadingScrollPolicy.step(getHeight() - activity.dp(24),
                step, activity.dp(48));
        // The target builds on goal, but the actual move stays within one step of the real
        // position. Example: scrollY 100, goal 160 and a 60 step down give target 220, then
        // max(40, min(160, 220)) = 160.
        int target = bound(current
                + (direction == View.FOCUS_UP ? -step : step));
        moveTo(Math.max(getScrollY() - step,
                Math.min(getScrollY() + step, target)));
        return true;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Keys other than up/down, and Alt combinations, keep the default ScrollView behaviour.
        if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN
                || event.isAltPressed()) {
            return super.executeKeyEvent(event);
        }
        // Other actions of up/down, such as key-up, are consumed so they never reach the default
        // handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        int direction = key == KeyEvent.KEYCODE_DPAD_UP
                ? View.FOCUS_UP : View.FOCUS_DOWN;
        View active = findFocus();
        // Treating the scroll view itself as no focus lets FocusFinder search from the edge.
        if (active == this) {
            active = null;
        }
        View candidate = FocusFinder.getInstance()
                .findNextFocus(this, active, direction);
        if (readingMode) {
            return readingKey(event, direction, active, candidate);
        }
        // Outside reading mode, focus moves to the next view, and requestChildFocus then reveals
        // it.
        if (candidate != null && candidate != this) {
            candidate.requestFocus(direction);
            return true;
        }
        // When no view can take focus in that direction, it scrolls to the end. It returns false
        // when already there, so the key can travel on to other handlers.
        int target = direction == View.FOCUS_UP ? 0 : limit();
        int effective = motion == null ? getScrollY() : goal;
        if (effective == target) {
            return false;
        }
        moveTo(target);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down stops the spring, so the finger takes over from the current position.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cancelMotion();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters the step so MotionLoop keeps no callback for a detached view.
        cancelMotion();
        super.onDetachedFromWindow();
    }
}
