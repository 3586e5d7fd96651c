/*
 * A filter panel for the home screen that runs in one of three modes: hidden, expanded (one row of
 * selectable chips per filter definition), or summary (one line listing the chosen values, plus
 * edit and reset chips). render() picks the mode from home.state. It rebuilds views only when the
 * mode or the definitions' fingerprint changes, and otherwise just restyles the existing chips.
 * Chip clicks change home.state.selectedFilters and call home.applyFilters(). Focus changes
 * restyle the chip and post home.wireNavigation(). The rows list and the choices map let the
 * navigation helpers find chips by row and by binding.
 */
package com.galnelix.marcomovie;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class InlineFilters extends LinearLayout {
    final HomeScreen home;
    final MainActivity activity;
    /**
     * One list per expanded definition, in build order, holding that row's chips; it stays empty
     * outside expanded mode, which is what expanded() checks.
     */
    final List<List<View>> rows = new ArrayList<>();
    /**
     * Binds each filter chip to {dimension, value}. Insertion order matches build order, so
     * restyling walks chips row by row.
     */
    final Map<TextView, String[]> choices = new LinkedHashMap<>();
    LinearLayout summaryRow;
    TextView summaryLabel;
    TextView expandButton;
    TextView resetButton;
    /**
     * Fingerprint of the definitions last rendered in expanded mode; it is empty in the other
     * modes.
     */
    String schema = "";
    /**
     * Holds "none", "expanded" or "summary"; render() compares it to decide whether to tear down
     * and rebuild.
     */
    String mode = "none";

    InlineFilters(HomeScreen home) {
        super(home.activity);
        this.home = home;
        this.activity = home.activity;
        setOrientation(VERTICAL);
        setTag("home-inline-filters");
        setPadding(activity.dp(10), activity.dp(6), activity.dp(6), activity.dp(6));
        setBackground(activity.bg(0x55282D37, 18));
        // Starts hidden until render() finds a category that can show filters.
        setVisibility(GONE);
    }

    /**
     * All five conditions must hold; any single failure makes render() hide the panel.
     */
    boolean canShowForCurrentCategory() {
        return activity.isTvDevice()
                && home.snapshot != null
                && !SourceController.isConfigOrNetdiskSite(home.site)
                && home.state != null
                && !home.state.category.isEmpty();
    }

    void clearViews() {
        // If focus is inside the panel, it is moved to the selected tab before the children are
        // removed, so it does not sit on a detached view. applyingFilters is raised for the move
        // and restored to its prior value in finally, which keeps nested calls consistent.
        if (hasFocus()) {
            boolean old = home.applyingFilters;
            home.applyingFilters = true;
            try {
                View tab = home.selectedTab();
                if (tab != null) tab.requestFocus();
            } finally {
                home.applyingFilters = old;
            }
        }
        removeAllViews();
        rows.clear();
        choices.clear();
        // Nulling these makes summaryShown() false and forces the summary branch to rebuild next
        // time.
        summaryRow = null;
        summaryLabel = null;
        expandButton = null;
        resetButton = null;
    }

    void render() {
        if (!canShowForCurrentCategory()) {
            // Teardown happens only when leaving another mode, so repeated hidden renders do no
            // work.
            if (!"none".equals(mode)) {
                clearViews();
                mode = "none";
                schema = "";
            }
            setVisibility(GONE);
            return;
        }
        List<VideoFilters.Definition> definitions = home.filterDefinitions();
        if (home.state.filtersExpanded) {
            // The serialization length-prefixes each choice's value and label so boundaries stay
            // unambiguous. For example, value "a" with label "All" appends "1:a3:All".
            StringBuilder next = new StringBuilder();
            for (VideoFilters.Definition d : definitions) {
                next.append(d.dimension).append(':').append(d.key).append(':');
                for (VideoFilters.Choice c : d.choices)
                    next.append(c.value.length()).append(':').append(c.value)
                            .append(c.label.length()).append(':').append(c.label);
            }
            // Rebuilding only on mode entry or a changed fingerprint keeps existing chips, and
            // their focus, across ordinary selection changes.
            if (!"expanded".equals(mode) || !next.toString().equals(schema)) {
                // The focused view's tag is captured before clearViews() destroys it. A null tag
                // becomes the string "null", which fails the prefix check below.
                String focused = hasFocus() && activity.getCurrentFocus() != null
                        ? String.valueOf(activity.getCurrentFocus().getTag())
                        : null;
                clearViews();
                mode = "expanded";
                schema = next.toString();
                setPadding(activity.dp(10), activity.dp(6), activity.dp(6), activity.dp(6));
                setBackground(activity.bg(0x55282D37, 18));
                for (VideoFilters.Definition definition : definitions) addRow(definition);
                // Rebuilt chips reuse the tag "home-filter:<dimension>:<index>", so focus returns
                // to the same position when that position still exists.
                if (focused != null && focused.startsWith("home-filter:")) {
                    View restore = findViewWithTag(focused);
                    if (restore != null) restore.requestFocus();
                }
            }
            setVisibility(VISIBLE);
            // Every chip is restyled on each pass, because the selection may have changed without
            // a rebuild.
            for (TextView view : choices.keySet()) style(view);
            return;
        }
        if (home.state.selectedFilters.isEmpty()) {
            if (!"none".equals(mode)) {
                clearViews();
                mode = "none";
                schema = "";
            }
            setVisibility(GONE);
            return;
        }
        // Joins the label of each selected value in definition order, skipping missing or empty
        // selections. Selections whose dimension has no definition are left out.
        StringBuilder label = new StringBuilder("已选：");
        boolean first = true;
        for (VideoFilters.Definition definition : definitions) {
            String value = home.state.selectedFilters.get(definition.dimension);
            if (value == null || value.isEmpty()) continue;
            if (!first) label.append(" · ");
            label.append(definition.labelFor(value));
            first = false;
        }
        // The summary views are built once per entry into this mode; later renders only update the
        // text and chip styles.
        if (!"summary".equals(mode) || summaryRow == null) {
            clearViews();
            mode = "summary";
            schema = "";
            setPadding(activity.dp(14), activity.dp(5), activity.dp(8), activity.dp(5));
            setBackground(activity.bg(0x55282D37, 16));
            summaryRow = activity.row();
            summaryRow.setTag("home-filter-summary");
            summaryRow.setGravity(Gravity.CENTER_VERTICAL);
            summaryLabel = activity.text("", 12f * home.navScale, 0xFFE4ECF7);
            summaryLabel.setTag("home-filter-summary-text");
            summaryLabel.setSingleLine(true);
            summaryLabel.setIncludeFontPadding(false);
            summaryLabel.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 gives the label whatever space the two chips leave, and the
            // end is ellipsized when it overflows.
            summaryRow.addView(summaryLabel, new LayoutParams(0, -2, 1f));
            // The order matters: render() must build the expanded chips before firstSelectedChip()
            // can find one to focus.
            expandButton = actionChip("修改", "home-filter-expand", () -> {
                boolean old = home.applyingFilters;
                home.applyingFilters = true;
                try {
                    home.state.filtersExpanded = true;
                    render();
                    home.updateTabs();
                    home.wireNavigation();
                    View target = firstSelectedChip();
                    if (target != null) target.requestFocus();
                } finally {
                    home.applyingFilters = old;
                }
            });
            // Height scales with navScale, so a scale of 1.0 gives 30dp and 1.2 gives 36dp.
            LayoutParams expandParams = new LayoutParams(-2, activity.dp(Math.round(30f * home.navScale)));
            expandParams.leftMargin = activity.dp(10);
            summaryRow.addView(expandButton, expandParams);
            // Clears every dimension and collapses the panel before reapplying, so the next render
            // hides the panel.
            resetButton = actionChip("重置", "home-filter-reset", () -> {
                home.state.selectedFilters.clear();
                home.state.filtersExpanded = false;
                home.applyFilters();
            });
            LayoutParams resetParams = new LayoutParams(-2, activity.dp(Math.round(30f * home.navScale)));
            resetParams.leftMargin = activity.dp(6);
            summaryRow.addView(resetButton, resetParams);
            addView(summaryRow, new LayoutParams(-1, -2));
        }
        summaryLabel.setText(label.toString());
        styleAction(expandButton);
        styleAction(resetButton);
        setVisibility(VISIBLE);
    }

    /**
     * Builds the summary's action chips; clicks run the given action, and focus changes restyle
     * the chip.
     */
    TextView actionChip(String text, String tag, Runnable action) {
        TextView chip = activity.text(text, 11.5f * home.navScale, 0xFFF5F5F7);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setIncludeFontPadding(false);
        chip.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        home.focusable(chip, tag);
        chip.setOnClickListener(view -> action.run());
        chip.setOnFocusChangeListener((v, focused) -> {
            styleAction(chip);
            // Posting defers navigation wiring until the focus change has finished.
            if (focused) post(home::wireNavigation);
        });
        return chip;
    }

    /**
     * Returns early on null, which lets render() style chips that were never created.
     */
    void styleAction(TextView chip) {
        if (chip == null) return;
        boolean focused = chip.hasFocus();
        chip.setTextColor(focused ? 0xFFF5F5F7 : 0xFFD0DAE8);
        GradientDrawable shape = activity.bg(focused ? 0x995C7189 : 0x443C4758, 15);
        // Math.max keeps the outline at least 2px when focused and 1px otherwise, even on
        // low-density screens.
        if (focused) shape.setStroke(Math.max(2, activity.dp(1.5f)), 0xFFF5F5F7);
        else shape.setStroke(Math.max(1, activity.dp(1)), 0x448DA2BD);
        chip.setBackground(shape);
    }

    void addRow(VideoFilters.Definition definition) {
        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = activity.text(definition.label, 11.5f * home.navScale, 0xFFA1A1AA);
        // A fixed label width scaled by navScale keeps the chip strips of all rows starting at the
        // same x.
        row.addView(label, new LayoutParams(activity.dp(Math.round(82f * home.navScale)), -2));
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroller.setSmoothScrollingEnabled(false);
        // The scroller is not focusable, so D-pad focus lands directly on the chips.
        scroller.setFocusable(false);
        LinearLayout chips = activity.row();
        chips.setGravity(Gravity.CENTER_VERTICAL);
        List<View> rowChips = new ArrayList<>();
        // Registered before filling, so the index in rows matches the order of the definitions.
        rows.add(rowChips);
        for (int i = 0; i < definition.choices.size(); i++) {
            VideoFilters.Choice choice = definition.choices.get(i);
            TextView chip = activity.text(choice.label, 12f * home.navScale, 0xFFF5F5F7);
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(true);
            chip.setIncludeFontPadding(false);
            chip.setPadding(activity.dp(12), 0, activity.dp(12), 0);
            // The index i in the tag is what focus restoration in render() matches on.
            home.focusable(chip, "home-filter:" + definition.dimension + ":" + i);
            choices.put(chip, new String[]{definition.dimension, choice.value});
            // An empty-value chip clears the dimension and does nothing if it is already clear.
            // Clicking the selected value toggles it off; any other value replaces it. With "2023"
            // selected, tapping "2023" removes it and tapping "2024" stores "2024".
            chip.setOnClickListener(view -> {
                String current = home.state.selectedFilters.get(definition.dimension);
                if (current == null) current = "";
                if (choice.value.isEmpty()) {
                    if (current.isEmpty()) return;
                    home.state.selectedFilters.remove(definition.dimension);
                } else if (choice.value.equals(current)) {
                    home.state.selectedFilters.remove(definition.dimension);
                } else {
                    home.state.selectedFilters.put(definition.dimension, choice.value);
                }
                home.applyFilters();
            });
            chip.setOnFocusChangeListener((v, focused) -> {
                style(chip);
                if (focused) post(home::wireNavigation);
            });
            // 34dp chips (scaled) sit inside the 40dp scroller row.
            LayoutParams params = new LayoutParams(-2, activity.dp(Math.round(34f * home.navScale)));
            params.rightMargin = activity.dp(4);
            chips.addView(chip, params);
            rowChips.add(chip);
        }
        scroller.addView(chips, new FrameLayout.LayoutParams(-2, -1));
        row.addView(scroller, new LayoutParams(0, activity.dp(Math.round(40f * home.navScale)), 1f));
        addView(row, new LayoutParams(-1, -2));
    }

    void style(TextView chip) {
        String[] binding = choices.get(chip);
        if (binding == null) return;
        String selected = home.state.selectedFilters.get(binding[0]);
        // A missing selection counts as "", so the empty-value chip shows as active whenever the
        // dimension is unset.
        boolean active = binding[1].equals(selected == null ? "" : selected);
        boolean focused = chip.hasFocus();
        chip.setSelected(active);
        chip.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        chip.setTextColor(active || focused ? 0xFFF5F5F7 : 0xFFB8C3D3);
        // Focused and active gives the strongest fill, focused alone a lighter one, active alone a
        // mid fill, and neither is transparent.
        int fill = focused ? (active ? 0xCC4D709B : 0x885C7189)
                : active ? 0xAA436185 : 0x00000000;
        GradientDrawable shape = activity.bg(fill, 17);
        if (focused) shape.setStroke(Math.max(2, activity.dp(1.5f)), 0xFFF5F5F7);
        else if (active && !binding[1].isEmpty())
            shape.setStroke(Math.max(1, activity.dp(1)), 0x889EC5FF);
        chip.setBackground(shape);
        // Appends a selected marker to the spoken description when the chip is active.
        chip.setContentDescription(chip.getText() + (active ? "，已选择" : ""));
    }

    /**
     * Requires visibility, expanded mode and at least one built row.
     */
    boolean expanded() {
        return getVisibility() == VISIBLE && "expanded".equals(mode) && !rows.isEmpty();
    }

    boolean summaryShown() {
        return getVisibility() == VISIBLE && "summary".equals(mode)
                && expandButton != null && resetButton != null;
    }

    /**
     * Returns the row's selected chip, otherwise its first chip; it returns null for an
     * out-of-range index or an empty row.
     */
    View entryChip(int row) {
        if (row < 0 || row >= rows.size()) return null;
        List<View> chips = rows.get(row);
        for (View chip : chips) if (chip.isSelected()) return chip;
        return chips.isEmpty() ? null : chips.get(0);
    }

    /**
     * Index 0 of every row is skipped, so only a later selected chip counts; if none is found, the
     * result falls back to entryChip(0).
     */
    View firstSelectedChip() {
        for (List<View> chips : rows)
            for (int i = 1; i < chips.size(); i++)
                if (chips.get(i).isSelected()) return chips.get(i);
        return entryChip(0);
    }

    /**
     * Picks the column whose visible centre is horizontally closest to the anchor's centre,
     * skipping columns less than half visible. For an anchor centred at 300 with columns at 250
     * and 420, the first wins (50 < 120). columns must be non-empty; if none qualify, the first is
     * returned.
     */
    View nearest(List<View> columns, View anchor) {
        int[] position = new int[2];
        anchor.getLocationOnScreen(position);
        float anchorX = position[0] + anchor.getWidth() / 2f;
        View best = columns.get(0);
        float bestDistance = Float.MAX_VALUE;
        Rect rect = new Rect();
        for (View column : columns) {
            if (!column.getGlobalVisibleRect(rect) || rect.width() < column.getWidth() / 2) continue;
            float distance = Math.abs(rect.exactCenterX() - anchorX);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = column;
            }
        }
        return best;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-link D-pad navigation after every layout pass.
        home.wireNavigation();
    }
}
