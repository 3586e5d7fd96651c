/*
 * Checks a release feed for a newer build of the installed app, downloads its APK with resume
 * support, and verifies it before offering it for install. A single process-wide instance runs at
 * most one check or download at a time on a single-thread worker, guarded by the busy flag under
 * the object lock. Status lives in volatile fields (message, percent, available) that the UI
 * reads, and each change posts the registered listener on the main thread. check reads the feed
 * through readRelease, then either clears the offer or stores it and may call downloadFile, which
 * runs transfer per URL and then verifyApk before renaming the partial file. SharedPreferences
 * keep channel, mode, metadata, the verified digest and resume state across restarts, and cancel
 * sets a flag that every loop polls.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateManager {
    /**
     * Created lazily inside the static synchronized get and holding the application context, so
     * every caller in the process shares one busy flag and one worker.
     */
    private static UpdateManager instance;

    static final class Release extends UpdateRelease {
        Release(JSONObject json, String expectedChannel, boolean mobileEdition) throws Exception {
            super(json, expectedChannel, mobileEdition);
        }
    }

    /**
     * Opens a connection for a URL starting at a byte offset; the private constructor wires in the
     * static open, and the three-argument constructor lets the caller supply another.
     */
    interface Connector { HttpURLConnection open(String url, long offset) throws Exception; }

    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    final Context context;
    final SharedPreferences prefs;
    final Connector connector;
    private Runnable listener;
    volatile String message = "尚未检查更新";
    /**
     * Stays at -1 when no percentage is known; the worker's finally block always resets it to -1.
     */
    volatile int percent = -1;
    /**
     * Set only inside the synchronized check and download, and cleared by the worker's finally
     * block, so a second request is ignored while work runs.
     */
    volatile boolean busy;
    private volatile boolean cancel;
    /**
     * The connection currently reading, kept so cancel can disconnect it from another thread;
     * transfer and readFeed clear it before disconnecting.
     */
    private volatile HttpURLConnection activeConnection;
    volatile Release available;
    /**
     * Release code already reported by consumeNotice; it is not persisted, so it starts at zero in
     * each process.
     */
    private long noticedCode;

    static synchronized UpdateManager get(Context context) {
        if (instance == null) instance = new UpdateManager(context.getApplicationContext());
        return instance;
    }

    /**
     * Compares the installed versionCode with the one recorded last time. With a stored 41 and a
     * current 42, an update was installed, so the old APK and its digest are discarded. If
     * pending_code is still set without a version change, the install did not finish. On first run
     * the default equals current, so neither branch runs.
     */
    UpdateManager(Context context, SharedPreferences prefs, Connector connector) {
        this.context = context;
        this.prefs = prefs;
        this.connector = connector;
        int current = installedCode(context);
        if (current > prefs.getInt("installed_code", current)) {
            prefs.edit().putString("result", "已升级至 " + installedVersion(context) + "。" + bridgeNote())
                .remove("download_sha").remove("pending_code").apply();
            apk().delete();
        } else if (prefs.contains("pending_code")) {
            prefs.edit().putString("result", "上次安装未完成，当前版本仍可使用。可重新选择安装。").remove("pending_code").apply();
        }
        prefs.edit().putInt("installed_code", current).apply();
        // Restores the cached offer; missing or unparsable metadata throws and leaves available
        // null.
        try { available = new Release(new JSONObject(prefs.getString("metadata", "")), channel(), mobileEdition()); }
        catch (Exception ignored) {}
        // Drops a cached release that is no longer newer than the installed build or that needs a
        // higher SDK than this device has.
        if (available != null && (available.code <= current || available.minSdk > Build.VERSION.SDK_INT)) available = null;
        message = prefs.getString("result", "尚未检查更新");
    }

    boolean cancelled() { return cancel; }
    void resetCancellation() { cancel = false; }

    private UpdateManager(Context context) {
        this(context, context.getSharedPreferences("updates", 0), UpdateManager::open);
    }

    /**
     * Falls back to Integer.MAX_VALUE, so release-code comparisons such as those in ready,
     * consumeNotice and download treat no release as newer.
     */
    static int installedCode(Context context) {
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; }
        catch (Exception ignored) { return Integer.MAX_VALUE; }
    }
    private boolean mobileEdition() { return mobileEdition(context); }
    /**
     * Reads the edition string from the manifest metadata; a missing package becomes an
     * IllegalStateException rather than a default edition.
     */
    private static boolean mobileEdition(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metadata = applicationInfo.metaData;
            return UpdatePolicy.mobileEdition(metadata == null ? null
                : metadata.getString("com.galnelix.marcomovie.EDITION"));
        } catch (PackageManager.NameNotFoundException failure) {
            throw new IllegalStateException("无法识别安装版本", failure);
        }
    }
    String channel() { return prefs.getString("channel", "preview"); }
    String mode() { return prefs.getString("mode", "notify"); }
    static String installedVersion(Context context) {
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception ignored) { return "未知"; }
    }
    String bridgeNote() { return "配置、收藏与观看记录保留在本机。"; }

    synchronized void listen(Runnable listener) { this.listener = listener; }
    /**
     * Reads the listener under the lock on the main thread, so listen may replace it from any
     * thread; a null listener makes the post a no-op.
     */
    private void changed() { main.post(() -> { Runnable current; synchronized (this) { current = listener; } if (current != null) current.run(); }); }
    /**
     * Calls mkdirs on every access so the folder exists even after the system clears the cache.
     */
    File folder() { File directory = new File(context.getCacheDir(), "updates"); directory.mkdirs(); return directory; }
    File apk() { return new File(folder(), "release.apk"); }
    /**
     * True only when the offer is newer, the APK has exactly the release size, and the digest
     * recorded after verification matches. available is read once into a local so all checks see
     * the same release.
     */
    boolean ready() {
        Release release = available;
        return release != null && release.code > installedCode(context) && apk().isFile()
            && apk().length() == release.size
            && release.sha.equals(prefs.getString("download_sha", ""));
    }
    /**
     * Returns true once per release code per process. With available code 42 and noticedCode 0 it
     * returns true and stores 42, and later calls return false until a different code arrives.
     */
    boolean consumeNotice() {
        Release release = available;
        if (release == null || release.code <= installedCode(context) || noticedCode == release.code
                || "off".equals(mode())) return false;
        noticedCode = release.code;
        return true;
    }
    /**
     * Unknown values are ignored; switching to off also raises the cancel flag so running work
     * stops.
     */
    void setMode(String mode) {
        if (!java.util.Arrays.asList("notify", "download", "off").contains(mode)) return;
        prefs.edit().putString("mode", mode).apply();
        if ("off".equals(mode)) cancel = true;
        changed();
    }
    /**
     * Refused while busy, so the worker cannot be writing files this method deletes. Clearing
     * last_attempt lets automatic check again immediately on the new channel.
     */
    synchronized boolean setChannel(String requested) {
        if (busy || !java.util.Arrays.asList("stable", "preview").contains(requested)) return false;
        prefs.edit().putString("channel", requested).remove("metadata")
            .remove("download_sha").remove("last_attempt").apply();
        available = null; apk().delete(); new File(folder(), "release.part").delete();
        prefs.edit().remove("partial_sha").apply();
        noticedCode = 0;
        message = "渠道已切换，请检查更新";
        changed();
        return true;
    }
    void automatic() {
        // 21,600,000 ms is six hours since the last attempt, whether or not that attempt
        // succeeded.
        if ("off".equals(mode()) || System.currentTimeMillis() - prefs.getLong("last_attempt", 0) < 21_600_000L) return;
        check(false);
    }
    synchronized void check(boolean manual) {
        if (busy) return;
        busy = true;
        cancel = false;
        message = "正在检查更新…";
        percent = -1;
        changed();
        // The channel is captured on the calling thread, so the worker checks the channel in
        // effect when the request was made.
        String channel = channel();
        // Recorded before the network work starts, so a failed check still counts toward the
        // six-hour throttle.
        prefs.edit().putLong("last_attempt", System.currentTimeMillis()).apply();
        worker.execute(() -> {
            try {
                JSONObject metadata = readRelease(channel);
                Release release = new Release(metadata, channel, mobileEdition());
                // Polled after the feed read so a cancel during parsing does not publish an offer.
                if (cancel) throw new InterruptedIOException();
                if (!UpdatePolicy.newer(release.code, installedCode(context))) {
                    clearOffer();
                    message = "当前渠道暂无更高版本（本机 " + installedVersion(context) + "）";
                } else if (release.minSdk > Build.VERSION.SDK_INT) {
                    clearOffer();
                    message = "发现新版，但其系统版本要求不适合本机，已停止下载";
                } else {
                    available = release;
                    message = "发现新版 " + release.version;
                    prefs.edit().putString("metadata", metadata.toString()).apply();
                    // Auto-download runs only in download mode and only when no verified APK is
                    // already present; its errors reach the same catch blocks as the check.
                    if ("download".equals(mode()) && !ready()) downloadFile(release);
                }
            }
            catch (InterruptedIOException cancelled) { message = cancel
                ? "已取消，当前版本不受影响" : "网络连接超时；若已有下载进度，再次下载可继续"; }
            catch (Exception failure) {
                message = "检查或下载失败，请检查网络后重试；现有版本仍可使用";
                AppLog.w("UpdateManager", "Check failed", failure);
            }
            finally { busy = false; percent = -1; changed(); }
        });
    }
    /**
     * Uses the same guards as the constructor's cached offer; available is read once so the worker
     * downloads the release that passed them.
     */
    synchronized void download() {
        Release release = available;
        if (busy || release == null || release.minSdk > Build.VERSION.SDK_INT
                || release.code <= installedCode(context)) return;
        busy = true;
        cancel = false;
        worker.execute(() -> {
            try { downloadFile(release); }
            catch (InterruptedIOException cancelled) {
                message = cancel ? "下载已取消" : "下载超时，已保留进度，可再次下载继续";
            }
            catch (Exception failure) {
                message = "下载或校验失败，未安装。请重试或从官方发布页下载";
                AppLog.w("UpdateManager", "Download failed", failure);
            }
            finally { busy = false; percent = -1; changed(); }
        });
    }
    private void clearOffer() {
        available = null;
        prefs.edit().remove("metadata").remove("download_sha").apply();
        apk().delete();
    }
    /**
     * Disconnect runs on a separate thread so the caller does not block on network teardown; the
     * worker then fails out of its read and sees the flag.
     */
    void cancel() { cancel = true; HttpURLConnection current = activeConnection; if (current != null) workerCancel(current); message = "正在取消…"; changed(); }
    private void workerCancel(HttpURLConnection connection) { new Thread(connection::disconnect, "MarcoMovie-cancel-update").start(); }

    private void downloadFile(Release release) throws Exception {
        // Requires free space for the APK plus 16 MiB (16L << 20 = 16,777,216 bytes) of margin.
        if (folder().getUsableSpace() < release.size + (16L << 20)) throw new IOException("space");
        File part = new File(folder(), "release.part");
        // A partial file is resumed only if it belongs to this release's digest and is not longer
        // than the release; otherwise it is restarted.
        if (!release.sha.equals(prefs.getString("partial_sha", "")) || part.length() > release.size) {
            part.delete(); prefs.edit().putString("partial_sha", release.sha).apply();
        }
        // Starts progress from what is already on disk; 30 MB of a 60 MB release shows 50.
        percent = (int) ((part.length() * 100) / release.size);
        boolean verified = false;
        Exception last = null;
        try {
            // Each URL gets up to two transfers while the file is incomplete; an error mentioning
            // 404 moves to the next URL. A complete file that fails verification is deleted, and
            // the next URL starts fresh.
            for (String url : release.downloads) {
                int attempts = 0;
                while (attempts < 2 && part.length() < release.size) {
                    if (cancel) throw new InterruptedIOException();
                    message = (url.startsWith("https://mirror.example/movie/")
                        ? "正在从镜像站下载 " : "正在从 GitHub 下载 ") + release.version;
                    changed();
                    try { transfer(release, part, url); last = null; attempts++; }
                    catch (IOException failure) {
                        last = failure;
                        if (cancel) throw new InterruptedIOException();
                        if (failure.getMessage() != null && failure.getMessage().contains("404")) break;
                        attempts++;
                    }
                }
                if (part.length() == release.size) {
                    try { verifyApk(context, part, release); verified = true; break; }
                    catch (Exception invalid) { last = invalid; if (!part.delete()) throw new IOException("discard invalid APK", invalid); }
                }
            }
            // With no verified file, the last recorded error is rethrown, or short download when
            // none was recorded.
            if (!verified) {
                Exception failed = last;
                if (failed != null) throw failed;
                throw new IOException("short download");
            }
            if (cancel) throw new InterruptedIOException();
            // An existing APK is removed first because renameTo can fail when the target exists.
            if (apk().exists() && !apk().delete()) throw new IOException("replace");
            if (!part.renameTo(apk())) throw new IOException("rename");
            // The digest is stored only after the rename, which is what ready requires before
            // offering installation.
            prefs.edit().putString("download_sha", release.sha).remove("partial_sha").apply();
            message = "新版已下载并校验，选择“安装已下载版本”继续";
        } catch (Throwable failure) {
            if (cancel) { part.delete(); prefs.edit().remove("partial_sha").apply(); }
            if (!cancel && part.exists()) message = "下载中断，已保留进度，可再次下载继续";
            throw failure;
        }
        if (cancel) { part.delete(); prefs.edit().remove("partial_sha").apply(); }
    }
    /**
     * Asks for the bytes after the existing length, but writes from whatever offset resumeOffset
     * derives from the status and Content-Range. A zero offset opens the file without append,
     * truncating it.
     */
    private void transfer(Release release, File part, String url) throws Exception {
        long existing = part.length();
        HttpURLConnection connection = connector.open(url, existing);
        activeConnection = connection;
        try {
            long expected = UpdatePolicy.resumeOffset(existing, connection.getResponseCode(),
                connection.getHeaderField("Content-Range"), release.size);
            long contentLength = connection.getContentLength();
            // A reported length must match the remaining bytes; for a 100-byte release resumed at
            // 40, Content-Length must be 60.
            if (contentLength > 0 && contentLength != release.size - expected) throw new IOException("size");
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part, expected > 0)) {
                byte[] buffer = new byte[32768]; long downloaded = expected; int reported = -1;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (cancel) throw new InterruptedIOException();
                    downloaded += read;
                    // Stops before writing a byte past the declared size, so the file never
                    // exceeds the release.
                    if (downloaded > release.size) throw new IOException("limit");
                    output.write(buffer, 0, read);
                    int next = (int) ((downloaded * 100) / release.size);
                    // Listeners are notified only when the integer percent changes, at most about
                    // 101 posts per download.
                    if (next != reported) { percent = next; changed(); reported = next; }
                }
                if (downloaded != release.size) throw new IOException("short download");
            }
        } finally { activeConnection = null; connection.disconnect(); }
    }
    /**
     * After size and digest match, parses the archive and requires the same package name, the
     * release's version code and name, a code above the installed one, on API 24+ the release's
     * minSdk fitting this device, the same edition, and a non-empty signer set equal to the
     * installed one.
     */
    static void verifyApk(Context context, File file, Release release) throws Exception {
        if (file.length() != release.size || !sha(file).equals(release.sha)) throw new IOException("digest");
        PackageManager packages = context.getPackageManager();
        // On API 28+ both the signing history and the legacy signature list are requested.
        @SuppressWarnings("deprecation")
        int signatureFlag = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(),
            signatureFlag | PackageManager.GET_META_DATA);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), signatureFlag);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
            || archive.versionCode != release.code
            || archive.versionCode <= installed.versionCode
            || !release.version.equals(archive.versionName) || archive.applicationInfo == null
            || (Build.VERSION.SDK_INT >= 24 && (archive.applicationInfo.minSdkVersion != release.minSdk
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)))
            throw new IOException("package identity or compatibility");
        Bundle metadata = archive.applicationInfo.metaData;
        String archiveEdition = metadata == null ? null
            : metadata.getString("com.galnelix.marcomovie.EDITION");
        if (UpdatePolicy.mobileEdition(archiveEdition) != mobileEdition(context))
            throw new IOException("安装包类型不匹配");
        Set<String> current = packageSignatures(installed);
        Set<String> candidate = packageSignatures(archive);
        if (current.isEmpty() || !current.equals(candidate)) throw new IOException("signer");
    }
    /**
     * On API 28+ uses the current signers when there are several, otherwise the full rotation
     * history, falling back to the legacy list if that is empty. A null PackageInfo yields an
     * empty set, which verifyApk rejects.
     */
    private static Set<String> packageSignatures(PackageInfo info) {
        if (info == null) return Collections.emptySet();
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            Set<String> signing = signatures(info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory());
            if (!signing.isEmpty()) return signing;
        }
        @SuppressWarnings("deprecation")
        Signature[] legacy = info.signatures;
        return signatures(legacy);
    }
    private static Set<String> signatures(Signature[] values) {
        Set<String> result = new HashSet<>();
        if (values != null) {
            for (Signature value : values) result.add(value.toCharsString());
        }
        return result;
    }
    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Masking with 255 keeps negative bytes from sign-extending, giving 64 lowercase hex
        // characters.
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }

    static HttpURLConnection open(String address) throws Exception { return open(address, 0); }
    /**
     * Follows up to six redirects by hand because automatic following is disabled, so each hop's
     * address passes transferUrl before any connection is made. 206 is accepted only when a range
     * was requested, and every connection not returned is disconnected.
     */
    private static HttpURLConnection open(String address, long offset) throws Exception {
        for (int redirects = 0; redirects < 6; redirects++) {
            if (!UpdatePolicy.transferUrl(address)) throw new IOException("untrusted host");
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(45_000);
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            connection.setRequestProperty("User-Agent", "MarcoMovie-Updater");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setUseCaches(false);
            int status;
            try {
                status = connection.getResponseCode();
            } catch (Exception failure) {
                connection.disconnect();
                throw failure;
            }
            if (status == 200 || (offset > 0 && status == 206)) return connection;
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                String next = connection.getHeaderField("Location");
                connection.disconnect();
                if (next == null) throw new IOException("redirect");
                // A relative Location is resolved against the current address before the next hop
                // is checked.
                address = new URI(address).resolve(next).toString();
            } else {
                connection.disconnect();
                throw new IOException("HTTP " + status);
            }
        }
        throw new IOException("redirect limit");
    }

    /**
     * Tries each feed in order and accepts one only if its JSON builds a Release for this channel
     * and edition; otherwise it moves on and finally throws the last error.
     */
    private JSONObject readRelease(String channel) throws Exception {
        Exception last = null;
        for (String candidate : UpdatePolicy.feeds(channel, mobileEdition())) {
            if (cancel) throw new InterruptedIOException();
            try {
                byte[] bytes = readFeed(candidate);
                JSONObject metadata = new JSONObject(new String(bytes, "UTF-8"));
                new Release(metadata, channel, mobileEdition());
                return metadata;
            } catch (Exception failure) {
                last = failure;
                if (cancel) throw new InterruptedIOException();
            }
        }
        throw last == null ? new IOException("no update source") : last;
    }

    private byte[] readFeed(String address) throws Exception {
        HttpURLConnection connection = connector.open(address, 0);
        activeConnection = connection;
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (cancel) throw new InterruptedIOException();
                // Caps the feed body at 32,768 bytes; the check runs before writing, so the buffer
                // never exceeds the cap.
                if (total + read > 32768) throw new IOException("feed limit");
                output.write(buffer, 0, read);
                total += read;
            }
            return output.toByteArray();
        } finally { activeConnection = null; connection.disconnect(); }
    }
}
