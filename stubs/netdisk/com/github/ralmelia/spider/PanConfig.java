// Stand-in for a netdisk config-center plugin (csp_PanConfig, test only): QR, cookie and token sign-in against the sign-in service that ext names; not a real drive client.
package com.github.ralmelia.spider;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ralmelia.crawler.Spider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The plain work of a config-center plugin. action(quark|uccookie|uctoken|baidu) fetches a QR
 * payload from the service, shows it and polls its status until the service answers "ok SECRET";
 * action(web) shows a form that stores a pasted cookie or token. Secrets live in files/DRIVE.txt.
 * The accounts view lists each drive as two buttons, "NAME 已登录|未登录" and "启用中|已停用";
 * tapping a signed-in name signs that drive out.
 */
public class PanConfig extends Spider {
    private static final String[] KEYS = {"quark", "uc", "baidu", "ali"};
    private static final String[] NAMES = {"夸克网盘", "UC网盘", "百度网盘", "阿里云盘"};
    private final Handler main = new Handler(Looper.getMainLooper());
    private String service = "";
    private File dir;
    private Dialog dialog;
    private LinearLayout holder;

    @Override
    public void init(Context context, String extend) {
        service = extend == null ? "" : extend.trim();
        dir = context.getFilesDir();
    }

    @Override
    public String homeContent(boolean filter) {
        return "{\"class\":[],\"list\":[]}";
    }

    @Override
    public String action(String action) throws Exception {
        if (Init.activity == null) throw new IOException("没有可显示的界面");
        if ("web".equals(action)) {
            main.post(this::showPushForm);
            return "";
        }
        int drive = "quark".equals(action) ? 0 : "uccookie".equals(action) || "uctoken".equals(action) ? 1 : "baidu".equals(action) ? 2 : -1;
        if (drive < 0) throw new IOException("不支持的操作：" + action);
        if (signedIn(drive)) {
            main.post(this::showAccounts);
            return "";
        }
        String payload = get("/qr?type=" + action);
        main.post(() -> showQr(drive, action, payload));
        return "{\"msg\":\"请用" + NAMES[drive] + " App 扫码\"}";
    }

    private String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(service + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("登录服务返回 " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } finally {
            connection.disconnect();
        }
    }

    private File secret(int drive) {
        return new File(dir, KEYS[drive] + ".txt");
    }

    private boolean signedIn(int drive) {
        return secret(drive).length() > 0;
    }

    private void save(int drive, String value) throws IOException {
        Files.write(secret(drive).toPath(), value.getBytes(StandardCharsets.UTF_8));
    }

    /** One dialog per visit: a later view (the accounts after a scan) replaces what it shows. */
    private void show(LinearLayout content) {
        int pad = Math.round(16 * content.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        if (dialog != null && dialog.isShowing()) {
            holder.removeAllViews();
            holder.addView(content);
            return;
        }
        holder = new LinearLayout(Init.activity);
        holder.addView(content);
        dialog = new Dialog(Init.activity);
        dialog.setContentView(holder);
        dialog.show();
    }

    private LinearLayout page(String title) {
        LinearLayout content = new LinearLayout(Init.activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView heading = new TextView(Init.activity);
        heading.setText(title);
        content.addView(heading);
        return content;
    }

    private void showQr(int drive, String action, String payload) {
        LinearLayout content = page(NAMES[drive] + "扫码登录");
        ImageView code = new ImageView(Init.activity);
        code.setImageBitmap(qr(payload));
        content.addView(code);
        TextView status = new TextView(Init.activity);
        status.setText("等待扫码…");
        content.addView(status);
        show(content);
        final Dialog shown = dialog;
        Thread poll = new Thread(() -> {
            try {
                while (shown.isShowing() && content.getParent() != null) {
                    String answer = get("/status?type=" + action);
                    if (answer.startsWith("ok ")) {
                        save(drive, answer.substring(3).trim());
                        main.post(this::showAccounts);
                        return;
                    }
                    if (!"waiting".equals(answer)) {
                        main.post(() -> status.setText("二维码已失效，请重新打开"));
                        return;
                    }
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                main.post(() -> status.setText("登录失败：" + e.getMessage()));
            }
        }, "panconfig-qr");
        poll.setDaemon(true);
        poll.start();
    }

    private static Bitmap qr(String payload) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 240, 240);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void showPushForm() {
        LinearLayout content = page("推送 Cookie / Token");
        EditText field = new EditText(Init.activity);
        field.setHint("粘贴 Cookie 或 Token");
        content.addView(field);
        LinearLayout buttons = new LinearLayout(Init.activity);
        String[] labels = {"夸克 Cookie", "UC Cookie", "百度 Cookie", "阿里 Token"};
        for (int i = 0; i < labels.length; i++) {
            final int drive = i;
            Button button = new Button(Init.activity);
            button.setText(labels[i]);
            button.setOnClickListener(v -> {
                String value = field.getText().toString().trim();
                if (value.isEmpty()) return;
                try {
                    save(drive, value);
                    showAccounts();
                } catch (IOException e) {
                    field.setError(e.getMessage());
                }
            });
            buttons.addView(button);
        }
        content.addView(buttons);
        show(content);
    }

    private void showAccounts() {
        LinearLayout content = page("网盘登录与启用");
        for (int i = 0; i < KEYS.length; i++) {
            final int drive = i;
            LinearLayout row = new LinearLayout(Init.activity);
            Button account = new Button(Init.activity);
            Button state = new Button(Init.activity);
            Runnable label = () -> {
                account.setText(NAMES[drive] + (signedIn(drive) ? " 已登录" : " 未登录"));
                state.setText(signedIn(drive) ? "启用中" : "已停用");
            };
            label.run();
            account.setOnClickListener(v -> {
                if (signedIn(drive)) secret(drive).delete();
                label.run();
            });
            row.addView(account);
            row.addView(state);
            content.addView(row);
        }
        show(content);
    }
}
