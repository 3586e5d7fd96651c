/*
 * Runs a short-lived LAN transfer server, shows its address as a QR code and as text, and lets a
 * phone push a config import or another device run a two-way sync. show() accepts config imports:
 * the server callback parses the input, runs the save on the UI thread through activity.ui, and
 * waits on a latch so the outcome can be returned to the phone. showLanSyncReceiver() starts a
 * server that only takes sync requests. Both methods share the server, dialog and expiry fields.
 * Dismissing either dialog cancels the five-minute expiry and leads to close(), which stops the
 * server and releases activity.phoneConfig.
 */
package com.galnelix.marcomovie;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class PhoneConfigDialog {
    final MainActivity activity;
    ConfigTransferServer server;
    AppDialog dialog;
    /**
     * Set only after a successful save in show(); the dismiss listener reads it to delay close()
     * by two seconds.
     */
    boolean finished;
    /**
     * A single Runnable instance is kept so removeCallbacks cancels exactly the one given to
     * postDelayed; a new method reference would not match it.
     */
    final Runnable expiry = this::expire;
    PhoneConfigDialog(MainActivity activity) { this.activity = activity; }
    /**
     * Runs five minutes after a dialog is shown. Dismissing triggers the dialog's dismiss
     * listener, which closes the server, so expiry needs no close() of its own.
     */
    void expire() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            activity.toast("二维码已过期，请重新打开手机配置");
        }
    }
    /**
     * Checks interfaces in rank order and returns the first site-local IPv4 address of an
     * interface that is up and not loopback. If none exists it throws, and both callers catch this
     * and show a fallback message.
     */
    static String lanAddress() throws Exception {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        // Collections.sort is stable, so interfaces of equal rank keep their enumeration order;
        // for example, eth0, wlan0, rmnet0 becomes wlan0, eth0, rmnet0.
        Collections.sort(interfaces, (left, right) -> Integer.compare(rank(left.getName()), rank(right.getName())));
        for (NetworkInterface iface : interfaces) {
            if (!iface.isUp() || iface.isLoopback()) continue;
            for (InetAddress address : Collections.list(iface.getInetAddresses()))
                if (address instanceof Inet4Address && address.isSiteLocalAddress())
                    return address.getHostAddress();
        }
        throw new IOException("No LAN address");
    }
    /** 网卡优先级：Wi-Fi 优先，其次有线，最后其他。 */
    private static int rank(String name) { return name.startsWith("wlan") ? 0 : name.startsWith("eth") ? 1 : 2; }
    void show() {
        // On devices that are not TVs no server is started; the mobile import dialog is shown
        // instead.
        if (!activity.isTvDevice()) { MobileShell.showMobileImportDialog(activity); return; }
        try {
            String ip = lanAddress();
            // The first handler takes the text pasted on the phone; fetching and parsing happen
            // here, before any UI-thread work, so a bad import fails without touching saved state.
            // The second handler also lets this server answer sync requests.
            server = new ConfigTransferServer(input -> {
                Cms.Config config = Cms.parseConfig(SourceController.fetchImport(activity, input), SourceController.importOrigin(input));
                CountDownLatch done = new CountDownLatch(1);
                AtomicReference<Exception> error = new AtomicReference<>();
                // 在主线程保存配置，并等待结果返回给手机端
                activity.ui.post(() -> {
                    try {
                        // Rechecked on the UI thread because, between the request arriving and
                        // this task running, the server may have closed, the activity may be
                        // finishing, or a newer instance may have replaced this one. Throwing here
                        // reports the failure back to the phone.
                        if (server.closed || activity.isFinishing() || activity.phoneConfig != this) throw new IOException("Session closed");
                        activity.saveConfig(config, SourceController.importOrigin(input));
                        finished = true;
                        // Dismissing with finished already true makes the listener wait two
                        // seconds before closing, so the response can still reach the phone.
                        if (dialog != null) dialog.dismiss();
                    } catch (Exception exception) { error.set(exception); }
                    finally { done.countDown(); }
                });
                // If the UI thread does not run the task within 20 seconds, the phone gets a
                // timeout error.
                if (!done.await(20, TimeUnit.SECONDS)) throw new IOException("Apply timeout");
                // Rethrows the UI-thread exception on the server side so the phone sees the real
                // cause.
                if (error.get() != null) throw error.get();
            }, CloudSyncDialog.lanSyncHandler(activity));
            String url = server.address(ip);
            LinearLayout layout = activity.vertical();
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(activity.text("手机与电视连接同一网络，扫码粘贴配置地址。新源会单独保存，旧源可在「已添加源」中切换。", 15, 0xFFA1A1AA));
            activity.gap(layout, 12);
            int size = activity.dp(190);
            // The QR code is encoded at the exact pixel size of the view. matrix.get takes column
            // then row, while the array is row-major; at density 2, size is 380 and the array
            // holds 144400 pixels.
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            ImageView image = new ImageView(activity); image.setTag("config-qr");
            image.setContentDescription("手机扫码配置二维码");
            image.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
            layout.addView(image, new LinearLayout.LayoutParams(activity.dp(190), activity.dp(190)));
            TextView address = activity.text(url, 12, 0xFFF5F5F7); address.setTag("config-phone-address"); address.setGravity(Gravity.CENTER); address.setPadding(0, activity.dp(10), 0, 0);
            layout.addView(address);
            Button emby = activity.button("连接 Emby 媒体库", "config-emby", () -> { if (dialog != null) dialog.dismiss(); EmbyEngine.connect(activity); });
            emby.setTextSize(13.5f);
            LinearLayout.LayoutParams embyLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(40));
            embyLayout.topMargin = activity.dp(10);
            layout.addView(emby, embyLayout);
            activity.gap(layout, 6);
            layout.addView(activity.text("二维码有效 5 分钟 · 关闭后停止接收", 12, 0xFFA1A1AA));
            dialog = new AppDialog.Builder(activity).setTitle("手机扫码配置").setView(layout)
                .setNeutralButton("遥控输入", (inputDialog, which) -> activity.addressImportDialog())
                .setPositiveButton("刷新二维码", (refreshDialog, which) -> activity.importDialog())
                .setNegativeButton("完成", null).create();
            // 导入成功时延迟关闭服务，让手机端先收到响应
            dialog.setOnDismissListener(ignored -> { activity.ui.removeCallbacks(expiry); if (finished) activity.ui.postDelayed(this::close, 2000); else close(); });
            dialog.show();
            // Gives the negative button the initial focus for remote-control navigation.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
            // Posted only after the dialog exists, so expire() can find it showing.
            activity.ui.postDelayed(expiry, TimeUnit.MINUTES.toMillis(5));
        } catch (Exception exception) {
            // close() stops any server already started and clears phoneConfig, then the
            // remote-input import is offered as a fallback.
            close(); activity.toast("未能打开局域网配置，可先使用遥控输入或本地文件"); activity.addressImportDialog();
        }
    }
    /** 显示本机局域网同步接收地址，供同局域网的其他设备连接后双向合并。 */
    void showLanSyncReceiver(Runnable refreshUi) {
        // Private mode returns before any server or dialog is created.
        if (activity.privateMode) {
            activity.toast("隐私空间内容严格本机隔离，不参与网络同步");
            return;
        }
        try {
            String ip = lanAddress();
            // A null import handler means this server does not accept config imports, only sync.
            server = new ConfigTransferServer(null, input -> {
                String result = CloudSyncDialog.lanSyncHandler(activity).sync(input);
                // Triggers the UI refresh only when input is non-null, and checks isFinishing on
                // the UI thread before running it.
                if (input != null && refreshUi != null) activity.ui.post(() -> { if (!activity.isFinishing()) refreshUi.run(); });
                return result;
            });
            String url = server.address(ip);
            LinearLayout column = activity.vertical();
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView intro = activity.text("保持此窗口打开（5 分钟内有效）。在同局域网的另一台设备打开「多端网络同步 → 连接局域网其他设备」，输入下方地址或扫码获取地址即可双向合并：", 13.5f, 0xFFA1A1AA);
            intro.setLineSpacing(activity.dp(3), 1.0f); column.addView(intro);
            activity.gap(column, 12);
            int size = activity.dp(186);
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            ImageView image = new ImageView(activity); image.setTag("lan-sync-qr"); image.setContentDescription("本机局域网同步接收二维码");
            image.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
            column.addView(image, new LinearLayout.LayoutParams(size, size));
            TextView address = activity.text(url, 12.5f, 0xFF5AC8FA); address.setTag("lan-sync-address"); address.setGravity(Gravity.CENTER); address.setPadding(0, activity.dp(10), 0, activity.dp(4));
            column.addView(address);
            if (!activity.isTvDevice()) {
                Button copy = activity.navButton("复制同步地址", "lan-sync-copy", () -> {
                    ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (manager != null) { manager.setPrimaryClip(ClipData.newPlainText("Marco Movie 局域网同步", url)); activity.toast("已复制局域网同步地址"); }
                }); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(36)); lp.topMargin = activity.dp(6); column.addView(copy, lp);
            }
            activity.gap(column, 6);
            column.addView(activity.text("接收码有效 5 分钟 · 关闭窗口即停止监听", 12, 0xFFA1A1AA));
            // Refreshing closes the current instance, which frees its server and clears
            // phoneConfig, then starts a new instance with a new server, QR code and five-minute
            // expiry.
            dialog = new AppDialog.Builder(activity).setTitle("本机局域网接收码").setView(column)
                .setPositiveButton("刷新接收码", (refresh, which) -> { if (activity.phoneConfig != null) activity.phoneConfig.close(); activity.phoneConfig = new PhoneConfigDialog(activity); activity.phoneConfig.showLanSyncReceiver(refreshUi); })
                .setNegativeButton("完成并关闭", null).create();
            // Unlike show(), this closes at once, since no import response is pending.
            dialog.setOnDismissListener(ignored -> { activity.ui.removeCallbacks(expiry); close(); });
            dialog.show();
            // getButton can return null, so focus is requested only when the button exists and the
            // device is a TV.
            if (activity.isTvDevice() && dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
            activity.ui.postDelayed(expiry, TimeUnit.MINUTES.toMillis(5));
        } catch (Exception exception) { close(); activity.toast("无法获取本机局域网地址，请确认已连接 Wi-Fi 或有线局域网"); }
    }
    /**
     * phoneConfig is cleared only while it still refers to this instance, so closing an older
     * instance never drops a newer one.
     */
    void close() { activity.ui.removeCallbacks(expiry); if (server != null) server.close(); if (activity.phoneConfig == this) activity.phoneConfig = null; }
}
