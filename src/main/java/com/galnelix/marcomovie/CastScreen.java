/*
 * Builds the wireless-cast page in the activity body: a control row for toggling reception,
 * renaming the device, rebroadcasting and entering a stream URL, then two cards. The left card
 * shows status and instructions, and the right card shows a QR code of the service's web cast URL.
 * State comes from the activity's preferences ("cast_enabled", "cast_device_name") and its
 * castService. Each action writes a preference or calls the service, then calls show() again to
 * rebuild the whole page. refreshLiveStatus only retexts the status view kept from the last show()
 * call. In private mode the page is reduced to a notice and a back button.
 */
package com.galnelix.marcomovie;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/** DLNA/UPnP TV casting setup — QR pairing, device rename, status. */
final class CastScreen {
    final MainActivity activity;
    /**
     * Status line built by show() and later retexted by refreshLiveStatus. It stays null until a
     * non-private show() has built it.
     */
    TextView liveStatusView;

    CastScreen(MainActivity activity) { this.activity = activity; }

    void show() {
        activity.renderPage("无线投屏", "WIRELESS CAST");
        activity.body.setTag("cast-screen");
        // Returns before syncCastService runs, so in private mode the service is neither synced
        // nor read.
        if (activity.privateMode) {
            activity.paragraph("当前处于隐私空间，所有局域网广播与远程接收已严格隔离关闭。退出隐私空间后即可使用无线投屏。");
            Button back = activity.button("返回", "primary", activity::onBackPressed); activity.addButton(activity.body, back);
            return;
        }
        final boolean castEnabled = activity.prefs.getBoolean("cast_enabled", true);
        activity.syncCastService();
        CastService service = activity.castService;
        final String deviceName = activity.prefs.getString("cast_device_name", "Marco Movie 电视端");
        // The preference default only covers a missing key, so a stored blank or whitespace-only
        // name also needs the fallback here.
        final String safeName = (deviceName == null || deviceName.trim().isEmpty()) ? "Marco Movie 电视端" : deviceName;

        LinearLayout accessRow = activity.row();
        Button toggleBtn = activity.button(castEnabled ? "投屏接收：已开启" : "投屏接收：已关闭", "primary", () -> {
            // Re-reads the stored flag instead of using the captured castEnabled, so the flip is
            // based on the current value even if it changed after rendering. show() then rebuilds
            // the button with its new label.
            boolean newStatus = !activity.prefs.getBoolean("cast_enabled", true);
            activity.prefs.edit().putBoolean("cast_enabled", newStatus).apply();
            activity.syncCastService();
            activity.toast(newStatus ? "已开启无线投屏接收" : "已关闭无线投屏接收"); show();
        }); activity.addButton(accessRow, toggleBtn);
        Button renameBtn = activity.navButton("设备名称：" + safeName, "cast-rename", () -> promptRename(safeName)); activity.addButton(accessRow, renameBtn);
        // Restarts the service and redraws, so the status line, address and QR code all reflect
        // the new service instance.
        Button rescanBtn = activity.navButton("重新广播并刷新", "cast-refresh", () -> { activity.restartCastService(); activity.toast("已重新发送局域网投屏广播"); show(); }); activity.addButton(accessRow, rescanBtn);
        Button directBtn = activity.navButton("直接输入流地址", "cast-manual-url", this::promptDirectStream); activity.addButton(accessRow, directBtn);
        activity.body.addView(accessRow); activity.gap(activity.body, 14);

        // ── Two-column hero grid: left = status + instructions, right = QR code ────────
        LinearLayout twoCol = activity.row(); twoCol.setGravity(Gravity.TOP);
        // Left column (wider): status card + numbered steps + live client status
        LinearLayout leftCard = activity.vertical(); leftCard.setPadding(activity.dp(22), activity.dp(20), activity.dp(22), activity.dp(20));
        GradientDrawable leftBg = activity.bg(0xFF191B23, 18); leftBg.setStroke(Math.max(1, activity.dp(1)), 0x22FFFFFF); leftCard.setBackground(leftBg);
        // There are three states. Disabled takes priority over everything, and a running service
        // means non-null and not closed. Any other case, such as enabled with a null service, gets
        // the orange network warning.
        String statusText = !castEnabled ? "● 服务已手动关闭" : (service != null && !service.closed ? "● DLNA / UPnP 在线监听中 · 同一局域网可见" : "● 未检测到局域网连接，请检查 Wi-Fi 或网线");
        int statusColor = !castEnabled ? 0xFFA1A1AA : (service != null && !service.closed ? 0xFF66D4CF : 0xFFFF9F0A);
        TextView statusLine = activity.text(statusText, 13, statusColor); statusLine.setTypeface(null, Typeface.BOLD); leftCard.addView(statusLine);
        activity.gap(leftCard, 10);
        TextView pathHeader = activity.text("方式一：主流视频 App 一键投屏", 20, 0xFFF5F5F7); pathHeader.setTypeface(null, Typeface.BOLD); leftCard.addView(pathHeader);
        activity.gap(leftCard, 8);
        TextView n1 = activity.text("本机投屏名称：" + safeName, 16, 0xFF7CB8FF); n1.setTypeface(null, Typeface.BOLD); leftCard.addView(n1);
        // The address and port line is only shown when the service has a non-empty LAN IP.
        if (service != null && !service.lanIp.isEmpty()) {
            TextView addrLine = activity.text("本机局域网地址：" + service.lanIp + "  (端口 " + service.httpPort() + ")", 13, 0xFFA1A1AA);
            addrLine.setPadding(0, activity.dp(4), 0, 0); leftCard.addView(addrLine);
        }
        activity.gap(leftCard, 14);
        TextView instructions = activity.text(
            "1. 确保手机、平板或电脑与本电视连接同一个路由器 / Wi-Fi。\n" +
            "2. 打开哔哩哔哩、腾讯视频、爱奇艺、优酷、夸克网盘、抖音或本地视频播放器，点击播放画面右上角的「TV」投屏图标。\n" +
            "3. 在搜索到的设备列表中选择「" + safeName + "」，即可在大屏播放并通过手机控制进度与音量。", 14, 0xFFD4D7E2);
        instructions.setLineSpacing(activity.dp(5), 1.0f); leftCard.addView(instructions);
        activity.gap(leftCard, 14);
        // A live service always supplies lastClientInfo. Without one, the text depends only on
        // whether reception is enabled.
        liveStatusView = activity.text(service != null ? "当前状态：" + service.lastClientInfo : (castEnabled ? "当前状态：等待局域网连接…" : "当前状态：投屏接收已关闭"), 13, 0xFFA1A1AA);
        liveStatusView.setTag("cast-live-status");
        leftCard.addView(liveStatusView);
        // Both cards have zero width, so the row splits by weight: 1.15 and 0.85 give the left
        // card 57.5% and the right card 42.5% of the space left after the 18dp margin.
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f); leftLp.rightMargin = activity.dp(18);
        twoCol.addView(leftCard, leftLp);

