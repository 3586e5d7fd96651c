/*
 * Paints a rounded glass panel as a view's background, filled with a processed, downscaled
 * snapshot of whatever the backdrop view tree draws behind the target. The attach-state, scroll
 * and layout callbacks, plus invalidateBackdrop, mark the surface dirty and post the refresh
 * runnable on the main handler. capture draws the backdrop into a small bitmap on the main thread
 * and hands its pixels to a one-thread executor for GlassworkMaterial.render. The result is posted
 * back and kept only if the generation token still matches. The static SURFACES registry, WORK
 * executor and CAPTURING flag are shared by every instance; CAPTURING makes any glass drawable
 * paint nothing while a snapshot is being drawn.
 */
package com.galnelix.glass;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class GlassworkSurface extends Drawable
        implements View.OnAttachStateChangeListener,
        ViewTreeObserver.OnScrollChangedListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Implemented by views that can prepare a frame before the backdrop is captured.
     */
    public interface FrameSource {
        /**
         * capture calls this with a callback and waits for it; until ready runs or the surface
         * detaches, pending stays true and no capture is scheduled. If this throws a
         * RuntimeException, capture goes ahead at once.
         */
        void prepareGlassFrame(Runnable ready);

        /**
         * Checked each time a rendered material arrives; while it returns true, the surface stays
         * dirty, so another capture follows, throttled by schedule.
         */
        boolean glassFrameAdvancing();
    }

    /**
     * Host-owned policy inputs for a glass material.
     */
    public interface Options {
        /**
         * While true, no capture is scheduled or run, and draw uses the flat fallback fill.
         */
        boolean reduceTransparency();
    }

    /**
     * Set only on the main thread for the length of drawBehind, so draw returns early for glass
     * drawables reached during a snapshot.
     */
    private static final ThreadLocal<Boolean> CAPTURING = new ThreadLocal<>();

    public static boolean isCapturingBackdrop() {
        return Boolean.TRUE.equals(CAPTURING.get());
    }

    /**
     * Weak entries, added on attach; dead and detached entries are pruned in invalidateBackdrop
     * and on detach.
     */
    private static final ArrayList<WeakReference<GlassworkSurface>> SURFACES =
            new ArrayList<>();

    /**
     * No core threads and at most one worker, so renders run one at a time; an idle worker ends
     * after 15 seconds. With four renders queued and the worker busy, execute throws
     * RejectedExecutionException, which capture turns into a delayed retry.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(
            0, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(4));

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final View target;

    private final View backdrop;

    private final float radius;

    private final Options options;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final RectF rect = new RectF();

    private final RectF srcRect = new RectF();

    private final Matrix shaderMatrix = new Matrix();

    private final int[] screen = new int[2];

    private final int[] base = new int[2];

    private Bitmap material;

    private BitmapShader materialShader;

    private LinearGradient bevelShader;

    private Bitmap shaderBitmap;

    /**
     * NaN never compares equal, so the first draw always builds the bevel gradient.
     */
    private float bevelTop = Float.NaN;

    private float bevelBottom = Float.NaN;

    private ViewTreeObserver observer;

    private boolean attached;

    /**
     * Starts true so the first attach leads to a capture.
     */
    private boolean dirty = true;

    private boolean scheduled;

    /**
     * True while a frame preparation or background render is outstanding; it blocks both schedule
     * and capture.
     */
    private boolean pending;

    private long lastCapture;

    /**
     * Bumped on detach; callbacks compare it with a saved token to drop results from an earlier
     * attachment.
     */
    private int generation;

    private int opacity = 255;

    /**
     * The -1 and MIN_VALUE starting values ensure the first onGlobalLayout never matches and
     * always calls changed.
     */
    private int lastW = -1;

    private int lastH = -1;

    private int lastL = Integer.MIN_VALUE;

    private int lastT = Integer.MIN_VALUE;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Cleared before capturing so that schedule, called later from capture or its result,
            // can post again.
            scheduled = false;
            capture();
        }
    };

    private GlassworkSurface(View target, View backdrop, float radius, Options options) {
        this.target = target;
        this.backdrop = backdrop;
        this.radius = radius;
        this.options = options;
    }

    public static void attach(
            View target,
            View backdrop,
            float radius,
            Options options) {
        if (target == null || backdrop == null) return;
        // The old surface is detached by hand, because removing its listener does not fire
        // onViewDetachedFromWindow, and it would otherwise keep its observer listeners and
        // registry entry.
        if (target.getBackground() instanceof GlassworkSurface) {
            GlassworkSurface old = (GlassworkSurface) target.getBackground();
            old.onViewDetachedFromWindow(target);
            target.removeOnAttachStateChangeListener(old);
        }
        // Padding is read first and reapplied after the background swap, so the target keeps its
        // own padding whatever the swap does to it.
        int left = target.getPaddingLeft();
        int top = target.getPaddingTop();
        int right = target.getPaddingRight();
        int bottom = target.getPaddingBottom();

        GlassworkSurface surface = new GlassworkSurface(
                target,
                backdrop,
                radius,
                options);
        target.setBackgroundDrawable(surface);
        target.setPadding(left, top, right, bottom);
        target.addOnAttachStateChangeListener(surface);
        // A view that is already in a window gets no attach callback for that attachment, so one
        // is made directly.
        if (target.getWindowToken() != null) {
            surface.onViewAttachedToWindow(target);
        }
    }

    /**
     * Marks backdrop surfaces that may represent `source` as dirty.
     */
    public static void invalidateBackdrop(View source) {
        for (int i = SURFACES.size() - 1; i >= 0; i -= 1) {
            GlassworkSurface surface = SURFACES.get(i).get();
            if (surface == null || !surface.attached) {
                SURFACES.remove(i);
                continue;
            }
            if (source == surface.backdrop
                    || source.getRootView() == surface.backdrop.getRootView()) {
                surface.backdropChanged();
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Guards against registering twice when attach has already called this directly.
        if (attached) return;
        attached = true;
        // The observer is kept so the listeners can be removed from the same instance later;
        // isAlive is checked because an observer can be replaced.
        observer = backdrop.getViewTreeObserver();
        observer.addOnScrollChangedListener(this);
        observer.addOnGlobalLayoutListener(this);
        SURFACES.add(new WeakReference<GlassworkSurface>(this));
        changed();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        attached = false;
        // Bumping the generation makes any in-flight preparation callback or render result a
        // no-op; cached bitmaps and the pending refresh are dropped.
        generation += 1;
        pending = false;
        material = null;
        shaderBitmap = null;
        materialShader = null;
        MAIN.removeCallbacks(refresh);
        scheduled = false;
        if (observer != null && observer.isAlive()) {
            observer.removeOnScrollChangedListener(this);
            observer.removeGlobalOnLayoutListener(this);
        }
        observer = null;
        for (int i = SURFACES.size() - 1; i >= 0; i -= 1) {
            GlassworkSurface surface = SURFACES.get(i).get();
            if (surface == null || surface == this) SURFACES.remove(i);
        }
    }

    @Override
    public void onScrollChanged() {
        // Each scroll restarts a 180 ms timer, so a capture happens only once scrolling pauses.
        dirty = true;
        if (!attached || options.reduceTransparency()) return;
        MAIN.removeCallbacks(refresh);
        scheduled = true;
        MAIN.postDelayed(refresh, 180L);
    }

    @Override
    public void onGlobalLayout() {
        int w = target.getWidth();
        int h = target.getHeight();
        int l = target.getLeft();
        int t = target.getTop();
        // Position is relative to the parent, so a change here means a resize or a move within the
        // parent; without a material, the layout pass always retries.
        if (w == lastW && h == lastH
                && l == lastL && t == lastT && material != null) {
            return;
        }
        lastW = w;
        lastH = h;
        lastL = l;
        lastT = t;
        changed();
    }

    private void changed() {
        // invalidateSelf redraws with the current material or fallback; schedule then queues a
        // capture if one is allowed.
        dirty = true;
        invalidateSelf();
        schedule();
    }

    private void backdropChanged() {
        dirty = true;
        // Without a material, the path is immediate. With one, refreshes are debounced by 160 ms.
        // When captures are not allowed, it only redraws.
        if (material == null) {
            changed();
        } else if (attached && !options.reduceTransparency()) {
            MAIN.removeCallbacks(refresh);
            scheduled = true;
            MAIN.postDelayed(refresh, 160L);
        } else {
            invalidateSelf();
        }
    }

    private void schedule() {
        if (!attached || pending || scheduled
                || !dirty
                || options.reduceTransparency()) {
            return;
        }
        scheduled = true;
        // Keeps captures at least 100 ms apart. For example, 30 ms after the last capture the
        // delay is 70 ms; after 250 ms it is 0.
        long delay = Math.max(
                0L,
                100L - (SystemClock.uptimeMillis() - lastCapture));
        MAIN.postDelayed(refresh, delay);
    }

    /**
     * Depth-first, in child index order; hidden views and their whole subtrees are skipped, and
     * the first FrameSource found wins.
     */
    private static FrameSource findFrameSource(View root) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof FrameSource) return (FrameSource) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i += 1) {
                FrameSource source = findFrameSource(group.getChildAt(i));
                if (source != null) return source;
            }
        }
        return null;
    }

    private void capture() {
        capture(false);
    }

    /**
     * Runs in two passes. Without allowPreparation and with a FrameSource present, it only asks
     * the source to prepare and then reruns with allowPreparation true. The early-return checks
     * also cover a hidden or nearly transparent target.
     */
    private void capture(boolean allowPreparation) {
        if (!attached
                || pending
                || !dirty
                || !target.isShown()
                || target.getAlpha() < 0.01f
                || options.reduceTransparency()) {
            return;
        }
        final int surfaceW = target.getWidth();
        final int surfaceH = target.getHeight();
        if (surfaceW <= 0 || surfaceH <= 0) return;

        final FrameSource frameSource = findFrameSource(backdrop);
        if (!allowPreparation && frameSource != null) {
            final int token = generation;
            pending = true;
            try {
                frameSource.prepareGlassFrame(new Runnable() {
                    @Override
                    public void run() {
                        if (!attached || generation != token) return;
                        pending = false;
                        capture(true);
                    }
                });
            } catch (RuntimeException ignored) {
                pending = false;
                capture(true);
            }
            return;
        }

        // Downscale the snapshot to at most 384px on the long side and about
        // 24576 pixels in total before rendering the material.
        double scale = Math.min(
                1.0,
                Math.min(
                        384.0 / Math.max(surfaceW, surfaceH),
                        Math.sqrt(24576.0 / ((double) surfaceW * surfaceH))));
        // Worked example: for 1080x300, 384/1080 is about 0.356 and sqrt(24576/324000) is about
        // 0.275, so the scale is 0.275, giving 297x82. For 100x100 both limits exceed 1, so the
        // size is kept.
        final int w = Math.max(1, (int) (surfaceW * scale));
        final int h = Math.max(1, (int) (surfaceH * scale));
        // The axes are truncated separately, so scaleX and scaleY can differ slightly; the corner
        // radius and density are scaled by scaleX only.
        final float scaleX = (float) w / surfaceW;
        float scaleY = (float) h / surfaceH;
        Bitmap snapshot = null;
        try {
            snapshot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(snapshot);
            // An opaque base shows wherever the backdrop draws nothing; it matches draw's fallback
            // colour.
            canvas.drawColor(0xFF1E1E22);
            target.getLocationOnScreen(screen);
            backdrop.getLocationOnScreen(base);
            canvas.scale(scaleX, scaleY);
            // Moves the backdrop's origin by its screen offset from the target, so the snapshot's
            // top-left is the target's top-left.
            canvas.translate(base[0] - screen[0], base[1] - screen[1]);
            CAPTURING.set(Boolean.TRUE);
            drawBehind(canvas, backdrop, target);
            // The pixels are copied out on the main thread, so the snapshot can be recycled in
            // finally while the worker uses only the array.
            int[] pixels = new int[w * h];
            snapshot.getPixels(pixels, 0, w, 0, 0, w, h);
            int token = generation;
            float densityPx = scaleX * target.getResources()
                    .getDisplayMetrics().density;
            // Set before execute; if execute is rejected, the catch below resets them.
            pending = true;
            dirty = false;
            lastCapture = SystemClock.uptimeMillis();
            WORK.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap rendered = null;
                    try {
                        // Any RuntimeException leaves rendered null, which later clears material
                        // and falls back to the flat fill.
                        int[] material = GlassworkMaterial.render(
                                pixels, w, h,
                                radius * scaleX, densityPx,
                                true);
                        rendered = Bitmap.createBitmap(
                                material, w, h,
                                Bitmap.Config.ARGB_8888);
                    } catch (RuntimeException ignored) {
                    }
                    final Bitmap finalBitmap = rendered;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            // Drops results that finish after a detach or a reattach.
                            if (generation != token || !attached) return;
                            pending = false;
                            material = finalBitmap;
                            if (frameSource != null
                                    && frameSource.glassFrameAdvancing()) {
                                dirty = true;
                            }
                            invalidateSelf();
                            schedule();
                        }
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The queue is full. The surface stays dirty, and setting lastCapture makes schedule
            // wait a full 100 ms before retrying.
            pending = false;
            dirty = true;
            lastCapture = SystemClock.uptimeMillis();
            schedule();
        } catch (RuntimeException ignored) {
            // Other failures clear dirty so no retry loop starts, and draw falls back until
            // something marks the surface dirty again.
            pending = false;
            dirty = false;
            material = null;
        } finally {
            // Runs on every path after the preparation hand-off, so the flag never leaks and the
            // snapshot is always freed.
            CAPTURING.remove();
            if (snapshot != null) snapshot.recycle();
        }
    }

    /**
     * True when root is marker itself or one of its ancestors, found by climbing marker's parent
     * chain.
     */
    private static boolean contains(View root, View marker) {
        View view = marker;
        while (view != null) {
            if (view == root) return true;
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Paints only what lies below stop in drawing order. Subtrees that do not hold stop are drawn
     * whole, except glass-backed views, which are skipped with their children. Ancestors of stop
     * draw just their background and the children before it.
     */
    private static void drawBehind(Canvas canvas, View view, View stop) {
        if (view == stop
                || view.getVisibility() != View.VISIBLE
                || view.getAlpha() <= 0f) {
            return;
        }
        if (!contains(view, stop)) {
            if (!(view.getBackground() instanceof GlassworkSurface)) {
                view.draw(canvas);
            }
            return;
        }

        Drawable background = view.getBackground();
        if (background != null) background.draw(canvas);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i += 1) {
            View child = group.getChildAt(i);
            // stop and every later sibling draw above it, so nothing further belongs in the
            // snapshot.
            if (child == stop) return;
            int saved = canvas.save();
            // Repeats the framework's child placement: layout offset minus the parent's scroll,
            // then the child's transform matrix.
            canvas.translate(
                    child.getLeft() - view.getScrollX(),
                    child.getTop() - view.getScrollY());
            canvas.concat(child.getMatrix());
            boolean layered = child.getAlpha() < 1f;
            // A translucent child is drawn into a layer over its bounds, and restoreToCount(saved)
            // pops that layer too.
            if (layered) {
                canvas.saveLayerAlpha(
                        0,
                        0,
                        child.getWidth(),
                        child.getHeight(),
                        (int) (child.getAlpha() * 255),
                        Canvas.ALL_SAVE_FLAG);
            }
            drawBehind(canvas, child, stop);
            canvas.restoreToCount(saved);
            // This child held stop, so later siblings draw above the target and are left out.
            if (contains(child, stop)) return;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (isCapturingBackdrop()) return;
        rect.set(getBounds());
        if (rect.width() <= 0 || rect.height() <= 0) return;
        // Clamped to half the shorter side; for example, a radius of 40 on 200x60 bounds becomes
        // 30.
        float radius = Math.min(
                this.radius, Math.min(rect.width(), rect.height()) / 2f);

        paint.setStyle(Paint.Style.FILL);
        boolean useMaterial = !options.reduceTransparency()
                && material != null
                && !material.isRecycled();
        if (useMaterial) {
            // The shader is rebuilt only when the material bitmap changes.
            if (shaderBitmap != material || materialShader == null) {
                shaderBitmap = material;
                materialShader = new BitmapShader(
                        material,
                        Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
            }
            srcRect.set(0, 0, material.getWidth(), material.getHeight());
            // Stretches the small material back over the full bounds.
            shaderMatrix.setRectToRect(srcRect, rect, Matrix.ScaleToFit.FILL);
            materialShader.setLocalMatrix(shaderMatrix);
            paint.setShader(materialShader);
            paint.setAlpha(opacity);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setShader(null);
        } else {
            paint.setShader(null);
            paint.setColor(0xFF1E1E22);
            paint.setAlpha(opacity);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        float density = target.getResources().getDisplayMetrics().density;
        // The gradient is vertical, so only top and bottom changes require a new shader.
        if (bevelShader == null
                || bevelTop != rect.top
                || bevelBottom != rect.bottom) {
            bevelTop = rect.top;
            bevelBottom = rect.bottom;
            bevelShader = new LinearGradient(
                    0,
                    rect.top,
                    0,
                    rect.bottom,
                    new int[]{0x75FFFFFF, 0x12FFFFFF, 0x2EFFFFFF},
                    new float[]{0f, 0.45f, 1f},
                    Shader.TileMode.CLAMP);
        }
        paint.setShader(bevelShader);
        paint.setAlpha(opacity);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, density));
        // Insetting by half the density keeps the stroke inside the bounds, and the corner radius
        // shrinks to match.
        rect.inset(density / 2f, density / 2f);
        canvas.drawRoundRect(
                rect,
                Math.max(0f, radius - density / 2f),
                Math.max(0f, radius - density / 2f),
                paint);
        paint.setShader(null);
        // Picks up a dirty state left while captures were blocked, for example after
        // reduceTransparency turns false again.
        schedule();
    }

    @Override
    public void setAlpha(int alpha) {
        // Applied as the paint alpha to both the fill and the bevel.
        opacity = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
