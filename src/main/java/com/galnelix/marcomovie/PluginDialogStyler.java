/*
 * Restyles dialog windows that plugin code opens in the app's process, without owning those
 * windows. watch posts a burst of delayed scans. Each scan lists every window root, drops the
 * activity's own decor, windows the app marks or builds itself, foreign packages, toasts and
 * non-touchable windows, and passes the rest to stylePluginDecor. That method resizes and centres
 * the window, adds focus and pre-draw listeners once per window attachment, and runs
 * styleHierarchyPass, which walks the dialog card and sends each view to a styler for its type.
 * Weak identity sets record one-time styling, and keyed backgrounds let repeated passes skip
 * buttons whose labels have not changed.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holds only static state and static methods; every entry point is a static call.
 */
final class PluginDialogStyler {
    /**
     * Handler on the main looper, so scans posted by watch touch views on the UI thread whichever
     * thread calls watch.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Decors that already have their window listeners. Like the sets below it is backed by a
     * WeakHashMap, so a dismissed window's views drop out once nothing else holds them, and
     * membership follows view identity.
     */
    private static final Set<View> STYLED_DECORS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Card roots that already have their rounded background and padding; styleHierarchyPass uses
     * the result of add() so this happens once per card.
     */
    private static final Set<View> STYLED_CARD_ROOTS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Drive rows whose row and button layout is already set up; backgrounds are still refreshed by
     * key on later calls.
     */
    private static final Set<View> STYLED_DRIVE_ROWS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Rows styled as plugin button bars. Besides gating first-time layout,
     * refreshSpiderButtonStates uses membership to restyle these rows on later frames.
     */
    private static final Set<View> STYLED_BUTTON_ROWS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * List views whose background, divider and selector are already set.
     */
    private static final Set<View> STYLED_LIST_VIEWS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Text rows inside lists that are already styled; a recycled row view keeps its membership, so
     * each view instance is styled once.
     */
    private static final Set<View> STYLED_LIST_ITEMS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    // The tree observer each decor's listeners were last added to; a different one means a new window attachment.
    private static final WeakHashMap<View, WeakReference<ViewTreeObserver>> DECOR_OBSERVERS = new WeakHashMap<>();

    // Repeated scans catch plugin dialogs that attach their windows with a delay.
    private static final int[] WATCH_DELAYS_MS = new int[]{0, 45, 120, 260, 520, 950, 1600, 2400};

    /**
     * Private so the class is never instantiated.
     */
    private PluginDialogStyler() {
    }

    /**
     * Schedules one scan burst. A second call before the burst ends adds another full burst
     * instead of replacing the pending runnables.
     */
    static void watch(MainActivity activity) {
        // A null activity posts nothing.
        if (activity == null) {
            return;
        }
        // Eight scans between 0 and 2400 ms; a window that attaches at 700 ms is first seen by the
        // 950 ms scan.
        for (int delayMs : WATCH_DELAYS_MS) {
            // Each runnable keeps the activity referenced until it runs, up to 2400 ms later.
            MAIN.postDelayed(() -> {
                // Checked when the runnable runs rather than when it is posted, because the
                // activity may finish during the delay.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                scanAndStyleWindows(activity);
            }, delayMs);
        }
    }

    /**
     * Styles every qualifying window present at the moment of the call. Repeated calls are
     * expected: the later steps compare before changing, or reapply the same values.
     */
    static void scanAndStyleWindows(MainActivity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Any throwable aborts the rest of this scan and is logged; windows after the failing one
        // wait for the next scan.
        try {
            View activityDecor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            List<View> roots = getGlobalWindowViews();
            for (View root : roots) {
                // The activity's own decor and roots that are not ViewGroups are never styled.
                if (root == null || root == activityDecor || !(root instanceof ViewGroup)) {
                    continue;
                }
                // Windows the app builds itself are excluded before the package check, because
                // they pass that check too.
                if (isAppOwnedWindow(root)) {
                    continue;
                }
                // A window whose context reports another package is left alone.
                if (!belongsToApp(root.getContext(), activity)) {
                    continue;
                }
                ViewGroup.LayoutParams params = root.getLayoutParams();
                if (params instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) params;
                    // Toasts and non-touchable overlays are not dialogs and are skipped.
                    if (windowParams.type == WindowManager.LayoutParams.TYPE_TOAST
                            || (windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
                        continue;
                    }
                }
                // A decor whose content frame is missing or empty has nothing to restyle yet; a
                // later scan can pick it up once views are added.
                View content = root.findViewById(android.R.id.content);
                if (!(content instanceof ViewGroup) || ((ViewGroup) content).getChildCount() == 0) {
                    continue;
                }
                stylePluginDecor(activity, (ViewGroup) root, (ViewGroup) content);
            }
        } catch (Throwable error) {
            AppLog.w("PluginDialogStyler", "scanAndStyleWindows skipped", error);
        }
    }

