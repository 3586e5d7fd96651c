/*
 * Puts a private space behind a 4-digit PIN. Five logo taps, each no more than 2.5 s after the
 * last, or the TV entry point, either leave private mode at once or open one PIN dialog. On first
 * use the dialog creates a salted hash; after that it checks the PIN against the stored hash on a
 * worker thread and posts the result back to the UI handler. The static fields are shared across
 * calls and track the tap count, the single open dialog and whether the private space is active.
 * Entering and leaving both go through switchSpace, which stops pending work and recreates the
 * activity.
 */
package com.galnelix.marcomovie;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.security.SecureRandom;

final class PrivacySpace {
    /**
     * Set by switchSpace just before recreate(); being static, the new state outlives the old
     * activity instance.
     */
    static boolean active;
    private static int taps;
    private static long lastTap;
    // True while a PIN dialog is showing; only one may be open at a time.
    private static boolean dialogOpen;
    // The PIN dialog currently showing, so cancelPrompt can dismiss it.
    private static AppDialog pendingDialog;

    /**
     * The dialog is dismissed only if it belongs to this activity; its dismiss listener then
     * clears dialogOpen and pendingDialog.
     */
    static void cancelPrompt(MainActivity host) {
        if (pendingDialog != null && pendingDialog.activity == host) pendingDialog.dismiss();
        taps = 0;
    }

    static void logoTap(MainActivity host) {
        long now = SystemClock.elapsedRealtime();
        // The count restarts when more than 2500 ms pass between taps, or when the clock reads
        // earlier than the last tap. Taps at 0, 1000, 2000, 3000 and 4000 ms reach five; a 2600 ms
        // gap restarts the count at one.
        if (now < lastTap || now - lastTap > 2500) taps = 0;
        lastTap = now;
        if (++taps < 5) return;
        // Resetting here means the sixth tap starts a new count of five.
        taps = 0;
        // Leaving private mode needs no PIN; entering opens a prompt only if none is already
        // showing.
        if (host.privateMode) switchSpace(host, false);
        else if (!dialogOpen) prompt(host);
    }

    static void openTv(MainActivity host) {
        // The TV entry is ignored while the activity is in the background, finishing or
        // mid-switch, or while a dialog is already open.
        if (!host.isTvDevice() || !host.foreground || host.switchingPrivacy || host.isFinishing()
                || dialogOpen) return;
        if (host.privateMode) switchSpace(host, false);
        else prompt(host);
    }

