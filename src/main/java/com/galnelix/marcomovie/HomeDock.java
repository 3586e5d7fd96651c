/*
 * Builds the home screen's navigation dock as custom-drawn icon buttons in a LinearLayout added to
 * the activity's root frame, along with a floating label bubble and, for the left rail, an edge
 * shade and brand header. The constructor picks one of four placements (left rail, top, bottom or
 * right side) from activity settings and scales every size so the dock fits the window. It then
 * wires each icon to an action Runnable and chains D-pad focus between the icons. A GlassSelection
 * drawn beneath the rail's children follows the focused or current item. A global focus listener
 * records where focus came from, so that key and returnToContent can send it back to the content.
 */
package com.galnelix.marcomovie;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Owns the dock's views; the constructor adds them to activity.root itself, so one instance should
 * be built per root.
 */
final class HomeDock {
    final MainActivity activity;
    /**
     * True for the left-rail layout, which uses the eight-entry lists with a library entry and
     * rules out the top and bottom modes.
     */
    final boolean tvLeft;
    /**
     * labels, keys, items and the constructor's actions array are parallel: index i in each refers
     * to the same dock entry, and keys[i] becomes that item's view tag.
     */
    final String[] labels;
    final String[] keys;
    final View[] items;
    final LinearLayout rail;
    final GlassSelection selection;
    final TextView hint;
    /**
     * bottomMode and topMode can only be true when tvLeft is false; horizontal is true for either
     * one.
     */
    final boolean bottomMode;
    final boolean topMode;
    final boolean horizontal;
    final float navScale;
    /**
     * navScale, shrunk when needed so that the dock's length fits the window; every dp size below
     * is multiplied by it.
     */
    final float fitScale;
    /**
     * Sizes in dp after fitScale: cellDp is the icon square, crossDp is the rail's thickness,
     * mainDp is its length and hintHeightDp is the label height.
     */
    final int cellDp, crossDp, mainDp, hintHeightDp;
    View edgeShade;
    TextView brandText;
    /**
     * Changes only through setExpanded, which returns early unless tvLeft is set, so it stays
     * false in the other layouts.
     */
    boolean expanded;
    final TvNavigation navigation = new TvNavigation();