    /**
     * If reading a package name throws, the window counts as the app's, so the scan still styles
     * it.
     */
    private static boolean belongsToApp(Context window, MainActivity activity) {
        if (window == null || activity == null) {
            return false;
        }
        try {
            return activity.getPackageName().equals(window.getPackageName());
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A root counts as app-owned when it, or any view within 8 levels below it, carries one of the
     * app's tag strings or is a class from the com.galnelix. package.
     */
    private static boolean isAppOwnedWindow(View root) {
        // The root's own tag is tested before the recursive walk; the walk checks it again at
        // depth 0.
        if (isAppOwnedTagValue(root.getTag())) {
            return true;
        }
        return containsAppOwnedMarker(root, 0);
    }

    private static boolean isAppOwnedTagValue(Object tagValue) {
        return "app-dialog".equals(tagValue)
                || "source-picker".equals(tagValue)
                || "player-bubble".equals(tagValue)
                || "mobile-drawer".equals(tagValue)
                || "account-panel".equals(tagValue);
    }

    /**
     * Depth-first search where depth 0 is the root, so views down to depth 8 are inspected. The
     * first app tag or class under the app's package prefix ends the search with true.
     */
    private static boolean containsAppOwnedMarker(View view, int depth) {
        if (view == null || depth > 8) {
            return false;
        }
        if (isAppOwnedTagValue(view.getTag())) {
            return true;
        }
        // The class name check catches the app's own custom views even when they carry no tag.
        String className = view.getClass().getName();
        if (className.startsWith("com.galnelix.")) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (containsAppOwnedMarker(group.getChildAt(index), depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Uses the public inspector API where available, otherwise reads WindowManagerGlobal via reflection.
    private static List<View> getGlobalWindowViews() {
        // On API 29 and later WindowInspector is tried through reflection; if that fails or
        // returns something that is not a List, control falls through to the older path instead of
        // returning empty.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                Class<?> inspector = Class.forName("android.view.inspector.WindowInspector");
                Method getter = inspector.getMethod("getGlobalWindowViews");
                Object value = getter.invoke(null);
                // Copying gives the caller a snapshot that stays fixed even if windows are added
                // or removed while styling runs.
                if (value instanceof List) {
                    return new ArrayList<View>((List<View>) value);
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            // Fallback for older releases and for a failure above: reads the private view list of
            // the process-wide window manager singleton.
            Class<?> managerClass = Class.forName("android.view.WindowManagerGlobal");
            Method instanceMethod = managerClass.getMethod("getInstance");
            Object manager = instanceMethod.invoke(null);
            Field viewsField = managerClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Object views = viewsField.get(manager);
            if (views instanceof List) {
                return new ArrayList<View>((List<View>) views);
            }
        } catch (Throwable ignored) {
        }
        // When both paths fail the scan sees no windows and does nothing.
        return Collections.emptyList();
    }

    /**
     * Styles one plugin window. The window params and the hierarchy pass run on every scan, but
     * the listeners are added only on the first one per window attachment.
     */
    private static void stylePluginDecor(MainActivity activity, ViewGroup decor, ViewGroup content) {
        try {
            // True only the first time this decor is seen in its current window attachment. It
            // keeps the listeners below from being stacked once per scan.
            // Only an attached decor's observer is the window's; a detached one's is merged into it.
            ViewTreeObserver observer = decor.getViewTreeObserver();
            boolean attached = decor.isAttachedToWindow();
            WeakReference<ViewTreeObserver> knownObserver = DECOR_OBSERVERS.get(decor);
            // Worked case: on the first scan add() returns true. On later scans of the same
            // attachment add() is false and the stored observer matches, so the result is false.
            // If the decor is attached again with a different observer, the stored reference
            // differs and the listeners are added to the new observer.
            final boolean firstStyling = STYLED_DECORS.add(decor)
                    || (attached && knownObserver != null && knownObserver.get() != observer);
            // Only an attached decor's observer is stored, so a detached decor's observer never
            // becomes the reference for comparison.
            if (attached) DECOR_OBSERVERS.put(decor, new WeakReference<>(observer));
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // MainActivity's window size wins when positive; zero or negative falls back to the
            // display metrics.
            int screenWidth = activity.windowWidth() > 0 ? activity.windowWidth() : metrics.widthPixels;
            int screenHeight = activity.windowHeight() > 0 ? activity.windowHeight() : metrics.heightPixels;
            // The dialog width is the smaller of the screen width minus a margin and a fixed cap,
            // with a larger margin and cap on TV devices; on a narrow screen the first term wins.
            int dialogWidth = activity.isTvDevice()
                    ? Math.min(screenWidth - activity.dp(96), activity.dp(540))
                    : Math.min(screenWidth - activity.dp(24), activity.dp(396));

            // The decor's own background and padding are cleared, so the card background set in
            // styleHierarchyPass is the visible frame of the dialog.
            decor.setBackground(new ColorDrawable(Color.TRANSPARENT));
            decor.setPadding(0, 0, 0, 0);
            adjustWindowLayoutParams(activity, decor, dialogWidth, screenHeight);

            // Listeners are added only when firstStyling is true, so repeated scans do not stack
            // copies of them on one observer.
            if (firstStyling) {
                // Losing focus starts a new scan burst, since another window may be opening on
                // top; regaining focus reruns the hierarchy pass on this window. The screenHeight
                // used is the value captured here at first styling, not re-read.
                decor.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
                    // Errors inside the callback are swallowed so a styling failure cannot break
                    // focus dispatch.
                    try {
                        if (!hasFocus) {
                            PluginDialogStyler.watch(activity);
                        } else {
                            styleHierarchyPass(activity, decor, content, screenHeight);
                        }
                    } catch (Throwable ignored) {
                    }
                });
                // Runs before every frame of this window, so the work inside must stay cheap when
                // nothing changed.
                decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        try {
                            // Once the decor is detached, the listener removes itself and stops
                            // working; if the decor is attached again, the observer check above
                            // adds fresh listeners.
                            if (!decor.isAttachedToWindow()) {
                                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                                return true;
                            }
                            // Horizontal padding can be set again between scans; resetting it
                            // before each frame keeps the card at the full window width.
                            if (decor.getPaddingLeft() != 0 || decor.getPaddingRight() != 0) {
                                decor.setPadding(0, 0, 0, 0);
                            }
                            // Label-driven button styles are refreshed on every frame; the keyed
                            // backgrounds make unchanged buttons return early.
                            refreshSpiderButtonStates(activity, content);
                        } catch (Throwable ignored) {
                        }
                        // Always returning true lets the frame draw.
                        return true;
                    }
                });
            }

            // The hierarchy pass runs on every scan, not just the first, so views added later get
            // styled.
            styleHierarchyPass(activity, decor, content, screenHeight);
        } catch (Throwable error) {
            AppLog.w("PluginDialogStyler", "stylePluginDecor skipped", error);
        }
    }

