/*
 * Drives the settings screens on phone and TV through Robolectric, clicking entries by text or tag
 * and checking the results in SharedPreferences, files, toasts and dialogs. phoneSettings and
 * tvSettings open settings for each layout; answer completes a file picker the app started, after
 * checking its request code; dialogText gathers the text of the latest dialog so its wording can
 * be matched; png supplies a small real image. The tests cover appearance changes that recreate
 * the activity, a wallpaper from a picked file or a URL, writing and restoring a backup and
 * refusing another file, the log viewer, and the clear and reset actions.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings on phone and TV: appearance and playback, wallpaper, backup and restore, logs and housekeeping. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Holds the picked image and the backup files; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static MainActivity phoneSettings() {
        // Launches the non-TV layout and clicks the nav-settings tag to reach the settings tab.
        MainActivity phone = Start.launch(false);
        Loopback.click(phone, "nav-settings");
        return phone;
    }

    private static MainActivity tvSettings() {
        MainActivity activity = Start.launch(true);
        // A dialog left open by the launch, if any, is dismissed so it cannot cover the settings
        // screen.
        Dialog importDialog = ShadowDialog.getLatestDialog();
        if (importDialog != null) importDialog.dismiss();
        // HomeDock's and the mine page's settings entry.
        activity.open(new MainActivity.Screen(activity::settings), true);
        // Idling the main looper lets pending main-thread work from open() run, so the settings
        // views exist before the test clicks them.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /** The picker the code started for this request, answered with the file as a user would pick it. */
    private static void answer(MainActivity activity, int request, File file) {
        // Takes the next intent started for a result, so each answer call pairs with one picker
        // launch, in order.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        // The file is handed back as a file Uri with RESULT_OK, the way a user's pick would reach
        // the activity.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(android.view.View view, StringBuilder out) {
        // Depth-first: a view's own text comes before its children's, one line each; Buttons and
        // EditTexts count too, since they extend TextView.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
    }

    private static byte[] png() {
        // A 64×36 ARGB bitmap compressed to PNG gives decodable image bytes, used both for the
        // picked file and for the served wallpaper.
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void phoneAndTvSettingsPersistAndTakeEffect() throws Exception {
        MainActivity phone = phoneSettings();
        Loopback.click(phone, "外观");
        // The toggle must update both the activity field and the stored preference at once.
        Loopback.click(phone, "减少动态效果");
        assertTrue(phone.reduced && phone.prefs.getBoolean("reduced", false));
        // Read before the scale change so the recreated activity's density can be compared with
        // it.
        float before = phone.getResources().getDisplayMetrics().density;
        Loopback.click(phone, "放大 110%");
        // A scale change recreates the activity; waiting for a different activeActivity makes sure
        // the new one exists before its density is read.
        Loopback.waitFor(() -> MainActivity.activeActivity != null && MainActivity.activeActivity != phone);
        assertEquals(110, phone.prefs.getInt("ui_scale_percent", 100));
        assertTrue(MainActivity.activeActivity.getResources().getDisplayMetrics().density > before);

        MainActivity tv = tvSettings();
        // On TV, entries are clicked by their setting-<key> tags; prefer_aac is read with a false
        // default, so one click has to store true.
        Loopback.click(tv, "setting-prefer_aac");
        assertTrue(tv.prefs.getBoolean("prefer_aac", false));
        // The search timeout entry is clicked only after the settings-content entry.
        Loopback.click(tv, "settings-content");
        Loopback.click(tv, "setting-search_timeout");
        Loopback.click(tv, "30 秒");
        // The read default of 20 makes the assertion fail if 30 was never stored.
        assertEquals(30, tv.prefs.getInt("search_timeout", 20));
    }

    @Test
    public void aPickedImageOrAnImageAddressBecomesTheWallpaper() throws Exception {
        MainActivity phone = phoneSettings();
        Loopback.click(phone, "外观");
        Loopback.click(phone, "相册选图…");
        File image = temp.newFile("picked.png");
        Files.write(image.toPath(), png());
        // answer asserts that the gallery picker was started with request code 44.
        answer(phone, 44, image);
        // Waited for rather than asserted at once, because the toast only appears after the picked
        // image has been handled.
        Loopback.waitFor(() -> "壁纸已更新".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(phone.getFilesDir(), "wallpaper.jpg");
        // The PNG is stored as wallpaper.jpg in the files directory, and the enabled flag is set
        // with it.
        assertTrue(saved.length() > 0 && phone.prefs.getBoolean("wallpaper_enabled", false));

        // The file and the flag are reset so the TV half can only pass on a newly written
        // wallpaper.
        saved.delete();
        MainActivity tv = tvSettings();
        tv.prefs.edit().putBoolean("wallpaper_enabled", false).apply();
        // Start.updateHost serves the image, giving the TV an HTTP address to import from.
        Start.updateHost.files.put("/wall.png", png());
        Loopback.click(tv, "settings-appearance");
        Loopback.click(tv, "settings-wallpaper");
        Loopback.click(tv, "wallpaper-url");
        // The first EditText in the latest dialog is the address field.
        EditText field = Loopback.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        field.setText(Start.updateHost.url("/wall.png"));
        Loopback.click(tv, "导入");
        Loopback.waitFor(() -> tv.prefs.getBoolean("wallpaper_enabled", false));
        assertTrue(new File(tv.getFilesDir(), "wallpaper.jpg").length() > 0);
    }

    @Test
    public void aBackupRestoresTheSettingsAndAnyOtherFileIsRefused() throws Exception {
        MainActivity tv = tvSettings();
        // prefer_aac is switched on first so the backup carries a value that differs from its
        // default.
        Loopback.click(tv, "setting-prefer_aac");
        Loopback.click(tv, "settings-backup-page");
        File backup = temp.newFile("MarcoMovie-backup.json");
        Loopback.click(tv, "settings-backup");
        answer(tv, 45, backup);
        Loopback.waitFor(() -> "备份已保存".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject written = new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        // The backup is JSON whose settings object holds the preference values.
        assertTrue(written.getJSONObject("settings").getBoolean("prefer_aac"));

        // Cleared so only the restore can set it back to true.
        tv.prefs.edit().putBoolean("prefer_aac", false).apply();
        Loopback.click(tv, "settings-restore");
        answer(tv, 46, backup);
        // A restore asks for confirmation before it applies anything, so the test waits for that
        // dialog.
        Loopback.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && dialogText().contains("还原备份？"));
        Loopback.click(tv, "还原");
        assertTrue(tv.prefs.getBoolean("prefer_aac", false));

        File other = temp.newFile("other.json");
        // Valid JSON, but not shaped like the written backup, so the restore must end in the error
        // dialog instead of the confirmation.
        Files.write(other.toPath(), "{\"name\":\"not a backup\"}".getBytes(StandardCharsets.UTF_8));
        Loopback.click(tv, "settings-restore");
        answer(tv, 46, other);
        Loopback.waitFor(() -> dialogText().contains("文件无法处理。请检查文件格式与可用存储空间。"));
    }

    @Test
    public void theLogShowsWhatTheAppLoggedAndHousekeepingClearsAndResets() throws Exception {
        MainActivity tv = tvSettings();
        // The automatic update check at start found no feed and logged it.
        Loopback.waitFor(() -> AppLog.dump().contains("W/UpdateManager: Check failed"));
        Loopback.click(tv, "settings-backup-page");
        Loopback.click(tv, "settings-logs");
        // The log viewer shows the same entries AppLog.dump() returns.
        assertTrue(dialogText().contains("W/UpdateManager: Check failed"));
        Loopback.click(tv, "清空记录");
        assertEquals("", AppLog.dump());

        Loopback.click(tv, "settings-clear-images");
        // Clearing images confirms at once with a toast, while the history reset below needs a
        // confirmation and is waited for.
        assertEquals("已清除首页缓存", ShadowToast.getTextOfLatestToast());
        Loopback.click(tv, "settings-reset-history");
        Loopback.click(tv, "确定");
        Loopback.waitFor(() -> "已重置观看历史".equals(ShadowToast.getTextOfLatestToast()));

        // Values on both sides of the reset: appearance and playback keys must be removed, while
        // the webdav_user value must survive.
        tv.prefs.edit().putBoolean("prefer_aac", true).putInt("ui_scale_percent", 120).putString("webdav_user", "kept").apply();
        Loopback.click(tv, "settings-reset");
        Loopback.click(tv, "确定");
        assertFalse(tv.prefs.contains("prefer_aac") || tv.prefs.contains("ui_scale_percent"));
        assertEquals("kept", tv.prefs.getString("webdav_user", ""));
        // A full reset also recreates the activity.
        Loopback.waitFor(() -> MainActivity.activeActivity != tv);
        assertNotSame(tv, MainActivity.activeActivity);
    }
}