    HomeDock(MainActivity activity) {
        this.activity = activity;
        tvLeft = activity.useLeftDock();
        labels = tvLeft
                ? new String[]{"首页", "片库", "搜索", "直播", "我的", "网盘", "投屏", "设置"}
                : new String[]{"首页", "搜索", "直播", "收藏", "网盘", "投屏", "设置"};
        keys = tvLeft
                ? new String[]{"nav-home", "nav-library", "nav-search", "nav-live", "nav-favorites", "nav-accounts", "nav-cast", "nav-settings"}
                : new String[]{"nav-home", "nav-search", "nav-live", "nav-favorites", "nav-accounts", "nav-cast", "nav-settings"};
        items = new View[labels.length];
        bottomMode = !tvLeft && activity.useBottomDock();
        topMode = !tvLeft && activity.useTopDock();
        horizontal = bottomMode || topMode;
        // The stored percent is clamped and then turned into a factor; for example, 100 gives 1.0.
        navScale = Prefs.clampNavScale(activity.prefs.getInt("nav_scale_percent", 100)) / 100f;
        // Unscaled rail length in dp, chosen by device type and layout.
        int preferredDp = activity.isTvDevice()
                ? horizontal ? 374 : tvLeft ? 418 : 368
                : horizontal ? 342 : 338;
        // The density is floored at 0.5 so that dividing window pixels by it cannot blow up.
        float density = Math.max(0.5f, activity.getResources().getDisplayMetrics().density);
        // Window length along the dock's axis, converted to dp, minus 32 and never below 260; for
        // example, a 1080 px wide window at density 3 gives 360 - 32 = 328.
        int availableDp = Math.max(260, Math.round((horizontal ? activity.windowWidth() : activity.windowHeight()) / density) - 32);
        // The left rail delegates to TvRailMetrics with the rail's pixel height and item count.
        // The other layouts shrink only when the scaled length overflows: with preferredDp 342,
        // navScale 1.0 and availableDp 328, 342 > 328, so fitScale = min(1.0, 328/342) ≈ 0.959.
        fitScale = tvLeft
                ? TvRailMetrics.fit(navScale, Math.max(1, activity.windowHeight() - activity.dp(32)), density, items.length)
                : Math.round(navScale * preferredDp) > availableDp ? Math.min(navScale, availableDp / (float) preferredDp) : navScale;
        // With fitScale 0.959 on a phone, cellDp = round(36.4) = 36, crossDp = round(47.95) = 48
        // and mainDp = round(328.0) = 328.
        cellDp = Math.round((activity.isTvDevice() ? 42 : 38) * fitScale);
        crossDp = Math.round((activity.isTvDevice() ? 56 : 50) * fitScale);
        mainDp = Math.round(preferredDp * fitScale);
        hintHeightDp = Math.round(28 * fitScale);
        // Drawing the selection before super.dispatchDraw keeps the glass highlight behind the
        // icons. Refreshing it after layout keeps it on its item when children move. selection is
        // assigned below, before the rail is added to the root, so these overrides only run once
        // it exists.
        rail = new LinearLayout(activity) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                selection.draw(canvas);
                super.dispatchDraw(canvas);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                selection.refresh();
            }
        };
        rail.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        selection = new GlassSelection(activity, rail, 10.5f * fitScale, true, tvLeft);
        rail.setTag("home-dock");
        rail.setGravity(Gravity.CENTER);
        // Turning off clipping lets focused icons and the selection draw past the rail's bounds.
        rail.setClipChildren(false);
        rail.setClipToPadding(false);
        rail.setPadding(activity.dp(Math.round((horizontal ? 10 : 6) * fitScale)), activity.dp(Math.round((horizontal ? 6 : 8) * fitScale)),
                activity.dp(Math.round((horizontal ? 10 : 6) * fitScale)), activity.dp(Math.round((horizontal ? 6 : 8) * fitScale)));
        // The left rail gets no glass background. Instead, an edge shade is added to the root
        // before the rail, so the frame draws it underneath the rail, which has zero elevation.
        if (tvLeft) {
            TvTheme theme = new TvTheme(navScale, 1f, activity.reduced,
                    activity.prefs.getBoolean("reduced_transparency", false));
            edgeShade = new View(activity);
            edgeShade.setTag("home-navigation-edge");
            edgeShade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            edgeShade.setBackground(TvSurface.navigationEdge(theme));
            activity.root.addView(edgeShade, new FrameLayout.LayoutParams(activity.dp(crossDp + 42), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
        } else {
            activity.glass(rail, Math.round(25 * fitScale));
        }
        rail.setElevation(tvLeft ? 0 : activity.dp(8));
        // Horizontal docks are mainDp long and crossDp thick, centered at the top or bottom. The
        // left rail spans the window height minus 32 dp from the top-left corner. The right dock
        // is mainDp tall and centered vertically.
        FrameLayout.LayoutParams p = horizontal
                ? new FrameLayout.LayoutParams(activity.dp(mainDp), activity.dp(crossDp), (topMode ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL)
                : new FrameLayout.LayoutParams(activity.dp(crossDp), tvLeft ? activity.windowHeight() - activity.dp(32) : activity.dp(mainDp), tvLeft ? Gravity.LEFT | Gravity.TOP : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        if (bottomMode) p.bottomMargin = activity.dp(14);
        else if (topMode) p.topMargin = activity.dp(16);
        else if (tvLeft) {
            p.leftMargin = activity.dp(12);
            p.topMargin = activity.dp(16);
        } else p.rightMargin = activity.dp(20);
        activity.root.addView(rail, p);
        // In top mode the scroll content is pushed down by the rail thickness plus room for the
        // label. For example, crossDp 48 and hintHeightDp 27 give 48 + max(34, 33) = 82 dp.
        if (topMode) {
            FrameLayout.LayoutParams sp = (FrameLayout.LayoutParams) activity.scroll.getLayoutParams();
            sp.topMargin = activity.dp(crossDp + Math.max(34, hintHeightDp + 6));
            activity.scroll.setLayoutParams(sp);
        }

        // One shared label, hidden until showLabel runs, with elevation 1 dp above the rail so it
        // draws over it.
        hint = activity.text("", 12 * fitScale, 0xfff5f5f7);
        hint.setTag("home-dock-label");
        hint.setGravity(Gravity.CENTER);
        hint.setIncludeFontPadding(false);
        hint.setPadding(activity.dp(Math.round(12 * fitScale)), 0, activity.dp(Math.round(16 * fitScale)), 0);
        hint.setBackground(new LabelBubble());
        hint.setElevation(rail.getElevation() + activity.dp(1));
        hint.setVisibility(View.INVISIBLE);
        // By default the label sits just left of a right-side rail; the left rail flips it to the
        // right of the rail. For horizontal docks, showLabel replaces gravity and margins each
        // time.
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                activity.dp(hintHeightDp), Gravity.RIGHT | Gravity.TOP);
        if (tvLeft) {
            hp.gravity = Gravity.LEFT | Gravity.TOP;
            hp.leftMargin = activity.dp(crossDp + 20);
        } else {
            hp.rightMargin = activity.dp(crossDp + 28);
        }
        activity.root.addView(hint, hp);
        // The brand header and a weight-1 spacer go first; together with the matching spacer added
        // after the items, they center the icons in the remaining rail height.
        if (tvLeft) {
            addBrand();
            rail.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1f));
        }

        // On the left rail with a retained home, this only switches that home to its non-library
        // section. Otherwise it scrolls to the top and focuses the first history card, else the
        // first tab, else the view tagged primary.
        Runnable home = () -> {
            if (tvLeft && activity.current != null && activity.current.retainedHome != null) {
                activity.current.retainedHome.showSection(false);
                return;
            }
            if (activity.scroll != null) activity.smoothHomeScroll(0);
            View target = activity.root.findViewWithTag("home-history:0");
            if (target == null) target = activity.root.findViewWithTag("home-tab:0");
            if (target == null) target = activity.root.findViewWithTag("primary");
            if (target != null) target.requestFocus();
        };
        Runnable search = activity::globalSearchDialog;
        Runnable live = () -> activity.open(new MainActivity.Screen(activity::liveSources), true);
        Runnable favorites = () -> activity.open(new MainActivity.Screen(
                tvLeft ? activity::minePage : () -> new FavoritesScreen(activity).show()), true);
        // Index 5 on the left rail and 4 otherwise is the nav-accounts item, passed to
        // AccountPanel as its anchor view.
        Runnable cloud = () -> {
            View accountEntry = items[tvLeft ? 5 : 4];
            AccountPanel.show(activity, accountEntry);
        };
        Runnable cast = () -> activity.open(new MainActivity.Screen(activity::castScreen), true);
        Runnable settings = () -> activity.open(new MainActivity.Screen(activity::settings), true);
        // Used only in the left-rail array; it falls back to chooseSources when there is no
        // retained home.
        Runnable library = () -> {
            if (activity.current != null && activity.current.retainedHome != null)
                activity.current.retainedHome.showSection(true);
            else
                activity.chooseSources();
        };
        // This order must match labels and keys, because each click handler runs actions at its
        // item's index.
        Runnable[] actions = tvLeft
                ? new Runnable[]{home, library, search, live, favorites, cloud, cast, settings}
                : new Runnable[]{home, search, live, favorites, cloud, cast, settings};

        for (int i = 0; i < items.length; i++) {
            int n = i;
            Icon item = new Icon(i);
            items[i] = item;
            item.setTag(keys[i]);
            item.setId(View.generateViewId());
            item.setContentDescription(labels[i]);
            item.setFocusable(true);
            item.setFocusableInTouchMode(true);
            item.setClickable(true);
            // The first entry (nav-home) starts out marked as the current section.
            item.setSelected(i == 0);
            activity.pressFeedback(item);
            // Spacing along the dock axis is at least 3 dp on each side of a cell.
            int edge = activity.dp(Math.max(3, Math.round(4 * fitScale)));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(activity.dp(cellDp), activity.dp(cellDp));
            if (horizontal) {
                ip.leftMargin = edge;
                ip.rightMargin = edge;
            } else {
                ip.topMargin = edge;
                ip.bottomMargin = edge;
            }
            rail.addView(item, ip);
            item.setOnClickListener(v -> actions[n].run());
            // Invalidating makes Icon repaint in its focused or unfocused color. The background is
            // cleared after FocusMotion styling so that the shared selection is the only
            // highlight. The label is shown only in the right and top layouts. Otherwise the label
            // fades out (instantly with reduced motion), and its end action hides it only if focus
            // is no longer on any dock item.
            item.setOnFocusChangeListener((v, focused) -> {
                item.invalidate();
                FocusMotion.style(activity, item, focused, 0, 0,
                        Math.max(8, Math.round(10.5f * fitScale)), 0xfff5f5f7, 0xfff5f5f7, false, 1.04f);
                item.setBackground(null);
                if (focused) selection.select(item);
                if (focused && !bottomMode && !tvLeft) showLabel(n);
                else {
                    hint.animate().cancel();
                    hint.animate().alpha(0).setDuration(activity.reduced ? 0 : 100).withEndAction(() -> {
                        if (!contains(activity.getCurrentFocus())) hint.setVisibility(View.INVISIBLE);
                    }).start();
                }
            });
        }
        if (tvLeft) rail.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1f));

        // Neighbor IDs are clamped, so the first and last items point to themselves and focus
        // cannot run off the ends of the dock. Vertical docks also trap the side facing the screen
        // edge; for example, item 0 on the left rail has itself as its next-left target.
        for (int i = 0; i < items.length; i++) {
            if (horizontal) {
                items[i].setNextFocusLeftId(items[Math.max(0, i - 1)].getId());
                items[i].setNextFocusRightId(items[Math.min(items.length - 1, i + 1)].getId());
            } else {
                items[i].setNextFocusUpId(items[Math.max(0, i - 1)].getId());
                items[i].setNextFocusDownId(items[Math.min(items.length - 1, i + 1)].getId());
                if (tvLeft) items[i].setNextFocusLeftId(items[i].getId());
                else items[i].setNextFocusRightId(items[i].getId());
            }
        }
        // When focus enters the dock from a content view with a String tag, that tag is stored on
        // the current screen and in navigation, for returnToContent. On the left rail, the rail
        // expands while it holds focus and collapses when focus leaves. When focus leaves for a
        // view in the same window, the selection returns to the current section: item 1 if the
        // retained home shows the library, otherwise item 0.
        activity.root.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            if (contains(newFocus) && oldFocus != null && !contains(oldFocus)
                    && oldFocus.getTag() instanceof String && activity.current != null) {
                activity.current.homeReturnFocus = (String) oldFocus.getTag();
                navigation.remember(oldFocus);
            }
            if (tvLeft && contains(oldFocus) != contains(newFocus)) setExpanded(contains(newFocus));
            if (newFocus != null && !contains(newFocus) && contains(oldFocus) && newFocus.getRootView() == activity.root.getRootView()) {
                int selected = tvLeft && activity.current != null
                        && activity.current.retainedHome != null
                        && activity.current.retainedHome.state.library ? 1 : 0;
                selection.select(items[selected]);
            }
        });
        selection.select(items[0]);
    }

    /**
     * Left rail only: toggles the selected flag between home (0) and library (1). The highlight
     * moves only when no dock item has focus, so it stays on the focused item while the user
     * navigates.
     */
    void selectSection(boolean library) {
        if (!tvLeft) return;
        items[0].setSelected(!library);
        items[1].setSelected(library);
        items[0].invalidate();
        items[1].invalidate();
        if (!contains(activity.getCurrentFocus())) selection.select(items[library ? 1 : 0]);
    }

    /**
     * Does nothing unless tvLeft is set and the value changes. When expanding, the rail widens to
     * 164 × fitScale dp (164 dp at fitScale 1); when collapsing, it returns to crossDp. The edge
     * shade stays 96 or 42 dp wider than the rail.
     */
    void setExpanded(boolean value) {
        if (!tvLeft || expanded == value) return;
        expanded = value;
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) rail.getLayoutParams();
        p.width = activity.dp(value ? Math.round(164 * fitScale) : crossDp);
        rail.setLayoutParams(p);
        TvTheme theme = new TvTheme(navScale, 1f, activity.reduced,
                activity.prefs.getBoolean("reduced_transparency", false));
        rail.setBackground(null);
        rail.setElevation(0);
        if (edgeShade != null) {
            FrameLayout.LayoutParams ep = (FrameLayout.LayoutParams) edgeShade.getLayoutParams();
            ep.width = p.width + activity.dp(value ? 96 : 42);
            edgeShade.setLayoutParams(ep);
            edgeShade.setBackground(TvSurface.navigationEdge(theme, value));
        }
        if (brandText != null) brandText.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        // Expanded items fill the rail's width so that Icon.onDraw has room to draw its text
        // label.
        for (View item : items) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
            lp.width = value ? ViewGroup.LayoutParams.MATCH_PARENT : activity.dp(cellDp);
            item.setLayoutParams(lp);
            item.invalidate();
        }
        // Posted so that the selection is recomputed after the new widths are laid out.
        rail.post(selection::refresh);
    }

    /**
     * Adds a non-focusable header to the top of the rail; blocking descendant focus keeps D-pad
     * movement on the icons.
     */
    private void addBrand() {
        FrameLayout brand = new FrameLayout(activity);
        brand.setTag("home-brand");
        brand.setFocusable(false);
        brand.setClickable(false);
        brand.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        brand.setContentDescription("Marco Movie");
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dp(Math.round(44 * fitScale)));
        bp.bottomMargin = activity.dp(Math.round(8 * fitScale));
        rail.addView(brand, bp);
        ImageView mark = new ImageView(activity);
        mark.setTag("home-brand-mark");
        mark.setImageResource(R.drawable.logo_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int markSize = activity.dp(32 * fitScale);
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(markSize, markSize, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The mark is centered within the collapsed width. The rail's left padding is subtracted
        // because the brand frame starts inside it; for example, with crossDp 56, a 32 dp mark and
        // 6 dp padding, the margin is (56 - 32) / 2 - 6 = 6 dp.
        mp.leftMargin = (activity.dp(crossDp) - markSize) / 2 - rail.getPaddingLeft();
        brand.addView(mark, mp);
        brandText = activity.text("MARCO MOVIE", 14 * fitScale, 0xfff5f5f7);
        brandText.setTag("home-brand-word");
        // Resets the size in pixels, computed from the scaled dp value.
        brandText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, activity.dp(14 * fitScale));
        brandText.setTypeface(null, android.graphics.Typeface.BOLD);
        brandText.setIncludeFontPadding(false);
        brandText.setSingleLine(true);
        brandText.setGravity(Gravity.CENTER_VERTICAL);
        // Stays hidden until setExpanded(true) shows it.
        brandText.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -1);
        // Together with the brand frame's position inside the padding, this starts the text 48 ×
        // fitScale dp from the rail's outer left edge.
        tp.leftMargin = activity.dp(48 * fitScale) - rail.getPaddingLeft();
        brand.addView(brandText, tp);
    }

    /**
     * Matches by identity against the dock items only, so null and any other view give false.
     */
    boolean contains(View view) {
        for (View item : items) if (item == view) return true;
        return false;
    }

    /**
     * The text is set at once, but positioning is posted so that the rail, the item and the
     * measured hint reflect current layout. The post returns early if the item lost focus in the
     * meantime.
     */
    void showLabel(int index) {
        hint.animate().cancel();
        hint.setText(labels[index]);
        rail.post(() -> {
            if (!items[index].hasFocus()) return;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hint.getLayoutParams();
            if (horizontal) {
                // Measuring with unspecified specs gives the hint its full text width for
                // centering.
                hint.measure(0, 0);
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.rightMargin = 0;
                int itemCenter = rail.getLeft() + items[index].getLeft() + items[index].getWidth() / 2;
                // The label is centered on the item, then clamped to stay 6 dp inside both root
                // edges. Top mode places it 6 dp below the rail; otherwise it goes 36 dp above the
                // rail, but never closer than 4 dp to the top.
                lp.leftMargin = Math.max(activity.dp(6),
                        Math.min(itemCenter - hint.getMeasuredWidth() / 2,
                                activity.root.getWidth() - hint.getMeasuredWidth() - activity.dp(6)));
                lp.topMargin = topMode ? rail.getBottom() + activity.dp(6)
                        : Math.max(activity.dp(4), rail.getTop() - activity.dp(36));
            } else {
                // Centers the label on the item. For example, an item 100 px into the rail and 126
                // px tall with an 84 px label gives rail top + 100 + 21.
                lp.topMargin = rail.getTop() + items[index].getTop()
                        + (items[index].getHeight() - activity.dp(hintHeightDp)) / 2;
            }
            hint.setLayoutParams(lp);
            hint.setAlpha(1f);
            hint.setTranslationX(0);
            hint.setVisibility(View.VISIBLE);
            // Unless motion is reduced, the label fades in while sliding 4 dp back into place over
            // 140 ms.
            if (!activity.reduced) {
                hint.setAlpha(0f);
                hint.setTranslationX(activity.dp(4));
                hint.animate().alpha(1f).translationX(0).setDuration(140).start();
            }
        });
    }

    /**
     * Right-side layout only: sends D-pad right from a content view to the first dock item.
     */
    void rightEdge(View view) { if (view != null && !horizontal && !tvLeft) view.setNextFocusRightId(items[0].getId()); }
    /**
     * Left rail only: sends D-pad left from a content view to the library item or the home item.
     */
    void leftEdge(View view, boolean library) { if (view != null && tvLeft) view.setNextFocusLeftId(items[library ? 1 : 0].getId()); }

    /**
     * Returns true when the event is consumed; it acts only while a dock item holds focus.
     */
    boolean key(KeyEvent event) {
        View focused = activity.getCurrentFocus();
        if (!contains(focused)) return false;
        int keyCode = event.getKeyCode();
        // Back on the left rail is consumed on both down and up, and returns focus to the content
        // only on an up that was not canceled.
        if (tvLeft && keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) returnToContent();
            return true;
        }
        // Horizontal docks move left and right themselves, clamped at the ends. For example, LEFT
        // from index 2 focuses 1, and LEFT from index 0 stays on 0. Up events are consumed too.
        if (horizontal && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int current = 0;
                while (current < items.length - 1 && items[current] != focused) current++;
                items[Math.max(0, Math.min(items.length - 1,
                        current + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)))].requestFocus();
            }
            return true;
        }
        // The outward key points from the dock toward the content. Only its first down press acts;
        // repeats and the up event are swallowed, so a held key fires once.
        int outward = topMode ? KeyEvent.KEYCODE_DPAD_DOWN
                : bottomMode ? KeyEvent.KEYCODE_DPAD_UP
                : tvLeft ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        if (keyCode == outward) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) returnToContent();
            return true;
        }
        // Horizontal docks also swallow the other cross-axis key, so focus cannot leave the dock
        // sideways; vertical docks let all other keys through.
        return horizontal && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
    }

    /**
     * Prefers the remembered tag, but only if that view is still attached, shown, focusable and
     * enabled. Otherwise it asks navigation to restore with a fallback: the library-open button if
     * shown, else the source switcher. Last of all it uses the primary-tagged view.
     */
    void returnToContent() {
        View target = activity.current != null && activity.current.homeReturnFocus != null
                ? activity.root.findViewWithTag(activity.current.homeReturnFocus) : null;
        if (target == null || !target.isAttachedToWindow() || !target.isShown()
                || !target.isFocusable() || !target.isEnabled()) {
            View fallback = activity.root.findViewWithTag("home-open-library");
            if (fallback == null || !fallback.isShown())
                fallback = activity.root.findViewWithTag("source-switcher");
            target = navigation.restore(activity.root, fallback);
        }
        if (target == null) target = activity.root.findViewWithTag("primary");
        if (target != null && target.isShown() && target.isFocusable()) target.requestFocus();
    }

    /**
     * kind is the item's index in items; it picks the glyph, and also the text label when the rail
     * is expanded.
     */
    final class Icon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final RectF box = new RectF();
        final int kind;
        Icon(int kind) { super(activity); this.kind = kind; }

        /**
         * Even stroke widths snap to whole pixels and odd widths to half pixels, so stroke edges
         * land on pixel boundaries. For example, width 3 and value 10.2 give 10.5 (spanning 9 to
         * 12), while width 2 gives 10 (spanning 9 to 11).
         */
        float snap(float value, int width) {
            return (width & 1) == 0 ? Math.round(value) : (float) Math.floor(value) + 0.5f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) return;
            // Half of the icon's pixel size; all glyph coordinates below are fractions of this
            // half-size measured from the center.
            float size = activity.dp((activity.isTvDevice() ? 25f : 22f) * fitScale) * 0.5f;
            // When the rail is expanded, the glyph stays centered in the collapsed column while
            // text goes to its right. Selected items shift the glyph 1 dp away from the selection
            // dot in vertical docks, and raise it 1.2 dp in horizontal ones.
            float centerX = tvLeft && expanded ? activity.dp(cellDp / 2f)
                    : width * 0.5f + (!horizontal && isSelected() ? activity.dp(1) : 0);
            float centerY = height * 0.5f - (horizontal && isSelected() ? activity.dp(1.2f) : 0);
            int stroke = Math.max(2, Math.round(activity.dp((activity.isTvDevice() ? 2f : 1.75f) * fitScale)));
            int color = hasFocus() ? 0xfff5f5f7 : 0xffedf2f8;
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The left rail has library at index 1, so kind 1 maps to glyph 7 and later kinds
            // shift down by one to reuse the shared glyphs. For example, kind 5 (nav-accounts)
            // draws 4 (cloud) and kind 7 draws 6 (settings).
            int drawingKind = tvLeft && kind == 1 ? 7 : tvLeft && kind > 1 ? kind - 1 : kind;
            switch (drawingKind) {
                case 0: // home
                    path.reset();
                    // The roof is an open chevron; the body is drawn as a separate path whose
                    // floor line dips around a door opening.
                    float roofY = snap(centerY - size * .06f, stroke);
                    float roofPeakY = snap(centerY - size * .84f, stroke);
                    path.moveTo(centerX - size * .88f, roofY);
                    path.lineTo(centerX, roofPeakY);
                    path.lineTo(centerX + size * .88f, roofY);
                    canvas.drawPath(path, paint);
                    path.reset();
                    float houseLeft = snap(centerX - size * .58f, stroke);
                    float houseRight = snap(centerX + size * .58f, stroke);
                    float houseTop = snap(centerY - size * .12f, stroke);
                    float floorY = snap(centerY + size * .80f, stroke);
                    float doorLeft = snap(centerX - size * .18f, stroke);
                    float doorRight = snap(centerX + size * .18f, stroke);
                    float doorTop = snap(centerY + size * .26f, stroke);
                    path.moveTo(houseLeft, houseTop);
                    path.lineTo(houseLeft, floorY);
                    path.lineTo(doorLeft, floorY);
                    path.lineTo(doorLeft, doorTop);
                    path.lineTo(doorRight, doorTop);
                    path.lineTo(doorRight, floorY);
                    path.lineTo(houseRight, floorY);
                    path.lineTo(houseRight, houseTop);
                    canvas.drawPath(path, paint);
                    break;
                case 1: // search
                    canvas.drawCircle(centerX - size * .14f, centerY - size * .14f, size * .55f, paint);
                    // The handle starts 0.72 of the radius along each axis from the lens center,
                    // close to the lens rim at 45 degrees, and runs diagonally down-right.
                    canvas.drawLine(centerX - size * .14f + size * .55f * .72f,
                            centerY - size * .14f + size * .55f * .72f,
                            centerX + size * .80f, centerY + size * .80f, paint);
                    break;
                case 2: // live
                    // Inside this case, the local tvLeft is the screen rectangle's left edge and
                    // hides the field of the same name.
                    float tvLeft = snap(centerX - size * .84f, stroke);
                    float tvTop = snap(centerY - size * .72f, stroke);
                    float tvRight = snap(centerX + size * .84f, stroke);
                    float tvBottom = snap(centerY + size * .42f, stroke);
                    box.set(tvLeft, tvTop, tvRight, tvBottom);
                    canvas.drawRoundRect(box, size * .22f, size * .22f, paint);
                    float stand = snap(centerX, stroke);
                    float standBottom = snap(centerY + size * .80f, stroke);
                    canvas.drawLine(stand, tvBottom, stand, standBottom, paint);
                    canvas.drawLine(snap(centerX - size * .42f, stroke), standBottom,
                            snap(centerX + size * .42f, stroke), standBottom, paint);
                    // The play triangle is filled and centered vertically between the screen
                    // rectangle's snapped top and bottom.
                    paint.setStyle(Paint.Style.FILL);
                    path.reset();
                    float playCenterY = (tvTop + tvBottom) * 0.5f;
                    path.moveTo(centerX - size * .15f, playCenterY - size * .25f);
                    path.lineTo(centerX + size * .25f, playCenterY);
                    path.lineTo(centerX - size * .15f, playCenterY + size * .25f);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case 3: // favorites
                    path.reset();
                    // Four cubic segments run from the bottom point up each side to a dip at the
                    // top center, forming a closed heart outline.
                    path.moveTo(centerX, centerY + size * .78f);
                    path.cubicTo(centerX - size * .38f, centerY + size * .48f, centerX - size * .86f, centerY + size * .18f, centerX - size * .86f, centerY - size * .16f);
                    path.cubicTo(centerX - size * .86f, centerY - size * .84f, centerX - size * .24f, centerY - size * .84f, centerX, centerY - size * .36f);
                    path.cubicTo(centerX + size * .24f, centerY - size * .84f, centerX + size * .86f, centerY - size * .84f, centerX + size * .86f, centerY - size * .16f);
                    path.cubicTo(centerX + size * .86f, centerY + size * .18f, centerX + size * .38f, centerY + size * .48f, centerX, centerY + size * .78f);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case 4: // cloud
                    path.reset();
                    float floorCenterY = snap(centerY + size * .54f, stroke);
                    float crestY = snap(centerY - size * .08f, stroke);
                    float wallY = snap(centerY - size * .02f, stroke);
                    // A closed outline with a flat base, rounded side lobes and a raised crest.
                    path.moveTo(centerX - size * .52f, floorCenterY);
                    path.cubicTo(centerX - size * .94f, floorCenterY, centerX - size * .94f, crestY, centerX - size * .50f, crestY);
                    path.cubicTo(centerX - size * .44f, centerY - size * .78f, centerX + size * .36f, centerY - size * .82f, centerX + size * .52f, wallY);
                    path.cubicTo(centerX + size * .92f, wallY, centerX + size * .92f, floorCenterY, centerX + size * .52f, floorCenterY);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case 5: // cast
                    float monitorLeft = snap(centerX - size * .84f, stroke);
                    float monitorTop = snap(centerY - size * .68f, stroke);
                    float monitorRight = snap(centerX + size * .84f, stroke);
                    float monitorBottom = snap(centerY + size * .68f, stroke);
                    float monitorRadius = size * .22f;
                    // The monitor outline is one open path. It starts partway up the left side,
                    // rounds the top-left, top-right and bottom-right corners, and stops near the
                    // bottom center. This leaves the bottom-left corner open for the signal arcs.
                    path.reset();
                    path.moveTo(monitorLeft, centerY - size * .14f);
                    path.lineTo(monitorLeft, monitorTop + monitorRadius);
                    box.set(monitorLeft, monitorTop, monitorLeft + monitorRadius * 2, monitorTop + monitorRadius * 2);
                    path.arcTo(box, 180, 90, false);
                    path.lineTo(monitorRight - monitorRadius, monitorTop);
                    box.set(monitorRight - monitorRadius * 2, monitorTop, monitorRight, monitorTop + monitorRadius * 2);
                    path.arcTo(box, 270, 90, false);
                    path.lineTo(monitorRight, monitorBottom - monitorRadius);
                    box.set(monitorRight - monitorRadius * 2, monitorBottom - monitorRadius * 2, monitorRight, monitorBottom);
                    path.arcTo(box, 0, 90, false);
                    path.lineTo(centerX + size * .08f, monitorBottom);
                    canvas.drawPath(path, paint);
                    float waveRadius = size * .42f;
                    // Two quarter arcs, from 270 to 360 degrees, centered on the open bottom-left
                    // corner, with a filled dot at that corner.
                    box.set(monitorLeft - waveRadius, monitorBottom - waveRadius,
                            monitorLeft + waveRadius, monitorBottom + waveRadius);
                    canvas.drawArc(box, 270, 90, false, paint);
                    float outerRadius = size * .78f;
                    box.set(monitorLeft - outerRadius, monitorBottom - outerRadius,
                            monitorLeft + outerRadius, monitorBottom + outerRadius);
                    canvas.drawArc(box, 270, 90, false, paint);
                    paint.setStyle(Paint.Style.FILL);
                    float dot = size * .05f;
                    canvas.drawCircle(monitorLeft + dot, monitorBottom - dot, Math.max(1.5f, stroke * .75f), paint);
                    break;
                case 6: // settings
                    float sliderLeft = snap(centerX - size * .82f, stroke);
                    float sliderRight = snap(centerX + size * .82f, stroke);
                    float dotRadius = size * .20f;
                    // Each track is broken around its knob by the knob radius plus part of the
                    // stroke; a segment is drawn only when it has positive length. The knobs sit
                    // left, right and left from top to bottom.
                    float lineGap = dotRadius + stroke * .65f;
                    float topY = snap(centerY - size * .58f, stroke);
                    float middleY = snap(centerY, stroke);
                    float bottomY = snap(centerY + size * .58f, stroke);
                    float topDot = centerX - size * .24f;
                    float bottomDot = centerX + size * .26f;
                    float[] knobY = {topY, middleY, bottomY};
                    float[] knobX = {topDot, bottomDot, topDot};
                    for (int i = 0; i < 3; i++) {
                        float y = knobY[i];
                        float x = knobX[i];
                        float leftEnd = x - lineGap;
                        if (leftEnd > sliderLeft) canvas.drawLine(sliderLeft, y, leftEnd, y, paint);
                        float rightStart = x + lineGap;
                        if (sliderRight > rightStart) canvas.drawLine(rightStart, y, sliderRight, y, paint);
                        canvas.drawCircle(x, y, dotRadius, paint);
                    }
                    break;
                case 7: // library, left rail only
                    // A rounded rectangle containing a filled play triangle, drawn with the stroke
                    // style that is still set.
                    box.set(centerX - size * .78f, centerY - size * .72f, centerX + size * .68f, centerY + size * .80f);
                    canvas.drawRoundRect(box, size * .16f, size * .16f, paint);
                    path.reset();
                    path.moveTo(centerX - size * .18f, centerY - size * .35f);
                    path.lineTo(centerX + size * .38f, centerY);
                    path.lineTo(centerX - size * .18f, centerY + size * .35f);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
            }
            // The label is indexed by kind, not drawingKind. The baseline is offset by the mean of
            // ascent and descent, which centers the text on centerY.
            if (tvLeft && expanded) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(hasFocus() ? 0xfff5f5f7 : 0xffc5ced8);
                paint.setTextSize(activity.dp(15 * fitScale));
                paint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.NORMAL));
                float baseline = centerY - (paint.ascent() + paint.descent()) / 2f;
                canvas.drawText(labels[kind], activity.dp(48 * fitScale), baseline, paint);
            }
            // The current-section dot goes at the bottom center in horizontal docks and at the
            // left edge in vertical ones.
            if (isSelected()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xfff5f5f7);
                float markRadius = Math.max(1.5f, activity.dp(1.6f * fitScale));
                if (horizontal) canvas.drawCircle(width * 0.5f, height - activity.dp(3.5f * fitScale), markRadius, paint);
                else canvas.drawCircle(activity.dp(3.5f * fitScale), centerY, markRadius, paint);
            }
        }

        /**
         * Reported to accessibility services as a button, since it is a plain View.
         */
        @Override
        public CharSequence getAccessibilityClassName() { return android.widget.Button.class.getName(); }
    }

    /**
     * Paints the label's pill with a 4 dp pointer. The pointer points up in top mode and down in
     * bottom mode, and toward the right edge in vertical layouts, with 4 dp of the bounds reserved
     * on that side.
     */
    final class LabelBubble extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF box = new RectF();
        final Path tip = new Path();
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (horizontal) {
                if (topMode) {
                    float bubbleTop = bounds.top + activity.dp(4);
                    box.set(bounds.left, bubbleTop, bounds.right, bounds.bottom);
                    // A radius of half the shorter side makes the ends fully round.
                    float radius = Math.min(box.width(), box.height()) * 0.5f;
                    paint.setColor(0xe8252830);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(box, radius, radius, paint);
                    tip.reset();
                    tip.moveTo(bounds.exactCenterX() - activity.dp(4), bubbleTop + activity.dp(1));
                    tip.lineTo(bounds.exactCenterX(), bounds.top);
                    tip.lineTo(bounds.exactCenterX() + activity.dp(4), bubbleTop + activity.dp(1));
                    tip.close();
                    canvas.drawPath(tip, paint);
                } else {
                    float bubbleBottom = bounds.bottom - activity.dp(4);
                    box.set(bounds.left, bounds.top, bounds.right, bubbleBottom);
                    float radius = Math.min(box.width(), box.height()) * 0.5f;
                    paint.setColor(0xe8252830);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(box, radius, radius, paint);
                    tip.reset();
                    tip.moveTo(bounds.exactCenterX() - activity.dp(4), bubbleBottom - activity.dp(1));
                    tip.lineTo(bounds.exactCenterX(), bounds.bottom);
                    tip.lineTo(bounds.exactCenterX() + activity.dp(4), bubbleBottom - activity.dp(1));
                    tip.close();
                    canvas.drawPath(tip, paint);
                }
                return;
            }
            float bubbleRight = bounds.right - activity.dp(4);
            float centerY = bounds.exactCenterY();
            box.set(bounds.left, bounds.top, bubbleRight, bounds.bottom);
            float radius = Math.min(box.width(), box.height()) * 0.5f;
            paint.setColor(0xe8252830);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(box, radius, radius, paint);
            tip.reset();
            tip.moveTo(bubbleRight - activity.dp(1), centerY - activity.dp(4));
            tip.lineTo(bounds.right, centerY);
            tip.lineTo(bubbleRight - activity.dp(1), centerY + activity.dp(4));
            tip.close();
            canvas.drawPath(tip, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Translucent because the fill color carries alpha and the bubble has rounded ends.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
