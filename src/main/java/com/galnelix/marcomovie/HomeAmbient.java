/*
 * Paints a soft two-glow gradient behind the home screen whose colors come from the poster bitmap
 * of the followed ImageView. follow and posterReady schedule a delayed sampling task, which reads
 * an LRU cache keyed by the image tag or averages the poster's left and right halves, usually on
 * activity.artwork. Results are posted back and applied only if the image is still wanted, the
 * view is attached and appearanceRevision is unchanged. transitionReady then crossfades from the
 * old 240x135 bitmap to the new one, and onDraw stretches both to the view bounds.
 */
package com.galnelix.marcomovie;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.galnelix.glass.GlassworkSurface;

/** Ambient backdrop that samples colors from the followed poster and crossfades between generated gradients. */
final class HomeAmbient extends View {
    /**
     * Startup colors, also returned by sample when a half has no usable pixels.
     */
    private static final int BACKDROP_START = -13286061;
    private static final int BACKDROP_END = -12568505;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Up to 48 entries of sampled {left, right} colors per image tag, so revisiting a poster skips
     * sampling.
     */
    final LruCache<String, int[]> colors = new LruCache<>(48);
    final RectF destination = new RectF();
    final MainActivity activity;
    /**
     * Only results for this image are applied; every posted callback checks it.
     */
    ImageView wanted;
    /**
     * Outgoing bitmap during a crossfade; null when no fade is in progress.
     */
    Bitmap from;
    Bitmap to;
    Runnable pending;
    ValueAnimator animation;
    /**
     * Crossfade progress from 0 (only from shows) to 1 (only to shows).
     */
    float fraction = 1f;
    int left = BACKDROP_START;
    int right = BACKDROP_END;
    int applied;
    /**
     * Bumped by setStrength so results rendered on the worker with the old strength are dropped.
     */
    int appearanceRevision;
    /**
     * Volatile because field reads it on the artwork thread.
     */
    volatile float strength = 1f;

    HomeAmbient(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setTag("home-ambient");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Renders an initial backdrop so onDraw has a bitmap before any poster is sampled.
        to = field(left, right);
    }

    void follow(ImageView image) {
        // Following the same image again does not resample.
        if (wanted == image) return;
        wanted = image;
        posterReady(image);
    }

    void posterReady(ImageView image) {
        if (image != wanted) return;
        // Only the latest request survives; an earlier queued task is dropped.
        if (pending != null) removeCallbacks(pending);
        // While the scroll view is still moving, keep rescheduling so sampling waits until it settles.
        pending = () -> {
            pending = null;
            if (image != wanted || !isAttachedToWindow()
                    || !(image.getDrawable() instanceof BitmapDrawable)) return;
            if (!activity.reduced && activity.scroll instanceof TvScrollView
                    && ((TvScrollView) activity.scroll).motion != null) {
                // Re-enters posterReady, which waits another 240 ms before checking the scroll
                // again.
                posterReady(image);
                return;
            }
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            if (bitmap == null || bitmap.isRecycled()) return;
            String key = String.valueOf(image.getTag());
            int[] cached = colors.get(key);
            if (cached != null) {
                // Cached colors equal to the current ones need no transition.
                if (left != cached[0] || right != cached[1]) {
                    if (activity.reduced) {
                        transition(cached[0], cached[1]);
                    } else {
                        int targetLeft = cached[0];
                        int targetRight = cached[1];
                        int revision = appearanceRevision;
                        // Bitmap rendering runs on the worker; the result is applied on the UI
                        // thread only if nothing changed meanwhile.
                        activity.artwork.execute(() -> {
                            Bitmap next = field(targetLeft, targetRight);
                            post(() -> {
                                if (image == wanted && isAttachedToWindow()
                                        && revision == appearanceRevision) {
                                    transitionReady(targetLeft, targetRight, next);
                                }
                            });
                        });
                    }
                }
                return;
            }
            if (activity.reduced) {
                // Reduced motion: sample on this thread and apply without animation.
                int[] next = new int[] {sample(bitmap, 0), sample(bitmap, 1)};
                colors.put(key, next);
                transition(next[0], next[1]);
                return;
            }
            // Captured before going off-thread so a strength change during sampling discards the
            // result.
            int revision = appearanceRevision;
            activity.artwork.execute(() -> {
                // The bitmap may have been recycled while the task waited in the queue.
                if (bitmap.isRecycled()) return;
                int[] next = new int[] {sample(bitmap, 0), sample(bitmap, 1)};
                colors.put(key, next);
                Bitmap rendered = field(next[0], next[1]);
                post(() -> {
                    if (image == wanted && isAttachedToWindow()
                            && revision == appearanceRevision) {
                        transitionReady(next[0], next[1], rendered);
                    }
                });
            });
        };
        // A 240 ms delay lets rapid focus changes collapse into one sample; reduced motion runs it
        // on the next loop.
        postDelayed(pending, activity.reduced ? 0 : 240);
    }

