/*
 * Builds and shows a floating option sheet above an anchor view in the player, with one button per
 * option string; choosing a row dismisses the dialog and passes the row index to the IntAction
 * callback. There are two looks. The "cockpit" look is used on TV when the pref tv_player_style is
 * 0 and is sized through PlayerChrome.vp and modernUnit. The default look is sized in dp and has a
 * small arrow under the panel. The dialog is shown first, then its window is sized, measured and
 * placed; a posted task runs the entry animation and, on TV, moves focus to the selected row.
 * RowIconDrawable draws the leading icon of compact cockpit rows, and each row's focus listener
 * flips its colors.
 */
package com.galnelix.marcomovie;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PlayerBubble {
    /**
     * Receives the index into the options array of the row the user picked.
     */
    interface IntAction { void accept(int which); }

    /**
     * Passes an empty footer rather than null, because the full overload calls footer.isEmpty() in
     * several places.
     */
    static Dialog show(MainActivity context, View anchor, String title, String[] options,
                       int selectedIndex, IntAction action, Runnable onDismiss) {
        return show(context, anchor, title, options, selectedIndex, action, onDismiss, "");
    }

    /**
     * anchor, options, footer, action and onDismiss must be non-null: anchor is measured
     * unconditionally and the others are dereferenced or invoked. A negative selectedIndex marks
     * no row as selected, and TV focus then goes to the first list child.
     */
    static Dialog show(MainActivity activity, View anchor, String title, String[] options,
                        int selectedIndex, IntAction action, Runnable onDismiss, String footer) {
        // Cockpit styling needs both a TV device and the pref left at 0; every other case uses the
        // default dp-based look.
        final boolean cockpit = activity.isTvDevice() && activity.prefs.getInt("tv_player_style", 0) == 0;
        final boolean reduced = activity.prefs.getBoolean("reduced_transparency", false);
        // The anchor's String tag picks the row icon in RowIconDrawable; a missing or non-String
        // tag gives "", which draws the fallback dot.
        String iconKind = anchor != null && anchor.getTag() instanceof String ? (String) anchor.getTag() : "";
        // Subtitle sheets use the subtitle icon regardless of the anchor's tag.
        if (cockpit && title != null && title.startsWith("字幕")) iconKind = "subtitles";

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout content = activity.vertical();
        content.setTag("player-bubble");
        content.setClipChildren(false);
        content.setClipToPadding(false);
        // Scale unit that every cockpit px size below multiplies, e.g. corner radius 18 units,
        // title 13.5 units, option text 12 units.
        final float modernShellWidth = cockpit ? PlayerChrome.modernUnit(activity) : 1f;

        final LinearLayout panel = activity.vertical();
        if (cockpit) {
            int p = PlayerChrome.vp(activity, 8);
            panel.setPadding(p, p, p, p);
        } else {
            panel.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(12));
        }
        final GradientDrawable background = new GradientDrawable();
        background.setColor(cockpit ? (reduced ? 0xf6191c23 : 0xe4171a21) : 0xfa29292e);
        background.setCornerRadius(cockpit ? modernShellWidth * 18 : activity.dp(26));
        // In cockpit the border is 0.75 unit but never thinner than 1px: a unit of 1.2 gives
        // round(0.9) = 1.
        background.setStroke(cockpit ? Math.max(1, Math.round(modernShellWidth * 0.75f)) : activity.dp(1),
                cockpit ? 0x24ffffff : 0x38ffffff);
        panel.setBackground(background);
        UiCompat.setElevation(panel, cockpit ? PlayerChrome.vp(activity, 10) : activity.dp(8));
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        // The title is dropped only for a cockpit list of several options with no footer; those
        // rows carry icons instead.
        final boolean showTitle = !(cockpit && options.length > 1 && footer.isEmpty());
        // The navigation hint appears only for TV in the default look, so in cockpit the hint
        // never contributes height below.
        final boolean showListHint = activity.isTvDevice() && !cockpit;
        if (showTitle) {
            TextView sheetTitle = activity.text(title, cockpit ? 14 : 18, 0xfff5f5f7);
            if (cockpit) {
                sheetTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13.5f * modernShellWidth);
                sheetTitle.setPadding(PlayerChrome.vp(activity, 10), PlayerChrome.vp(activity, 3),
                        PlayerChrome.vp(activity, 10), PlayerChrome.vp(activity, 8));
            } else {
                sheetTitle.setPadding(activity.dp(10), 0, activity.dp(10), activity.dp(10));
            }
            sheetTitle.setTypeface(null, Typeface.BOLD);
            panel.addView(sheetTitle);
        }

        final ScrollView scroller = new TvScrollView(activity);
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setClipChildren(false);
        scroller.setClipToPadding(false);
        final LinearLayout list = activity.vertical();
        list.setClipChildren(false);
        list.setClipToPadding(false);
        list.setPadding(
                cockpit ? PlayerChrome.vp(activity, 2) : activity.dp(6),
                cockpit ? PlayerChrome.vp(activity, 1) : activity.dp(4),
                cockpit ? PlayerChrome.vp(activity, 2) : activity.dp(6),
                cockpit ? PlayerChrome.vp(activity, 1) : activity.dp(4));
        scroller.addView(list);
        final int[] xy = new int[2];
        anchor.getLocationInWindow(xy);
        // anchorTop is the y the bubble must end above; it starts at the anchor's top in window
        // coordinates.
        int anchorTop = xy[1];
        if (cockpit && activity.playerChrome != null && activity.playerChrome.dock != null) {
            final int[] dockXY = new int[2];
            activity.playerChrome.dock.getLocationInWindow(dockXY);
            // When the dock sits more than 120 units down, the bubble is kept above whichever is
            // higher, anchor or dock, so it never covers the dock.
            if (dockXY[1] > PlayerChrome.vp(activity, 120)) anchorTop = Math.min(xy[1], dockXY[1]);
        }
        final int maxListHeight;
        if (cockpit) {
            // chrome is the vertical space the panel needs besides the list: 16 units of padding
            // plus 30 for a title and 24 for a hint when shown.
            final int chrome = PlayerChrome.vp(activity, 16) + (showTitle ? PlayerChrome.vp(activity, 30) : 0)
                    + (showListHint ? PlayerChrome.vp(activity, 24) : 0);
            final int available = anchorTop - PlayerChrome.vp(activity, 22) - chrome;
            // The list height is capped at 316 units, at 62% of the root height minus chrome, and
            // at the room above the anchor; the 76-unit floor wins even when there is less room.
            // With vp = 1px, anchorTop 600, a title and root height 720: chrome 46, available 532,
            // 62% limit 400, result 316.
            final int maxByScreen = Math.max(PlayerChrome.vp(activity, 76),
                    Math.min(PlayerChrome.vp(activity, 316), Math.min(
                            (int) (activity.root.getHeight() * 0.62f) - chrome, available)));
            maxListHeight = maxByScreen;
        } else {
            // Default look: TV allows 100 to 246 dp, limited by anchor top minus 140 dp; phones
            // allow 120 to 260 dp, limited by anchor top minus 88 dp.
            maxListHeight = activity.isTvDevice()
                ? Math.min(activity.dp(246),
                    Math.max(activity.dp(100), xy[1] - activity.dp(140)))
                : Math.min(activity.dp(260),
                    Math.max(activity.dp(120), xy[1] - activity.dp(88)));
        }

        // Clip the scrolled rows to the viewport's own bounds.
        final FrameLayout scrollerFrame = new FrameLayout(activity) {
            @Override protected void dispatchDraw(Canvas canvas) {
                // save and restoreToCount bracket the clip so it does not leak to views drawn
                // after this frame. The other containers disable child clipping, so this frame is
                // the only clip.
                int save = canvas.save();
                canvas.clipRect(0, 0, getWidth(), getHeight());
                super.dispatchDraw(canvas);
                canvas.restoreToCount(save);
            }
        };
        scrollerFrame.setTag("scroll-viewport-clip");
        scrollerFrame.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
        // In the default look 44 dp matches one row: 40 dp of height plus 2 dp margins above and
        // below.
        final int itemHeight = cockpit ? PlayerChrome.vp(activity, 34) : activity.dp(44);
        // The viewport asks for one itemHeight per option, plus six more when a footer is present,
        // and never exceeds maxListHeight. Five options in the default look give 220 dp, under the
        // 260 dp phone cap.
        panel.addView(scrollerFrame, new LinearLayout.LayoutParams(-1,
                Math.min((options.length + (footer.isEmpty() ? 0 : 6)) * itemHeight
                    + (cockpit ? PlayerChrome.vp(activity, 4) : 0), maxListHeight)));

        if (!footer.isEmpty()) {
            // The footer goes into the scrolled list ahead of the options and is focusable so
            // D-pad navigation can scroll to it. This is why TV focus skips one child when a
            // footer exists.
            final TextView info = activity.text(footer, 13, 0xffdddddf);
            if (cockpit) info.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11.5f * modernShellWidth);
            info.setPadding(activity.dp(10), activity.dp(4), activity.dp(10), activity.dp(14));
            info.setLineSpacing(activity.dp(4), 1f);
            info.setFocusable(true);
            list.addView(info);
        }

        // Navigation hint; while a long option is focused it shows that option's full label.
        final TextView hint = activity.text("上下选择 · 返回关闭", 11, 0xffa1a1aa);
        // Two lines are allowed so a long focused label can be shown in full.
        hint.setSingleLine(false);
        hint.setMaxLines(2);
        hint.setEllipsize(TextUtils.TruncateAt.END);

        // Compact rows, only in cockpit with several options, get an icon, left alignment and a
        // stripped check mark.
        final boolean compactList = cockpit && options.length > 1;
        final int rowHeight = cockpit ? PlayerChrome.vp(activity, 32) : activity.dp(40);
        // Half the row height is converted from px back to density-independent size and kept at
        // least 12, giving the rounded row ends.
        final int buttonRadius = Math.max(12, Math.round(
                (rowHeight * 0.5f) / activity.getResources().getDisplayMetrics().density));
        for (int index = 0; index < options.length; index++) {
            final String cleanText = options[index] == null ? "" : options[index];
            // In compact mode a row whose text begins with a check mark also counts as current, so
            // more than one row can show as selected.
            final boolean currentSelection = index == selectedIndex
                    || (compactList && cleanText.startsWith("✓"));
            // Compact rows drop a leading check and its spaces, so "✓ 1.0x" becomes "1.0x" and the
            // icon shows the state. Otherwise the check is prepended to the selectedIndex row.
            final String label = compactList
                    ? cleanText.replaceFirst("^✓\\s*", "")
                    : (index == selectedIndex ? "✓  " : "") + cleanText;
            // The loop index is copied to a final local so the click lambda can capture it.
            final int which = index;
            final Button option = activity.button(label, "player-option:" + index, () -> {
                // The sheet is dismissed before the callback receives the chosen index.
                dialog.dismiss();
                action.accept(which);
            });
            if (cockpit) option.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * modernShellWidth);
            else option.setTextSize(14f);
            option.setSingleLine();
            option.setEllipsize(TextUtils.TruncateAt.END);
            // Both minimums are zeroed so the fixed rowHeight in the layout params decides the row
            // size rather than the Button's default minimum.
            option.setMinHeight(0);
            option.setMinimumHeight(0);
            final RowIconDrawable rowIcon = compactList ? new RowIconDrawable(activity,
                    iconKind, currentSelection) : null;
            final int horizontalPadding = cockpit ? PlayerChrome.vp(activity, 10) : activity.dp(12);
            final int trailingPadding = cockpit ? PlayerChrome.vp(activity, 12) : activity.dp(12);
            if (compactList) {
                // The icon is a 15-unit square; Compound drawables need explicit bounds, and
                // draw() scales every stroke from them.
                final int iconSize = PlayerChrome.vp(activity, 15);
                rowIcon.setBounds(0, 0, iconSize, iconSize);
                option.setCompoundDrawables(rowIcon, null, null, null);
                option.setCompoundDrawablePadding(PlayerChrome.vp(activity, 8));
                option.setPadding(horizontalPadding, 0, trailingPadding, 0);
                option.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                option.setTypeface(Typeface.create(currentSelection ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
            } else {
                option.setPadding(horizontalPadding, 0, trailingPadding, 0);
                option.setGravity(Gravity.CENTER);
            }
            // Only the current row has a faint fill while unfocused; the others are transparent.
            final int unfocusedFill = currentSelection
                    ? (cockpit ? 0x20ffffff : 0x30ffffff) : 0x00ffffff;
            final int unfocusedText = 0xfff5f5f7;
            final int focusedFill = 0xfff5f5f7;
            final int focusedText = cockpit ? 0xff14161b : 0xff101013;
            option.setBackground(activity.bg(unfocusedFill,
                    cockpit ? buttonRadius : 16));
            option.setOnFocusChangeListener((v, hasFocus) -> {
                // Marquee the single-line label only while the row holds focus.
                option.setSelected(hasFocus);
                option.setEllipsize(hasFocus ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
                if (showListHint) {
                    // Labels longer than 14 characters are copied into the hint while focused, and
                    // a shorter focused label restores the default hint. Losing focus leaves the
                    // hint alone because the next focused row sets it.
                    if (hasFocus && label.length() > 14) {
                        hint.setText(label);
                        hint.setTextColor(0xffdddddf);
                    } else if (hasFocus) {
                        hint.setText("上下选择 · 返回关闭");
                        hint.setTextColor(0xffa1a1aa);
                    }
                }
                if (rowIcon != null) rowIcon.setFocusedState(hasFocus);
                FocusMotion.style(activity, option, hasFocus,
                        unfocusedFill, unfocusedText, cockpit ? buttonRadius : 16,
                        focusedFill, focusedText, false, cockpit ? 1f : 1.015f);
                // Compact padding is set again after styling so the icon spacing holds if the new
                // background changed the padding.
                if (compactList) option.setPadding(horizontalPadding, 0, trailingPadding, 0);
            });
            final LinearLayout.LayoutParams optionLp = new LinearLayout.LayoutParams(-1, rowHeight);
            final int optionMargin = cockpit ? PlayerChrome.vp(activity, 1.5f) : activity.dp(2);
            final int optionVerticalMargin = cockpit ? PlayerChrome.vp(activity, 1) : activity.dp(2);
            optionLp.setMargins(optionMargin, optionVerticalMargin, optionMargin, optionVerticalMargin);
            list.addView(option, optionLp);
        }
        if (showListHint) {
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), 0);
            panel.addView(hint);
        }
        content.addView(panel);

        // The panel is 236 units or 310 dp wide, but always leaves 16 dp on each side of the root.
        final int panelWidth = Math.min(cockpit ? PlayerChrome.vp(activity, 236) : activity.dp(310),
                activity.root.getWidth() - activity.dp(32));
        // The panel is centred on the anchor and clamped inside 16 dp margins. With dp = 1px, root
        // 1000, width 310 and anchor centre 930, the centred x of 775 clamps to 674.
        final int x = Math.max(activity.dp(16), Math.min(activity.root.getWidth() - panelWidth - activity.dp(16),
                xy[0] + anchor.getWidth() / 2 - panelWidth / 2));
        // tip is the anchor centre relative to the panel's left edge (930 − 674 = 256 in the
        // example). It aims the arrow and is the animation pivot, so both still point at the
        // anchor after clamping.
        final float tip = xy[0] + anchor.getWidth() / 2f - x;
        if (!cockpit) {
            // A triangle 20 dp wide and 9 dp tall, filled with the panel colour, hangs below the
            // panel and points down at the anchor.
            final View arrow = new View(activity) {
                final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                @Override protected void onDraw(Canvas c) {
                    p.setColor(0xfa29292e); final Path path = new Path();
                    path.moveTo(tip - activity.dp(10), 0); path.lineTo(tip + activity.dp(10), 0);
                    path.lineTo(tip, activity.dp(9)); path.close(); c.drawPath(path, p);
                }
            };
            content.addView(arrow, new LinearLayout.LayoutParams(-1, activity.dp(9)));
        }
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> {
            // onDismiss runs on every dismissal, whether from a row click or back.
            onDismiss.run();
            // On TV, hand focus back to the control that opened the bubble.
            if (activity.isTvDevice() && UiCompat.isAttached(anchor)) anchor.requestFocus();
        });
        dialog.show();
        final Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The player stays undimmed behind the bubble.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(panelWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        // Top-left gravity makes params.x and params.y absolute offsets from the window's top-left
        // corner.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        if (activity.isTvDevice() || !activity.isPortrait()) {
            window.getDecorView().setSystemUiVisibility(5894);
        }
        // The content is measured by hand because it has not been laid out yet, and its height is
        // needed to place the window above anchorTop.
        content.measure(
                View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(activity.root.getHeight(), View.MeasureSpec.AT_MOST));
        final WindowManager.LayoutParams params = window.getAttributes();
        params.x = x;
        // The bubble's bottom sits 8 or 10 dp above anchorTop, but its top never goes above 16 dp
        // from the window top.
        params.y = Math.max(activity.dp(16), anchorTop - content.getMeasuredHeight() - activity.dp(cockpit ? 10 : 8));
        window.setAttributes(params);
        // Posted so the content has its real height before the pivot is set.
        content.post(() -> {
            // The pivot is the tip at the bottom edge, so the bubble grows out of the anchor.
            content.setPivotX(tip); content.setPivotY(content.getHeight());
            if (!activity.reduced) {
                content.setScaleX(cockpit ? 0.94f : 0.85f); content.setScaleY(cockpit ? 0.92f : 0.75f);
                content.setAlpha(0f);
                content.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(cockpit ? 150 : 180)
                    .setInterpolator(new DecelerateInterpolator()).start();
            }
            if (activity.isTvDevice()) {
                // Focus moves to the selected row, shifted one child past a footer and clamped to
                // the last child. With a footer and selectedIndex 2 it lands on child 3; a
                // negative index gives child 0.
                final int offset = footer.isEmpty() ? 0 : 1;
                final int desired = selectedIndex >= 0
                        ? Math.min(offset + selectedIndex, list.getChildCount() - 1) : 0;
                final View first = list.getChildAt(Math.max(0, desired));
                if (first != null) first.requestFocus();
            }
        });
        return dialog;
    }

    // Small vector icon for a bubble row, chosen by the bubble's context tag;
    // its colors invert while the row is focused.
    static final class RowIconDrawable extends Drawable {
        /**
         * Holds drawing state for one row's icon. context is the bubble's tag, checked marks the
         * current row, and focused is toggled by the row's focus listener.
         */
        final MainActivity activity;
        final String context;
        final boolean checked;
        boolean focused;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF box = new RectF();
        final Path path = new Path();

        RowIconDrawable(MainActivity activity, String context, boolean checked) {
            this.activity = activity;
            // A null context becomes "" so the switch in draw() cannot throw and falls to the
            // default dot.
            this.context = context == null ? "" : context;
            this.checked = checked;
        }

        void setFocusedState(boolean focused) {
            // Redraws only when the state actually changes.
            if (this.focused != focused) {
                this.focused = focused;
                invalidateSelf();
            }
        }

        @Override public void draw(Canvas c) {
            final Rect b = getBounds();
            // Nothing is drawn until setBounds gives a non-empty box.
            if (b.isEmpty()) return;
            final float cx = b.exactCenterX();
            final float cy = b.exactCenterY();
            final float s = b.width();
            final float h = b.height();
            // The shared Paint is reset on each draw because earlier branches leave a different
            // style, width and colour on it.
            p.reset();
            p.setAntiAlias(true);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            // A checked row always shows a filled disc with a tick, whatever the context; the disc
            // and tick colours swap when focused.
            if (checked) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(focused ? 0xff14161b : 0xf0ffffff);
                c.drawCircle(cx, cy, Math.min(s, h) * .46f, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1.5f, s * .105f));
                p.setColor(focused ? 0xfff5f5f7 : 0xff16181f);
                path.reset(); path.moveTo(cx - s * .19f, cy + h * .01f);
                path.lineTo(cx - s * .04f, cy + h * .16f); path.lineTo(cx + s * .21f, cy - h * .13f);
                c.drawPath(path, p); return;
            }
            // Unchecked glyphs are light on the dark panel and turn dark when the row is focused
            // and gets its light fill.
            final int color = focused ? 0xff14161b : 0xebeff3f9;
            final int detail = focused ? 0xfff5f5f7 : 0xff1b1e26;
            p.setColor(color); final float stroke = Math.max(1.4f, s * .095f);
            // Each known tag draws its own glyph; any other tag, including "", draws a small faint
            // dot.
            switch (context) {
                case "subtitles": {
                    box.set(cx - s * .44f, cy - h * .34f, cx + s * .44f, cy + h * .34f);
                    p.setStyle(Paint.Style.FILL); c.drawRoundRect(box, s * .12f, s * .12f, p);
                    p.setStyle(Paint.Style.STROKE); p.setColor(detail);
                    p.setStrokeWidth(Math.max(1.2f, s * .085f));
                    c.drawLine(cx - s * .28f, cy + h * .04f, cx + s * .28f, cy + h * .04f, p);
                    c.drawLine(cx - s * .28f, cy + h * .18f, cx + s * .08f, cy + h * .18f, p); break;
                }
                case "audio-tracks":
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke);
                    c.drawLine(cx - s * .22f, cy - h * .16f, cx - s * .22f, cy + h * .16f, p);
                    c.drawLine(cx, cy - h * .32f, cx, cy + h * .32f, p);
                    c.drawLine(cx + s * .22f, cy - h * .2f, cx + s * .22f, cy + h * .2f, p); break;
                case "lines":
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke);
                    c.drawLine(cx - s * .34f, cy - h * .16f, cx + s * .34f, cy - h * .16f, p);
                    c.drawLine(cx - s * .34f, cy + h * .16f, cx + s * .34f, cy + h * .16f, p);
                    p.setStyle(Paint.Style.FILL); c.drawCircle(cx - s * .12f, cy - h * .16f, s * .12f, p);
                    c.drawCircle(cx + s * .14f, cy + h * .16f, s * .12f, p); break;
                case "speed":
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke);
                    // The speed glyph is a 150° arc starting at 195°, a gauge, with a needle line
                    // from just below the centre.
                    box.set(cx - s * .36f, cy - s * .36f + h * .06f, cx + s * .36f, cy + s * .36f + h * .06f);
                    c.drawArc(box, 195f, 150f, false, p); c.drawLine(cx, cy + h * .1f, cx + s * .18f, cy - h * .12f, p); break;
                case "episodes":
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke);
                    c.drawLine(cx - s * .3f, cy - h * .2f, cx + s * .3f, cy - h * .2f, p);
                    c.drawLine(cx - s * .3f, cy, cx + s * .3f, cy, p);
                    c.drawLine(cx - s * .3f, cy + h * .2f, cx + s * .12f, cy + h * .2f, p); break;
                case "skip-intro-tool":
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke);
                    path.reset(); path.moveTo(cx - s * .13f, cy - h * .28f);
                    path.lineTo(cx - s * .33f, cy - h * .28f); path.lineTo(cx - s * .33f, cy + h * .28f);
                    path.lineTo(cx - s * .13f, cy + h * .28f); c.drawPath(path, p);
                    c.drawLine(cx - s * .1f, cy, cx + s * .33f, cy, p); path.reset();
                    path.moveTo(cx + s * .14f, cy - h * .18f); path.lineTo(cx + s * .33f, cy);
                    path.lineTo(cx + s * .14f, cy + h * .18f); c.drawPath(path, p); break;
                case "skip-outro-tool":
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke);
                    path.reset(); path.moveTo(cx + s * .13f, cy - h * .28f);
                    path.lineTo(cx + s * .33f, cy - h * .28f); path.lineTo(cx + s * .33f, cy + h * .28f);
                    path.lineTo(cx + s * .13f, cy + h * .28f); c.drawPath(path, p);
                    c.drawLine(cx + s * .1f, cy, cx - s * .33f, cy, p); path.reset();
                    path.moveTo(cx - s * .14f, cy - h * .18f); path.lineTo(cx - s * .33f, cy);
                    path.lineTo(cx - s * .14f, cy + h * .18f); c.drawPath(path, p); break;
                default:
                    p.setStyle(Paint.Style.FILL); p.setColor(focused ? 0x9914161b : 0x66eef2f8);
                    c.drawCircle(cx, cy, s * .13f, p); break;
            }
        }

        /**
         * Alpha and colour filters are ignored; the icon always draws with its own colours, and
         * the drawable reports itself as translucent.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
