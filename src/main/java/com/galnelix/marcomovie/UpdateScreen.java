/*
 * Builds and keeps current the software-update page for phone and TV layouts, driving a shared
 * UpdateManager that holds the check, download and verification state. show() lays out the header,
 * the release card with its progress bar, notes and action buttons, and the settings card. It
 * registers itself on the activity and ends with refresh(), which rereads busy, percent, message,
 * mode and the available release, then rewrites every label, color and visibility. Buttons and
 * rows call into UpdateManager (check, download, cancel, setMode) and then rely on refresh() being
 * called again. Installation runs in three steps: install() for permission and confirmation,
 * prepareInstall() for background verification and launch, and the static result() once the system
 * installer returns.
 */
package com.galnelix.marcomovie;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

/**
 * Holds no update state of its own. Views are kept only so refresh() can rewrite them, and every
 * decision reads UpdateManager fields; result() looks the manager up again through
 * UpdateManager.get.
 */
final class UpdateScreen {
    /**
     * Request code passed to startActivityForResult when the installer is launched, so the
     * activity can tell the installer's return apart from other results.
     */
    static final int INSTALL = 1401;

    final MainActivity activity;
    /**
     * Obtained once per screen through UpdateManager.get; all button handlers and refresh() read
     * busy, available, percent, message and mode from it.
     */
    final UpdateManager updates;
    /**
     * Package-visible and null until show() runs; prepareInstall() checks it and its window
     * attachment to decide whether this page is still on screen before launching the installer.
     */
    TextView status;

    /**
     * These view fields stay null until show() builds them, which is why refresh() checks each
     * group for null before writing.
     */
    private TextView heroVersionTitle;
    private TextView heroMetaSubtitle;

    /**
     * progressFill sits inside a FrameLayout track, and refresh() sets its width in pixels;
     * progressWrap is the whole progress block, hidden unless a task is busy with a known percent.
     */
    private View progressFill;
    private TextView progressPercentView;
    private View progressWrap;

    private TextView notesHeading;
    private TextView notesBody;

    /**
     * Both action buttons change meaning with state: refresh() sets their labels, and the click
     * lambdas in show() set their behaviour, testing the same conditions in the same order.
     */
    private Button primaryBtn;
    private Button secondaryActionBtn;

    private TextView modeValueView;

    /**
     * Does no view work; the views appear only when show() is called.
     */
    UpdateScreen(MainActivity activity) {
        this.activity = activity;
        updates = UpdateManager.get(this.activity);
    }