    /**
     * Changes the window's own params in place and pushes them to the window manager only when a
     * value changed, so repeat scans of a window already adjusted cause no window relayout.
     */
    private static void adjustWindowLayoutParams(MainActivity activity, ViewGroup decor, int dialogWidth, int screenHeight) {
        try {
            ViewGroup.LayoutParams params = decor.getLayoutParams();
            if (!(params instanceof WindowManager.LayoutParams)) {
                return;
            }
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) params;
            boolean changed = false;
            if (layoutParams.width != dialogWidth) {
                layoutParams.width = dialogWidth;
                changed = true;
            }
            // Height is only capped, never raised. With screenHeight 2000 the cap is 1680: a 1900
            // px window becomes 1680, while 1200 or WRAP_CONTENT, which is negative, stays as it
            // is.
            int maxHeight = Math.round(screenHeight * 0.84f);
            if (layoutParams.height > maxHeight) {
                layoutParams.height = maxHeight;
                changed = true;
            }
            // Any offset or non-centre gravity is reset so the window sits in the middle of the
            // screen.
            if (layoutParams.gravity != Gravity.CENTER || layoutParams.x != 0 || layoutParams.y != 0 || layoutParams.horizontalMargin != 0f) {
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.x = 0;
                layoutParams.y = 0;
                layoutParams.horizontalMargin = 0f;
                changed = true;
            }
            // Dimming is forced to 0.68 only when the flag is missing or the amount is below 0.58;
            // a window already dimmed at 0.6 keeps 0.6.
            if ((layoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == 0
                    || layoutParams.dimAmount < 0.58f) {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                layoutParams.dimAmount = 0.68f;
                changed = true;
            }
            if (changed) {
                // A null window manager leaves the params changed locally but not applied.
                WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if (manager != null) {
                    manager.updateViewLayout(decor, layoutParams);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on every scan and on every focus gain. Only the first child of the content frame is
     * treated as the card; when that child is not a ViewGroup only the ancestor clearing is done.
     */
    private static void styleHierarchyPass(MainActivity activity, ViewGroup decor, ViewGroup content, int screenHeight) {
        clearAncestorsUpToDecor(content, decor);
        View firstChild = content.getChildAt(0);
        if (!(firstChild instanceof ViewGroup)) {
            return;
        }
        ViewGroup card = (ViewGroup) firstChild;
        // The card fills the window width with no margins, so the width set by
        // adjustWindowLayoutParams decides the dialog size.
        ViewGroup.LayoutParams cardParams = card.getLayoutParams();
        if (cardParams != null) {
            boolean cardChanged = false;
            if (cardParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                cardParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                cardChanged = true;
            }
            if (cardParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) cardParams;
                if (margins.leftMargin != 0 || margins.rightMargin != 0 || margins.topMargin != 0 || margins.bottomMargin != 0) {
                    margins.setMargins(0, 0, 0, 0);
                    zeroRelativeMargins(margins);
                    cardChanged = true;
                }
            }
            // setLayoutParams is called only when a value changed, which avoids a layout request
            // on repeat passes.
            if (cardChanged) {
                card.setLayoutParams(cardParams);
            }
        }
        // The gradient background, corner radius, stroke and inner padding are applied once per
        // card instance.
        if (STYLED_CARD_ROOTS.add(card)) {
            GradientDrawable cardBackground = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xf524242a, 0xf816161b}
            );
            cardBackground.setCornerRadius(activity.dp(26));
            // Math.max keeps the stroke width at 1 or more.
            cardBackground.setStroke(Math.max(1, activity.dp(0.9f)), 0x2effffff);
            card.setBackground(cardBackground);
            card.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(14));
            card.setClipToPadding(true);
        }
        // styleSubtree leaves the three standard dialog buttons to styleAlertButtonBar, which
        // finds them by id anywhere under the card.
        styleSubtree(activity, card, card, screenHeight, 0);
        styleAlertButtonBar(activity, card);
    }

