/*
 * Runs registered animation steps once per display frame through Choreographer callbacks. add
 * starts the frame chain when idle, and each tick advances every active step by the elapsed
 * seconds and drops those that return false. The chain stops once no step remains. All state is
 * static and unlocked.
 */
package com.galnelix.marcomovie;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.util.ArrayList;
import java.util.Iterator;

final class MotionLoop {
    private static final ArrayList<Step> active = new ArrayList();
    private static final Handler legacyHandler = new Handler(Looper.getMainLooper());
    private static long last;
    private static final Runnable legacyTick = () -> tick(System.nanoTime());
    /**
     * True while a frame callback is posted; it keeps add from posting the same callback twice.
     */
    private static boolean scheduled;
    /**
     * Reused snapshot of active for one tick, so steps can call add or remove during advance
     * without disturbing the iteration.
     */
    private static final ArrayList<Step> frame = new ArrayList<>();

    interface Step {
        boolean advance(float f);
    }

    private static void scheduleNextFrame() {
        Api16Clock.post();
    }

    private static void cancelNextFrame() {
        Api16Clock.remove();
    }

    private static final class Api16Clock {
        private static final Choreographer.FrameCallback callback = frameTimeNanos -> MotionLoop.tick(frameTimeNanos);

        static void post() {
            Choreographer.getInstance().postFrameCallback(callback);
        }

        static void remove() {
            Choreographer.getInstance().removeFrameCallback(callback);
        }
    }

    static void add(Step step) {
        if (!active.contains(step)) {
            active.add(step);
        }
        if (!scheduled) {
            scheduled = true;
            // Resetting last makes the first tick after idle use the fixed 1/60 s step instead of
            // a gap measured from a stale timestamp.
            last = 0;
            scheduleNextFrame();
        }
    }

    static void remove(Step step) {
        active.remove(step);
        if (active.isEmpty()) {
            cancelNextFrame();
            scheduled = false;
            last = 0;
        }
    }

    private static void tick(long now) {
        // First frame after a pause assumes 60 fps; later frames are capped at 50 ms.
        float dt = last == 0 ? 0.016666668f : Math.min(0.05f, ((float) (now - last)) / 1.0E9f);
        last = now;
        frame.clear();
        frame.addAll(active);
        Iterator<Step> iterator = frame.iterator();
        while (iterator.hasNext()) {
            Step step = iterator.next();
            // The contains check skips a step that another step removed earlier in this same
            // frame.
            if (active.contains(step) && !step.advance(dt)) {
                active.remove(step);
            }
        }
        frame.clear();
        if (active.isEmpty()) {
            scheduled = false;
            last = 0;
            return;
        }
        scheduleNextFrame();
    }
}
