/*
 * Runs two-way merge sync of watch history, favorites and public subscription configs between this
 * device and either a WebDAV store or a LAN peer, and builds the dialogs that configure it.
 * Deletion and save hooks add entries to the "sync_tombstones" preference on the storage executor,
 * then ask RUNTIME for a debounced push. The sync runners run on SYNC_EXEC under the shared
 * IN_FLIGHT flag and pass merging to mergeSerial or mergeAndPersistLocal. Merged subscriptions go
 * to the on-disk config library; if the active config must change, the in-memory switch happens on
 * the UI thread while the worker waits on a latch. Static weak references track the open dialog
 * and the last exit-push Activity so cancel can close them without keeping an Activity alive.
 */
package com.galnelix.marcomovie;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 多端网络同步对话框。
 *
 * 本类封装双向合并同步：
 *  - WebDAV 自动/手动云同步对话框（含订阅源开关、隐私模式、保存/清除）；
 *  - 局域网设备点对点双向同步对话框；
 *  - 自动推送 / 退出推送 / 启动拉取 / 删除墓碑通知；
 *  - 公开订阅源采集、应用与本地历史↔订阅合并写入。
 *
 * 对话框与后台任务通过 WeakReference 引用宿主 Activity，避免泄漏。
 */
final class CloudSyncDialog {

    /**
     * Preference key for the history toggle. Every reader in this class treats a missing value as
     * true, so history is synced until the key is explicitly set to false.
     */
    static final String PREF_WEBDAV_SYNC_HISTORY = "webdav_sync_history";

    /** WebDAV 同步运行态（防抖调度、退避追踪与同步线程池）。 */
    static final CloudSync.SyncRuntime RUNTIME = new CloudSync.SyncRuntime();

    /** WebDAV 同步线程池：即 RUNTIME.syncExec。 */
    private static final ExecutorService SYNC_EXEC = RUNTIME.syncExec;
    /**
     * Handler on the main looper. It carries the posts that follow tombstone writes, the delayed
     * startup pull, and every debounce callback routed through MAIN_SCHEDULER, so all of these run
     * on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 主线程延迟调度适配（委托给 MAIN Handler），供 RUNTIME 的防抖调度使用。 */
    private static final CloudSync.DelayScheduler MAIN_SCHEDULER = new CloudSync.DelayScheduler() {
        // Adapts the main Handler to the DelayScheduler interface RUNTIME expects. removeCallbacks
        // only cancels a callback when it receives the same Runnable instance that was posted.
        @Override public void postDelayed(Runnable r, long delayMs) { MAIN.postDelayed(r, delayMs); }
        @Override public void removeCallbacks(Runnable r) { MAIN.removeCallbacks(r); }
    };