    /**
     * Builds a rounded top-to-bottom gradient. A strokeColor of 0 means no border, and the stroke
     * is at least one pixel, so a 0.8 dp border that dp() rounds to 0 on a low-density screen
     * still draws.
     */
    private GradientDrawable cardSurface(int begin, int end, float radiusDp, int strokeColor) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{begin, end});
        gradient.setCornerRadius(activity.dp(radiusDp));
        if (strokeColor != 0) {
            gradient.setStroke(Math.max(1, activity.dp(0.8f)), strokeColor);
        }
        return gradient;
    }

    /**
     * Builds the page into activity.body from top to bottom and registers this instance as
     * activity.updateScreen so the static result() can refresh it. It finishes with refresh(), so
     * the new widgets show the manager's current state instead of their placeholder text.
     */
    void show() {
        activity.renderPage("", "");
        // On TV the shared scroll view is switched to reading mode; the instanceof test guards the
        // cast.
        if (activity.isTvDevice() && activity.scroll instanceof TvScrollView) {
            ((TvScrollView) activity.scroll).readingMode = true;
        }
        activity.updateScreen = this;
        // The tv flag decides the header style, which rows take D-pad focus, and whether the mode
        // row opens a drawer picker or a dialog.
        boolean tv = activity.isTvDevice();

        // The phone header has a back button wired to onBackPressed, a weighted title and a small
        // badge. The TV header has a larger title, a wider chip and a gap below, but no back
        // button.
        if (!tv) {
            LinearLayout headerRow = activity.row();
            headerRow.setGravity(Gravity.CENTER_VERTICAL);
            headerRow.setPadding(0, 0, 0, activity.dp(14));

            TextView backBtn = activity.text("‹", 22, 0xfff5f5f7);
            backBtn.setGravity(Gravity.CENTER);
            backBtn.setBackground(MobileShell.glassBg(0xb034343a, 0xc01e1e22, activity.dp(999), activity.dp(0.8f), 0x38ffffff));
            MobileDetailScreen.bindTouchFeedback(backBtn);
            backBtn.setOnClickListener(v -> activity.onBackPressed());
            LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38));
            backLp.rightMargin = activity.dp(12);
            headerRow.addView(backBtn, backLp);

            TextView title = activity.text("软件更新", 22, 0xfff5f5f7);
            title.setTypeface(null, Typeface.BOLD);
            headerRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView feedBadge = activity.text("镜像站优先", 11.5f, 0xff34d399);
            feedBadge.setTypeface(null, Typeface.BOLD);
            feedBadge.setPadding(activity.dp(10), activity.dp(4), activity.dp(10), activity.dp(4));
            feedBadge.setBackground(cardSurface(0x2630d158, 0x1a30d158, 999f, 0x5534d399));
            headerRow.addView(feedBadge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            activity.body.addView(headerRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            LinearLayout pageHeader = activity.row();
            pageHeader.setGravity(Gravity.CENTER_VERTICAL);

            TextView pageTitle = activity.text("软件更新", 28, 0xfff5f5f7);
            pageTitle.setTypeface(null, Typeface.BOLD);
            pageHeader.addView(pageTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            TextView channelChip = activity.text("镜像站优先 · 自动校验签名", 12.5f, 0xff34d399);
            channelChip.setTypeface(null, Typeface.BOLD);
            channelChip.setPadding(activity.dp(12), activity.dp(5), activity.dp(12), activity.dp(5));
            channelChip.setBackground(cardSurface(0x2630d158, 0x1a30d158, 999f, 0x5534d399));
            pageHeader.addView(channelChip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            activity.body.addView(pageHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            activity.gap(activity.body, 14);
        }

        // Main release card, holding the logo, the version titles with the status line, the hidden
        // progress block, the notes and the two action buttons.
        LinearLayout updateSection = activity.vertical();
        updateSection.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
        GradientDrawable updateGlass = cardSurface(0xd81c2421, 0xe6121816, 24f, 0x2effffff);
        updateSection.setBackground(updateGlass);

        LinearLayout infoRow = activity.row();
        infoRow.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout logoWrap = new FrameLayout(activity);
        GradientDrawable logoWrapBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff262a31, 0xff1d2025, 0xff141619});
        logoWrapBg.setCornerRadius(activity.dp(16));
        logoWrapBg.setStroke(Math.max(1, activity.dp(1)), 0x38ffffff);
        logoWrap.setBackground(logoWrapBg);
        ImageView logoImg = new ImageView(activity);
        logoImg.setImageResource(R.drawable.logo_mark);
        FrameLayout.LayoutParams logoImgLp = new FrameLayout.LayoutParams(activity.dp(36), activity.dp(36), Gravity.CENTER);
        logoWrap.addView(logoImg, logoImgLp);
        LinearLayout.LayoutParams logoWrapLp = new LinearLayout.LayoutParams(activity.dp(60), activity.dp(60));
        logoWrapLp.rightMargin = activity.dp(16);
        infoRow.addView(logoWrap, logoWrapLp);

        LinearLayout titleGroup = activity.vertical();

        // Starts with the installed version; refresh() switches it to the available release's
        // version when one is known.
        heroVersionTitle = activity.text("Marco Movie " + UpdateManager.installedVersion(activity), 19, 0xfff5f5f7);
        heroVersionTitle.setTypeface(null, Typeface.BOLD);
        titleGroup.addView(heroVersionTitle);

        heroMetaSubtitle = activity.text((tv ? "Android TV 端" : "Android 手机端") + " · 正式版渠道", 12.5f, 0xff9ca3af);
        heroMetaSubtitle.setPadding(0, activity.dp(3), 0, 0);
        titleGroup.addView(heroMetaSubtitle);

        // refresh() rewrites this line's text and color every time; the tag lets it be found with
        // findViewWithTag.
        status = activity.text("", 13, 0xff34d399);
        status.setTag("update-status");
        status.setPadding(0, activity.dp(5), 0, 0);
        status.setLineSpacing(activity.dp(2), 1);
        titleGroup.addView(status);

        infoRow.addView(titleGroup, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        updateSection.addView(infoRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout progressBox = activity.vertical();
        progressBox.setPadding(0, activity.dp(16), 0, 0);

        LinearLayout progressHeadRow = activity.row();
        progressHeadRow.setGravity(Gravity.CENTER_VERTICAL);
        progressHeadRow.addView(activity.text("正在优先从镜像站传输安装包…", 12, 0xffa1a1aa), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        progressPercentView = activity.text("0%", 12, 0xff5ac8fa);
        progressPercentView.setTypeface(null, Typeface.BOLD);
        progressHeadRow.addView(progressPercentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBox.addView(progressHeadRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        activity.gap(progressBox, 6);

        // The track fills the card width. The fill starts at width 0, and refresh() resizes it as
        // a fraction of the track.
        FrameLayout progressTrack = new FrameLayout(activity);
        progressTrack.setBackground(activity.bg(0x33ffffff, 999f));

        progressFill = new View(activity);
        progressFill.setBackground(activity.bg(0xff0a84ff, 999f));
        FrameLayout.LayoutParams fillLp = new FrameLayout.LayoutParams(0, activity.dp(6), Gravity.LEFT);
        progressTrack.addView(progressFill, fillLp);

        progressBox.addView(progressTrack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(6)));

        // Hidden at first so the card shows no empty bar before any download; refresh() toggles
        // it.
        progressWrap = progressBox;
        progressWrap.setVisibility(View.GONE);
        updateSection.addView(progressWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        activity.gap(updateSection, 16);

        View sectionDivider = new View(activity);
        sectionDivider.setBackgroundColor(0x1fffffff);
        updateSection.addView(sectionDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, activity.dp(0.7f))));
        activity.gap(updateSection, 14);

        notesHeading = activity.text("关于此更新", 13.5f, 0xfff5f5f7);
        notesHeading.setTypeface(null, Typeface.BOLD);
        updateSection.addView(notesHeading);
        activity.gap(updateSection, 6);

        // On TV the notes body is focusable so D-pad navigation can land on it; on phones it takes
        // no focus.
        notesBody = activity.text("", 13, 0xffd1d5db);
        notesBody.setTag("update-notes");
        notesBody.setId(View.generateViewId());
        notesBody.setFocusable(tv);
        notesBody.setFocusableInTouchMode(tv);
        if (tv) {
            notesBody.setContentDescription("更新内容，按上下键逐段阅读");
        }
        notesBody.setLineSpacing(activity.dp(4), 1);
        updateSection.addView(notesBody, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        activity.gap(updateSection, 18);

        LinearLayout buttonsRow = activity.row();
        buttonsRow.setGravity(Gravity.CENTER_VERTICAL);

        // Order of the checks matters: a running task is cancelled first, a verified package goes
        // to install(), a known but undownloaded release is downloaded, and only otherwise does a
        // forced check start. refresh() labels this button with the same precedence.
        primaryBtn = activity.button("检查软件更新", "update-check", () -> {
            if (updates.busy) {
                updates.cancel();
            } else if (updates.ready()) {
                install();
            } else if (updates.available != null) {
                updates.download();
            } else {
                updates.check(true);
            }
        });
        primaryBtn.setFocusable(true);
        primaryBtn.setTextSize(14.5f);
        primaryBtn.setTypeface(null, Typeface.BOLD);
        primaryBtn.setTextColor(0xfff5f5f7);
        primaryBtn.setMinHeight(activity.dp(46));
        primaryBtn.setMinimumHeight(activity.dp(46));
        primaryBtn.setBackground(activity.bg(0xff0a84ff, 14f));
        primaryBtn.setOnFocusChangeListener((view, hasFocus) -> FocusMotion.style(activity, primaryBtn, hasFocus, 0xff0a84ff, 0xfff5f5f7, 14, 0xfff5f5f7, 0xff101013, false, 1.02f));
        buttonsRow.addView(primaryBtn, new LinearLayout.LayoutParams(0, activity.dp(46), 1));

        // Cancels while busy, otherwise forces a new check. refresh() hides this button while busy
        // and when no release is known, so it appears only with a release pending.
        secondaryActionBtn = activity.button("重新检查", "update-secondary", () -> {
            if (updates.busy) {
                updates.cancel();
            } else {
                updates.check(true);
            }
        });
        secondaryActionBtn.setFocusable(true);
        secondaryActionBtn.setTextSize(13.5f);
        secondaryActionBtn.setTextColor(0xffe5e7eb);
        secondaryActionBtn.setMinHeight(activity.dp(46));
        secondaryActionBtn.setMinimumHeight(activity.dp(46));
        secondaryActionBtn.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        secondaryActionBtn.setBackground(cardSurface(0xff26312d, 0xff1c2522, 14f, 0x2effffff));
        secondaryActionBtn.setOnFocusChangeListener((view, hasFocus) -> FocusMotion.style(activity, secondaryActionBtn, hasFocus, 0xff26312d, 0xfff5f5f7, 14, 0xffe5e7eb, 0xff101013, false, 1.02f));
        LinearLayout.LayoutParams secLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(46));
        secLp.leftMargin = activity.dp(10);
        buttonsRow.addView(secondaryActionBtn, secLp);

        updateSection.addView(buttonsRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.body.addView(updateSection, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        activity.gap(activity.body, 16);

        // Settings card with the mode row, the install row and an information-only download-route
        // row, separated by inset hairlines.
        LinearLayout configSection = activity.vertical();
        configSection.setBackground(cardSurface(0xb81b2320, 0xb8131917, 20f, 0x26ffffff));

        LinearLayout modeRow = activity.row();
        modeRow.setTag("update-mode");
        modeRow.setGravity(Gravity.CENTER_VERTICAL);
        modeRow.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
        modeRow.setClickable(true);
        // These rows are focusable only on TV; on phones they stay clickable and get touch
        // feedback instead of focus styling.
        modeRow.setFocusable(tv);
        modeRow.setFocusableInTouchMode(tv);
        if (tv) {
            modeRow.setOnFocusChangeListener((view, hasFocus) -> FocusMotion.style(activity, modeRow, hasFocus, 0, 0x28ffffff, 16, 0xfff5f5f7, 0xfff5f5f7, true, 1.005f));
        } else {
            MobileShell.bindCardTouchFeedback(activity, modeRow, null, cardSurface(0x28ffffff, 0x18ffffff, 20f, 0));
        }

        TextView modeTitle = activity.text("自动更新策略", 15, 0xfff5f5f7);
        modeTitle.setTypeface(null, Typeface.BOLD);
        modeRow.addView(modeTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        modeValueView = activity.text(modeName(updates.mode()) + "  ›", 13.5f, 0xffa1a1aa);
        modeRow.addView(modeValueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Phones get a drawer picker and return early; TV falls through to the dialog in mode().
        modeRow.setOnClickListener(v -> {
            if (!tv) {
                // The value and label arrays are index-aligned and must keep the same order as the
                // arrays in mode() and the mapping in modeName().
                String[] updateMode = {"notify", "download", "off"};
                String[] updateModeLabels = {"自动检查并提醒（推荐）", "自动下载后提醒", "仅手动检查"};
                // An unknown or missing mode gives indexOf -1, which is clamped to 0 so the first
                // entry is preselected; mode "download", for example, selects index 1.
                int currentIndex = Math.max(0, Arrays.asList(updateMode).indexOf(updates.mode()));
                MobileShell.showDrawerPicker(activity, "自动更新策略",
                        "自动检查至少间隔六小时，播放过程中绝不弹窗打扰",
                        updateModeLabels, currentIndex,
                        which -> {
                            // The picker's index maps back to the stored value, then refresh()
                            // updates the row's value text and the status line.
                            updates.setMode(updateMode[which]);
                            refresh();
                        });
                return;
            }
            mode();
        });
        configSection.addView(modeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View line1 = new View(activity);
        line1.setBackgroundColor(0x16ffffff);
        LinearLayout.LayoutParams line1Lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, activity.dp(0.6f)));
        line1Lp.leftMargin = activity.dp(18);
        line1Lp.rightMargin = activity.dp(18);
        configSection.addView(line1, line1Lp);

        LinearLayout installRow = activity.row();
        installRow.setTag("update-install");
        installRow.setGravity(Gravity.CENTER_VERTICAL);
        installRow.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
        installRow.setClickable(true);
        installRow.setFocusable(tv);
        installRow.setFocusableInTouchMode(tv);
        if (tv) {
            installRow.setOnFocusChangeListener((view, hasFocus) -> FocusMotion.style(activity, installRow, hasFocus, 0, 0x28ffffff, 16, 0xfff5f5f7, 0xfff5f5f7, true, 1.005f));
        } else {
            MobileShell.bindCardTouchFeedback(activity, installRow, null, cardSurface(0x28ffffff, 0x18ffffff, 20f, 0));
        }
        TextView installTextBtn = activity.text("安装已下载更新包", 15, 0xfff5f5f7);
        installTextBtn.setTypeface(null, Typeface.BOLD);
        installRow.addView(installTextBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView installHint = activity.text("覆盖升级保留全部数据  ›", 13, 0xffa1a1aa);
        installRow.addView(installHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Tapping always goes through install(), which refuses while busy or before a package is
        // ready.
        installRow.setOnClickListener(v -> install());
        configSection.addView(installRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View line2 = new View(activity);
        line2.setBackgroundColor(0x16ffffff);
        LinearLayout.LayoutParams line2Lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, activity.dp(0.6f)));
        line2Lp.leftMargin = activity.dp(18);
        line2Lp.rightMargin = activity.dp(18);
        configSection.addView(line2, line2Lp);

        LinearLayout feedRow = activity.row();
        feedRow.setGravity(Gravity.CENTER_VERTICAL);
        feedRow.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));

        TextView feedTitleTextView = activity.text("下载线路优先级", 15, 0xfff5f5f7);
        feedTitleTextView.setTypeface(null, Typeface.BOLD);
        feedRow.addView(feedTitleTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        feedRow.addView(activity.text("镜像站优先 · GitHub 备用", 13, 0xff34d399), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        configSection.addView(feedRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        activity.body.addView(configSection, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.gap(activity.body, 14);

        TextView securityNote = activity.text("各平台版本独立推进。检查更新与下载安装包均优先连接镜像站（mirror.example），不可用时自动无缝回退至 GitHub 官方源。安装前自动核验 SHA-256 摘要与开发者签名。", 12, 0xffa1a1aa);
        securityNote.setPadding(activity.dp(6), 0, activity.dp(6), activity.dp(16));
        securityNote.setLineSpacing(activity.dp(3), 1);
        activity.body.addView(securityNote, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        refresh();
    }

    /**
     * Rewrites every state-dependent view from UpdateManager in one pass. Callers change the
     * manager's fields first and then call this, and each block skips views that show() has not
     * built yet.
     */
    void refresh() {
        String current = UpdateManager.installedVersion(activity);
        boolean tv = activity.isTvDevice();
        String platformLabel = tv ? "Android TV 端" : "Android 手机端";
        UpdateManager.Release available = updates.available;

        if (status != null) {
            // A negative percent means progress is unknown and adds nothing; a percent of 42
            // appends " · 42%" after the message.
            String progressStr = updates.percent >= 0 ? (" · " + updates.percent + "%") : "";
            status.setText("当前版本 " + current + " · 正式版\n" + updates.message + progressStr + "\n" + modeName(updates.mode()));
            // The flag only selects the status color. While busy it takes the first alternate
            // color; when a release is known but not ready, the second. In every other case,
            // including a ready package or nothing pending, it keeps the default color.
            boolean isError = !updates.ready() && (available != null || updates.busy);
            if (isError) {
                status.setTextColor(updates.busy ? 0xff5ac8fa : 0xfffbbf24);
            } else {
                status.setTextColor(0xff34d399);
            }
        }

        if (heroVersionTitle != null) {
            if (available != null) {
                heroVersionTitle.setText("Marco Movie " + available.version);
            } else {
                heroVersionTitle.setText("Marco Movie " + current);
            }
        }

        if (heroMetaSubtitle != null) {
            // Size is shown only when positive. Bytes are divided by 1048576, so 15728640 bytes
            // prints "15.0 MB", and Locale.US fixes the decimal point.
            if (available != null && available.size > 0L) {
                String sizeMb = String.format(Locale.US, "%.1f MB", available.size / 1048576f);
                heroMetaSubtitle.setText(platformLabel + " · 新版本可用 · " + sizeMb);
            } else {
                heroMetaSubtitle.setText(platformLabel + " · 已安装当前版本 " + current);
            }
        }

        if (progressWrap != null && progressFill != null && progressPercentView != null) {
            // The bar appears only while busy with a non-negative percent, and the value is
            // clamped to 0–100 before use, so 130 shows as 100%.
            if (updates.busy && updates.percent >= 0) {
                progressWrap.setVisibility(View.VISIBLE);
                int p = Math.max(0, Math.min(100, updates.percent));
                progressPercentView.setText(p + "%");

                // Before the first layout pass the track width is 0, so the window width minus 80
                // dp is used as an estimate.
                View track = (View) progressFill.getParent();
                int trackWidth = (track != null && track.getWidth() > 0)
                        ? track.getWidth()
                        : (activity.windowWidth() - activity.dp(80));
                FrameLayout.LayoutParams fillLp = (FrameLayout.LayoutParams) progressFill.getLayoutParams();
                // Fill width is the track width times the fraction, never below 8 dp: an 800 px
                // track at 37% gives Math.round(296.0) = 296 px, while 0% still gives dp(8).
                fillLp.width = Math.max(activity.dp(8), Math.round(trackWidth * (p / 100f)));
                progressFill.setLayoutParams(fillLp);
            } else {
                progressWrap.setVisibility(View.GONE);
            }
        }

        if (notesHeading != null && notesBody != null) {
            // Release notes that are null or only whitespace fall back to the built-in feature
            // text below.
            if (available != null && available.notes != null && !available.notes.trim().isEmpty()) {
                notesHeading.setText("版本 " + available.version + " 更新摘要");
                notesBody.setText(buildStyledNotes(available.notes));
            } else {
                notesHeading.setText("版本特性与安全保障");
                notesBody.setText(
                        "• 镜像站优先加速：检查更新与下载 APK 均优先拉取镜像站资源，异常时自动切换 GitHub\n" +
                                "• 平台独立演进：手机端与电视端按各自平台节奏独立发布版本号\n" +
                                "• 完整性与签名保护：安装前严格校验 SHA-256 与应用签名，覆盖升级保留全部片源配置与历史记录"
                );
            }
        }

        if (primaryBtn != null && secondaryActionBtn != null) {
            // Uses the same precedence as the primary click handler: busy first, then a ready
            // package with a release, then a known release, then nothing pending.
            if (updates.busy) {
                primaryBtn.setText("正在处理… 取消任务");
                secondaryActionBtn.setVisibility(View.GONE);
            } else if (updates.ready() && available != null) {
                primaryBtn.setText("现在安装 " + available.version);
                secondaryActionBtn.setText("重新检查");
                secondaryActionBtn.setVisibility(View.VISIBLE);
            } else if (available != null) {
                primaryBtn.setText("下载并更新 (" + available.version + ")");
                secondaryActionBtn.setText("重新检查");
                secondaryActionBtn.setVisibility(View.VISIBLE);
            } else {
                primaryBtn.setText("检查软件更新");
                secondaryActionBtn.setVisibility(View.GONE);
            }
        }

        if (modeValueView != null) {
            modeValueView.setText(modeName(updates.mode()) + "  ›");
        }
    }

    /**
     * Turns raw release notes into styled text from the ReleaseNotesFormatter summary: an optional
     * intro line, optional section headings, and bullet lines whose short leading label is bolded.
     */
    static CharSequence buildStyledNotes(String rawNotes) {
        ReleaseNotesFormatter.Summary summary = ReleaseNotesFormatter.summarize(rawNotes);
        // With no sections there is nothing to style, so the plain overview is returned, or the
        // trimmed raw notes when the overview is empty too.
        if (summary.sections.isEmpty()) {
            return summary.overview.isEmpty() ? rawNotes.trim() : summary.overview;
        }

        SpannableStringBuilder out = new SpannableStringBuilder();
        int start;

        if (!summary.overview.isEmpty()) {
            start = out.length();
            out.append(summary.overview);
            out.setSpan(new ForegroundColorSpan(0xffe5e7eb), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.append("\n\n");
        } else if (summary.totalItems >= 2) {
            start = out.length();
            out.append("共整理 ").append(String.valueOf(summary.totalItems)).append(" 项重点升级改进");
            out.setSpan(new ForegroundColorSpan(0xff9ca3af), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.append("\n\n");
        }

        // Headings appear when there are several sections or at least three items. One section
        // with two items prints only bullets; one section with three items prints its heading.
        boolean printHeading = summary.sections.size() > 1 || summary.totalItems >= 3;
        for (int i = 0; i < summary.sections.size(); i++) {
            ReleaseNotesFormatter.Section section = summary.sections.get(i);
            if (printHeading) {
                start = out.length();
                out.append("▎ ").append(section.title);
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new ForegroundColorSpan(0xff5ac8fa), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.append("\n");
            }
            for (String line : section.items) {
                out.append("• ");
                // A short label before a full-width colon is emphasised
                int colon = line.indexOf('：');
                // The label must start after index 0 and its colon must sit at index 24 or
                // earlier. With the full-width colon at index 2, the first three characters are
                // bold and the rest plain; a colon at 0 or past 24 leaves the line unstyled.
                if (colon > 0 && colon <= 24) {
                    start = out.length();
                    out.append(line.substring(0, colon + 1));
                    out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new ForegroundColorSpan(0xfff5f5f7), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.append(line.substring(colon + 1));
                } else {
                    out.append(line);
                }
                out.append("\n");
            }
            // A blank line separates sections but does not follow the last one.
            if (i < summary.sections.size() - 1) {
                out.append("\n");
            }
        }

        // Every bullet ends with a newline, so trailing newlines are stripped to keep empty lines
        // off the bottom of the TextView.
        while (out.length() > 0 && out.charAt(out.length() - 1) == '\n') {
            out.delete(out.length() - 1, out.length());
        }
        return out;
    }

    /**
     * Maps stored mode values to labels. Anything other than "off" or "download", including null
     * or "notify", shows the default automatic-check label.
     */
    static String modeName(String mode) {
        return "off".equals(mode) ? "仅手动检查" : "download".equals(mode) ? "自动下载后提醒" : "自动检查并提醒";
    }

    /**
     * TV variant of the mode picker. Item order matches values, and the current mode's index is
     * passed unclamped, so an unrecognised mode gives -1.
     */
    void mode() {
        String[] values = {"notify", "download", "off"};
        new AppDialog.Builder(activity)
                .setTitle("更新方式")
                .setMessage("自动检查至少间隔六小时，仅在应用首页运行时发起。播放过程中不弹出更新窗口；安装始终由你确认。")
                .setSingleChoiceItems(new String[]{"自动检查并提醒", "自动下载后提醒", "仅手动检查"}, Arrays.asList(values).indexOf(updates.mode()), (dialog, which) -> {
                    // The chosen index is saved through setMode before refresh() updates the
                    // labels.
                    updates.setMode(values[which]);
                    refresh();
                })
                .setNegativeButton("返回", null)
                .show();
    }

    /**
     * Gatekeeper before installation. It rejects while a task runs or before a verified package
     * exists, asks for the install-unknown-apps permission where needed, and otherwise confirms
     * before prepareInstall().
     */
    void install() {
        if (updates.busy) {
            activity.toast("请等待当前任务完成");
            return;
        }
        if (!updates.ready()) {
            activity.toast("请先下载并校验新版");
            return;
        }
        String deviceLabel = activity.isTvDevice() ? "电视" : "手机";
        // Android O and later need the per-app install permission; on older versions the check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AppDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage(deviceLabel + "需要你允许 Marco Movie 安装应用。打开系统授权后，返回本页再次选择安装。")
                    .setPositiveButton("打开授权页面", (dialog, which) -> {
                        try {
                            // Opens the system settings page for this package. Any
                            // RuntimeException, such as no activity handling the intent, falls
                            // back to an in-app notice.
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                        } catch (RuntimeException ignored) {
                            activity.notice("当前设备未提供授权页面，请从设置中开启未知来源安装权限。");
                        }
                    })
                    .setNegativeButton("稍后", null)
                    .show();
            // Returns without installing; the user must come back and choose install again after
            // granting.
            return;
        }
        // Reached only when ready() is true and the permission is held; the title reads the
        // version from updates.available.
        new AppDialog.Builder(activity)
                .setTitle("安装 " + updates.available.version + "？")
                .setMessage("将打开系统的安装确认页面。覆盖升级保留配置、收藏和观看记录。")
                .setPositiveButton("继续安装", (dialog, which) -> prepareInstall())
                .setNegativeButton("稍后", null)
                .show();
    }

    /**
     * Builds the installer intent for the APK exposed through UpdateApkProvider.URI. The
     * read-grant flag plus ClipData carrying the same URI let the installer open the content URI.
     * EXTRA_RETURN_RESULT asks it to report back to onActivityResult under the INSTALL code.
     */
    static Intent installIntent() {
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(UpdateApkProvider.URI, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        install.setClipData(ClipData.newRawUri("Marco Movie update", UpdateApkProvider.URI));
        return install;
    }

    /**
     * Verifies the downloaded APK on the worker, then launches the installer on the UI thread only
     * if this page is still showing.
     */
    void prepareInstall() {
        UpdateManager.Release available = updates.available;
        // A second call during verification is ignored, because busy is set below before the
        // worker starts.
        if (available == null || updates.busy) {
            return;
        }
        // Captured so the post-back can tell whether the activity has rebuilt its page since; any
        // change keeps the result as a message instead of launching the installer.
        int generation = activity.generation;
        // Setting busy and clearing any earlier cancellation before refresh() turns the primary
        // button into cancel and hides the secondary one during verification.
        updates.busy = true;
        updates.resetCancellation();
        updates.message = "正在核对安装包…";
        refresh();
        updates.worker.execute(() -> {
            try {
                // Any exception from verifyApk lands in the outer catch, so a failed check ends in
                // the failed-verification message instead of an install.
                UpdateManager.verifyApk(activity, updates.apk(), available);
                // Manager fields and views change only on the UI thread, posted through
                // activity.ui.
                activity.ui.post(() -> {
                    updates.busy = false;
                    // The launch is skipped if the activity is backgrounded, finishing or
                    // destroyed, its generation has moved on, the task was cancelled, or the
                    // status view has left the window. busy is already cleared, so install can be
                    // chosen again later.
                    if (!activity.foreground || activity.isFinishing() || activity.isDestroyed()
                            || generation != activity.generation || updates.cancelled()
                            || status == null || !status.isAttachedToWindow()) {
                        updates.message = "校验完成，回到软件更新页后可继续安装";
                        refresh();
                        return;
                    }
                    try {
                        // pending_code is written before launching so it records the attempted
                        // version code. result() removes it when the installer returns, and a
                        // failed launch removes it just below.
                        updates.prefs.edit().putInt("pending_code", available.code).apply();
                        activity.startActivityForResult(installIntent(), INSTALL);
                        updates.message = "请在系统安装页面确认或返回";
                    } catch (RuntimeException ignored) {
                        updates.prefs.edit().remove("pending_code").apply();
                        updates.message = "无法打开安装器，请从官方发布页下载安装";
                    }
                    // The launched and failed-launch paths refresh here; the skipped path
                    // refreshes before it returns.
                    refresh();
                });
            } catch (Exception ignored) {
                activity.ui.post(() -> {
                    // A failed verification also clears busy, so the buttons fall back to their
                    // idle labels.
                    updates.busy = false;
                    updates.message = "安装包校验失败，请重新下载";
                    refresh();
                });
            }
        });
    }

    /**
     * Handles the installer's return whether or not the update went through. It clears
     * pending_code, sets a neutral message, and refreshes the page only if a screen is registered
     * on the activity.
     */
    static void result(MainActivity activity) {
        UpdateManager updates = UpdateManager.get(activity);
        updates.prefs.edit().remove("pending_code").apply();
        updates.message = "已返回应用；若取消安装，原版本继续保留";
        if (activity.updateScreen != null) activity.updateScreen.refresh();
    }
}
