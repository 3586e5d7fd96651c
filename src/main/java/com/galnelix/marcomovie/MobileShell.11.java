package com.galnelix.marcomovie;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds shell views for the activity. Every size goes through a.dp and every label through
 * a.text.
 */
final class MobileShell {
    private final MainActivity a;

    /**
     * Receives the state after the switch has already flipped.
     */
    interface BooleanAction {
        void onToggle(boolean enable);
    }

    /**
     * Bold accent-colored label that separates groups of setting cards.
     */
    private void addSectionHeader(LinearLayout parent, String text) {
        TextView label = a.text(text, 12.5f, 0xFF5AC8FA);
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(a.dp(6), a.dp(10), a.dp(6), a.dp(10));
        parent.addView(label);
    }

    /**
     * 通用按下反馈 — 抬起/取消时回到原 bg，按下时换 pressed bg + scale 微缩（reduced 关闭时）。
     */
    static void bindCardTouchFeedback(final MainActivity act, final View row,
                                              final Drawable normalBg, final Drawable pressedBg) {
        if (row == null) return;
        row.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                if (pressedBg != null) v.setBackground(pressedBg);
                if (!act.reduced) {
                    // The running scale animation is cancelled first so quick press and release
                    // don't stack. With reduced motion only the background swaps.
                    v.animate().cancel();
                    v.animate().scaleX(0.986f).scaleY(0.986f).setDuration(80L).start();
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (normalBg != null) v.setBackground(normalBg);
                if (!act.reduced) {
                    v.animate().cancel();
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120L).start();
                }
            }
            // Returning false keeps the touch listener visual-only, so the row's click listener
            // still fires. This replaces any touch listener already set on the row.
            return false; // 让点击事件继续正常分发
        });
    }

    private void addSettingCard(LinearLayout parent, int iconKind, String title, String subtitle, Runnable click) {
        LinearLayout card = a.row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
        // The pressed background is more opaque, with a brighter and thicker border. Both are
        // built per card and handed to the touch feedback.
        GradientDrawable normalBg = glassBg(0xB81B2320, 0xB8131917,
            a.dp(20), a.dp(0.7f), 0x26FFFFFF);
        GradientDrawable pressedBg = glassBg(0xD825322D, 0xD81B2420,
            a.dp(20), a.dp(0.9f), 0x48FFFFFF);
        card.setBackground(normalBg);
        bindCardTouchFeedback(a, card, normalBg, pressedBg);
        // click must not be null, because the lambda calls it on every tap.
        card.setOnClickListener(view -> click.run());
        SettingIconView icon = new SettingIconView(a, iconKind);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(a.dp(38), a.dp(38));
        iconLp.rightMargin = a.dp(14);
        card.addView(icon, iconLp);
        LinearLayout column = a.vertical();
        TextView t = a.text(title, 15, 0xFFF5F5F7);
        t.setTypeface(null, Typeface.BOLD);
        column.addView(t);
        TextView s = a.text(subtitle, 12.5f, 0xFFA1A1AA);
        s.setPadding(0, a.dp(4), 0, 0);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        // subtitle must be non-null. An empty subtitle leaves the title alone in the column.
        if (!subtitle.isEmpty()) column.addView(s);
        card.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The trailing chevron sits after the weighted column, so it stays at the right edge.
        card.addView(a.text("\u203A", 20, 0xFFA1A1AA));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = a.dp(15);
        parent.addView(card, lp);
    }

    private void addSettingToggleCard(LinearLayout parent, int iconKind, String title, String activeText, String inactiveText, boolean active, BooleanAction action) {
        LinearLayout card = a.row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(16));
        GradientDrawable normalBg = glassBg(0xB81B2320, 0xB8131917,
            a.dp(20), a.dp(0.7f), 0x26FFFFFF);
        GradientDrawable pressedBg = glassBg(0xD825322D, 0xD81B2420,
            a.dp(20), a.dp(0.9f), 0x48FFFFFF);
        card.setBackground(normalBg);
        bindCardTouchFeedback(a, card, normalBg, pressedBg);
        SettingIconView icon = new SettingIconView(a, iconKind);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(a.dp(38), a.dp(38));
        iconLp.rightMargin = a.dp(14);
        card.addView(icon, iconLp);
        LinearLayout text = a.vertical();
        TextView t = a.text(title, 15, 0xFFF5F5F7);
        t.setTypeface(null, Typeface.BOLD);
        text.addView(t);
        TextView state = a.text(active ? activeText : inactiveText, 12.5f, 0xFFA1A1AA);
        state.setPadding(0, a.dp(4), 0, 0);
        state.setSingleLine(true);
        state.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(state);
        card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        IosSwitchView iosSwitch = new IosSwitchView(a, active);
        // A fixed 50x30dp slot for the switch. The weighted text column takes the remaining width.
        LinearLayout.LayoutParams swLp = new LinearLayout.LayoutParams(a.dp(50), a.dp(30));
        swLp.leftMargin = a.dp(12);
        card.addView(iosSwitch, swLp);
        // The switch's own state, not the initial active flag, is the source of truth. Order is
        // flip the switch (animated unless reduced), update the label, then notify the action with
        // the new value.
        card.setOnClickListener(view -> {
            boolean next = !iosSwitch.isChecked();
            iosSwitch.setChecked(next, !a.reduced);
            state.setText(next ? activeText : inactiveText);
            if (action != null) action.onToggle(next);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = a.dp(15);
        parent.addView(card, lp);
    }

    /**
     * Centered muted message with tall vertical padding, used where a list has nothing to show.
     */
    private void renderCenteredHint(LinearLayout parent, String message) {
        TextView empty = a.text(message, 14, 0xFFA1A1AA);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(a.dp(20), a.dp(48), a.dp(20), a.dp(48));
        parent.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 动态 ambient 背景画布 — 深色渐变 + 顶部中央柔光；启用壁纸时改画壁纸并叠加暗色遮罩。
     * prefs("home_ambient") 关闭时只画渐变。
     */
    private static final class AmbientCanvasView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint wpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final android.graphics.Rect srcRect = new android.graphics.Rect();
        private final android.graphics.Rect dstRect = new android.graphics.Rect();
        private final MainActivity activity;
        private android.graphics.Bitmap wallpaperBmp;
        /**
         * -1 means no bitmap is loaded. It never equals a real file mtime, so the next load always
         * decodes.
         */
        private long wallpaperMtime = -1L;

        AmbientCanvasView(MainActivity act) {
            super(act);
            this.activity = act;
            reloadWallpaper();
        }

        void reloadWallpaper() {
            if (activity == null) {
                wallpaperBmp = null;
                wallpaperMtime = -1L;
                return;
            }
            // Disabled or missing wallpaper drops the bitmap and resets the mtime to -1, so the
            // next enable always decodes from disk.
            boolean enabled = activity.prefs.getBoolean("wallpaper_enabled", false);
            if (!enabled) {
                wallpaperBmp = null;
                wallpaperMtime = -1L;
                return;
            }
            java.io.File f = new java.io.File(activity.getFilesDir(), "wallpaper.jpg");
            if (!f.exists()) {
                wallpaperBmp = null;
                wallpaperMtime = -1L;
                return;
            }
            long mtime = f.lastModified();
            // The decoded bitmap is cached by file mtime. The file is decoded again only when it
            // has been rewritten or the bitmap was recycled.
            if (wallpaperBmp != null && !wallpaperBmp.isRecycled() && mtime == wallpaperMtime) {
                return;
            }
            // If decoding returns null or throws (including OutOfMemoryError), the previous bitmap
            // and mtime are kept. Because the mtime still differs, the next call tries again.
            try {
                android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bmp != null) {
                    wallpaperBmp = bmp;
                    wallpaperMtime = mtime;
                }
            } catch (Throwable ignored) { }
        }

        @Override
        protected void onDraw(android.graphics.Canvas c) {
            int w = getWidth();
            int h = getHeight();
            // Nothing is drawn until the view has a size.
            if (w <= 0 || h <= 0) return;
            // 先画壁纸底（若启用且图已加载）
            if (wallpaperBmp != null && !wallpaperBmp.isRecycled() && activity != null
                    && activity.prefs.getBoolean("wallpaper_enabled", false)) {
                int bw = wallpaperBmp.getWidth();
                int bh = wallpaperBmp.getHeight();
                // A zero-size bitmap falls through to the gradient path.
                if (bw > 0 && bh > 0) {
                    // Center-crop: the larger ratio makes the bitmap cover the whole view, and the
                    // source rect is the centered window of that aspect. For example, a 1080x2400
                    // view over a 1920x1080 bitmap gives scale = max(0.5625, 2.222) = 2.222, so sw
                    // = 486, sh = 1080, sx = 717, sy = 0.
                    float scale = Math.max((float) w / bw, (float) h / bh);
                    int sw = Math.round(w / scale);
                    int sh = Math.round(h / scale);
                    // Rounding can push sw or sh one past the bitmap size, so the offsets are
                    // floored at 0 and the far edges are clamped below to keep the source rect
                    // inside the bitmap.
                    int sx = Math.max(0, (bw - sw) / 2);
                    int sy = Math.max(0, (bh - sh) / 2);
                    srcRect.set(sx, sy, Math.min(bw, sx + sw), Math.min(bh, sy + sh));
                    dstRect.set(0, 0, w, h);
                    c.drawBitmap(wallpaperBmp, srcRect, dstRect, wpPaint);
                    // 深色覆盖（按 wallpaper_dim 透明度）保证文字对比
                    int dim = activity.prefs.getInt("wallpaper_dim", 60);
                    // Dim is clamped to 20..90 percent, so alpha stays within 51..230 and fits the
                    // top byte. The default 60 gives alpha 153, so the overlay is 0x99060A08.
                    if (dim < 20) dim = 20; if (dim > 90) dim = 90;
                    int alpha = Math.round(dim / 100f * 255f);
                    int overlay = (alpha << 24) | 0x060a08;
                    c.drawColor(overlay);
                    // Wallpaper mode returns here, so neither the gradient nor the glow is drawn,
                    // whatever home_ambient says.
                    return;
                }
            }
            // 主渐变：顶部偏深绿，向下渐暗
            paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[] { 0xFF11241C, 0xFF0B1612, 0xFF060A08 },
                new float[] { 0f, 0.52f, 1f },
                Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
            // prefs("home_ambient") 默认 true；改 false 关闭发光
            boolean ambientOn = (activity == null) || activity.prefs.getBoolean("home_ambient", true);
            if (ambientOn) {
                // 顶部中央柔光
                float cx = w * 0.5f;
                float cy = h * 0.14f;
                float radius = Math.max(w, h) * 0.65f;
                glowPaint.setShader(new RadialGradient(cx, cy, radius,
                    new int[] { 0x38205C44, 0x14123628, 0x00070C0A },
                    new float[] { 0f, 0.55f, 1f },
                    Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, glowPaint);
            }
        }
    }

    /**
     * 底部导航图标。
     */
    static final class NavGlyph extends View {
        private final MainActivity activity;
        private final int kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean selected;
        private int customTint = 0; // 0 表示使用默认色 / 选中 accent

        NavGlyph(MainActivity activity, int kind) {
            super(activity);
            this.activity = activity;
            this.kind = kind;
        }

        void setSelectedState(boolean selected) {
            this.selected = selected;
            invalidate();
        }

        /** 自定义色调 */
        void setIconTint(int color) {
            this.customTint = color;
            invalidate();
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            // 0 is the "no tint" marker, so a fully transparent color can't be used as a custom
            // tint.
            int baseColor = customTint != 0 ? customTint
                : (selected ? 0xFF0A84FF : 0xFFE5E7EB);
            paint.setColor(baseColor);
            paint.setStrokeWidth(activity.dp(1.75f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (kind == 0) {
                RectF screen = new RectF(activity.dp(2.5f), activity.dp(4), w - activity.dp(2.5f), h - activity.dp(4));
                if (selected) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(screen, activity.dp(4.5f), activity.dp(4.5f), paint);
                    paint.setColor(0xFF101820);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRoundRect(screen, activity.dp(4.5f), activity.dp(4.5f), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                Path play = new Path();
                play.moveTo(cx - activity.dp(2.2f), cy - activity.dp(3.2f));
                play.lineTo(cx + activity.dp(3.4f), cy);
                play.lineTo(cx - activity.dp(2.2f), cy + activity.dp(3.2f));
                play.close();
                canvas.drawPath(play, paint);
            } else if (kind == 1) {
                paint.setStyle(Paint.Style.STROKE);
                float r = activity.dp(5.5f);
                canvas.drawCircle(cx - activity.dp(1.2f), cy - activity.dp(1.2f), r, paint);
                canvas.drawLine(cx + activity.dp(2.8f), cy + activity.dp(2.8f), w - activity.dp(2.5f), h - activity.dp(2.5f), paint);
            } else if (kind == 2) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, activity.dp(2.0f), paint);
                paint.setStyle(Paint.Style.STROKE);
                float r1 = activity.dp(5.2f);
                RectF outer = new RectF(cx - r1, cy - r1, cx + r1, cy + r1);
                // Paired arcs mirror each other left and right (-48..48 and 132..228), with the
                // outer ring slightly wider.
                canvas.drawArc(outer, -48, 96, false, paint);
                canvas.drawArc(outer, 132, 96, false, paint);
                float r2 = activity.dp(8.6f);
                RectF radar = new RectF(cx - r2, cy - r2, cx + r2, cy + r2);
                canvas.drawArc(radar, -52, 104, false, paint);
                canvas.drawArc(radar, 128, 104, false, paint);
            } else if (kind == 3) {
                paint.setStyle(Paint.Style.STROKE);
                RectF tv = new RectF(activity.dp(3.5f), activity.dp(3.0f), w - activity.dp(3.5f), h - activity.dp(3.0f));
                canvas.drawRoundRect(tv, activity.dp(4.0f), activity.dp(4.0f), paint);
                canvas.drawLine(activity.dp(6.8f), h - activity.dp(6.5f), w - activity.dp(6.8f), h - activity.dp(6.5f), paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx - activity.dp(1.6f), cy - activity.dp(2.2f), activity.dp(1.6f), paint);
                canvas.drawCircle(cx + activity.dp(1.6f), cy - activity.dp(2.2f), activity.dp(1.6f), paint);
                Path play = new Path();
                play.moveTo(cx - activity.dp(3.1f), cy - activity.dp(1.7f));
                play.lineTo(cx + activity.dp(3.1f), cy - activity.dp(1.7f));
                play.lineTo(cx, cy + activity.dp(1.8f));
                play.close();
                canvas.drawPath(play, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(cx, cy, activity.dp(3.1f), paint);
                canvas.drawCircle(cx, cy, activity.dp(6.2f), paint);
                // Eight spokes every 45 degrees run from the outer ring at 6.2dp out to 8.3dp.
                for (int i = 0; i < 360; i += 45) {
                    double rad = Math.toRadians(i);
                    canvas.drawLine(
                        cx + (float) Math.cos(rad) * activity.dp(6.2f),
                        cy + (float) Math.sin(rad) * activity.dp(6.2f),
                        cx + (float) Math.cos(rad) * activity.dp(8.3f),
                        cy + (float) Math.sin(rad) * activity.dp(8.3f),
                        paint
                    );
                }
            }
        }
    }

    /**
     * 顶部状态栏沉浸背景 — 偏上重 + 向下渐渐透明到无色。
     */
    private static final class TopEdgeFadeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TopEdgeFadeView(Context context) { super(context); }

        @Override
        protected void onDraw(android.graphics.Canvas c) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            // 顶部约 85% 不透明，中段约 47%，底部全透
            paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[] { 0xD80D1C16, 0x780D1C16, 0x000D1C16 },
                new float[] { 0f, 0.58f, 1f },
                Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
        }
    }

    /**
     * 底部导航栏沉浸背景 — 贴底边更重 + 向上渐渐透明到无色。
     */
    private static final class BottomEdgeFadeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BottomEdgeFadeView(Context context) { super(context); }

        @Override
        protected void onDraw(android.graphics.Canvas c) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            // 顶部全透 → 55% 处约 56% 不透明 → 底部约 90%
            paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[] { 0x00060A08, 0x90060A08, 0xE6060A08 },
                new float[] { 0f, 0.55f, 1f },
                Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, paint);
        }
    }

    static final class SettingIconView extends View {
        static final int ICON_SOURCES = 1;
        static final int ICON_NETDISK = 2;
        static final int ICON_PLAYBACK = 3;
        static final int ICON_APPEARANCE = 4;
        static final int ICON_SYSTEM = 5;
        static final int ICON_CLIPBOARD = 11;
        static final int ICON_LINK_CODE = 12;
        static final int ICON_FOLDER_FILE = 13;
        static final int ICON_LIVE_TV = 14;
        static final int ICON_SWITCH_SOURCE = 15;
        static final int ICON_PLUGIN_EXT = 16;
        static final int ICON_DECODER_CHIP = 22;
        static final int ICON_ENGINE_CORE = 21;
        static final int ICON_HDR_TUNNEL = 23;
        static final int ICON_AUTO_NEXT = 24;
        static final int ICON_SKIP_TIMELINE = 25;
        static final int ICON_SUBTITLE = 26;
        static final int ICON_REPEAT_LOOP = 56;
        static final int ICON_NAV_FONT = 32;
        static final int ICON_GLASS_BLUR = 33;
        static final int ICON_MOTION_SPARK = 34;
        static final int ICON_UI_SCALE = 31;
        static final int ICON_TRASH_CLEAR = 35;
        static final int ICON_HERO_CARD = 36;
        static final int ICON_WALLPAPER = 51;
        static final int ICON_ASPECT_RATIO = 54;
        static final int ICON_GRID_COLS = 52;
        static final int ICON_AUDIO_WAVE = 53;
        static final int ICON_SPEED_GAUGE = 55;
        static final int ICON_DIAGNOSTIC_LOG = 42;
        static final int ICON_BACKUP_SAFE = 43;
        static final int ICON_UPDATE_CLOUD = 41;

        private final MainActivity activity;
        private final int kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SettingIconView(MainActivity context, int kind) {
            super(context);
            this.activity = context;
            this.kind = kind;
        }

    }
}
