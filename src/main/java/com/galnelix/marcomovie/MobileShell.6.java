package com.galnelix.marcomovie;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 移动端外壳：空状态欢迎页与导入入口。 */
final class MobileShell {
    private final MainActivity a;
    private FrameLayout contentContainer;

    /**
     * Builds the empty-state page and appends it to contentContainer without removing any existing
     * children.
     */
    private void renderEmptyWelcome() {
        ScrollView scrollView = new ScrollView(a);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        // MATCH_PARENT both ways; with fill-viewport on, the wrapper stretches to the screen
        // height, so its vertical centering works when the content is shorter than the screen.
        contentContainer.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout wrapper = a.vertical();
        wrapper.setGravity(16); // CENTER_VERTICAL
        // The top padding adds the status bar height so the card never starts under the status
        // bar.
        wrapper.setPadding(a.dp(22), statusBarHeight() + a.dp(20), a.dp(22), a.dp(110));
        scrollView.addView(wrapper, new FrameLayout.LayoutParams(-1, -2));

        // 玻璃拟态毛玻璃卡容器
        LinearLayout card = a.vertical();
        card.setGravity(1); // CENTER_HORIZONTAL
        card.setPadding(a.dp(24), a.dp(26), a.dp(24), a.dp(26));
        card.setBackground(glassBg(0xD818221E, 0xD8101715, a.dp(26), a.dp(0.8f), 0x33FFFFFF));
        wrapper.addView(card, new LinearLayout.LayoutParams(-1, -2));

        // 品牌 Logo 标志（logo_mark，64dp），点击进入或退出隐私空间
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.logo_mark);
        logo.setContentDescription(a.privateMode ? "退出隐私空间" : "Marco Movie");
        // In private mode the logo only exits. Otherwise the tap goes to PrivacySpace.logoTap.
        logo.setOnClickListener(v -> {
            if (a.privateMode) {
                PrivacySpace.switchSpace(a, false);
            } else {
                PrivacySpace.logoTap(a);
            }
        });
        card.addView(logo, new LinearLayout.LayoutParams(a.dp(64), a.dp(64)));
        a.gap(card, 12);

        // 隐私空间顶层常驻一个"退出"按钮，随时可退回普通空间
        if (a.privateMode) {
            addMobileActionBtn(card, "退出隐私空间", 0xFF1E2724, 0xFFF5F5F7, () -> PrivacySpace.switchSpace(a, false));
            a.gap(card, 12);
        }

        TextView title = a.text("把今晚，留给好故事。", 23, 0xFFF5F5F7);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(17); // CENTER
        card.addView(title);
        a.gap(card, 10);

        TextView description = a.text("导入你自己合法获取的影视配置，支持单仓/多仓配置地址、JSON 文本及手机剪贴板一键导入。", 13.5f, 0xFFA1A1AA);
        description.setGravity(17); // CENTER
        description.setLineSpacing(a.dp(4), 1.0f);
        card.addView(description);
        a.gap(card, 22);

        // 输入框
        LinearLayout inputRow = a.row();
        EditText inputBox = new EditText(a);
        inputBox.setHint("输入或长按粘贴配置网址 https://\u2026");
        inputBox.setHintTextColor(0xFF6B7280);
        inputBox.setTextColor(0xFFF5F5F7);
        inputBox.setTextSize(13);
        inputBox.setSingleLine(true);
        inputBox.setShowSoftInputOnFocus(true);
        inputBox.setLongClickable(true);
        inputBox.setTextIsSelectable(true);
        inputBox.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(10));
        inputBox.setBackground(a.bg(0xFF1E2724, 999));
        // A zero width with weight 1 gives the input all the space left after the import button's
        // own width.
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, -2, 1);
        inputParams.rightMargin = a.dp(8);
        inputRow.addView(inputBox, inputParams);

        TextView importBtn = a.text("导入", 13, 0xFFFFFFFF);
        importBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        importBtn.setGravity(17); // CENTER
        importBtn.setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(10));
        importBtn.setBackground(a.bg(0xFF0A84FF, 999));
        MobileDetailScreen.bindTouchFeedback(importBtn);
        // The text is read when the button is clicked, not when the page is built.
        importBtn.setOnClickListener(v -> importTextOrUrl(a, inputBox.getText().toString()));
        inputRow.addView(importBtn);
        card.addView(inputRow, new LinearLayout.LayoutParams(-1, -2));
        a.gap(card, 12);

        addMobileActionBtn(card, "一键粘贴剪贴板并导入", 0xFF0A84FF, 0xFFFFFFFF, () -> pasteConfigFromClipboard(a));
        a.gap(card, 10);
        addMobileActionBtn(card, "选择本地配置或本地包 (.json/.js/.py/.zip)", 0xFF1E2724, 0xFFF5F5F7, a::pickConfig);
        a.gap(card, 10);
        addMobileActionBtn(card, "导入电视直播源 (M3U / TXT / JSON)", 0xFF1E2724, 0xFFF5F5F7, () -> SourceController.showLiveImportDialog(a));

        // Sync is not offered inside the private space. After the dialog, the page is rebuilt
        // through show(a).
        if (!a.privateMode) {
            a.gap(card, 10);
            addMobileActionBtn(card, "从多端同步拉取配置与记录 (WebDAV / 局域网)", 0xFF1E2724, 0xFF5AC8FA,
                    () -> CloudSyncDialog.show(a, () -> show(a)));
        }

        // The disclaimer goes on the wrapper, below the card and outside it.
        a.gap(wrapper, 18);
        TextView disclaimer = a.text("本产品仅为播放工具，不内置、不提供、不托管任何影视资源或配置地址。", 11.5f, 0xFF6B7280);
        disclaimer.setGravity(17); // CENTER
        disclaimer.setLineSpacing(a.dp(3), 1.0f);
        wrapper.addView(disclaimer);
    }

    /**
     * Adds a full-width bold button to parent with touch feedback. The action runs on every click.
     */
    private void addMobileActionBtn(LinearLayout parent, String label, int bg, int fg, Runnable action) {
        TextView button = a.text(label, 14, fg);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setGravity(17); // CENTER
        button.setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(12));
        button.setBackground(a.bg(bg, 999));
        MobileDetailScreen.bindTouchFeedback(button);
        button.setOnClickListener(v -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }

}