        // Right column: QR + remote control guide
        LinearLayout rightCard = activity.vertical(); rightCard.setGravity(Gravity.CENTER_HORIZONTAL); rightCard.setPadding(activity.dp(22), activity.dp(20), activity.dp(22), activity.dp(20));
        GradientDrawable rightBg = activity.bg(0xFF191B23, 18); rightBg.setStroke(Math.max(1, activity.dp(1)), 0x22FFFFFF); rightCard.setBackground(rightBg);
        TextView pairHeader = activity.text("方式二：扫码网页直投 & 手机遥控", 19, 0xFFF5F5F7); pairHeader.setTypeface(null, Typeface.BOLD); rightCard.addView(pairHeader);
        activity.gap(rightCard, 6);
        TextView pairHint = activity.text("手机相机或浏览器扫码，直接推送 m3u8 / mp4 视频链接并遥控播放", 13, 0xFFA1A1AA); pairHint.setGravity(Gravity.CENTER); rightCard.addView(pairHint);
        activity.gap(rightCard, 14);
        // An empty URL, whether from no service or reception disabled, selects the placeholder
        // branch below.
        String webCastUrl = (service != null && castEnabled) ? service.webCastUrl() : "";
        if (!webCastUrl.isEmpty()) {
            try {
                // The QR code is rendered at its final pixel size, 158dp converted to pixels, so
                // the matrix maps one module cell to bitmap pixels with no scaling.
                int qrSize = activity.dp(158); QRCodeWriter writer = new QRCodeWriter();
                BitMatrix matrix = writer.encode(webCastUrl, BarcodeFormat.QR_CODE, qrSize, qrSize);
                int[] px = new int[qrSize * qrSize];
                // Pixels are filled row-major. For example, x=3, y=2 lands at index 2*qrSize+3,
                // and set cells become opaque black while unset cells become opaque white.
                for (int y = 0; y < qrSize; y++) for (int x = 0; x < qrSize; x++) px[y * qrSize + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                ImageView qrView = new ImageView(activity); qrView.setTag("cast-qr"); qrView.setContentDescription("扫码无线投屏二维码");
                qrView.setImageBitmap(Bitmap.createBitmap(px, qrSize, qrSize, Bitmap.Config.ARGB_8888));
                qrView.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8)); qrView.setBackground(activity.bg(0xFFFFFFFF, 12));
                // The view size adds 16dp to hold the 8dp padding on each side around the qrSize
                // bitmap.
                rightCard.addView(qrView, new LinearLayout.LayoutParams(qrSize + activity.dp(16), qrSize + activity.dp(16)));
                activity.gap(rightCard, 10);
                TextView qrUrlView = activity.text(webCastUrl, 11.5f, 0xFF7CB8FF); qrUrlView.setTag("cast-web-url"); qrUrlView.setGravity(Gravity.CENTER); rightCard.addView(qrUrlView);
            } catch (Exception e) { rightCard.addView(activity.text("二维码生成失败，请点击上方重新广播并刷新", 13, 0xFFA1A1AA)); }
        } else {
            TextView placeholder = activity.text(castEnabled ? "连接局域网后将自动生成投屏二维码" : "开启投屏接收后可显示扫码直投二维码", 14, 0xFFA1A1AA);
            placeholder.setGravity(Gravity.CENTER); placeholder.setPadding(activity.dp(12), activity.dp(36), activity.dp(12), activity.dp(36));
            rightCard.addView(placeholder);
        }
        twoCol.addView(rightCard, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.85f));
        activity.body.addView(twoCol, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Called from outside to update the status text in place without rebuilding the page. It does
     * nothing if no status view exists or the service is gone.
     */
    void refreshLiveStatus() {
        if (liveStatusView != null && activity.castService != null) liveStatusView.setText("当前状态：" + activity.castService.lastClientInfo);
    }

    // ── Rename the broadcast device name ──────────────────────────────────────────
    private void promptRename(String current) {
        LinearLayout box = activity.vertical(); box.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(4));
        EditText input = new EditText(activity); input.setSingleLine(true);
        // Placing the cursor at the end lets the user append to or delete the prefilled current
        // name directly.
        input.setText(current); input.setSelection(input.getText().length()); input.setHint("例如：客厅电视 · Marco Movie");
        input.setTextColor(0xFFF5F5F7); input.setHintTextColor(0xFFA1A1AA); input.setBackground(activity.bg(0xFF262832, 10));
        input.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
        box.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AppDialog.Builder(activity).setTitle("修改投屏设备名称").setView(box).setPositiveButton("保存", (d, w) -> {
            // A null text counts as empty. After sanitizing, an empty result falls back to the
            // default name, so the saved preference is never blank.
            String finalName = SearchInputServer.sanitizeKeyword(input.getText() == null ? "" : input.getText().toString());
            if (finalName.isEmpty()) finalName = "Marco Movie 电视端";
            activity.prefs.edit().putString("cast_device_name", finalName).apply();
            // The preference is saved first so the next show() displays it. A running service is
            // also renamed immediately rather than waiting for a restart.
            if (activity.castService != null) activity.castService.updateFriendlyName(finalName);
            activity.toast("投屏名称已更新为：" + finalName); show();
        }).setNegativeButton("取消", null).show();
    }

    // ── Manual stream URL playback ────────────────────────────────────────────────
    private void promptDirectStream() {
        LinearLayout box = activity.vertical(); box.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(4));
        EditText input = new EditText(activity); input.setSingleLine(true); input.setHint("https://media.example/video.m3u8");
        input.setTextColor(0xFFF5F5F7); input.setHintTextColor(0xFFA1A1AA); input.setBackground(activity.bg(0xFF262832, 10));
        input.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
        box.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AppDialog.Builder(activity).setTitle("播放网络流地址").setView(box).setPositiveButton("立即播放", (d, w) -> {
            // An empty return from the validator is treated as rejection, and the toast leaves
            // playback untouched.
            String mediaUrl = CastService.validateCastMediaUrl(input.getText() == null ? "" : input.getText().toString());
            if (mediaUrl.isEmpty()) { activity.toast("请输入有效的 HTTP / HTTPS 视频流地址"); return; }
            // With a service, playback goes through its bridge with no extra headers and start
            // position 0. Without one, a one-off site, video and episode are built around the URL.
            // The active line, episode, bookmark and resume position are cleared so the player
            // starts fresh instead of reusing earlier state.
            if (activity.castService != null) activity.castService.bridge.openMedia(mediaUrl, "网络直链播放", Collections.emptyMap(), 0);
            else { Cms.Site site = new Cms.Site(); site.key = "cast"; site.originalKey = site.key; site.name = "无线投屏"; site.type = 1; Cms.Video vod = new Cms.Video(); vod.id = "cast:" + mediaUrl; vod.title = "网络直链播放"; Cms.Episode ep = new Cms.Episode(); ep.name = vod.title; ep.url = mediaUrl; activity.activeLine = null; activity.activeEpisode = null; activity.playingBookmark = null; activity.resumeAt = 0; activity.openPlayer(site, vod, ep); }
        }).setNegativeButton("取消", null).show();
    }
}
