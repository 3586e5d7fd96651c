package com.galnelix.marcomovie;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class MobileShell {
    private final MainActivity activity;

    interface BooleanAction {
        void onToggle(boolean enabled);
    }

    static final class IosSwitchView extends View {
        private final MainActivity activity;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ValueAnimator animator;
        private boolean checked;
        private float progress;

        IosSwitchView(MainActivity activity, boolean checked) {
            super(activity);
            this.activity = activity;
            this.checked = checked;
            progress = checked ? 1f : 0f;
            setClickable(false);
            setFocusable(false);
        }

        boolean isChecked() {
            return checked;
        }

        void setChecked(boolean checked, boolean animated) {
            this.checked = checked;
            float target = checked ? 1f : 0f;
            // A running animator must be cancelled first, or its updates would keep overwriting
            // progress after the new state is set.
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            // Skips the animation when progress is already within 0.01 of the target, so repeated
            // calls with the same state just redraw.
            if (animated && Math.abs(progress - target) >= 0.01f) {
                // Starts from the current progress, so reversing mid-animation continues from
                // where the thumb is.
                animator = ValueAnimator.ofFloat(progress, target);
                animator.setDuration(160);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(animation -> {
                    progress = (Float) animation.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            } else {
                progress = target;
                invalidate();
            }
        }

        /**
         * Linear per-channel ARGB blend, with amount clamped to 0..1. For example, alpha 0x00 to
         * 0xFF at 0.5 gives round(127.5) = 128.
         */
        private static int blendColor(int fromColor, int toColor, float amount) {
            float fraction = Math.max(0f, Math.min(1f, amount));
            // The shift binds tighter than the mask, so this reads (color >>> 24) & 0xFF.
            int fromAlpha = fromColor >>> 24 & 0xFF;
            int fromRed = fromColor >>> 16 & 0xFF;
            int fromGreen = fromColor >>> 8 & 0xFF;
            int fromBlue = fromColor & 0xFF;
            int toAlpha = toColor >>> 24 & 0xFF;
            int toRed = toColor >>> 16 & 0xFF;
            int toGreen = toColor >>> 8 & 0xFF;
            int toBlue = toColor & 0xFF;
            int alpha = Math.round(fromAlpha + (toAlpha - fromAlpha) * fraction);
            int red = Math.round(fromRed + (toRed - fromRed) * fraction);
            int green = Math.round(fromGreen + (toGreen - fromGreen) * fraction);
            int blue = Math.round(fromBlue + (toBlue - fromBlue) * fraction);
            return alpha << 24 | red << 16 | green << 8 | blue;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // Nothing is drawn until the view has a size.
            if (width <= 0f || height <= 0f) {
                return;
            }
            float radius = height / 2f;
            int fill = blendColor(0x58787880, 0xFF30D158, progress);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawRoundRect(new RectF(0f, 0f, width, height), radius, radius, paint);

            // The outline fades toward transparent as progress rises and is skipped near the on
            // state.
            if (progress < 0.95f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, activity.dp(0.8f)));
                paint.setColor(blendColor(0x2EFFFFFF, 0x00FFFFFF, progress));
                // Insets the outline by half the stroke so it is not clipped at the view edges.
                float strokeHalf = paint.getStrokeWidth() / 2f;
                canvas.drawRoundRect(new RectF(strokeHalf, strokeHalf, width - strokeHalf, height - strokeHalf), radius, radius, paint);
            }

            float padding = activity.dp(2f);
            // With height 60px and padding 4px, thumbRadius is 26 and the thumb travels from x=30
            // to width-30.
            float thumbRadius = (height - padding * 2f) / 2f;
            float startX = padding + thumbRadius;
            float endX = width - padding - thumbRadius;
            float thumbX = startX + (endX - startX) * progress;
            float thumbY = height / 2f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x33000000);
            canvas.drawCircle(thumbX, thumbY + activity.dp(0.8f), thumbRadius, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(thumbX, thumbY, thumbRadius, paint);
        }
    }

    static final class CachedSearchHit {
        final Cms.Site site;
        final Cms.Video video;

        CachedSearchHit(Cms.Site site, Cms.Video video) {
            this.site = site;
            this.video = video;
        }
    }

}
