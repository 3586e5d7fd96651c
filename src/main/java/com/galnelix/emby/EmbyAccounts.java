package com.galnelix.emby;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public final class EmbyAccounts {
    /**
     * Called on the UI thread after the session is committed; if it throws, the dialog stays open
     * and shows the message.
     */
    public interface OnConnected {
        void save(JSONObject site) throws Exception;
    }

    /**
     * The address must carry the account prefix. A missing session asks the user to log in again,
     * and stored JSON that fails to parse throws from the JSONObject constructor.
     */
    public static EmbyLibrary open(Context context, String api) throws Exception {
        if (!api.startsWith("emby://account/")) {
            throw new IOException("Emby 来源无效");
        }
        SharedPreferences prefs = context
                .getSharedPreferences("emby.accounts", Context.MODE_PRIVATE);
        String session = prefs.getString(api, "");
        if (session.length() == 0) {
            throw new IOException("请在本机重新登录 Emby");
        }
        return new EmbyLibrary(new JSONObject(session));
    }

    public static void connect(Activity activity, OnConnected callback) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 20), dp(activity, 20),
                dp(activity, 20), dp(activity, 16));
        GradientDrawable panel = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xF5192220, 0xF8111716 });
        panel.setCornerRadius(dp(activity, 26));
        // Math.max keeps the outline at least one pixel when dp rounds to 0 on very low densities.
        panel.setStroke(Math.max(1, dp(activity, 1)), 0x2CFFFFFF);
        root.setBackgroundDrawable(panel);

        TextView title = new TextView(activity);
        title.setText("连接 Emby 媒体库");
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(0xFFF5F5F7);
        root.addView(title);

        TextView subtitle = new TextView(activity);
        subtitle.setText("输入家庭 NAS 或远程 Emby 服务器地址与账号凭据");
        subtitle.setTextSize(12.5f);
        subtitle.setTextColor(0xA8EBEBF5);
        subtitle.setPadding(0, dp(activity, 4), 0, dp(activity, 14));
        root.addView(subtitle);

        EditText server = field(activity, root, "https://emby.example:8920",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = field(activity, root, "用户名", InputType.TYPE_CLASS_TEXT);
        EditText pass = field(activity, root, "密码（可留空）",
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Starts empty and later shows validation, progress and error text.
        TextView status = new TextView(activity);
        status.setTextSize(12.5f);
        status.setTextColor(0xFFFF9F0A);
        status.setPadding(dp(activity, 2), dp(activity, 2), dp(activity, 2), dp(activity, 10));
        root.addView(status);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        Button cancel = actionButton(activity, "取消", false);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 38));
        cancelParams.rightMargin = dp(activity, 10);
        actions.addView(cancel, cancelParams);
        Button submit = actionButton(activity, "连接并保存", true);
        actions.addView(submit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 38)));
        root.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.getDecorView().setTag("app-dialog");
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Screen width minus a 32dp margin, capped at 420dp: at density 2 on a 1080-pixel
            // screen, min(1016, 840) = 840.
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels -
                    dp(activity, 32), dp(activity, 420));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams layout = window.getAttributes();
            layout.dimAmount = 0.64f;
            window.setAttributes(layout);
            // Resize mode shrinks the window for the keyboard, which starts hidden.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        dialog.show();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String address = server.getText().toString().trim();
                final String username = user.getText().toString().trim();
                // The password is not trimmed, so surrounding spaces are kept; it may be empty.
                final String password = pass.getText().toString();
                if (address.length() == 0 || username.length() == 0) {
                    status.setText("请填写服务器地址和用户名");
                    return;
                }
                // Disabled so a second login cannot start while one runs; it is re-enabled only on
                // failure.
                submit.setEnabled(false);
                status.setText("正在连接…");
                final SharedPreferences prefs = activity
                        .getSharedPreferences("emby.accounts", Context.MODE_PRIVATE);
                // Created on first submit; apply writes it asynchronously, and the same id is read
                // back on later submits.
                String storedDevice = prefs.getString("device", "");
                if (storedDevice.length() == 0) {
                    storedDevice = UUID.randomUUID().toString();
                    prefs.edit().putString("device", storedDevice).apply();
                }
                final String device = storedDevice;
                // The network login runs off the UI thread; results return through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final JSONObject session = EmbyLibrary.login(
                                    address, username, password, device);
                            // The key forms both the stored address and the site key; a login that
                            // yields an existing key overwrites that stored session.
                            String key = EmbyLibrary.accountKey(session);
                            final String api = "emby://account/" + key;
                            final JSONObject site = new JSONObject()
                                    .put("key", "emby_" + key)
                                    .put("name", "Emby · " + username)
                                    .put("type", 1)
                                    .put("api", api);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If the user closed the dialog or the activity is finishing,
                                    // the session is discarded and nothing is saved.
                                    if (!dialog.isShowing() || activity.isFinishing()) {
                                        return;
                                    }
                                    try {
                                        // commit is synchronous, so the session is on disk before
                                        // the callback saves a site that points at it.
                                        if (!prefs.edit()
                                                .putString(api, session.toString())
                                                .commit()) {
                                            throw new IOException("无法保存 Emby 登录状态");
                                        }
                                        callback.save(site);
                                        pass.setText("");
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        submit.setEnabled(true);
                                        status.setText(e.getMessage());
                                    }
                                }
                            });
                        } catch (final Exception e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Errors are shown only while the dialog is still open.
                                    if (dialog.isShowing()) {
                                        submit.setEnabled(true);
                                        status.setText(e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                }, "emby-login").start();
            }
        });
    }

    /**
     * Appends a styled single-line input to root, so call order sets the form order of server,
     * user and password.
     */
    private static EditText field(
        Activity activity,
        LinearLayout root,
        String hint,
        int inputType
    ) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setHint(hint);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0x73EBEBF5);
        input.setTextSize(14);
        input.setPadding(dp(activity, 14), dp(activity, 11),
                dp(activity, 14), dp(activity, 11));
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(activity, 14));
        box.setColor(0x20FFFFFF);
        box.setStroke(Math.max(1, dp(activity, 1)), 0x2EFFFFFF);
        input.setBackgroundDrawable(box);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(activity, 10);
        root.addView(input, params);
        return input;
    }

    /**
     * A primary button is solid blue; any other is translucent with an outline.
     */
    private static Button actionButton(Activity activity, String text, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setIncludeFontPadding(false);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextSize(13.5f);
        button.setTextColor(primary ? Color.WHITE : 0xE6F5F5F7);
        button.setPadding(dp(activity, 18), 0, dp(activity, 18), 0);
        GradientDrawable drawable = new GradientDrawable();
        // The radius exceeds half the 38dp height, which gives a pill shape.
        drawable.setCornerRadius(dp(activity, 999));
        drawable.setColor(primary ? 0xFF0A84FF : 0x22FFFFFF);
        if (!primary) {
            drawable.setStroke(Math.max(1, dp(activity, 1)), 0x2CFFFFFF);
        }
        button.setBackgroundDrawable(drawable);
        return button;
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: 20dp at density 2.75 gives 55.
     */
    private static int dp(Activity activity, float value) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.round(value * metrics.density);
    }
}