    /**
     * Averages one half of the bitmap into a dark, muted color; half selects the left (0) or right
     * (1) side.
     */
    static int sample(Bitmap bitmap, int half) {
        float[] hsv = new float[3];
        double red = 0;
        double green = 0;
        double blue = 0;
        double total = 0;
        // Samples a 12x20 grid over the left (half 0) or right (half 1) half of the bitmap.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 12; x++) {
                int half24 = half * 24;
                // Columns sit at odd 48ths of the width, offset by 24 for the right half; for half
                // 1, x 0 on a 480-pixel-wide bitmap gives 25*480/48 = 250.
                int ix = Math.min(bitmap.getWidth() - 1,
                        (x * 2 + 1 + half24) * bitmap.getWidth() / 48);
                int iy = Math.min(bitmap.getHeight() - 1,
                        (y * 2 + 1) * bitmap.getHeight() / 40);
                int color = bitmap.getPixel(ix, iy);
                Color.colorToHSV(color, hsv);
                // Skips mostly transparent pixels and near-black or near-white ones so they do not
                // wash out the hue.
                if (Color.alpha(color) < 128 || hsv[2] < 0.12f || hsv[2] > 0.94f) continue;
                // Saturated pixels dominate: a gray pixel weighs 0.15 and a fully saturated one
                // 1.15.
                double weight = hsv[1] * hsv[1] + 0.15;
                red += Color.red(color) * weight;
                green += Color.green(color) * weight;
                blue += Color.blue(color) * weight;
                total += weight;
            }
        }
        if (total == 0) return half == 0 ? BACKDROP_START : BACKDROP_END;
        Color.colorToHSV(Color.rgb(
                (int) (red / total), (int) (green / total), (int) (blue / total)), hsv);
        // Saturation is scaled by 0.65 and capped at 0.48, and brightness fixed at 0.25; an
        // average saturation of 0.9 gives 0.585, capped to 0.48.
        hsv[1] = Math.min(0.48f, hsv[1] * 0.65f);
        hsv[2] = 0.25f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Linear per-channel blend that drops alpha, so the result is opaque; red 100 to 200 at 0.25
     * gives 125.
     */
    static int mix(int base, int target, float amount) {
        return Color.rgb(
                Math.round(Color.red(base) + (Color.red(target) - Color.red(base)) * amount),
                Math.round(Color.green(base) + (Color.green(target) - Color.green(base)) * amount),
                Math.round(Color.blue(base) + (Color.blue(target) - Color.blue(base)) * amount));
    }

    /**
     * Clamps to 0..1; a changed value rebuilds the current backdrop at once without a fade, then
     * resamples the followed poster.
     */
    void setStrength(float value) {
        float next = Math.max(0f, Math.min(1f, value));
        if (strength == next) return;
        strength = next;
        appearanceRevision++;
        cancelAnimation();
        from = null;
        to = field(left, right);
        fraction = 1f;
        invalidate();
        GlassworkSurface.invalidateBackdrop(activity.root);
        if (wanted != null) posterReady(wanted);
    }

    Bitmap field(int left, int right) {
        // Strength pulls the glow colors toward the base gradient's end colors; at 0 the glows use
        // those same colors.
        left = mix(-15131614, left, strength);
        right = mix(-15724525, right, strength);
        Bitmap result = Bitmap.createBitmap(240, 135, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint canvasPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvasPaint.setShader(new LinearGradient(0, 0, 0, 135,
                -15131614, -15724525, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 240, 135, canvasPaint);
        // Each glow fades to the same color at zero alpha.
        canvasPaint.setShader(new RadialGradient(-19.199999f, 27, 192,
                new int[] {left, left & 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 240, 135, canvasPaint);
        canvasPaint.setShader(new RadialGradient(244.79999f, 94.5f, 156,
                new int[] {right, right & 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 240, 135, canvasPaint);
        return result;
    }

    /**
     * Listeners are removed before cancel so the end callback that cancel fires does not clear
     * from or invalidate the glass backdrop.
     */
    void cancelAnimation() {
        if (animation != null) {
            ValueAnimator finished = animation;
            animation = null;
            finished.removeAllUpdateListeners();
            finished.removeAllListeners();
            finished.cancel();
        }
    }

    void transition(int targetLeft, int targetRight) {
        if (left == targetLeft && right == targetRight) return;
        transitionReady(targetLeft, targetRight, field(targetLeft, targetRight));
    }

    /**
     * Starts a crossfade to colors whose bitmap is already rendered; same colors are ignored.
     */
    void transitionReady(int targetLeft, int targetRight, Bitmap target) {
        if (left == targetLeft && right == targetRight) return;
        cancelAnimation();
        applied++;
        // Mid-fade, the visible blend is flattened into a new from bitmap so the next fade starts
        // from what is on screen rather than jumping.
        if (from != null && fraction < 1f) {
            Bitmap flattened = Bitmap.createBitmap(240, 135, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(flattened);
            paint.setAlpha(255);
            canvas.drawBitmap(from, 0, 0, paint);
            paint.setAlpha(Math.round(fraction * 255));
            canvas.drawBitmap(to, 0, 0, paint);
            paint.setAlpha(255);
            from = flattened;
        } else {
            from = to;
        }
        left = targetLeft;
        right = targetRight;
        to = target;
        fraction = 0f;
        // Reduced motion: show the new backdrop at once.
        if (activity.reduced) {
            fraction = 1f;
            from = null;
            invalidate();
            GlassworkSurface.invalidateBackdrop(activity.root);
            return;
        }
        animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setDuration(560L);
        animation.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        animation.addUpdateListener(change -> {
            fraction = (float) change.getAnimatedValue();
            invalidate();
        });
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator finished) {
                // Ignores ends of animations already replaced by a newer transition.
                if (animation == finished) {
                    animation = null;
                    from = null;
                    GlassworkSurface.invalidateBackdrop(activity.root);
                }
            }
        });
        animation.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        destination.set(0, 0, getWidth(), getHeight());
        paint.setAlpha(255);
        if (from != null && fraction < 1f) canvas.drawBitmap(from, null, destination, paint);
        // With no from bitmap, to draws at full alpha.
        paint.setAlpha(Math.round((from == null ? 1f : fraction) * 255));
        if (to != null) canvas.drawBitmap(to, null, destination, paint);
        paint.setAlpha(255);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pending != null) removeCallbacks(pending);
        pending = null;
        cancelAnimation();
        // Clearing wanted lets follow with the same image resample after reattaching.
        wanted = null;
        from = null;
        super.onDetachedFromWindow();
    }

}
