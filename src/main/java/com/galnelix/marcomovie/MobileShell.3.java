package com.galnelix.marcomovie;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class MobileShell {
    private static final String[] TAB_NAMES = {
            "主页",
            "搜索",
            "直播",
            "片库",
            "设置"
    };
    /**
     * Tab numbers that get a dock cell, in dock order. Tab 1 (search) has none, so its slots in
     * the nav arrays stay null.
     */
    private static final int[] DOCK_TAB_INDICES = {0, 2, 3, 4};

    private final MainActivity activity;
    private FrameLayout contentContainer;
    private ScrollView homeScroll;
    /**
     * Indexed by tab number, not by dock slot, which is why these hold five entries for four
     * cells.
     */
    private final View[] navTabs = new View[5];
    private final TextView[] navLabels = new TextView[5];
    private final NavGlyph[] navIcons = new NavGlyph[5];
    static int activeTab = 0;
    private int homeRequest;
    private boolean homeReady;
    private int homeScrollY;
    static SearchCoordinator activeSearchCoordinator;

    private LinearLayout buildNavigationBar(boolean tv) {
        final int touchSlop = activity.dp(7);
        LinearLayout dock = new LinearLayout(activity) {
            private float downX;
            private float downY;
            private boolean sliding;
            private int pendingTab = -1;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                    sliding = false;
                    pendingTab = -1;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float travel = tv 
                            ? Math.abs(event.getY() - downY) 
                            : Math.abs(event.getX() - downX);
                    // Once a move along the dock's axis passes the slop, the dock takes the
                    // gesture from its cells, so their clicks never fire and the finger picks a
                    // tab by sliding.
                    if (travel > touchSlop) {
                        sliding = true;
                        return true;
                    }
                }
                return super.onInterceptTouchEvent(event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    int n = DOCK_TAB_INDICES.length;
                    float inset = activity.dp(6);
                    float trackLen = tv 
                            ? getHeight() - inset * 2 
                            : getWidth() - inset * 2;
                    float pos = tv 
                            ? event.getY() - inset 
                            : event.getX() - inset;
                    if (trackLen > 0 && n > 0) {
                        // Maps the finger to an equal-width slot. For example, a track of 400 px,
                        // pos 250 and 4 slots gives floor(2.5) = slot 2, which is tab 3. Touches
                        // over the inset padding are clamped to the first or last slot.
                        int slot = (int) Math.floor(pos / trackLen * n);
                        slot = Math.max(0, Math.min(n - 1, slot));
                        int targetTab = DOCK_TAB_INDICES[slot];
                        // The tab currently shown as lit: the pending one mid-slide, otherwise the
                        // active one. Search maps to home. Haptics fire only when the target
                        // changes.
                        int lit = pendingTab >= 0 ? pendingTab : (activeTab == 1 ? 0 : activeTab);
                        if (targetTab != lit) {
                            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                            pendingTab = targetTab;
                        }
                    }
                    return true;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    sliding = false;
                    // Only a lift commits the slid-to tab. A cancel drops it.
                    if (action == MotionEvent.ACTION_UP && pendingTab >= 0) {
                        switchTab(pendingTab);
                    }
                    pendingTab = -1;
                    return true;
                }
                return super.onTouchEvent(event);
            }
        };
        dock.setOrientation(tv ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        dock.setTag("home-dock");
        dock.setGravity(Gravity.CENTER);
        dock.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6));
        activity.glass(dock, 26);
        dock.setElevation(activity.dp(18));

        String[] homeIds = {
                "nav-home",
                "nav-search",
                "nav-live",
                "nav-favorites",
                "nav-settings"
        };

        // The saved percentage scales icon size and label text together.
        float scale = Prefs.clampNavScale(activity.prefs.getInt("nav_scale_percent", 100)) / 100.0F;

        for (int slot = 0, n = DOCK_TAB_INDICES.length; slot < n; slot++) {
            final int tab = DOCK_TAB_INDICES[slot];
            LinearLayout cell = activity.vertical();
            cell.setTag(homeIds[tab]);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
            MobileDetailScreen.bindTouchFeedback(cell);

            NavGlyph icon = new NavGlyph(activity, tab);
            navIcons[tab] = icon;
            cell.addView(icon, new LinearLayout.LayoutParams(
                    activity.dp(22 * scale), activity.dp(22 * scale)
            ));

            TextView label = activity.text(TAB_NAMES[tab], 10.5F * scale, 0xFFE5E7EB);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, activity.dp(2), 0, 0);
            navLabels[tab] = label;
            cell.addView(label, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            cell.setOnClickListener(v -> switchTab(tab));
            navTabs[tab] = cell;

            if (tv) {
                // Weight 1 with a zero length along the dock axis splits the cells evenly.
                dock.addView(cell, new LinearLayout.LayoutParams(
                        -1, 0, 1
                ));
            } else {
                dock.addView(cell, new LinearLayout.LayoutParams(
                        0, -1, 1
                ));
            }
        }
        return dock;
    }

    void switchTab(int requested) {
        // Bumping these counters first marks any in-flight home or page work as stale before the
        // content is replaced.
        homeRequest++;
        homeReady = false;
        activity.generation++;

        // Saved before the views are removed below, so home can restore its position.
        if (activeTab == 0 && homeScroll != null) {
            homeScrollY = homeScroll.getScrollY();
        }

        // Out-of-range requests fall back to tab 0 or tab 4.
        int clamped = Math.max(0, Math.min(4, requested));
        // The search coordinator lives only while search is shown; reselecting search keeps it.
        if (clamped != 1 && activeSearchCoordinator != null) {
            activeSearchCoordinator.close();
            activeSearchCoordinator = null;
        }

        // Tapping settings again while on a sub-page returns to its root. This must run before
        // activeTab is overwritten.
        if (clamped == 4 && activeTab == 4 && MobileIosSettings.hasSubPage()) {
            MobileIosSettings.resetToRoot();
        }

        activeTab = clamped;
        activity.cancelPageRequests();

        // The search tab has no dock entry, so the home entry stays lit for it.
        int lit = (activeTab == 1) ? 0 : activeTab;
        for (int t = 0, n = DOCK_TAB_INDICES.length; t < n; t++) {
            int tab = DOCK_TAB_INDICES[t];
            boolean active = tab == lit;
            // Search has no cell, so these lookups can be null.
            if (navTabs[tab] != null) {
                if (active) {
                    navTabs[tab].setBackground(glassBg(
                            0x38FFFFFF, 0x1EFFFFFF, activity.dp(20), activity.dp(0.8F), 0x52FFFFFF
                    ));
                } else {
                    navTabs[tab].setBackground(null);
                }
            }
            if (navLabels[tab] != null) {
                navLabels[tab].setTextColor(active ? 0xFF0A84FF : 0xFFE5E7EB);
                navLabels[tab].setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            }
            if (navIcons[tab] != null) {
                navIcons[tab].setSelectedState(active);
            }
        }

        contentContainer.removeAllViews();

        switch (activeTab) {
            case 0:
                renderHomeTab();
                break;
            case 1:
                renderSearchTab();
                break;
            case 2:
                renderLiveTab();
                break;
            case 3:
                renderMyTab();
                break;
            case 4:
                renderSettingsTab();
                break;
        }
    }

}
