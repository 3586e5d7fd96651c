/*
 * Drives the update flow end to end under Robolectric. Start.installUpdates sends the manager's
 * HTTPS fetches to a shared loopback server, and that server's files map decides what each address
 * answers. Each test publishes a feed from feed() and, where a download must verify, fakes the
 * parsed archive with archive(). It then launches MainActivity, waits on UpdateManager's busy and
 * available fields, and checks its message, the status text, toasts and the install intent.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The app update: the check at start and in settings, the update page, download, verification and install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String FEED = "/mirror.example/movie/updates/android-mobile.json";
    private static final String APK = "/mirror.example/movie/MarcoMovie-1.1.0-android-mobile.apk";
    /**
     * The download test expects the page to show these as • bullets under a ▎ 问题修复与优化 heading and
     * to leave out the SHA-256 line.
     */
    private static final String NOTES = "## 1.1.0\n- 修复：观看历史偶发丢失\n- 新增 WebDAV 同步冲突合并\n- 首页海报加载更快\n### 文件校验\n- SHA-256: abc";
    /**
     * Bytes served at APK; feed() publishes their SHA-256 and length, and the install test reads
     * them back through the installer intent.
     */
    private final byte[] apk = "a stand-in update package of 1.1.0".getBytes(StandardCharsets.UTF_8);

    /**
     * updateHost is static and outlives each test, so its files are cleared here; the first test
     * relies on this for its failing start check.
     */
    @Before
    public void hosts() throws Exception {
        Start.installUpdates();
        Start.updateHost.files.clear();
    }

    private byte[] feed() throws Exception {
        StringBuilder hex = new StringBuilder();
        // b & 255 turns each byte into 0 to 255, so byte -1 prints as ff and every byte takes
        // exactly two lowercase digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b & 255));
        // versionCode 2 and versionName 1.1.0 agree with what archive() reports for the downloaded
        // file.
        return new JSONObject().put("schema", 1).put("platform", "android-mobile").put("versionCode", 2)
                .put("versionName", "1.1.0").put("minSdk", 23).put("size", apk.length).put("prerelease", false)
                .put("url", "https://mirror.example/movie/MarcoMovie-1.1.0-android-mobile.apk")
                .put("githubUrl", "https://github.com/example-owner/MarcoMovie/releases/download/v1.1.0/MarcoMovie-1.1.0-android-mobile.apk")
                .put("sha256", hex.toString()).put("notes", NOTES).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** What the platform's package parser reads from the downloaded archive. */
    private static void archive(String signer, String edition) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The installed app's own signature; a download signed by anything other than 0a0b0c is
        // the case the last test expects to be rejected.
        packages.getInternalMutablePackageInfo("com.galnelix.marcomovie").signatures = new Signature[]{new Signature("0a0b0c")};
        packages.setCanRequestPackageInstalls(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.galnelix.marcomovie";
        info.versionCode = 2;
        info.versionName = "1.1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 23;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.galnelix.marcomovie.EDITION", edition);
        info.signatures = new Signature[]{new Signature(signer)};
        // Registered under both release.part and release.apk, so parsing the file under either
        // name yields this info.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");
        for (String name : new String[]{"release.part", "release.apk"})
            packages.setPackageArchiveInfo(new File(folder, name).getAbsolutePath(), info);
    }

    private static String status(MainActivity activity) {
        return ((TextView) Loopback.find(activity, "update-status")).getText().toString();
    }

    @Test
    public void theStartChecksTheStableChannelAndTheSettingsCheckFindsTheRelease() throws Exception {
        MainActivity activity = Start.launch(false);
        UpdateManager updates = UpdateManager.get(activity);
        Loopback.waitFor(() -> !updates.busy);
        // No feed is published yet: the automatic check at start fails with the code's own message.
        assertEquals("stable", updates.channel());
        assertEquals("检查或下载失败，请检查网络后重试；现有版本仍可使用", updates.message);

        // Publishing only now means only the check started from settings can find the release.
        Start.updateHost.files.put(FEED, feed());
        Loopback.click(activity, "nav-settings");
        Loopback.click(activity, "关于与更新");
        Loopback.click(activity, "检查软件更新");
        Loopback.click(activity, "update-check");
        Loopback.waitFor(() -> !updates.busy && updates.available != null);
        assertTrue(status(activity).contains("发现新版 1.1.0"));
        // consumeNotice tells the listener once about the release found.
        assertEquals("发现新版本，可在设置的软件更新中查看", ShadowToast.getTextOfLatestToast());
        assertFalse(updates.consumeNotice());
    }

    @Test
    public void theUpdatePageDownloadsVerifiesAndHandsThePackageToTheInstaller() throws Exception {
        // Both are published before launch, so the start check already finds the release.
        Start.updateHost.files.put(FEED, feed());
        Start.updateHost.files.put(APK, apk);
        // Same signer as the installed app, so the download passes the checks asserted below.
        archive("0a0b0c", "mobile");
        MainActivity activity = Start.launch(false);
        UpdateManager updates = UpdateManager.get(activity);
        Loopback.waitFor(() -> !updates.busy && updates.available != null);
        activity.open(new MainActivity.Screen(() -> new UpdateScreen(activity).show()), true);
        String notes = ((TextView) Loopback.find(activity, "update-notes")).getText().toString();
        assertTrue(notes, notes.contains("▎ 问题修复与优化") && notes.contains("• 修复：观看历史偶发丢失"));
        assertFalse(notes, notes.contains("SHA-256"));

        // With a release found, the same control starts the download.
        Loopback.click(activity, "update-check");
        Loopback.waitFor(() -> !updates.busy);
        assertTrue(updates.message, updates.ready());
        assertTrue(status(activity).contains("新版已下载并校验"));

        // After a verified download the control leads to a confirmation, and only 继续安装 starts the
        // installer.
        Loopback.click(activity, "update-check");
        Loopback.click(activity, "继续安装");
        Loopback.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UpdateScreen.INSTALL, started.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.getAction());
        // Reading the intent's content URI gives back exactly the served bytes, so the package
        // reaches the installer unchanged.
        try (InputStream in = activity.getContentResolver().openInputStream(started.intent.getData())) {
            assertTrue(Arrays.equals(apk, in.readAllBytes()));
        }
        // Returns from the installer as cancelled; the status then says the current version stays.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(status(activity).contains("已返回应用；若取消安装，原版本继续保留"));
    }

    @Test
    public void aPackageFromAnotherSignerIsNotKept() throws Exception {
        Start.updateHost.files.put(FEED, feed());
        Start.updateHost.files.put(APK, apk);
        // Signer 0d0e0f differs from the app's 0a0b0c.
        archive("0d0e0f", "mobile");
        MainActivity activity = Start.launch(false);
        UpdateManager updates = UpdateManager.get(activity);
        Loopback.waitFor(() -> !updates.busy && updates.available != null);
        updates.download();
        Loopback.waitFor(() -> !updates.busy);
        assertEquals("下载或校验失败，未安装。请重试或从官方发布页下载", updates.message);
        assertFalse(updates.ready());
        // The rejected file is removed, not only reported as not ready.
        assertFalse(updates.apk().exists());
    }
}