    /** 是否有一次合并同步正在执行（避免重复触发） */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);

    /**
     * Only the most recently shown dialog is tracked. show and showLanConnectDialog overwrite both
     * references, and cancel clears them together so the dialog and its owner stay paired.
     */
    private static WeakReference<AppDialog> activeDialogRef;
    private static WeakReference<MainActivity> activeDialogOwnerRef;
    /**
     * pushOnExit compares this reference by identity, so repeated calls for the same Activity
     * instance do nothing. Because it is weak, a collected Activity yields null and never blocks a
     * later Activity.
     */
    private static WeakReference<MainActivity> lastExitPushActivityRef;

    /**
     * With a null owner, RUNTIME gets null, and the owner check below is skipped, so any tracked
     * dialog is dismissed no matter which Activity opened it.
     */
    static void cancel() {
        cancel(null);
    }

    /**
     * Cancels this owner's pending debounced pushes first. The tracked dialog is then dismissed
     * only if it belongs to this owner, if its owner has been collected, or if no owner was given.
     */
    static void cancel(MainActivity owner) {
        RUNTIME.cancelOwned(owner);
        if (activeDialogRef != null) {
            MainActivity dialogOwner = activeDialogOwnerRef == null ? null : activeDialogOwnerRef.get();
            // Example: Activity A opened the dialog and Activity B calls cancel(B). dialogOwner is
            // A, so the method returns and leaves both references in place. If A had been
            // collected, dialogOwner would be null and the dialog would be dismissed.
            if (owner != null && dialogOwner != null && dialogOwner != owner) return;
            AppDialog dialog = activeDialogRef.get();
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    // dismiss can throw if the dialog's window is already gone. The exception is
                    // logged, and the references below are still cleared.
                    AppLog.w("CloudSync", "Failed to dismiss active CloudSyncDialog", e);
                }
            }
            // Cleared even when dismiss failed, so a later cancel does nothing until another
            // dialog is registered.
            activeDialogRef = null;
            activeDialogOwnerRef = null;
        }
    }

    private CloudSyncDialog() {
    }

    // ==========================================================
    //  状态判定与摘要
    // ==========================================================

    static boolean isConfigured(MainActivity act) {
        // Counts as configured as soon as the URL is non-blank after trimming. Username and
        // password are not checked here.
        if (act == null || act.prefs == null) return false;
        return !act.prefs.getString("webdav_url", "").trim().isEmpty();
    }

    static boolean isAutoEnabled(MainActivity act) {
        // Defaults to true, so automatic sync is active on a fresh install once a URL is saved.
        return act != null && act.prefs != null && act.prefs.getBoolean("webdav_auto", true);
    }

    static boolean isSyncSubscriptionsEnabled(MainActivity act) {
        return act != null && act.prefs != null && act.prefs.getBoolean("webdav_sync_subs", true);
    }

    /** WebDAV / 局域网同步观看历史开关；默认开启。 */
    static boolean isSyncHistoryEnabled(MainActivity act) {
        // Unlike the two checks above, this returns true when act or prefs is null, so missing
        // state counts as history being included.
        return act == null || act.prefs == null || act.prefs.getBoolean(PREF_WEBDAV_SYNC_HISTORY, true);
    }

    /**
     * Checks run in a fixed order: missing prefs, then private mode, then a missing URL. Only a
     * configured, non-private Activity gets the detailed mode and scope summary.
     */
    static String statusSummary(MainActivity act) {
        if (act == null || act.prefs == null) return "未配置";
        if (act.privateMode) return "隐私空间已隔离（不参与云同步）";
        if (!isConfigured(act)) return "支持坚果云 / Nextcloud / Alist / 群晖 WebDAV 与局域网互传";
        boolean auto = act.prefs.getBoolean("webdav_auto", true);
        boolean syncSubs = act.prefs.getBoolean("webdav_sync_subs", true);
        boolean syncHistory = act.prefs.getBoolean(PREF_WEBDAV_SYNC_HISTORY, true);
        long last = act.prefs.getLong("sync_last_time", 0L);
        String lastStatus = act.prefs.getString("sync_last_status", "");
        // Scope label from the two toggles. Both on gives the "includes subscriptions" label, and
        // subscriptions alone gives the "sources only" label. Whenever subscriptions are off, the
        // progress and favorites label is used, whatever the history toggle says.
        String scope = syncSubs && syncHistory
                ? " · 含订阅源"
                : (syncSubs ? " · 仅同步源" : " · 仅进度收藏");
        String base = (auto ? "自动云同步" : "手动云同步") + scope;
        if (last > 0L) {
            // A new SimpleDateFormat is built on each call because that class is not thread-safe.
            // It uses the default time zone, so a stored epoch value shows as something like
            // "03-14 21:05" followed by the last status in parentheses.
            String time = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(last));
            return base + " · 上次 " + time + (lastStatus.isEmpty() ? "" : " (" + lastStatus + ")");
        }
        // Used when no success time has been stored (default 0). The failure paths write only
        // sync_last_status, so a first failed sync shows the base text plus " · " plus the failure
        // message.
        return base + (lastStatus.isEmpty() ? "" : " · " + lastStatus);
    }

    // ==========================================================
    //  删除墓碑通知（在 MainActivity 删除历史/订阅时触发）
    // ==========================================================

    /** 记录历史删除墓碑（跨设备传播删除）。 */
    static void onHistoryDeleted(MainActivity act, String key) {
        // Empty keys are dropped, and private-mode deletions are never recorded, so they cannot
        // reach other devices.
        if (act == null || act.privateMode || act.prefs == null) return;
        if (key == null || key.isEmpty()) return;
        SharedPreferences prefs = act.prefs;
        // The deletion time is captured on the calling thread before queueing, so the tombstone
        // carries the moment of deletion rather than the moment the executor gets to it.
        long now = System.currentTimeMillis();
        // The read-modify-write of the tombstone string runs on the storage executor, off the main
        // thread, like every other tombstone writer in this class.
        WatchHistory.STORAGE_EXECUTOR.execute(() -> {
            try {
                String tombs = CloudSync.Tombstones.recordHistoryDelete(prefs.getString("sync_tombstones", ""), key, now);
                prefs.edit().putString("sync_tombstones", tombs).apply();
            } catch (Exception e) {
                AppLog.w("CloudSync", "Failed to persist history deletion tombstone", e);
            }
            // 墓碑写入后再回主线程触发自动同步
            MAIN.post(() -> scheduleAutoPush(act, true));
        });
    }

    /** 一键清空全部历史时记录墓碑。 */
    static void onHistoryCleared(MainActivity act, List<WatchHistory.Entry> cleared) {
        if (act == null || act.privateMode || act.prefs == null) return;
        if (cleared == null || cleared.isEmpty()) return;
        SharedPreferences prefs = act.prefs;
        // The list is copied because the caller's list could change between this call and the
        // moment the queued task reads it.
        List<WatchHistory.Entry> snapshot = new ArrayList<>(cleared);
        long now = System.currentTimeMillis();
        // The push is posted only after the write attempt, and it is posted even when the write
        // failed, so the following sync reads the new tombstones whenever they were saved.
        WatchHistory.STORAGE_EXECUTOR.execute(() -> {
            try {
                String tombs = CloudSync.Tombstones.recordHistoryClear(prefs.getString("sync_tombstones", ""), snapshot, now);
                prefs.edit().putString("sync_tombstones", tombs).apply();
            } catch (Exception e) {
                AppLog.w("CloudSync", "Failed to persist history clear tombstones", e);
            }
            MAIN.post(() -> scheduleAutoPush(act, true));
        });
    }

    /** 收藏 / 取消收藏同步墓碑。 */
    static void onFavoriteToggled(MainActivity act, String url, String title, boolean nowFav) {
        if (act == null || act.privateMode || act.prefs == null || url == null || title == null
                || url.isEmpty() || title.isEmpty()) return;
        SharedPreferences prefs = act.prefs;
        // Favorite tombstone key is the URL, a newline, then the title. Both must be non-empty, so
        // the same URL under two titles gives two separate keys.
        final String key = url + "\n" + title;
        final long at = System.currentTimeMillis();
        WatchHistory.STORAGE_EXECUTOR.execute(() -> {
            try {
                String tombs = CloudSync.Tombstones.recordFavoriteToggle(prefs.getString("sync_tombstones", ""), key, nowFav, at);
                prefs.edit().putString("sync_tombstones", tombs).apply();
            } catch (Exception e) {
                AppLog.w("CloudSync", "Failed to persist favorite tombstone", e);
            }
        });
        // Unlike the history hooks, the push is scheduled right away on the calling thread instead
        // of after the tombstone write completes.
        scheduleAutoPush(act, true);
    }

    /** 公开订阅源保存后记录订阅墓碑并触发防抖同步。 */
    static void onSubscriptionSaved(MainActivity act, String url, String raw) {
        if (act == null || act.privateMode || act.prefs == null) return;
        // 本地文件来源不参与多端同步
        if (ConfigLibrary.isLocalFileOrigin(url)) return;
        try {
            // The URL is kept only when Cms.isHttp accepts the trimmed value; otherwise it becomes
            // empty. If both the URL and the sanitized raw text end up empty, nothing is recorded.
            String normalizedUrl = url == null ? "" : (Cms.isHttp(url.trim()) ? url.trim() : "");
            String normalizedRaw = CloudSync.sanitizePublicRawConfig(raw);
            if (normalizedUrl.isEmpty() && normalizedRaw.isEmpty()) return;
            // Identity is computed from the same normalized pair that the collect and apply paths
            // use to match library entries. It is worked out before queueing, so a throwing
            // identity call is caught by the outer handler.
            String id = ConfigLibrary.identity(normalizedUrl, normalizedRaw);
            SharedPreferences prefs = act.prefs;
            WatchHistory.STORAGE_EXECUTOR.execute(() -> {
                try {
                    // An upsert takes no timestamp, unlike recordSubscriptionDelete, which
                    // receives the deletion time.
                    String tombs = CloudSync.Tombstones.recordSubscriptionUpsert(prefs.getString("sync_tombstones", ""), id);
                    prefs.edit().putString("sync_tombstones", tombs).apply();
                } catch (Exception e) {
                    AppLog.w("CloudSync", "Failed to persist subscription upsert", e);
                }
            });
            // The tombstone is recorded even when subscription sync is off; only the push depends
            // on the toggle.
            if (isSyncSubscriptionsEnabled(act)) scheduleAutoPush(act, true);
        } catch (Exception e) {
            AppLog.w("CloudSync", "onSubscriptionSaved failed", e);
        }
    }

    /**
     * Records a deletion tombstone for a library entry id. The push is scheduled immediately and
     * only when subscription sync is on, just as for saves.
     */
    static void onSubscriptionDeleted(MainActivity act, String id) {
        if (act == null || act.privateMode || act.prefs == null) return;
        if (id == null || id.isEmpty()) return;
        SharedPreferences prefs = act.prefs;
        long now = System.currentTimeMillis();
        WatchHistory.STORAGE_EXECUTOR.execute(() -> {
            try {
                String tombs = CloudSync.Tombstones.recordSubscriptionDelete(prefs.getString("sync_tombstones", ""), id, now);
                prefs.edit().putString("sync_tombstones", tombs).apply();
            } catch (Exception e) {
                AppLog.w("CloudSync", "Failed to persist subscription delete tombstone", e);
            }
        });
        if (isSyncSubscriptionsEnabled(act)) scheduleAutoPush(act, true);
    }

    // ==========================================================
    //  自动推送（防抖）
    // ==========================================================

    static void scheduleAutoPush(MainActivity act, boolean cloud) {
        // Does nothing unless a URL is configured and automatic sync is enabled. Manual mode
        // therefore never queues pushes from edits.
        if (act == null || act.isDestroyed() || act.isFinishing() || act.privateMode || act.prefs == null) return;
        if (!isConfigured(act) || !act.prefs.getBoolean("webdav_auto", true)) return;
        long now = System.currentTimeMillis();
        // The tracker computes the delay from the current time and the cloud flag. Because the
        // sync runners report attempt start, success and failure to the same tracker, earlier
        // results affect how long this push waits.
        long delay = RUNTIME.tracker.computeDelayMs(now, cloud);
        // 弱引用：不持有 Activity；scheduleOwned 绑定宿主便于按宿主取消
        WeakReference<MainActivity> ref = new WeakReference<>(act);
        // scheduleOwned ties the task to act, so cancel(owner) and pushOnExit can drop it. The
        // Runnable holds only the weak reference, so a queued push cannot keep the Activity alive.
        RUNTIME.scheduleOwned(act, MAIN_SCHEDULER, delay, () -> {
            MainActivity target = ref.get();
            if (target == null || target.isFinishing() || target.isDestroyed() || target.privateMode) return;
            // Runs as a silent sync with no follow-up action; the Activity is checked again
            // because it may have closed during the delay.
            runWebdavSync(target, true, null);
        });
    }

    // ==========================================================
    //  退出推送 + 启动拉取 + 局域网同步
    // ==========================================================

    /** Activity 退出前把本机进度 + 公开订阅源推到 WebDAV（仅配置自动同步时）。 */
    static synchronized void pushOnExit(MainActivity act) {
        if (act == null || act.privateMode || act.switchingPrivacy || act.prefs == null) return;
        // 同一 Activity 只触发一次退出推送
        if (lastExitPushActivityRef != null && lastExitPushActivityRef.get() == act) return;
        // Everything the background task needs is read here from the application context and the
        // "movie" preference file. The queued lambda then holds no reference to the Activity,
        // which may be finishing.
        Context appCtx = act.getApplicationContext() != null ? act.getApplicationContext() : act;
        SharedPreferences prefs = appCtx.getSharedPreferences("movie", Context.MODE_PRIVATE);
        String url = prefs.getString("webdav_url", "").trim();
        boolean auto = prefs.getBoolean("webdav_auto", true);
        if (url.isEmpty() || !auto) return;
        // The marker is set only after the URL and auto checks pass, so an Activity that returned
        // early above can still push on a later call.
        lastExitPushActivityRef = new WeakReference<>(act);
        // 退出推送本身即一次完整同步，取消该 Activity 名下尚未执行的防抖任务
        RUNTIME.cancelOwned(act);
        String user = prefs.getString("webdav_user", "").trim();
        boolean syncSubs = prefs.getBoolean("webdav_sync_subs", true);
        boolean syncHistory = prefs.getBoolean(PREF_WEBDAV_SYNC_HISTORY, true);
        File dir = appCtx.getFilesDir();
        Context passCtx = appCtx;
        // Sets IN_FLIGHT with a plain set rather than compareAndSet. This run does not wait on the
        // flag, but while it runs it makes the dialog-triggered runners report a sync in progress,
        // and finally clears the flag.
        SYNC_EXEC.execute(() -> {
            String pass = SecureStorage.getWebdavPass(passCtx);
            boolean reenterRequired = SecureStorage.consumeReenterPasswordRequired(passCtx);
            // When SecureStorage reports the saved password must be re-entered, a failure and a
            // status message are recorded and the task stops before any network call. IN_FLIGHT
            // has not been set yet on this path.
            if (reenterRequired) {
                // 密钥失效时无法使用已保存密码，记录失败状态
                RUNTIME.tracker.onFailure(System.currentTimeMillis());
                prefs.edit().putString("sync_last_status", "失败: 系统安全密钥已失效，请重新输入 WebDAV 密码").apply();
                return;
            }
            IN_FLIGHT.set(true);
            long at = System.currentTimeMillis();
            RUNTIME.tracker.onAttemptStart(at);
            try {
                // Subscriptions are read straight from the files directory, because the Activity's
                // in-memory config may already be torn down at exit.
                List<CloudSync.SubscriptionItem> subs = syncSubs ? collectPublicSubscriptionsFromDisk(dir, prefs) : null;
                // syncWebdav hands the callback the remote payload. The callback merges it through
                // the prefs-backed store, writes merged subscriptions to the library without
                // switching the active config, and returns the result for upload.
                CloudSync.MergeResult result = CloudSync.syncWebdav(url, user, pass, remote -> {
                    CloudSync.MergeResult merged = CloudSync.mergeSerial(WatchHistory.STORAGE_EXECUTOR, buildPrefsStore(prefs), subs, syncSubs, syncHistory, remote, at);
                    if (syncSubs && merged.subscriptions != null && dir != null) {
                        persistMergedSubscriptionsToLibrary(dir, merged.subscriptions, merged.tombstonesJson);
                    }
                    return merged;
                });
                long now = System.currentTimeMillis();
                RUNTIME.tracker.onSuccess(now);
                // Example status: "同步成功 · 历史 12 / 收藏 3 / 订阅 2". The subscription count appears
                // only when subscription sync was on.
                String status = formatCounts("同步成功", result, syncSubs);
                prefs.edit().putLong("sync_last_time", now).putString("sync_last_status", status).apply();
            } catch (Exception e) {
                RUNTIME.tracker.onFailure(System.currentTimeMillis());
                AppLog.w("CloudSync", "Exit WebDAV sync failed", e);
                // Falls back to the exception's simple class name when it has no message, so the
                // stored status is never just the prefix.
                String err = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                prefs.edit().putString("sync_last_status", "失败: " + err).apply();
            } finally {
                IN_FLIGHT.set(false);
            }
        });
    }

    /** 启动后延迟拉取云端数据并与本机进度、收藏、订阅合并。 */
    static void pullOnStartup(MainActivity act) {
        if (act == null || act.isDestroyed() || act.isFinishing() || act.privateMode || act.prefs == null) return;
        if (!isConfigured(act) || !act.prefs.getBoolean("webdav_auto", true)) return;
        // 弱引用：1.8s 后若 Activity 已销毁/进入隐私空间则跳过
        WeakReference<MainActivity> ref = new WeakReference<>(act);
        // Waits 1800 ms on the main handler, then checks the Activity again through the weak
        // reference before starting a silent sync.
        MAIN.postDelayed(() -> {
            MainActivity target = ref.get();
            if (target == null || target.isFinishing() || target.isDestroyed() || target.privateMode) return;
            runWebdavSync(target, true, () -> {
                // Because the sync is silent, runWebdavSync calls this only when the merge reports
                // a change. The home list is then refreshed, but only when the home page is shown
                // and no player is open.
                if (target.current != null && target.current.home && target.player == null) target.refresh();
            });
        }, 1800L);
    }

    // ==========================================================
    //  公开订阅源采集与应用
    // ==========================================================

    static List<CloudSync.SubscriptionItem> collectPublicSubscriptions(MainActivity act) {
        // Always returns a list, which is empty in private mode, without a config store, or when
        // everything fails. Per-entry failures skip only that entry.
        List<CloudSync.SubscriptionItem> out = new ArrayList<>();
        if (act == null || act.privateMode || act.configStore == null) return out;
        try {
            ConfigLibrary library = new ConfigLibrary(act.configStore.directory);
            // The active config is first remembered in the library if absent, unless it came from
            // a local file. That way a config that was never saved to the library still gets
            // uploaded.
            if (act.config != null && act.config.raw != null && !act.config.raw.isEmpty() && !ConfigLibrary.isLocalFileOrigin(act.configOrigin)) {
                try {
                    library.rememberIfAbsent(act.config.raw, act.configOrigin, SourceController.configName(act.config), act.prefs.getString("selected_site", ""));
                } catch (Exception e) {
                    AppLog.w("CloudSync", "rememberIfAbsent active config failed", e);
                }
            }
            String actId = "";
            if (act.config != null && act.config.raw != null && !act.config.raw.isEmpty()) {
                try {
                    // This identity is compared with each library entry id to find the active one.
                    // If computing it fails, actId stays empty and no entry counts as active.
                    actId = ConfigLibrary.identity(act.configOrigin, act.config.raw);
                } catch (Exception e) {
                    AppLog.w("CloudSync", "identity active config failed", e);
                }
            }
            String activeSelected = act.prefs.getString("selected_site", "");
            for (ConfigLibrary.Entry entry : library.entries()) {
                if (ConfigLibrary.isLocalFileOrigin(entry.origin)) continue;
                try {
                    String raw = library.raw(entry);
                    // 当前活跃源优先使用本机选中的站点
                    String selected = entry.id.equals(actId) && !activeSelected.isEmpty() ? activeSelected : entry.selected;
                    // create may return null for an unusable entry; such entries are left out of
                    // the upload.
                    CloudSync.SubscriptionItem item = CloudSync.SubscriptionItem.create(entry.name, entry.origin, raw, true, selected, entry.updated);
                    if (item != null) out.add(item);
                } catch (Exception e) {
                    AppLog.w("CloudSync", "collectPublicSubscriptions entry failed", e);
                }
            }
        } catch (Exception e) {
            AppLog.w("CloudSync", "collectPublicSubscriptions failed", e);
        }
        return out;
    }

    /** 直接从磁盘配置库采集公开订阅源，不依赖 Activity 状态（退出推送使用）；
     *  条目未记录站点时回退到 prefs 中的 selected_site。 */
    private static List<CloudSync.SubscriptionItem> collectPublicSubscriptionsFromDisk(File dir, SharedPreferences prefs) {
        List<CloudSync.SubscriptionItem> out = new ArrayList<>();
        if (dir == null || prefs == null) return out;
        try {
            ConfigLibrary library = new ConfigLibrary(dir);
            String activeSelected = prefs.getString("selected_site", "");
            for (ConfigLibrary.Entry entry : library.entries()) {
                if (ConfigLibrary.isLocalFileOrigin(entry.origin)) continue;
                try {
                    String raw = library.raw(entry);
                    // Differs from the Activity-based collector. Every entry that lacks a stored
                    // site gets the global selected_site, not only the active one, because no
                    // active identity is known here.
                    String selected = entry.selected == null || entry.selected.isEmpty() ? activeSelected : entry.selected;
                    CloudSync.SubscriptionItem item = CloudSync.SubscriptionItem.create(entry.name, entry.origin, raw, true, selected, entry.updated);
                    if (item != null) out.add(item);
                } catch (Exception e) {
                    AppLog.w("CloudSync", "collectPublicSubscriptionsFromDisk entry failed", e);
                }
            }
        } catch (Exception e) {
            AppLog.w("CloudSync", "collectPublicSubscriptionsFromDisk failed", e);
        }
        return out;
    }

    /** 把合并后的公开订阅源写入磁盘配置库，并清理被墓碑删除的条目。
     *  与 applyMergedSubscriptions 不同，本方法不切换活跃订阅、不改动内存 config。 */
    private static void persistMergedSubscriptionsToLibrary(File dir, List<CloudSync.SubscriptionItem> merged, String tombstonesJson) {
        // Works only from files and the merged list, so pushOnExit can use it without an Activity.
        if (dir == null || merged == null) return;
        try {
            ConfigLibrary library = new ConfigLibrary(dir);
            CloudSync.Tombstones tombstones = CloudSync.Tombstones.read(tombstonesJson);
            java.util.Set<String> keepIds = new java.util.HashSet<>();
            for (CloudSync.SubscriptionItem item : merged) {
                if (item == null) continue;
                String raw = item.rawContent == null ? "" : item.rawContent.trim();
                String url = item.url == null ? "" : item.url.trim();
                // No network fetch happens here. Items that carry only a URL are skipped, are not
                // added to keepIds, and can be pruned below if a tombstone covers them.
                if (raw.isEmpty()) continue; // 不拉取 URL，只登记已有的原始内容
                try {
                    Cms.Config parsed = Cms.parseConfig(raw, url);
                    // An empty name, or either of the two generic placeholder names, is replaced
                    // by the name derived from the parsed config.
                    String name = item.name == null || item.name.isEmpty() || "我的订阅".equals(item.name) || "备份订阅".equals(item.name)
                            ? SourceController.configName(parsed) : item.name;
                    // remember returns the library entry for this content. Its id goes into
                    // keepIds so the pruning pass will not remove it.
                    ConfigLibrary.Entry entry = library.remember(raw, url, name, item.selectedSiteKey, item.updatedAt);
                    keepIds.add(entry.id);
                } catch (Exception e) {
                    AppLog.w("CloudSync", "persistMergedSubscriptionsToLibrary item failed", e);
                }
            }
            for (ConfigLibrary.Entry entry : library.entries()) {
                if (ConfigLibrary.isLocalFileOrigin(entry.origin)) continue;
                if (keepIds.contains(entry.id)) continue;
                // An entry outside the merged set is removed only when its subscription tombstone
                // time is at or after the entry's update time. Example: tombstone 1000, updated
                // 900 means removed; updated 1100, re-added after the delete, means kept.
                // Local-file entries are never pruned.
                if (tombstones.get("sub:" + entry.id) >= entry.updated) library.remove(entry.id);
            }
        } catch (Exception e) {
            AppLog.w("CloudSync", "persistMergedSubscriptionsToLibrary failed", e);
        }
    }

    /** 外部 IO 拉取 + ConfigStore 写在调用线程执行；仅切换 act.config / act.configOrigin / prefs 投入主线程。
     *  顺序：① 写出 merged 全部公开源 raw + index（不动内存），② 在 UI 上切换活跃 config + 落 selected_site。 */
    private static boolean applyMergedSubscriptions(MainActivity act, List<CloudSync.SubscriptionItem> merged, String tombstonesJson) throws Exception {
        // Returns false only on the guard. Without an active switch it returns whether any merged
        // item was stored; after a switch it returns true. Parse errors for the new active config
        // and UI timeouts propagate as exceptions.
        if (act == null || act.privateMode || act.configStore == null || merged == null) return false;
        ConfigLibrary library = new ConfigLibrary(act.configStore.directory);
        CloudSync.Tombstones tombstones = CloudSync.Tombstones.read(tombstonesJson);
        java.util.Set<String> keepIds = new java.util.HashSet<>();

        // 合并结果中第一条可用的启用源，作为新的活跃源候选
        String newActiveRaw = null;
        String newActiveOrigin = "";
        String newActiveSelected = "";
        CloudSync.SubscriptionItem newActiveSrc = null;

        // ① IO 阶段：写出 raw + index（在调用线程）
        for (CloudSync.SubscriptionItem item : merged) {
            if (item == null) continue;
            String raw = item.rawContent == null ? "" : item.rawContent.trim();
            String url = item.url == null ? "" : item.url.trim();
            // Only items with no raw text and an HTTP URL are downloaded, on the calling thread.
            // The origin is replaced by importOrigin, and a failed fetch leaves raw empty so the
            // item is skipped.
            if (raw.isEmpty() && Cms.isHttp(url)) {
                try {
                    raw = SourceController.fetchImport(act, url);
                    url = SourceController.importOrigin(url);
                } catch (Exception e) {
                    AppLog.w("CloudSync", "fetchImport for merged subscription failed", e);
                }
            }
            if (raw.isEmpty()) continue;
            try {
                Cms.Config parsed = Cms.parseConfig(raw, url);
                String name = item.name == null || item.name.isEmpty() || "我的订阅".equals(item.name) || "备份订阅".equals(item.name)
                        ? SourceController.configName(parsed) : item.name;
                ConfigLibrary.Entry entry = library.remember(raw, url, name, item.selectedSiteKey, item.updatedAt);
                keepIds.add(entry.id);
                // The first enabled item that parses and is remembered becomes the new active
                // candidate; later items never replace it.
                if (newActiveSrc == null && item.enabled) {
                    newActiveRaw = raw;
                    newActiveOrigin = url;
                    newActiveSelected = item.selectedSiteKey;
                    newActiveSrc = item;
                }
            } catch (Exception e) {
                AppLog.w("CloudSync", "parse/remember merged subscription failed", e);
            }
        }

        // ② 清理被墓碑删除的条目，并记录活跃源是否被删
        String activeIdentityBefore = "";
        // The active identity is captured before pruning so the loop below can tell whether the
        // active config itself was removed.
        try {
            if (act.config != null && act.config.raw != null && !act.config.raw.isEmpty()) {
                activeIdentityBefore = ConfigLibrary.identity(act.configOrigin, act.config.raw);
            }
        } catch (Exception e) {
            AppLog.w("CloudSync", "identity check for active subscription failed", e);
        }
        boolean activeWasDeleted = false;
        try {
            for (ConfigLibrary.Entry entry : library.entries()) {
                if (ConfigLibrary.isLocalFileOrigin(entry.origin)) continue;
                if (keepIds.contains(entry.id)) continue;
                if (tombstones.get("sub:" + entry.id) >= entry.updated) {
                    library.remove(entry.id);
                    if (entry.id.equals(activeIdentityBefore)) activeWasDeleted = true;
                }
            }
        } catch (Exception e) {
            AppLog.w("CloudSync", "pruning tombstoned subscriptions failed", e);
        }

        // 仅在本机尚无活跃配置且有可用启用源，或活跃源被删除时切换活跃源
        boolean changedActive = (act.config == null && newActiveRaw != null) || activeWasDeleted;
        if (!changedActive) return !keepIds.isEmpty();

        // ③ 确定新活跃源；合并结果中没有可用的启用源时回退到配置库第一条
        final String fNewActiveRaw;
        final String fNewActiveOrigin;
        final String fNewActiveSelected;
        if (newActiveRaw != null) {
            fNewActiveRaw = newActiveRaw;
            fNewActiveOrigin = newActiveOrigin == null ? "" : newActiveOrigin;
            fNewActiveSelected = newActiveSelected == null ? "" : newActiveSelected;
        } else {
            String fbRaw = null;
            String fbOrigin = "";
            String fbSelected = "";
            try {
                // The fallback reads the library after pruning and takes its first entry, whatever
                // its origin.
                java.util.List<ConfigLibrary.Entry> afterEntries = library.entries();
                if (!afterEntries.isEmpty()) {
                    ConfigLibrary.Entry first = afterEntries.get(0);
                    fbRaw = library.raw(first);
                    fbOrigin = first.origin;
                    fbSelected = first.selected;
                }
            } catch (Exception e) {
                AppLog.w("CloudSync", "reading fallback library entry failed", e);
            }
            if (fbRaw != null) {
                fNewActiveRaw = fbRaw;
                fNewActiveOrigin = fbOrigin == null ? "" : fbOrigin;
                fNewActiveSelected = fbSelected == null ? "" : fbSelected;
            } else {
                // 配置库为空：没有可切换的新活跃源
                fNewActiveRaw = null; fNewActiveOrigin = ""; fNewActiveSelected = "";
            }
        }

        // 解析新活跃源并选定站点：优先同步来的站点，否则取第一个可用站点
        Cms.Config newActiveParsed = null;
        String effSelected = "";
        if (fNewActiveRaw != null && !fNewActiveRaw.isEmpty()) {
            // Unlike the loops above, a parse failure here is not caught and propagates to the
            // caller, which aborts the sync.
            newActiveParsed = Cms.parseConfig(fNewActiveRaw, fNewActiveOrigin);
            // Stored source edits are applied before picking a site, so availability is judged on
            // the edited config.
            SourcePicker.applyEdits(act, newActiveParsed, fNewActiveOrigin);
            // Example: available sites x, y, z with synced site "y" gives y. With synced site "q"
            // or none, the first available site, x, is chosen. With no available site the choice
            // stays empty.
            for (Cms.Site s : newActiveParsed.sites) {
                if (!SourceController.available(act, newActiveParsed, s)) continue;
                if (effSelected.isEmpty()) effSelected = s.key;
                if (!fNewActiveSelected.isEmpty() && s.key.equals(fNewActiveSelected)) {
                    effSelected = s.key;
                    break;
                }
            }
            // An empty site choice is stored as null in the pointer snapshot rather than as an
            // empty string.
            ConfigStore.PointerSnapshot snapshot = new ConfigStore.PointerSnapshot(fNewActiveOrigin, effSelected.isEmpty() ? null : effSelected, new SourceController.SavedState(newActiveParsed, fNewActiveOrigin));
            // The new active config and pointer are written to disk before memory is touched, so a
            // timeout in the UI step still leaves the files switched.
            act.configStore.writeSequenced(newActiveParsed.raw, snapshot);
        } else {
            // 没有新活跃源且旧活跃源已被删除：清掉落盘的活跃配置
            if (activeWasDeleted) {
                // Reached only when the active config was deleted and nothing replaces it; the
                // saved active config is removed as well.
                act.configStore.deleteSequenced();
            }
        }

        // ④ 在 UI 线程更新内存 config 与 prefs，调用线程最多等待 15s
        final Cms.Config activeForUi = newActiveParsed;
        final String activeOriginForUi = fNewActiveOrigin;
        final String activeSiteForUi = effSelected;
        final boolean locallyClearedActive = activeWasDeleted;
        // The latch blocks this worker until the posted UI block finishes; uiErr carries any
        // Throwable back so it can be rethrown here.
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicReference<Throwable> uiErr = new java.util.concurrent.atomic.AtomicReference<>();
        act.ui.post(() -> {
            try {
                // If the Activity is closing or in private mode, the block changes nothing but
                // still counts down in finally. The disk changes above remain.
                if (act.isFinishing() || act.isDestroyed()) return;
                if (act.privateMode) return;
                if (activeForUi != null) {
                    // 切换活跃源前先关闭旧配置的引擎
                    act.closeEngines();
                    act.config = activeForUi;
                    act.configOrigin = activeOriginForUi;
                    android.content.SharedPreferences.Editor ed = act.prefs.edit().putString("origin", activeOriginForUi);
                    // A missing site choice removes selected_site instead of keeping the previous
                    // config's site key.
                    if (!activeSiteForUi.isEmpty()) ed.putString("selected_site", activeSiteForUi);
                    else ed.remove("selected_site");
                    ed.apply();
                } else if (locallyClearedActive) {
                    // 活跃源被删除且无新活跃源：关闭引擎，清空内存配置与 origin / selected_site
                    act.closeEngines();
                    act.config = null;
                    act.configOrigin = "";
                    act.prefs.edit().remove("origin").remove("selected_site").apply();
                }
            } catch (Throwable t) {
                uiErr.set(t);
            } finally {
                latch.countDown();
            }
        });
        try {
            // After 15 seconds an IOException fails the sync, but the posted block stays queued
            // and may still run later.
            if (!latch.await(15, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new java.io.IOException("UI 主线程应用合并配置超时 (15s)");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.IOException("UI 主线程应用合并配置中断", e);
        }
        if (uiErr.get() != null) {
            throw new java.io.IOException("UI 主线程应用配置失败: " + uiErr.get().getMessage(), uiErr.get());
        }
        return true;
    }

    // ==========================================================
    //  本地存储合并辅助
    // ==========================================================

    private static CloudSync.LocalStore buildPrefsStore(SharedPreferences prefs) {
        // Adapts preferences to the LocalStore used by mergeSerial. History and favorites default
        // to "[]" and tombstones to an empty string when unset.
        return new CloudSync.LocalStore() {
            @Override public String readHistoryJson() { return prefs.getString("watch_history", "[]"); }
            @Override public String readFavoritesJson() { return prefs.getString("favorites", "[]"); }
            @Override public String readTombstonesJson() { return prefs.getString("sync_tombstones", ""); }
            @Override public void writeMerged(String historyJson, String favoritesJson, String tombstonesJson, CloudSync.MergeResult result) {
                // Corruption is checked at write time from both WatchHistory and the stored flag.
                // Favorites and tombstones are still written when history is skipped.
                boolean corrupted = WatchHistory.isCorrupted() || prefs.getBoolean("watch_history_corrupted", false);
                SharedPreferences.Editor editor = prefs.edit();
                // 本地历史已损坏时不覆盖历史
                if (!corrupted) {
                    // overwrite supplies the JSON and a corruption flag through the callback. Both
                    // go into the same editor, so one apply writes all fields together.
                    WatchHistory.overwrite(historyJson, (json, corruptedFlag) -> editor.putString("watch_history", json).putBoolean("watch_history_corrupted", corruptedFlag));
                }
                editor.putString("favorites", favoritesJson)
                        .putString("sync_tombstones", tombstonesJson)
                        .apply();
            }
        };
    }

    /** 将 {@link Runnable} 投到主线程执行；调用线程阻塞直到完成或抛出异常。
     *  调用线程即是 Main Looper 时直接执行，防止死锁。 */
    private static void runOnMainSync(MainActivity act, Runnable task) throws IOException {
        // Running inline on the main thread matters: posting and then waiting on the latch from
        // the main thread would block until the 15-second timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        // 最多等待 15s，超时抛 IOException 中断合并流程
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicReference<Throwable> err = new java.util.concurrent.atomic.AtomicReference<>();
        act.ui.post(() -> {
            try { task.run(); }
            catch (Throwable t) { err.set(t); }
            finally { latch.countDown(); }
        });
        try {
            if (!latch.await(15, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new IOException("主线程同步超时 (15s)");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("主线程同步中断", e);
        }
        if (err.get() != null) {
            throw new IOException("主线程执行失败: " + err.get().getMessage(), err.get());
        }
    }

    private static CloudSync.MergeResult mergeAndPersistLocal(MainActivity act, String remote, long at) throws Exception {
        // 在主线程读取同步开关
        final boolean[] syncSubsHolder = new boolean[]{true};
        final boolean[] syncHistoryHolder = new boolean[]{true};
        runOnMainSync(act, () -> {
            syncSubsHolder[0] = isSyncSubscriptionsEnabled(act);
            syncHistoryHolder[0] = isSyncHistoryEnabled(act);
        });
        final boolean syncSubs = syncSubsHolder[0];
        final boolean syncHistory = syncHistoryHolder[0];
        // The collection runs on the calling thread, which is the sync worker for WebDAV and LAN
        // runs.
        List<CloudSync.SubscriptionItem> localSubs = syncSubs ? collectPublicSubscriptions(act) : null;
        SharedPreferences prefs = act.prefs;
        // Merges local history, favorites and tombstones with the remote payload and persists them
        // through the prefs store. Applying subscriptions follows as a separate step.
        CloudSync.MergeResult result = CloudSync.mergeSerial(WatchHistory.STORAGE_EXECUTOR, buildPrefsStore(prefs), localSubs, syncSubs, syncHistory, remote, at);
        // 把合并后的公开源集应用到本地
        if (syncSubs && result.subscriptions != null) {
            // Activity 已销毁/结束时跳过
            if (!act.isDestroyed() && !act.isFinishing()) {
                applyMergedSubscriptions(act, result.subscriptions, result.tombstonesJson);
            }
        }
        return result;
    }

    private static String exportCurrentPayload(MainActivity act, long at) throws Exception {
        final boolean[] syncSubsHolder = new boolean[]{true};
        final boolean[] syncHistoryHolder = new boolean[]{true};
        runOnMainSync(act, () -> {
            syncSubsHolder[0] = isSyncSubscriptionsEnabled(act);
            syncHistoryHolder[0] = isSyncHistoryEnabled(act);
        });
        final boolean syncSubs = syncSubsHolder[0];
        final boolean syncHistory = syncHistoryHolder[0];
        List<CloudSync.SubscriptionItem> localSubs = syncSubs ? collectPublicSubscriptions(act) : null;
        // 三路 prefs 读取走串行存储 executor
        SharedPreferences prefs = act.prefs;
        // With history sync off, both history and favorites are exported as "[]". Tombstones are
        // always included so deletions still spread.
        String[] triple = WatchHistory.callOnStorageExecutor(() -> new String[]{
                syncHistory ? prefs.getString("watch_history", "[]") : "[]",
                syncHistory ? prefs.getString("favorites", "[]") : "[]",
                prefs.getString("sync_tombstones", "")
        });
        return CloudSync.exportPayload(triple[0], triple[1], triple[2], localSubs, syncSubs, at);
    }

    // ==========================================================
    //  局域网同步 handler
    // ==========================================================

    /** 本机作为局域网同步端点时的 handler：remote 为 null 时导出本机 payload，否则合并并返回合并结果。 */
    static ConfigTransferServer.SyncHandler lanSyncHandler(MainActivity act) {
        // The handler holds act strongly and throws in private mode, which turns the peer's
        // request into an error instead of exporting data.
        return remote -> {
            if (act.privateMode) throw new IllegalStateException("隐私空间不允许局域网同步");
            long at = System.currentTimeMillis();
            // remote == null：对端只读取本机 payload，无需合并落盘
            if (remote == null) return exportCurrentPayload(act, at);
            CloudSync.MergeResult result = mergeAndPersistLocal(act, remote, at);
            String status = formatCounts("局域网已合并", result, isSyncSubscriptionsEnabled(act));
            // The status is saved even if the Activity is finishing; the toast and home refresh
            // happen only when it is not.
            act.ui.post(() -> {
                act.prefs.edit().putLong("sync_last_time", at).putString("sync_last_status", status).apply();
                if (!act.isFinishing()) {
                    act.toast(status);
                    if (act.current != null && act.current.home && act.player == null) act.refresh();
                }
            });
            // The merged payload goes back to the peer so both sides end with the same merged
            // data.
            return result.payloadJson;
        };
    }

    /**
     * Example: prefix "局域网已合并", 5 history, 2 favorites, 3 subscriptions, and syncSubs true gives
     * "局域网已合并 · 历史 5 / 收藏 2 / 订阅 3".
     */
    private static String formatCounts(String prefix, CloudSync.MergeResult r, boolean syncSubs) {
        String base = prefix + " · 历史 " + r.historyCount + " / 收藏 " + r.favoriteCount;
        return syncSubs ? base + " / 订阅 " + r.subscriptionCount : base;
    }

    // ==========================================================
    //  WebDAV 同步执行体
    // ==========================================================

    /** 执行 WebDAV 双向合并同步。silent=true 时不弹 Toast，用于启动 / 自动同步。 */
    static void runWebdavSync(MainActivity act, boolean silent, Runnable afterMerge) {
        // In private mode only a non-silent call shows a toast; every other guard failure returns
        // quietly.
        if (act == null || act.isDestroyed() || act.isFinishing() || act.privateMode || act.prefs == null) {
            if (!silent && act != null && !act.isDestroyed() && !act.isFinishing() && act.privateMode) {
                act.toast("隐私空间数据不参与网络同步");
            }
            return;
        }
        String url = act.prefs.getString("webdav_url", "").trim();
        String user = act.prefs.getString("webdav_user", "").trim();
        // 在 UI 线程先采样一次开关
        final boolean syncSubs = isSyncSubscriptionsEnabled(act);
        if (url.isEmpty()) {
            if (!silent) act.toast("请先填写 WebDAV 服务器地址");
            return;
        }
        // compareAndSet claims the flag. After this point every path clears it: the early return
        // inside the task clears it directly, and everything else goes through the finally block.
        if (!IN_FLIGHT.compareAndSet(false, true)) {
            if (!silent) act.toast("正在同步中，请稍候…");
            return;
        }
        if (!silent) act.toast("正在与 WebDAV 云端双向同步…");
        Context appCtx = act.getApplicationContext() != null ? act.getApplicationContext() : act;
        // 弱引用包裹 act：同步期间不持有 Activity，Activity 不可用时不再写 prefs 或更新 UI
        WeakReference<MainActivity> ref = new WeakReference<>(act);
        SYNC_EXEC.execute(() -> {
            MainActivity target = ref.get();
            // The Activity may have closed while the task was queued, so the flag is released and
            // no network work starts.
            if (target == null || target.isDestroyed() || target.isFinishing()) {
                IN_FLIGHT.set(false);
                return;
            }
            try {
                String pass = SecureStorage.getWebdavPass(appCtx);
                boolean reenterRequired = SecureStorage.consumeReenterPasswordRequired(appCtx);
                // On the re-entry path the return inside try still runs finally, which clears
                // IN_FLIGHT. A silent run shows a toast; a manual run shows a notice.
                if (reenterRequired) {
                    RUNTIME.tracker.onFailure(System.currentTimeMillis());
                    MainActivity post = ref.get();
                    if (post == null || post.isDestroyed() || post.isFinishing()) return;
                    post.ui.post(() -> {
                        if (post.isDestroyed() || post.isFinishing()) return;
                        post.prefs.edit().putString("sync_last_status", "失败: 系统安全密钥已失效，请重新输入 WebDAV 密码").apply();
                        if (!silent) post.notice("系统安全密钥已失效，请重新输入 WebDAV 密码");
                        else post.toast("系统安全密钥已失效，请重新输入 WebDAV 密码");
                    });
                    return;
                }
                long at = System.currentTimeMillis();
                RUNTIME.tracker.onAttemptStart(at);
                // The merge result is captured from the callback for the status text and the
                // changed flag.
                AtomicReference<CloudSync.MergeResult> cached = new AtomicReference<>();
                CloudSync.syncWebdav(url, user, pass, remote -> {
                    MainActivity live = ref.get();
                    if (live == null || live.isDestroyed() || live.isFinishing()) {
                        // 页面已销毁时终止同步，不写入本地合并结果
                        throw new IOException("页面已销毁，终止同步");
                    }
                    CloudSync.MergeResult merged = mergeAndPersistLocal(live, remote, at);
                    cached.set(merged);
                    return merged;
                });
                long now = System.currentTimeMillis();
                RUNTIME.tracker.onSuccess(now);
                CloudSync.MergeResult finalMerged = cached.get();
                String status = formatCounts("同步成功", finalMerged, syncSubs);
                MainActivity post = ref.get();
                if (post == null || post.isDestroyed() || post.isFinishing()) return;
                post.ui.post(() -> {
                    // 排队期间页面可能已销毁，再检查一次
                    if (post.isDestroyed() || post.isFinishing()) return;
                    post.prefs.edit().putLong("sync_last_time", now).putString("sync_last_status", status).apply();
                    if (!silent && !post.isFinishing()) post.toast("云同步完成（" + status + "）");
                    // A silent run calls afterMerge only when the merge reported a change; a
                    // manual run always calls it.
                    if (afterMerge != null && (finalMerged.changed || !silent)) {
                        afterMerge.run();
                    }
                });
            } catch (Exception e) {
                RUNTIME.tracker.onFailure(System.currentTimeMillis());
                AppLog.w("CloudSync", "WebDAV sync failed", e);
                String err = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                MainActivity post = ref.get();
                if (post == null || post.isDestroyed() || post.isFinishing()) return;
                post.ui.post(() -> {
                    if (post.isDestroyed() || post.isFinishing()) return;
                    post.prefs.edit().putString("sync_last_status", "失败: " + err).apply();
                    if (!silent && !post.isFinishing()) post.notice("云同步未完成：" + err);
                });
            } finally {
                IN_FLIGHT.set(false);
            }
        });
    }

    // ==========================================================
    //  局域网设备双向同步
    // ==========================================================

    /** 与指定局域网设备双向同步。 */
    static void runLanPeerSync(MainActivity act, String peer, Runnable afterMerge) {
        // Unlike the WebDAV path, this method keeps a strong reference to act for the whole run
        // and checks only finishing state before UI work.
        if (act == null || act.privateMode) {
            if (act != null && act.privateMode) act.toast("隐私空间数据不参与局域网同步");
            return;
        }
        // Shares IN_FLIGHT with the WebDAV runners, so a LAN sync and a dialog-triggered WebDAV
        // sync cannot run at the same time.
        if (!IN_FLIGHT.compareAndSet(false, true)) {
            act.toast("正在同步中，请稍候…");
            return;
        }
        // 在 UI 线程先采样一次开关
        final boolean syncSubs = isSyncSubscriptionsEnabled(act);
        act.toast("正在连接局域网设备双向同步…");
        SYNC_EXEC.execute(() -> {
            try {
                // One timestamp serves as the merge time for both export and apply, and later as
                // the stored sync time.
                long at = System.currentTimeMillis();
                // syncLanPeer drives the exchange. It can ask for this device's payload and hand
                // back a remote payload to merge, and both callbacks work through the same helpers
                // as the LAN server handler.
                CloudSync.MergeResult result = CloudSync.syncLanPeer(peer, new CloudSync.LanPeerCallback() {
                    @Override public String exportLocalPayload() throws Exception { return exportCurrentPayload(act, at); }
                    @Override public CloudSync.MergeResult applyMergedPayload(String remote) throws Exception { return mergeAndPersistLocal(act, remote, at); }
                });
                String status = formatCounts("局域网同步成功", result, syncSubs);
                act.ui.post(() -> {
                    act.prefs.edit().putLong("sync_last_time", at).putString("sync_last_status", status).apply();
                    if (!act.isFinishing()) {
                        act.toast(status);
                        if (afterMerge != null) afterMerge.run();
                    }
                });
            } catch (Exception e) {
                AppLog.w("CloudSync", "LAN sync failed", e);
                String err = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                act.ui.post(() -> {
                    if (!act.isFinishing()) act.notice("局域网同步未完成：" + err);
                });
            } finally {
                IN_FLIGHT.set(false);
            }
        });
    }

    // ==========================================================
    //  多端网络同步对话框（WebDAV 配置 + 局域网设备同步）
    // ==========================================================

    /** 多端网络同步对话框：WebDAV 自动双向同步（进度 / 收藏 / 公开订阅源）+ 局域网设备点对点。 */
    static void show(MainActivity act, Runnable done) {
        // The dialog is never built in private mode; a notice explains instead.
        if (act.privateMode) {
            act.notice("隐私空间内的观看记录、收藏与订阅严格仅保存在本机，不会上传到 WebDAV 或通过局域网同步。");
            return;
        }
        LinearLayout root = act.vertical();
        root.setPadding(act.dp(6), act.dp(4), act.dp(6), act.dp(6));
        final int TV_TEXT_DESC = 0xFFA1A1AA;
        final int TV_TEXT_ACCENT = 0xFF5AC8FA;
        final int TV_TEXT_TITLE = 0xFFF5F5F7;

        TextView intro = act.text("在手机、平板、电视、iPhone/iPad、Mac 与 Windows 电脑间自动同步观看进度、收藏与公开订阅源（兼容坚果云、Nextcloud、Alist、群晖等 WebDAV 及同局域网设备直连）。", 13, TV_TEXT_DESC);
        intro.setLineSpacing(act.dp(3), 1f);
        root.addView(intro);

        act.gap(root, 8);
        TextView status = act.text("状态：" + statusSummary(act), 12.5f, TV_TEXT_ACCENT);
        status.setTypeface(null, Typeface.BOLD);
        root.addView(status);

        act.gap(root, 12);
        TextView webdavTitle = act.text("一、WebDAV 自动云同步", 14, TV_TEXT_TITLE);
        webdavTitle.setTypeface(null, Typeface.BOLD);
        root.addView(webdavTitle);
        act.gap(root, 6);

        // The tags let other code find these inputs; the URL and username are filled from saved
        // prefs.
        EditText urlInput = styledInput(act, "WebDAV 目录或文件地址（如 https://dav.example/dav/MarcoMovie/）", act.prefs.getString("webdav_url", ""), false);
        urlInput.setTag("cloud-sync-url");
        root.addView(urlInput, new LinearLayout.LayoutParams(-1, -2));
        act.gap(root, 8);
        EditText userInput = styledInput(act, "WebDAV 账号 / 用户名（无认证可留空）", act.prefs.getString("webdav_user", ""), false);
        userInput.setTag("cloud-sync-user");
        root.addView(userInput, new LinearLayout.LayoutParams(-1, -2));
        act.gap(root, 8);

        // 已保存密码是否已异步载入
        java.util.concurrent.atomic.AtomicBoolean passLoaded = new java.util.concurrent.atomic.AtomicBoolean(false);
        // 用户是否手动编辑过密码；程序回填时不计入
        java.util.concurrent.atomic.AtomicBoolean userEditedPass = new java.util.concurrent.atomic.AtomicBoolean(false);
        // Set around the programmatic setText below so the TextWatcher does not mistake the refill
        // for user typing.
        java.util.concurrent.atomic.AtomicBoolean programmaticPassWrite = new java.util.concurrent.atomic.AtomicBoolean(false);
        EditText passInput = styledInput(act, "WebDAV 密码 / 应用专用密码", "", true);
        passInput.setTag("cloud-sync-pass");
        passInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change not marked as programmatic counts as a user edit, including clearing
                // the field.
                if (!programmaticPassWrite.get()) userEditedPass.set(true);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        root.addView(passInput, new LinearLayout.LayoutParams(-1, -2));
        act.gap(root, 8);
        Context cloudSyncUiCtx = act.getApplicationContext() != null ? act.getApplicationContext() : act;
        WeakReference<MainActivity> cloudSyncUiRef = new WeakReference<>(act);
        // 在后台线程读取已保存密码，回主线程写输入框
        SYNC_EXEC.execute(() -> {
            String savedPass = SecureStorage.getWebdavPass(cloudSyncUiCtx);
            boolean reenterRequired = SecureStorage.consumeReenterPasswordRequired(cloudSyncUiCtx);
            MainActivity uiAct = cloudSyncUiRef.get();
            if (uiAct == null || uiAct.isDestroyed() || uiAct.isFinishing()) return;
            uiAct.ui.post(() -> {
                if (uiAct.isDestroyed() || uiAct.isFinishing()) return;
                // 仅在用户尚未编辑且读到密码时回填
                if (!userEditedPass.get() && savedPass != null && !savedPass.isEmpty()) {
                    // The refill happens only if the user has not typed yet, so a slow load cannot
                    // overwrite input.
                    programmaticPassWrite.set(true);
                    try {
                        passInput.setText(savedPass);
                        passInput.setSelection(savedPass.length());
                    } finally {
                        programmaticPassWrite.set(false);
                    }
                }
                // Marked loaded even when no password was saved. Saving then writes the field
                // content. Example: the user saves before the load finishes and never typed, so
                // writePassword is false and the stored password is kept.
                passLoaded.set(true);
                if (reenterRequired) {
                    uiAct.notice("系统安全密钥已失效，请重新输入 WebDAV 密码");
                }
            });
        });

        CheckBox auto = new CheckBox(act);
        auto.setText("开启后台自动云同步（启动自动拉取，播放进度、收藏与订阅变更自动推送）");
        auto.setTextColor(0xFFF5F5F7);
        auto.setTextSize(13);
        auto.setChecked(act.prefs.getBoolean("webdav_auto", true));
        root.addView(auto, new LinearLayout.LayoutParams(-1, -2));

        CheckBox syncSubs = new CheckBox(act);
        syncSubs.setTag("cloud-sync-subs-toggle");
        syncSubs.setText("同时同步我的订阅源配置（新设备一次同步即可拿到公开订阅源 + 进度 + 收藏，不含隐私空间）");
        syncSubs.setTextColor(0xFFF5F5F7);
        syncSubs.setTextSize(13);
        syncSubs.setChecked(act.prefs.getBoolean("webdav_sync_subs", true));
        // The subscription toggle is saved as soon as it changes; the auto toggle is saved only by
        // the buttons.
        syncSubs.setOnCheckedChangeListener((btn, checked) -> act.prefs.edit().putBoolean("webdav_sync_subs", checked).apply());
        root.addView(syncSubs, new LinearLayout.LayoutParams(-1, -2));
        act.gap(root, 10);

        // Holder array so button callbacks created before the dialog can dismiss it once it
        // exists.
        AppDialog[] holder = new AppDialog[1];
        Button syncNow = act.button("保存并立即 WebDAV 云同步", "cloud-sync-webdav-now", () -> {
            String u = urlInput.getText().toString().trim();
            if (u.isEmpty()) { act.toast("请先填写 WebDAV 地址"); return; }
            try {
                // resolveWebdavFileUrl checks that the address can be turned into a file URL. Its
                // exception message is shown and nothing is saved.
                CloudSync.resolveWebdavFileUrl(u);
            } catch (Exception e) {
                act.toast(e.getMessage());
                return;
            }
            // HTTP 明文且带密码时，先让用户确认再保存
            Runnable doSave = () -> {
                // The password is written only if it was loaded or edited, so an unloaded, empty
                // field does not erase the stored password.
                saveWebdavPrefs(act, urlInput, userInput, passInput, passLoaded.get() || userEditedPass.get(), false, auto, syncSubs);
                if (holder[0] != null) holder[0].dismiss();
                // A manual, non-silent sync, so afterMerge always runs: done if given, otherwise a
                // page refresh.
                runWebdavSync(act, false, () -> { if (done != null) done.run(); else act.refresh(); });
            };
            if (isCleartextHttpWithPassword(u, passInput.getText().toString())) {
                confirmCleartextHttpWarning(act, doSave);
            } else {
                doSave.run();
            }
        });
        syncNow.setBackground(act.bg(0xFF0A84FF, 12));
        syncNow.setTextColor(0xFFFFFFFF);
        root.addView(syncNow, new LinearLayout.LayoutParams(-1, act.dp(44)));
        act.gap(root, 8);

        LinearLayout secondary = act.row();
        // No URL validation here, so an empty address can be saved, which makes the feature count
        // as unconfigured.
        View save = act.navButton("仅保存配置", "cloud-sync-save", () -> {
            String u = urlInput.getText().toString().trim();
            Runnable doSave = () -> {
                saveWebdavPrefs(act, urlInput, userInput, passInput, passLoaded.get() || userEditedPass.get(), true, auto, syncSubs);
                act.toast("已保存多端同步配置");
                if (holder[0] != null) holder[0].dismiss();
                if (done != null) done.run();
            };
            // HTTP 明文且带密码时同样需要确认
            if (isCleartextHttpWithPassword(u, passInput.getText().toString())) {
                confirmCleartextHttpWarning(act, doSave);
            } else {
                doSave.run();
            }
        });
        secondary.addView(save, new LinearLayout.LayoutParams(0, act.dp(40), 1));
        // Whether to show the clear button is decided once, when the dialog opens.
        if (isConfigured(act)) {
            ViewSpacer.add(act, secondary, 8);
            secondary.addView(act.navButton("清除云配置", "cloud-sync-clear", () -> {
                // Removes the address, user and last status. The toggles and sync_last_time stay
                // in place.
                act.prefs.edit().remove("webdav_url").remove("webdav_user").remove("sync_last_status").apply();
                // 在同步线程清除已保存密码，不阻塞主线程
                SYNC_EXEC.execute(() -> SecureStorage.clearWebdavPass(cloudSyncUiCtx));
                act.toast("已清除本机 WebDAV 云同步配置");
                if (holder[0] != null) holder[0].dismiss();
                if (done != null) done.run();
            }), new LinearLayout.LayoutParams(0, act.dp(40), 1));
        }
        root.addView(secondary, new LinearLayout.LayoutParams(-1, -2));

        act.gap(root, 16);
        TextView lanTitle = act.text("二、局域网设备点对点双向同步（无需网盘账号）", 14, TV_TEXT_TITLE);
        lanTitle.setTypeface(null, Typeface.BOLD);
        root.addView(lanTitle);
        act.gap(root, 6);
        TextView lanIntro = act.text("同一 Wi-Fi / 局域网下，一台设备打开「本机局域网接收码」，另一台设备点击「连接局域网其他设备」并输入该地址，即可一键双向合并观看进度、收藏与公开订阅源。", 12.5f, TV_TEXT_DESC);
        lanIntro.setLineSpacing(act.dp(3), 1f);
        root.addView(lanIntro);
        act.gap(root, 8);
        LinearLayout lanBtns = act.vertical();
        lanBtns.addView(act.navButton("打开本机局域网接收码（二维码 5 分钟有效）", "cloud-sync-lan-receive", () -> {
            // The toggles are saved before the dialog closes. Any existing phone-config dialog is
            // closed before a new receiver is opened.
            saveToggleOnly(act, auto, syncSubs);
            if (holder[0] != null) holder[0].dismiss();
            if (act.phoneConfig != null) act.phoneConfig.close();
            act.phoneConfig = new PhoneConfigDialog(act);
            act.phoneConfig.showLanSyncReceiver(done == null ? act::refresh : done);
        }), new LinearLayout.LayoutParams(-1, act.dp(42)));
        act.gap(lanBtns, 8);
        lanBtns.addView(act.navButton("连接局域网其他设备并双向同步", "cloud-sync-lan-connect", () -> {
            saveToggleOnly(act, auto, syncSubs);
            if (holder[0] != null) holder[0].dismiss();
            showLanConnectDialog(act, done);
        }), new LinearLayout.LayoutParams(-1, act.dp(42)));
        root.addView(lanBtns, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new TvScrollView(act);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -2));
        // Scroll height is the larger of 260 dp and 72% of the window. Example: window 1000 px at
        // density 2 gives max(520, 720) = 720 px.
        int maxCloudSyncHeight = Math.max(act.dp(260), Math.round(act.windowHeight() * 0.72f));
        LinearLayout cloudSyncContainer = act.vertical();
        cloudSyncContainer.addView(scroll, new LinearLayout.LayoutParams(-1, maxCloudSyncHeight));
        AppDialog dialog = new AppDialog.Builder(act)
                .setTitle("多端网络同步").setView(cloudSyncContainer)
                .setNegativeButton("关闭", null).create();
        holder[0] = dialog;
        // Tracked so cancel can dismiss this dialog when its owner goes away.
        activeDialogRef = new WeakReference<>(dialog);
        activeDialogOwnerRef = new WeakReference<>(act);
        dialog.show();
        // On TV the focus request is posted so it runs after the dialog is laid out, putting focus
        // on the main sync button.
        if (act.isTvDevice()) act.ui.post(syncNow::requestFocus);
    }

    /** 输入或粘贴另一设备的局域网地址，发起连接并双向同步。 */
    static void showLanConnectDialog(MainActivity act, Runnable done) {
        LinearLayout root = act.vertical();
        root.setPadding(act.dp(6), act.dp(6), act.dp(6), act.dp(4));
        TextView intro = act.text("在另一台设备打开「多端网络同步 → 本机局域网接收码」（或电视「手机扫码配置」），将该设备上显示的局域网地址输入或粘贴到下方：", 13, 0xFFA1A1AA);
        intro.setLineSpacing(act.dp(3), 1f);
        root.addView(intro);
        act.gap(root, 10);
        EditText peerInput = styledInput(act, "http://…/configure/…", "", false);
        peerInput.setTag("lan-sync-peer-input");
        root.addView(peerInput, new LinearLayout.LayoutParams(-1, -2));
        // 电视端不显示剪贴板粘贴按钮，只手动输入
        if (!act.isTvDevice()) {
            act.gap(root, 8);
            TextView paste = act.text("从剪贴板粘贴对方局域网地址", 13, 0xFFFFFFFF);
            paste.setTypeface(null, Typeface.BOLD);
            paste.setGravity(Gravity.CENTER);
            paste.setPadding(act.dp(14), act.dp(10), act.dp(14), act.dp(10));
            paste.setBackground(act.bg(0xFF1E2623, 999));
            MobileDetailScreen.bindTouchFeedback(paste);
            paste.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                // Pasting does nothing without a primary clip or when its first item has no text.
                if (clipboard == null || !clipboard.hasPrimaryClip()) return;
                ClipData clip = clipboard.getPrimaryClip();
                if (clip == null || clip.getItemCount() <= 0 || clip.getItemAt(0).getText() == null) return;
                String pasted = clip.getItemAt(0).getText().toString().trim();
                peerInput.setText(pasted);
                peerInput.setSelection(pasted.length());
            });
            root.addView(paste, new LinearLayout.LayoutParams(-1, -2));
        }
        AppDialog dialog = new AppDialog.Builder(act)
                .setTitle("连接局域网其他设备").setView(root)
                .setNegativeButton("取消", null)
                .setPositiveButton("立即双向同步", (d, which) -> {
                    String peer = peerInput.getText().toString().trim();
                    // Empty input shows a toast and starts no sync.
                    if (peer.isEmpty()) {
                        act.toast("请输入对方设备的局域网同步地址");
                        return;
                    }
                    runLanPeerSync(act, peer, () -> {
                        if (done != null) done.run();
                        else act.refresh();
                    });
                }).create();
        // The connect dialog replaces any tracked dialog, so cancel closes this one instead.
        activeDialogRef = new WeakReference<>(dialog);
        activeDialogOwnerRef = new WeakReference<>(act);
        dialog.show();
    }

    /**
     * Saves only the two toggles, without touching the address, user or password, when the user
     * leaves for LAN sync.
     */
    private static void saveToggleOnly(MainActivity act, CheckBox auto, CheckBox syncSubs) {
        act.prefs.edit()
                .putBoolean("webdav_auto", auto.isChecked())
                .putBoolean("webdav_sync_subs", syncSubs.isChecked()).apply();
    }

    /** 判断是否为 HTTP 明文地址且填写了密码。 */
    static boolean isCleartextHttpWithPassword(String url, String password) {
        return url != null && url.trim().toLowerCase(Locale.ROOT).startsWith("http://")
                && password != null && !password.isEmpty();
    }

    /** 明文传输风险确认对话框；用户确认后执行 onConfirmed。 */
    private static void confirmCleartextHttpWarning(MainActivity act, Runnable onConfirmed) {
        // The save runs only from the positive button; cancelling leaves everything unsaved.
        new AppDialog.Builder(act)
                .setTitle("明文传输风险提示")
                .setMessage("您配置的 WebDAV 服务使用未加密的 HTTP 协议（http://），账号与应用密码将以明文在网络中传输，可能存在凭据泄露风险。建议使用 HTTPS 协议。\n\n是否确认继续保存？")
                .setPositiveButton("继续保存", (dialog, which) -> onConfirmed.run())
                .setNegativeButton("取消", null)
                .show();
    }

    /** 保存 URL/用户名与开关；writePassword=true 时在同步线程写入密码，否则不动已保存的密码。
     *  toastWhenReenter=true 时若安全密钥失效则提示重新输入。 */
    private static void saveWebdavPrefs(MainActivity act, EditText urlInput, EditText userInput, EditText passInput, boolean writePassword, boolean toastWhenReenter, CheckBox auto, CheckBox subs) {
        // The password is read on the UI thread before the background write, so later edits in the
        // field do not change what gets stored.
        String pwd = passInput.getText().toString();
        // 重新保存配置时复位退避
        RUNTIME.tracker.resetBackoff();
        act.prefs.edit()
                .putString("webdav_url", urlInput.getText().toString().trim())
                .putString("webdav_user", userInput.getText().toString().trim())
                .putBoolean("webdav_auto", auto.isChecked())
                .putBoolean("webdav_sync_subs", subs.isChecked())
                .apply();
        if (writePassword) {
            Context ctx = act.getApplicationContext() != null ? act.getApplicationContext() : act;
            WeakReference<MainActivity> ref = new WeakReference<>(act);
            SYNC_EXEC.execute(() -> {
                // Whatever the field holds is stored, including an empty string, once
                // writePassword is true.
                SecureStorage.setWebdavPass(ctx, pwd);
                // Only the save-only button passes true. The sync-now path leaves the re-entry
                // flag for runWebdavSync to consume and report.
                if (toastWhenReenter && SecureStorage.consumeReenterPasswordRequired(ctx)) {
                    MainActivity uiAct = ref.get();
                    if (uiAct == null || uiAct.isDestroyed() || uiAct.isFinishing()) return;
                    uiAct.ui.post(() -> {
                        if (!uiAct.isDestroyed() && !uiAct.isFinishing()) {
                            uiAct.notice("系统安全密钥已失效，请重新输入 WebDAV 密码");
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a single-line input. Password mode hides the text; otherwise the URI variation is
     * used, even for the username field.
     */
    private static EditText styledInput(MainActivity act, String hint, String value, boolean password) {
        EditText e = new EditText(act);
        e.setHint(hint);
        e.setHintTextColor(0xFF6B7280);
        e.setTextColor(0xFFF5F5F7);
        e.setTextSize(13.5f);
        e.setSingleLine(true);
        if (password) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        e.setPadding(act.dp(12), act.dp(10), act.dp(12), act.dp(10));
        e.setBackground(act.bg(0xFF1E2428, 10));
        if (value != null && !value.isEmpty()) {
            e.setText(value);
            e.setSelection(value.length());
        }
        return e;
    }

    /**
     * Adds a fixed-width gap to a row as an empty view that is dp wide and one pixel tall.
     */
    private static final class ViewSpacer {
        static void add(MainActivity act, LinearLayout row, int dp) {
            row.addView(new android.view.View(act), new LinearLayout.LayoutParams(act.dp(dp), 1));
        }
    }
}
