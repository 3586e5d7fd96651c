/*
 * Shows a full-screen black overlay that plays a short brand animation and then removes itself.
 * show attaches it to the activity's content view and records it in activity.startupIntro.
 * Attaching starts a 950 ms animator that feeds BrandView.progress. The overlay ends when the
 * animator finishes, on a tap, or after a 1500 ms timeout, each through finish, which fades out or
 * removes at once. closing and released keep teardown from running twice, and each removal path
 * clears activity.startupIntro if it still points here.
 */
package com.galnelix.marcomovie;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

final class StartupIntro extends FrameLayout {
    final MainActivity activity;
    final BrandView artwork;
    /**
     * The timeout path skips the fade.
     */
    final Runnable timeout = () -> finish(false);
    ValueAnimator timeline;
    boolean rendered;
    boolean released;
    boolean closing;

    StartupIntro(MainActivity a) {
        super(a);
        activity = a;
        setTag("startup-intro");
        setBackgroundColor(0xFF000000);
        setClickable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        artwork = new BrandView(a);
        addView(artwork, new LayoutParams(-1, -1));
        setOnClickListener(v -> finish(true));
    }

    static void show(MainActivity a) {
        // Skipped in reduced mode, when the startup_animation preference is off, or while another
        // intro is already showing.
        if (a.reduced || !a.prefs.getBoolean("startup_animation", true)
                || a.startupIntro != null) return;
        StartupIntro overlay = new StartupIntro(a);
        a.startupIntro = overlay;
        ((FrameLayout) a.findViewById(android.R.id.content)).addView(overlay, new LayoutParams(-1, -1));
        // Runs finish(false) after 1500 ms unless finish or cancel removes it first. The animator
        // takes 950 ms, so it normally ends first.
        overlay.postDelayed(overlay.timeout, 1500);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        timeline = ValueAnimator.ofFloat(0, 1);
        timeline.setDuration(950);
        timeline.setInterpolator(new LinearInterpolator());
        timeline.addUpdateListener(animation -> {
            artwork.progress = (float) animation.getAnimatedValue();
            artwork.invalidate();
        });
        timeline.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                if (!closing) finish(true);
            }
        });
        timeline.start();
    }

    void release() {
        if (released) return;
        released = true;
        // Listeners are removed before cancel, so the cancel cannot deliver onAnimationEnd and
        // call finish again.
        if (timeline != null) {
            timeline.removeAllListeners();
            timeline.removeAllUpdateListeners();
            timeline.cancel();
            timeline = null;
        }
    }

    void finish(boolean smooth) {
        if (closing) return;
        closing = true;
        removeCallbacks(timeout);
        release();
        // Fades only while attached and not in reduced mode, and otherwise removes the view
        // straight away.
        if (smooth && isAttachedToWindow() && !activity.reduced) {
            animate().alpha(0).setDuration(160).withEndAction(this::remove).start();
        } else {
            remove();
        }
    }

    void remove() {
        // Cancels a running fade so that its end action cannot call remove a second time.
        animate().cancel();
        release();
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (activity.startupIntro == this) activity.startupIntro = null;
    }

    /** Removes the intro immediately without fading out. */
    void cancel() {
        closing = true;
        removeCallbacks(timeout);
        remove();
    }

    @Override protected void onDetachedFromWindow() {
        // Covers detachment by any route, so neither the timeout nor the animator outlives the
        // view.
        removeCallbacks(timeout);
        animate().cancel();
        release();
        if (activity.startupIntro == this) activity.startupIntro = null;
        super.onDetachedFromWindow();
    }

    final class BrandView extends View {
        final Paint paint = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        final Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_mark);
        final RectF logoBounds = new RectF(-86, -86, 86, 86);
        final Shader light = new LinearGradient(-45, 0, 45, 0,
                new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF}, null,
                Shader.TileMode.CLAMP);
        // SRC_ATOP keeps the flash inside the mark's opaque pixels.
        final PorterDuffXfermode sweepMode =
                new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        final Matrix sweep = new Matrix();
        float progress;

        BrandView(MainActivity context) {
            super(context);
            setTag("startup-native-art");
            setFocusable(false);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setFilterBitmap(true);
        }

        /**
         * Ease-out cubic of progress across [start, start + span]. With start 0 and span .26,
         * progress .13 gives value .5 and 1 - .5³ = .875.
         */
        float reveal(float start, float span) {
            float value = Math.max(0, Math.min(1, (progress - start) / span));
            float inv = 1 - value;
            return 1 - inv * inv * inv;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getWidth() == 0) return;
            // Set on the first frame drawn with a nonzero width.
            rendered = true;
            // Content is laid out in a 960×540 design space, scaled uniformly to fit, centered,
            // and raised by 12 design units.
            float scale = Math.min(getWidth() / 960f, getHeight() / 540f);
            // The mark fades in over progress 0–.26, and the words start at .13 and are complete
            // by .35.
            float mark = reveal(0, .26f), words = reveal(.13f, .22f);
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f - 12 * scale);
            canvas.scale(scale, scale);
            canvas.save();
            // As the mark reveals, it rises 8 units into place and grows from 94% to full size.
            canvas.translate(0, -33 + (1 - mark) * 8);
            canvas.scale(.94f + .06f * mark, .94f + .06f * mark);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setAlpha(Math.round(255 * mark));
            // Flash window; outside it the mark is drawn plainly.
            if (progress > .24f && progress < .65f) {
                // Confine the flash to the mark via a composited layer.
                int checkpoint = canvas.saveLayer(logoBounds, null);
                canvas.drawBitmap(logo, null, logoBounds, paint);
                // Slides the 90-unit gradient from x −180 to +180 across progress .24–.65, so it
                // crosses the 172-unit mark.
                sweep.setTranslate(-180 + (progress - .24f) / .41f * 360, 0);
                light.setLocalMatrix(sweep);
                paint.setShader(light);
                paint.setXfermode(sweepMode);
                paint.setAlpha(Math.round(130 * mark));
                canvas.drawRect(logoBounds, paint);
                // The paint is shared across draws, so the shader and xfermode are reset before
                // the text is drawn.
                paint.setXfermode(null);
                paint.setShader(null);
                canvas.restoreToCount(checkpoint);
            } else {
                canvas.drawBitmap(logo, null, logoBounds, paint);
            }
            canvas.restore();
            // setColor resets alpha, so alpha is reapplied after each color change.
            paint.setColor(0xFFF5F5F7);
            paint.setAlpha(Math.round(255 * words));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(33);
            canvas.drawText("Marco Movie", 0, 87 + (1 - words) * 5, paint);
            paint.setColor(0xFF9298A1);
            paint.setAlpha(Math.round(255 * words));
            paint.setTextSize(9);
            canvas.drawText("Y O U R   C I N E M A", 0, 109, paint);
            paint.setAlpha(255);
            canvas.restore();
        }
    }
}