    private static void prompt(MainActivity host) {
        // Snapshot of the config, mode and engine epoch on TV; later callbacks drop their work if
        // any of these has changed. Off TV it is null, and the keypad that dereferences it is only
        // built on TV.
        TvSearchContext opening = host.isTvDevice()
                ? new TvSearchContext(host.config, host.privateMode, host.engineEpoch) : null;
        SharedPreferences prefs = host.getSharedPreferences("private-lock", 0);
        // retry_at is a wall-clock time in milliseconds set after repeated failures; while it is
        // in the future no dialog opens.
        if (System.currentTimeMillis() < prefs.getLong("retry_at", 0)) {
            host.toast("尝试次数较多，请稍后再输入密码");
            return;
        }
        // With no stored hash the dialog creates a PIN and adds the confirm field.
        boolean create = !prefs.contains("hash");
        LinearLayout root = host.vertical();
        root.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8));
        root.addView(host.text(create ? "设置 4 位数字密码。私密订阅单独保存，不进入公开备份。" : "输入密码进入隐私空间",
                15, 0xFFA1A1AA));
        EditText pin = input(host, "4 位数字密码");
        root.addView(pin);
        EditText confirm = input(host, "再次输入密码");
        if (create) root.addView(confirm);
        // On TV, show an on-screen PIN pad that types into whichever field last had focus.
        if (host.isTvDevice()) {
            // A one-element array lets the focus listeners and key lambdas share and change the
            // target field.
            final EditText[] focused = {pin};
            pin.setOnFocusChangeListener((v, focus) -> {
                if (focus) focused[0] = pin;
            });
            confirm.setOnFocusChangeListener((v, focus) -> {
                if (focus) focused[0] = confirm;
            });
            for (String keys : new String[]{"123", "456", "789", "0⌫"}) {
                LinearLayout keyRow = host.row();
                for (int k = 0; k < keys.length(); k++) {
                    String key = keys.substring(k, k + 1);
                    host.addButton(keyRow, host.navButton(key, "private-pin:" + key, () -> {
                        if (host.foreground && opening.matches(
                                host.config, host.privateMode, host.engineEpoch)) {
                            String value = focused[0].getText().toString();
                            if ("⌫".equals(key)) {
                                if (!value.isEmpty()) {
                                    focused[0].setText(value.substring(0, value.length() - 1));
                                }
                            } else if (value.length() < 4) {
                                focused[0].append(key);
                            }
                        }
                    }));
                }
                root.addView(keyRow);
            }
            if (create) {
                host.addButton(root, host.navButton("填写确认密码", "private-pin-confirm-field",
                        () -> {
                            focused[0] = confirm;
                            confirm.requestFocus();
                        }));
            }
        }
        // Set before show so that another tap or TV request cannot open a second dialog.
        dialogOpen = true;
        AppDialog dialog = new AppDialog.Builder(host)
                .setTitle(create ? "设置隐私密码" : "隐私空间")
                .setView(root)
                .setNegativeButton("取消", null)
                .setPositiveButton(create ? "设置并进入" : "进入", null)
                .create();
        pendingDialog = dialog;
        dialog.setOnDismissListener(done -> {
            dialogOpen = false;
            // Cleared only if it still points at this dialog, so a newer dialog is not forgotten.
            if (pendingDialog == dialog) pendingDialog = null;
        });
        dialog.show();
        // The click handler is attached after show() and runs all checks below itself.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(view -> {
            // A disabled button means a check is still running on the worker, so repeat clicks are
            // ignored.
            if (!button.isEnabled() || (opening != null && !opening.matches(
                    host.config, host.privateMode, host.engineEpoch))) return;
            // The lockout is checked again, since failures during this dialog may have set it.
            long retryAt = prefs.getLong("retry_at", 0);
            if (System.currentTimeMillis() < retryAt) {
                host.toast("尝试次数较多，请稍后再输入密码");
                return;
            }
            String first = pin.getText().toString();
            // Exactly four ASCII digits; in create mode both entries must be equal.
            if (!first.matches("[0-9]{4}") || (create && !first.equals(confirm.getText().toString()))) {
                host.toast(create ? "请输入两次相同的 4 位数字密码" : "请输入 4 位数字密码");
                return;
            }
            button.setEnabled(false);
            host.worker.execute(() -> {
                try {
                    byte[] salt;
                    byte[] hash;
                    boolean valid;
                    if (create) {
                        // A new random 16-byte salt is made; nothing is stored until the result is
                        // accepted back on the UI thread.
                        salt = new byte[16];
                        new SecureRandom().nextBytes(salt);
                        hash = PrivacyPin.derive(first, salt);
                        valid = true;
                    } else {
                        // Stored values were written with NO_WRAP; decoding errors go to the catch
                        // below.
                        salt = Base64.decode(prefs.getString("salt", ""), Base64.DEFAULT);
                        hash = Base64.decode(prefs.getString("hash", ""), Base64.DEFAULT);
                        valid = PrivacyPin.matches(first, salt, hash);
                    }
                    // Effectively final copies for the posted lambda.
                    boolean accepted = valid;
                    byte[] createdSalt = salt;
                    byte[] createdHash = hash;
                    host.ui.post(() -> {
                        if ((opening != null && !opening.matches(
                                host.config, host.privateMode, host.engineEpoch))) {
                            dialog.dismiss();
                            return;
                        }
                        if (host.isFinishing() || host.isDestroyed() || !dialog.isShowing()) return;
                        button.setEnabled(true);
                        if (!host.foreground) {
                            // The activity is no longer in the foreground: drop the dialog
                            // instead of switching space.
                            dialog.dismiss();
                            return;
                        }
                        if (!accepted) {
                            // Failures before the fifth reset retry_at to 0; the fifth and each
                            // later one set a 30 s lockout. For example, failures 4 gives 0, and 5
                            // gives now + 30000. The counter is kept until a PIN is accepted.
                            int failures = prefs.getInt("failures", 0) + 1;
                            prefs.edit().putInt("failures", failures).putLong("retry_at", failures >= 5
                                            ? System.currentTimeMillis() + 30_000 : 0)
                                    .apply();
                            pin.setText("");
                            host.toast("密码错误，请重新输入");
                        } else {
                            // A correct PIN clears the failure count and lockout; the salt and
                            // hash are written only when the PIN is first created.
                            SharedPreferences.Editor edit = prefs.edit().remove("failures")
                                    .remove("retry_at");
                            if (create) edit.putString("salt", Base64.encodeToString(createdSalt,
                                    Base64.NO_WRAP)).putString("hash",
                                    Base64.encodeToString(createdHash, Base64.NO_WRAP));
                            edit.apply();
                            dialog.dismiss();
                            switchSpace(host, true);
                        }
                    });
                } catch (Exception error) {
                    // Nothing is stored on error; the button is re-enabled only if the dialog is
                    // still showing and the snapshot still matches.
                    host.ui.post(() -> {
                        if (!dialog.isShowing() || (opening != null && !opening.matches(
                                host.config, host.privateMode, host.engineEpoch))) return;
                        button.setEnabled(true);
                        host.toast("隐私密码验证失败，请重试");
                    });
                }
            });
        });
    }

    private static EditText input(MainActivity host, String hint) {
        EditText edit = new EditText(host);
        edit.setHint(hint);
        edit.setTextColor(0xFFF5F5F7);
        edit.setHintTextColor(0x80EBEBF5);
        edit.setTextSize(15);
        // Numeric password input hides the digits; the length filter caps typing at four.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        edit.setSingleLine(true);
        edit.setPadding(host.dp(14), host.dp(11), host.dp(14), host.dp(11));
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(host.dp(14));
        box.setColor(0x20FFFFFF);
        box.setStroke(Math.max(1, host.dp(1)), 0x33FFFFFF);
        edit.setBackground(box);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = host.dp(10);
        edit.setLayoutParams(params);
        return edit;
    }

    /**
     * Order matters: markers are aborted and playback history saved before engines close, and the
     * activity is recreated last.
     */
    static void switchSpace(MainActivity host, boolean enableRequested) {
        if (host.markerHost != null) host.markerHost.abort();
        host.savePlaybackHistory(true);
        // On TV, host.generation is bumped and cloud sync, the web server, casting and phone
        // config are stopped before the engines close.
        if (host.isTvDevice()) {
            // Mark the transition and stop TV-side services before the engines are closed.
            host.switchingPrivacy = true;
            host.generation++;
            CloudSyncDialog.cancel(host);
            host.stopWeb();
            host.stopCastService();
            if (host.phoneConfig != null) {
                host.phoneConfig.close();
                if (host.phoneConfig.dialog != null) host.phoneConfig.dialog.dismiss();
            }
        }
        host.cancelPageRequests();
        host.closeEngines();
        host.ui.removeCallbacks(host.learnPendingTitles);
        host.pendingTitles.clear();
        host.phonetic = null;
        // Set after engines close and before recreate(), so the recreated activity reads the new
        // mode.
        active = enableRequested;
        // Leaving the private space forgets the skip and marker records it kept.
        if (!enableRequested) {
            // Leaving the private space forgets its skip and marker records; entering keeps them.
            VideoSkipStore.clearPrivateRecords();
            VideoMarkerRepository.clearPrivate();
        }
        // Set on every device here, not only TV, because recreate() follows.
        host.switchingPrivacy = true;
        // Resets the mobile tab and search session so the recreated UI starts fresh.
        MobileShell.activeTab = 0;
        MobileShell.clearSearchSession();
        host.recreate();
    }
}