    /**
     * Walks from start up the parent chain to stopAt inclusive, making each level transparent and
     * free of padding. If stopAt is not an ancestor, the walk goes on to the top of the view
     * hierarchy.
     */
    private static void clearAncestorsUpToDecor(View start, View stopAt) {
        View current = start;
        while (current != null) {
            current.setBackground(new ColorDrawable(Color.TRANSPARENT));
            if (current.getPaddingLeft() != 0 || current.getPaddingTop() != 0 || current.getPaddingRight() != 0 || current.getPaddingBottom() != 0) {
                current.setPadding(0, 0, 0, 0);
            }
            ViewGroup.LayoutParams params = current.getLayoutParams();
            // stopAt carries the window params, which adjustWindowLayoutParams handles, so they
            // are not changed here.
            if (current != stopAt && params != null) {
                boolean changed = false;
                // Only fixed pixel widths are widened; MATCH_PARENT and WRAP_CONTENT are negative
                // and stay as they are.
                if (params.width > 0) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    changed = true;
                }
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                    if (margins.leftMargin != 0 || margins.rightMargin != 0 || margins.topMargin != 0 || margins.bottomMargin != 0) {
                        margins.setMargins(0, 0, 0, 0);
                        zeroRelativeMargins(margins);
                        changed = true;
                    }
                }
                if (changed) {
                    current.setLayoutParams(params);
                }
            }
            if (current == stopAt) {
                break;
            }
            // A parent that is not a View, such as the view root, ends the walk.
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
    }

    /**
     * Start and end margins, when set, take precedence over left and right during resolution, so
     * zeroing only left and right could leave a margin in place.
     */
    private static void zeroRelativeMargins(ViewGroup.MarginLayoutParams margins) {
        margins.setMarginStart(0);
        margins.setMarginEnd(0);
    }

    /**
     * Recursive dispatcher over the card. It hides known alert spacer views, sends drive rows and
     * plugin button bars to their own stylers, makes container widths and margins fit the card,
     * then hands leaf widgets to type-specific stylers and recurses into the remaining groups.
     * Depth is capped at 16 below the card.
     */
    private static void styleSubtree(MainActivity activity, View view, ViewGroup cardRoot, int screenHeight, int depth) {
        if (view == null || depth > 16) {
            return;
        }
        String resName = resourceEntryName(view);
        // Dividers, scroll indicators and text spacers from the alert layout are hidden rather
        // than restyled, and the return skips their children.
        if ("titleDividerNoCustom".equals(resName)
                || "titleDivider".equals(resName)
                || "scrollIndicatorUp".equals(resName)
                || "scrollIndicatorDown".equals(resName)
                || "textSpacerNoButtons".equals(resName)
                || "textSpacerNoTitle".equals(resName)) {
            view.setVisibility(View.GONE);
            return;
        }

        // Only the direct parent is checked: a view whose parent is a HorizontalScrollView keeps
        // its width and margins so the scroller can still scroll it.
        boolean isBelowScroll = view.getParent() instanceof HorizontalScrollView;

        // Tested before the button-bar check because a drive row, two buttons in a horizontal row,
        // would also pass isPluginHorizontalButtonBar.
        if (view instanceof LinearLayout && isSpiderDriveRow((LinearLayout) view)) {
            styleSpiderDriveRow(activity, (LinearLayout) view);
            return;
        }

        // The card itself and the alert buttonPanel are never treated as a plugin button bar.
        if (view != cardRoot && view instanceof LinearLayout && !"buttonPanel".equals(resName) && isPluginHorizontalButtonBar((LinearLayout) view)) {
            stylePluginHorizontalButtonBar(activity, (LinearLayout) view);
            return;
        }

        if (view != cardRoot
                && view instanceof ViewGroup
                && !isBelowScroll) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                boolean changed = false;
                // Fixed-width groups, scroll views, frames, lists, vertical linear layouts and
                // named alert panels are widened; a horizontal LinearLayout with WRAP_CONTENT
                // keeps its width.
                boolean shouldFillWidth = params.width > 0
                        || view instanceof ScrollView
                        || view instanceof FrameLayout
                        || view instanceof ListView
                        || (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.VERTICAL)
                        || isFrameworkPanelName(resName);
                if (shouldFillWidth && params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    changed = true;
                }
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                    // Only horizontal margins are cleared; vertical spacing between sections is
                    // kept.
                    if (margins.leftMargin != 0 || margins.rightMargin != 0) {
                        margins.leftMargin = 0;
                        margins.rightMargin = 0;
                        zeroRelativeMargins(margins);
                        changed = true;
                    }
                }
                if (changed) {
                    view.setLayoutParams(params);
                }
            }
            // The minimum width is cleared so a container cannot force the card wider than the
            // window; the minimum height is cleared only for the named alert panels.
            view.setMinimumWidth(0);
            if (isFrameworkPanelName(resName)) {
                view.setMinimumHeight(0);
            }
            // ListViews are excluded here because styleListView sets their background and
            // scrolling itself.
            if (!(view instanceof ListView)) {
                if (view.getBackground() != null) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                // Horizontal padding goes to 0 and vertical padding is capped at activity.dp(4),
                // but a smaller vertical padding is kept as it is.
                if (view.getPaddingLeft() != 0 || view.getPaddingRight() != 0) {
                    view.setPadding(0, Math.min(view.getPaddingTop(), activity.dp(4)),
                            0, Math.min(view.getPaddingBottom(), activity.dp(4)));
                }
                if (view instanceof ScrollView) {
                    ((ScrollView) view).setVerticalScrollBarEnabled(false);
                }
            }
        }

        // Each leaf branch returns without recursing; list rows are handled by styleListView
        // instead.
        if (view instanceof ListView) {
            styleListView(activity, (ListView) view);
            return;
        }
        if (view instanceof ImageView) {
            styleQrOrIconImageView(activity, (ImageView) view, resName, screenHeight);
            return;
        }
        // EditText and Button are tested before TextView because both subclass TextView;
        // reordering would send them to stylePluginTextView.
        if (view instanceof EditText) {
            styleEditText(activity, (EditText) view, isBelowScroll);
            return;
        }
        if (view instanceof Button) {
            styleGenericPluginButton(activity, (Button) view, isBelowScroll);
            return;
        }
        if (view instanceof TextView) {
            stylePluginTextView(activity, (TextView) view, resName, isBelowScroll);
            return;
        }
        // Plain groups that matched nothing above are walked one level deeper.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                styleSubtree(activity, group.getChildAt(index), cardRoot, screenHeight, depth + 1);
            }
        }
    }

    /**
     * Entry names of the alert layout panels; matching views are widened to the card and lose
     * their minimum height.
     */
    private static boolean isFrameworkPanelName(String resName) {
        return "parentPanel".equals(resName)
                || "topPanel".equals(resName)
                || "title_template".equals(resName)
                || "contentPanel".equals(resName)
                || "scrollView".equals(resName)
                || "customPanel".equals(resName)
                || "custom".equals(resName)
                || "buttonPanel".equals(resName);
    }

    /**
     * Structural test first: exactly two Button children in a horizontal row. Then a label test:
     * the first label must contain one of the listed fragments or the second one of the status
     * fragments. A two-button row with unmatched labels falls through to the button-bar check.
     */
    private static boolean isSpiderDriveRow(LinearLayout row) {
        if (row.getOrientation() != LinearLayout.HORIZONTAL) {
            return false;
        }
        if (row.getChildCount() != 2) {
            return false;
        }
        if (!(row.getChildAt(0) instanceof Button) || !(row.getChildAt(1) instanceof Button)) {
            return false;
        }
        // textOf trims and never returns null, so contains is called directly.
        String accountLabel = textOf((Button) row.getChildAt(0));
        String statusLabel = textOf((Button) row.getChildAt(1));
        return accountLabel.contains("登录")
                || accountLabel.contains("夸")
                || accountLabel.contains("优汐")
                || accountLabel.contains("UC")
                || accountLabel.contains("嘟嘟")
                || accountLabel.contains("百度")
                || accountLabel.contains("阿狸")
                || accountLabel.contains("阿里")
                || accountLabel.contains("115")
                || accountLabel.contains("天翼")
                || accountLabel.contains("移动")
                || accountLabel.contains("123")
                || accountLabel.contains("迅雷")
                || statusLabel.contains("启用")
                || statusLabel.contains("停用");
    }

    /**
     * Accepts a horizontal row of 1 to 5 children with at least one Button, where other visible
     * children are plain views such as text. Any standard dialog button id rules the row out and
     * leaves it to styleAlertButtonBar. Example: [Button, TextView, Button] passes, [Button,
     * ImageView] fails, and [Button, hidden ImageView] passes because non-buttons that are not
     * visible are ignored.
     */
    private static boolean isPluginHorizontalButtonBar(LinearLayout row) {
        if (row.getOrientation() != LinearLayout.HORIZONTAL) {
            return false;
        }
        int childCount = row.getChildCount();
        if (childCount == 0 || childCount > 5) {
            return false;
        }
        int btnCount = 0;
        for (int i = 0; i < childCount; i++) {
            View child = row.getChildAt(i);
            int childId = child.getId();
            if (childId == android.R.id.button1
                    || childId == android.R.id.button2
                    || childId == android.R.id.button3) {
                return false;
            }
            if (child instanceof Button) {
                btnCount++;
            } else if (child.getVisibility() == View.VISIBLE) {
                if (child instanceof ViewGroup || child instanceof ImageView || child instanceof EditText) {
                    return false;
                }
            }
        }
        return btnCount >= 1;
    }

    /**
     * Row layout and button sizing run only the first time a row is seen; the capsule styling runs
     * on every call, so label changes are picked up through the keys.
     */
    private static void stylePluginHorizontalButtonBar(MainActivity activity, LinearLayout row) {
        boolean first = STYLED_BUTTON_ROWS.add(row);
        if (first) {
            row.setBackgroundColor(Color.TRANSPARENT);
            row.setMinimumWidth(0);
            row.setPadding(0, activity.dp(6), 0, activity.dp(2));
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) lp;
                    ml.leftMargin = 0;
                    ml.rightMargin = 0;
                    zeroRelativeMargins(ml);
                }
                row.setLayoutParams(lp);
            }
        }
        // GONE buttons are not counted, so a row of two buttons with one gone is styled as a
        // single-button row.
        List<Button> buttons = new ArrayList<>();
        for (int index = 0; index < row.getChildCount(); index++) {
            View child = row.getChildAt(index);
            if (child instanceof Button && child.getVisibility() != View.GONE) {
                buttons.add((Button) child);
            } else if (first && !(child instanceof Button)) {
                ViewGroup.LayoutParams clp = child.getLayoutParams();
                if (clp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) clp;
                    llp.width = 0;
                    llp.weight = 1f;
                    llp.setMargins(0, 0, 0, 0);
                    zeroRelativeMargins(llp);
                    child.setLayoutParams(llp);
                }
            }
        }
        // A single button is aligned to the end, sized to its text and given a fixed height, never
        // primary.
        if (buttons.size() == 1) {
            Button only = buttons.get(0);
            if (first) {
                row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                only.setMinWidth(0);
                only.setMinimumWidth(0);
                only.setMinHeight(activity.dp(36));
                only.setMinimumHeight(activity.dp(36));
                if (only.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) only.getLayoutParams();
                    llp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    llp.height = activity.dp(36);
                    llp.weight = 0f;
                    llp.setMargins(0, 0, 0, 0);
                    zeroRelativeMargins(llp);
                    only.setLayoutParams(llp);
                }
                only.setPadding(activity.dp(18), 0, activity.dp(18), 0);
            }
            applyIosActionCapsuleStyle(activity, only, false);
        } else if (buttons.size() > 1) {
            if (first) {
                row.setGravity(Gravity.CENTER_VERTICAL);
            }
            for (int index = 0; index < buttons.size(); index++) {
                Button button = buttons.get(index);
                if (first) {
                    button.setMinWidth(0);
                    button.setMinimumWidth(0);
                    button.setMinHeight(activity.dp(38));
                    button.setMinimumHeight(activity.dp(38));
                    if (button.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) button.getLayoutParams();
                        llp.width = 0;
                        llp.height = activity.dp(38);
                        llp.weight = 1f;
                        llp.setMargins(0, 0, index < buttons.size() - 1 ? activity.dp(8) : 0, 0);
                        zeroRelativeMargins(llp);
                        button.setLayoutParams(llp);
                    }
                    button.setPadding(activity.dp(8), 0, activity.dp(8), 0);
                }
                String label = textOf(button);
                // The first button is primary unless its label contains a cancel fragment; every
                // other button is secondary.
                boolean isCancel = label.contains("取消") || label.contains("关闭") || label.contains("返回");
                applyIosActionCapsuleStyle(activity, button, index == 0 && !isCancel);
            }
        }
    }

    /**
     * A label matching this test never gets the primary colours in applyIosActionCapsuleStyle.
     */
    private static boolean isCancelLabel(String label) {
        return label.contains("取消") || label.contains("关闭") || label.contains("返回");
    }

    /**
     * Called from styleSubtree and on every frame through refreshSpiderButtonStates, so it must
     * cost little when nothing changed. Both labels are passed to
     * AccountPanel.recordObservedSpiderRow on each call, and the login and status flags come from
     * fragments of the labels.
     */
    private static void styleSpiderDriveRow(MainActivity activity, LinearLayout row) {
        // Callers reach here only after isSpiderDriveRow confirmed two Button children, which
        // these casts rely on.
        Button accountButton = (Button) row.getChildAt(0);
        Button statusButton = (Button) row.getChildAt(1);

        String accountLabel = textOf(accountButton);
        String statusLabel = textOf(statusButton);
        AccountPanel.recordObservedSpiderRow(activity, accountLabel, statusLabel);
        boolean loggedIn = accountLabel.contains("已登录")
                || accountLabel.contains("已绑定")
                || accountLabel.contains("已配置");
        boolean enabled = statusLabel.contains("启用中")
                || statusLabel.contains("已启用");

        boolean first = STYLED_DRIVE_ROWS.add(row);
        // The key joins both labels, for example "row:A|B"; a change in either label rebuilds the
        // row background, and an unchanged pair keeps the current drawable.
        String rowKey = "row:" + accountLabel + "|" + statusLabel;

        Drawable current = row.getBackground();
        boolean rowNeedsUpdate = !(current instanceof StyledSpiderButtonBg)
                || !rowKey.equals(((StyledSpiderButtonBg) current).appliedKey);
        if (rowNeedsUpdate) {
            StyledSpiderButtonBg rowBg = new StyledSpiderButtonBg(
                    rowKey,
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xc42e2e36, 0xc41e1e24}
            );
            rowBg.setCornerRadius(activity.dp(16));
            // The stroke has three levels: logged in and enabled, logged in only, and neither.
            rowBg.setStroke(Math.max(1, activity.dp(0.8f)), loggedIn && enabled ? 0x7a30d158
                    : loggedIn ? 0x4830d158 : 0x24ffffff);
            row.setBackground(rowBg);
        }

        // First-time layout: the account button takes the flexible width and the status button a
        // fixed width, and each row gets a bottom margin to separate stacked rows.
        if (first) {
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(10), activity.dp(7), activity.dp(9), activity.dp(7));
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) lp;
                    ml.leftMargin = 0;
                    ml.rightMargin = 0;
                    ml.topMargin = 0;
                    ml.bottomMargin = activity.dp(9);
                    zeroRelativeMargins(ml);
                }
                row.setLayoutParams(lp);
            }

            accountButton.setMinWidth(0);
            accountButton.setMinimumWidth(0);
            accountButton.setMinHeight(0);
            accountButton.setMinimumHeight(0);
            if (accountButton.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) accountButton.getLayoutParams();
                llp.width = 0;
                llp.weight = 1f;
                llp.height = activity.dp(38);
                llp.setMargins(0, 0, activity.dp(8), 0);
                zeroRelativeMargins(llp);
                accountButton.setLayoutParams(llp);
            }
            accountButton.setPadding(activity.dp(8), 0, activity.dp(6), 0);

            statusButton.setMinWidth(0);
            statusButton.setMinimumWidth(0);
            statusButton.setMinHeight(0);
            statusButton.setMinimumHeight(0);
            if (statusButton.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) statusButton.getLayoutParams();
                llp.width = activity.dp(68);
                llp.weight = 0f;
                llp.height = activity.dp(32);
                llp.setMargins(0, 0, 0, 0);
                zeroRelativeMargins(llp);
                statusButton.setLayoutParams(llp);
            }
            statusButton.setPadding(activity.dp(6), 0, activity.dp(6), 0);
        }

        // Both buttons go through keyed checks on every call, so only a changed label triggers new
        // styling.
        applySpiderDriveAccountButton(activity, accountButton);
        applySpiderDriveStatusPill(activity, statusButton);
    }

    /**
     * Walks the content on every frame. Drive rows, recorded bars and lists are handled by their
     * branches and not walked into; only groups that match none of them are walked deeper. Loose
     * buttons other than the three dialog ids get the secondary capsule.
     */
    private static void refreshSpiderButtonStates(MainActivity activity, ViewGroup root) {
        if (root == null) {
            return;
        }
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if (child instanceof LinearLayout && isSpiderDriveRow((LinearLayout) child)) {
                styleSpiderDriveRow(activity, (LinearLayout) child);
            } else if (child instanceof LinearLayout && STYLED_BUTTON_ROWS.contains(child)) {
                stylePluginHorizontalButtonBar(activity, (LinearLayout) child);
            } else if (child instanceof ListView) {
                ListView list = (ListView) child;
                for (int childIndex = 0; childIndex < list.getChildCount(); childIndex++) {
                    styleListItem(activity, list.getChildAt(childIndex));
                }
            } else if (child instanceof Button) {
                int childId = child.getId();
                if (childId != android.R.id.button1
                        && childId != android.R.id.button2
                        && childId != android.R.id.button3) {
                    applyIosActionCapsuleStyle(activity, (Button) child, false);
                }
            } else if (child instanceof ViewGroup) {
                refreshSpiderButtonStates(activity, (ViewGroup) child);
            }
        }
    }

    /**
     * The key holds the label; when it matches the current background, the method returns before
     * touching any text attribute.
     */
    private static void applySpiderDriveAccountButton(MainActivity activity, Button button) {
        String label = textOf(button);
        String stateKey = "acct:" + label;
        Drawable current = button.getBackground();
        if (current instanceof StyledSpiderButtonBg
                && stateKey.equals(((StyledSpiderButtonBg) current).appliedKey)) {
            return;
        }
        boolean loggedIn = label.contains("已登录")
                || label.contains("已绑定")
                || label.contains("已配置");

        StyledSpiderButtonBg bg = new StyledSpiderButtonBg(stateKey);
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(activity.dp(11));
        bg.setColor(loggedIn ? 0x1c30d158 : 0x10ffffff);
        bg.setStroke(Math.max(1, activity.dp(0.6f)), loggedIn ? 0x4230d158 : 0x16ffffff);

        button.setAllCaps(false);
        button.setIncludeFontPadding(false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextSize(13.5f);
        button.setTextColor(loggedIn ? 0xffffffff : 0xe6f5f5f7);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setBackground(bg);
    }

    /**
     * The corner radius is far larger than the button, and GradientDrawable limits it to half the
     * shorter side, which gives fully rounded ends.
     */
    private static void applySpiderDriveStatusPill(MainActivity activity, Button button) {
        String label = textOf(button);
        String stateKey = "pill:" + label;
        Drawable current = button.getBackground();
        if (current instanceof StyledSpiderButtonBg
                && stateKey.equals(((StyledSpiderButtonBg) current).appliedKey)) {
            return;
        }
        boolean enabled = label.contains("启用中") || label.contains("已启用");

        StyledSpiderButtonBg bg = new StyledSpiderButtonBg(stateKey);
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(activity.dp(999));
        bg.setColor(enabled ? 0x3330d158 : 0xa63a3a42);
        bg.setStroke(Math.max(1, activity.dp(0.6f)), enabled ? 0x7330d158 : 0x24ffffff);

        button.setAllCaps(false);
        button.setIncludeFontPadding(false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextSize(11.8f);
        button.setTextColor(enabled ? 0xff30d158 : 0x99ebebf5);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setBackground(bg);
    }

    /**
     * The key prefix separates primary from secondary, so a button that changes role with the same
     * label is still rebuilt.
     */
    private static void applyIosActionCapsuleStyle(MainActivity activity, Button button, boolean primary) {
        String label = textOf(button);
        String stateKey = (primary ? "pri:" : "sec:") + label;
        Drawable current = button.getBackground();
        if (current instanceof StyledSpiderButtonBg
                && stateKey.equals(((StyledSpiderButtonBg) current).appliedKey)) {
            return;
        }

        boolean activeState = label.contains("已登录")
                || label.contains("启用中")
                || label.contains("已启用");
        boolean cancelLabel = isCancelLabel(label);

        int bgColor;
        int strokeColor;
        int textColor;
        // Branch order matters: a primary button with a cancel label falls through, and an active
        // label wins over a cancel label. A secondary button whose label holds both kinds of
        // fragment gets the active colours.
        if (primary && !cancelLabel) {
            bgColor = 0xfff5f5f7;
            strokeColor = 0x00000000;
            textColor = 0xff111114;
        } else if (activeState) {
            bgColor = 0x3330d158;
            strokeColor = 0x7330d158;
            textColor = 0xff30d158;
        } else if (cancelLabel) {
            bgColor = 0x8c3a3a42;
            strokeColor = 0x26ffffff;
            textColor = 0xe6f5f5f7;
        } else {
            bgColor = 0x280a84ff;
            strokeColor = 0x660a84ff;
            textColor = 0xff64b5ff;
        }

        StyledSpiderButtonBg bg = new StyledSpiderButtonBg(stateKey);
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(activity.dp(999));
        bg.setColor(bgColor);
        // Only the primary branch sets a zero stroke colour, which here means no stroke at all.
        if (strokeColor != 0) {
            bg.setStroke(Math.max(1, activity.dp(0.8f)), strokeColor);
        }

        button.setAllCaps(false);
        button.setIncludeFontPadding(false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextSize(13f);
        button.setTextColor(textColor);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setBackground(bg);
    }

    /**
     * The three standard dialog buttons are left to styleAlertButtonBar. Other buttons get a
     * minimum height, fixed widths widened unless under a horizontal scroller, and the secondary
     * capsule.
     */
    private static void styleGenericPluginButton(MainActivity activity, Button button, boolean isBelowScroll) {
        int id = button.getId();
        boolean isMainButton = id == android.R.id.button1
                || id == android.R.id.button2
                || id == android.R.id.button3;
        if (!isMainButton) {
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(activity.dp(38));
            button.setMinimumHeight(activity.dp(38));
            if (!isBelowScroll) {
                ViewGroup.LayoutParams lp = button.getLayoutParams();
                if (lp != null && lp.width > 0) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    button.setLayoutParams(lp);
                }
            }
            button.setPadding(activity.dp(14), activity.dp(6), activity.dp(14), activity.dp(6));
            applyIosActionCapsuleStyle(activity, button, false);
            return;
        }
    }

    /**
     * Runs on every pass without a key, so the dialog buttons get new backgrounds each time.
     */
    private static void styleAlertButtonBar(MainActivity activity, ViewGroup cardRoot) {
        int[] buttonIds = new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3};
        for (int id : buttonIds) {
            View view = cardRoot.findViewById(id);
            // Missing, non-Button or hidden dialog buttons are skipped.
            if (!(view instanceof Button) || view.getVisibility() != View.VISIBLE) {
                continue;
            }
            Button button = (Button) view;
            View container = button.getParent() instanceof View ? (View) button.getParent() : null;
            if (container instanceof ViewGroup) {
                container.setPadding(0, activity.dp(6), 0, 0);
                container.setBackgroundColor(Color.TRANSPARENT);
                ViewGroup.LayoutParams clp = container.getLayoutParams();
                if (clp != null && clp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                    clp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    container.setLayoutParams(clp);
                }
                ViewGroup bar = (ViewGroup) container;
                // Non-button children of the bar get zero width and weight 1 so they absorb the
                // free width beside the buttons.
                for (int index = 0; index < bar.getChildCount(); index++) {
                    View child = bar.getChildAt(index);
                    if (child instanceof Button) {
                        continue;
                    }
                    ViewGroup.LayoutParams llp = child.getLayoutParams();
                    if (llp instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) llp;
                        linearParams.width = 0;
                        linearParams.weight = 1f;
                        child.setLayoutParams(linearParams);
                    }
                }
            }
            // button1 is primary; the other two get the secondary fill and a stroke.
            boolean primary = id == android.R.id.button1;
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(activity.dp(999));
            bg.setColor(primary ? 0xff0a84ff : 0x8c3a3a42);
            if (!primary) {
                bg.setStroke(Math.max(1, activity.dp(0.8f)), 0x26ffffff);
            }
            button.setAllCaps(false);
            button.setIncludeFontPadding(false);
            button.setSingleLine(true);
            button.setTypeface(null, Typeface.BOLD);
            button.setTextSize(13f);
            button.setTextColor(primary ? 0xffffffff : 0xe6f5f5f7);
            button.setMinHeight(activity.dp(36));
            button.setMinimumHeight(activity.dp(36));
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(activity.dp(18), activity.dp(6), activity.dp(18), activity.dp(6));
            button.setStateListAnimator(null);
            button.setElevation(0);
            button.setBackground(bg);

            // Margin start is set along with left so the gap holds after RTL resolution.
            ViewGroup.LayoutParams lp = button.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
                margins.leftMargin = activity.dp(8);
                margins.rightMargin = 0;
                margins.topMargin = activity.dp(2);
                margins.bottomMargin = 0;
                margins.setMarginStart(activity.dp(8));
                margins.setMarginEnd(0);
                button.setLayoutParams(margins);
            }
        }
    }

    /**
     * Widens fixed-width text views, gives the dialog title its own fixed look, and recolours
     * other text only when it is dark or is the alert message.
     */
    private static void stylePluginTextView(MainActivity activity, TextView view, String resName, boolean isBelowScroll) {
        if (!isBelowScroll) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && params.width > 0) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                view.setLayoutParams(params);
            }
        }

        boolean dialogTitle = "alertTitle".equals(resName) || view.getId() == android.R.id.title;
        if (dialogTitle) {
            view.setTextSize(15f);
            view.setTypeface(null, Typeface.BOLD);
            view.setTextColor(0xfff5f5f7);
            view.setSingleLine(false);
            view.setMaxLines(2);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setLineSpacing(activity.dp(2), 1f);
            view.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(10));
            return;
        }

        int fg = view.getCurrentTextColor();
        // Text that is fairly opaque and dark in every channel is recoloured. Example: 0xff333333
        // has alpha 255 and channels of 51, so it changes; 0x40000000 has alpha 64 and keeps its
        // colour.
        if (Color.alpha(fg) > 80 && Color.red(fg) < 95 && Color.green(fg) < 95 && Color.blue(fg) < 95) {
            view.setTextColor(0xe6f5f5f7);
        } else if (view.getId() == android.R.id.message) {
            view.setTextColor(0xd9ebebf5);
            view.setTextSize(13.5f);
            view.setLineSpacing(activity.dp(3), 1f);
        }
    }

    /**
     * Applied unconditionally on every pass; the background is a new drawable each time.
     */
    private static void styleEditText(MainActivity activity, EditText edit, boolean isBelowScroll) {
        if (!isBelowScroll) {
            ViewGroup.LayoutParams params = edit.getLayoutParams();
            if (params != null && params.width > 0) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                edit.setLayoutParams(params);
            }
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(activity.dp(14));
        bg.setColor(0x992c2c34);
        bg.setStroke(Math.max(1, activity.dp(0.8f)), 0x36ffffff);
        edit.setBackground(bg);
        edit.setTextColor(0xffffffff);
        edit.setHintTextColor(0x73ebebf5);
        edit.setTextSize(14f);
        edit.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(11));
    }

    private static void styleQrOrIconImageView(MainActivity activity, ImageView image, String resName, int screenHeight) {
        // Icons without a drawable are hidden so they leave no gap; icons with one are left as
        // they are.
        if ("icon".equals(resName) || image.getId() == android.R.id.icon) {
            if (image.getDrawable() == null) {
                image.setVisibility(View.GONE);
            }
            return;
        }
        ViewGroup.LayoutParams params = image.getLayoutParams();
        // Falls back to the measured size, which is 0 before the first layout, so an image not yet
        // laid out can still match through its drawable.
        int width = params != null && params.width > 0 ? params.width : image.getMeasuredWidth();
        int height = params != null && params.height > 0 ? params.height : image.getMeasuredHeight();
        // Treated as a QR image when its laid-out size is large in both directions, or its
        // drawable is at least 130 px wide and nearly square. Example: intrinsic 150 by 170
        // differs by 20 and matches; 150 by 200 differs by 50 and does not.
        boolean looksLikeQr = (width >= activity.dp(105) && height >= activity.dp(105))
                || (image.getDrawable() != null
                && image.getDrawable().getIntrinsicWidth() >= 130
                && Math.abs(image.getDrawable().getIntrinsicWidth() - image.getDrawable().getIntrinsicHeight()) <= 36);
        if (!looksLikeQr) {
            return;
        }
        // The side is 30 percent of screenHeight, raised to at least activity.dp(150) and capped
        // at activity.dp(196).
        int qrSize = Math.min(activity.dp(196), Math.max(activity.dp(150), Math.round(screenHeight * 0.30f)));
        if (params != null) {
            params.width = qrSize;
            params.height = qrSize;
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
                linearParams.gravity = Gravity.CENTER_HORIZONTAL;
                linearParams.topMargin = activity.dp(10);
                linearParams.bottomMargin = activity.dp(10);
            } else if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
            }
            image.setLayoutParams(params);
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(activity.dp(18));
        bg.setColor(0xffffffff);
        image.setBackground(bg);
        image.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Background, divider and selector are set once per list; the visible rows are passed to
     * styleListItem on each call, where each row view is styled once.
     */
    private static void styleListView(MainActivity activity, ListView list) {
        boolean first = STYLED_LIST_VIEWS.add(list);
        if (first) {
            list.setBackgroundColor(Color.TRANSPARENT);
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setDivider(new ColorDrawable(0x18ffffff));
            list.setDividerHeight(1);
            list.setSelector(new ColorDrawable(0x1cffffff));
        }
        for (int index = 0; index < list.getChildCount(); index++) {
            styleListItem(activity, list.getChildAt(index));
        }
    }

    /**
     * Text rows are styled once each; groups are walked on every call, since only their TextView
     * leaves are recorded.
     */
    private static void styleListItem(MainActivity activity, View child) {
        if (child instanceof TextView) {
            if (!STYLED_LIST_ITEMS.add(child)) {
                return;
            }
            TextView text = (TextView) child;
            text.setTextColor(0xfff5f5f7);
            text.setTextSize(14.5f);
            text.setMinHeight(activity.dp(46));
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
            if (text instanceof CheckedTextView) {
                ((CheckedTextView) text).setCompoundDrawableTintList(ColorStateList.valueOf(0xff0a84ff));
            }
        } else if (child instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) child;
            for (int index = 0; index < group.getChildCount(); index++) {
                styleListItem(activity, group.getChildAt(index));
            }
        }
    }

    /**
     * Returns trimmed text, or empty for a null view or null text, so callers can use contains
     * without null checks.
     */
    private static String textOf(TextView text) {
        return text == null || text.getText() == null ? "" : text.getText().toString().trim();
    }

    /**
     * A GradientDrawable tagged with the key it was built for. Stylers compare the key of a
     * button's current background with the key for its current label and role, and a match means
     * nothing to redo. A background set by other code is not this type, so it is always replaced.
     */
    private static final class StyledSpiderButtonBg extends GradientDrawable {
        final String appliedKey;

        StyledSpiderButtonBg(String appliedKey) {
            this.appliedKey = appliedKey;
        }

        /**
         * Gradient form, used for drive row backgrounds.
         */
        StyledSpiderButtonBg(String appliedKey, GradientDrawable.Orientation orientation, int[] colors) {
            super(orientation, colors);
            this.appliedKey = appliedKey;
        }
    }

    /**
     * Returns the entry name of the id for matching alert layout names, or empty when the view has
     * no id or the lookup throws, so comparisons simply fail without a null check.
     */
    private static String resourceEntryName(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
