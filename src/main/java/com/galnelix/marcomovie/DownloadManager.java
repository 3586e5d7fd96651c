/*
 * Keeps a saved list of video downloads and runs them on a small background pool, handling both
 * direct files and HLS playlists. A singleton built from the application context loads the saved
 * list and reschedules tasks that were waiting or running. Every state change queues a save on a
 * single-thread executor, which writes the list as JSON. Each scheduled attempt is a Run tied to
 * its Task: execute resolves the address if needed, then work picks either a resumable direct
 * download or an HLS download that fetches segments in parallel, decrypts AES-128 segments and
 * merges them. Pause, resume and delete flip flags under the manager lock and tear down
 * connections on a separate thread, and the worker settles the task state when it ends.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import com.galnelix.source.MediaRequestHeaders;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final String STORE = "downloads.json";
    /**
     * Every thread made here is a daemon with slightly lowered priority. The task pool, the saver
     * and each per-task segment pool all use it.
     */
    private static final ThreadFactory THREADS = DownloadManager::daemon;
    /**
     * Created lazily by get and kept for the process lifetime. It holds only the application
     * context.
     */
    private static DownloadManager instance;

    final Context app;
    final File store;
    /**
     * At most PARALLEL tasks run at once, and the rest wait in an unbounded queue.
     * allowCoreThreadTimeOut lets even core threads exit after 30 idle seconds.
     */
    final ThreadPoolExecutor pool;
    /**
     * A single thread means JSON writes run in submission order and never overlap.
     */
    final ExecutorService saver;
    /**
     * Guarded by the manager's own monitor, as are task.run, pendingResume and the state
     * transitions made by pause, resume, delete and execute.
     */
    final List<Task> tasks = new ArrayList<>();

    /**
     * These codes are stored as plain integers in the saved JSON, so their values must stay stable
     * for existing lists to load.
     */
    static final int WAITING = 0;
    static final int RUNNING = 1;
    static final int PAUSED = 2;
    static final int DONE = 3;
    static final int FAILED = 4;

    private DownloadManager(Context app) {
        this.app = app;
        store = new File(app.getFilesDir(), STORE);
        pool = new ThreadPoolExecutor(PARALLEL, PARALLEL, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), THREADS);
        pool.allowCoreThreadTimeOut(true);
        saver = Executors.newSingleThreadExecutor(THREADS);
        // load may schedule tasks at once, so the pool and saver must already exist when it runs.
        load();
    }

    /**
     * Synchronized so concurrent first calls still produce one instance. The application context
     * is stored instead of the caller's context.
     */
    static synchronized DownloadManager get(Context context) {
        if (instance == null) instance = new DownloadManager(context.getApplicationContext());
        return instance;
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "movie-download");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }

    /**
     * Identity of one episode download, used by enqueue to skip duplicates. Nulls become empty, so
     * key("s", null, "L", "E1") gives "s||L|E1".
     */
    static String key(String site, String vod, String line, String episode) {
        return text(site) + "|" + text(vod) + "|" + text(line) + "|" + text(episode);
    }

    static String text(String input) {
        return input == null ? "" : input;
    }

    private static int counter;

    /**
     * The current millisecond time in base 36 is followed by a per-process counter in base 36. Two
     * ids made in the same millisecond therefore still differ: the tenth call appends "a".
     */
    private static synchronized String newId() {
        counter++;
        return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(counter, 36);
    }

    /**
     * Copies the list so callers can iterate while other threads add or remove tasks. The Task
     * objects themselves are shared, not copied.
     */
    synchronized List<Task> snapshot() {
        return new ArrayList<>(tasks);
    }

    /**
     * Builds one Task per episode and schedules it immediately, returning how many were added. An
     * episode whose key is already in the list is skipped, whatever that task's state, including
     * finished and failed ones. The save happens once, after the lock is released, and only if
     * something was added.
     */
    int enqueue(Cms.Site site, Cms.Video video, Cms.Line line, List<Cms.Episode> episodes) {
        int added = 0;
        synchronized (this) {
            for (Cms.Episode episode : episodes) {
                String key = key(site.key, video.id, line.name, episode.name);
                if (findKey(key) != null) continue;
                Task task = new Task();
                task.id = newId();
                task.key = key;
                task.title = text(video.title);
                task.episode = text(episode.name);
                task.line = text(line.name);
                task.poster = text(video.poster);
                task.site = text(site.key);
                task.videoId = text(video.id);
                task.source = text(episode.url);
                // For unsupported sites the playable address is fetched later by resolve, so url
                // stays empty and only the episode's own headers are kept here.
                task.resolve = !site.supported();
                if (!task.resolve) {
                    task.url = text(episode.url);
                    task.headers.putAll(MediaRequestHeaders
                            .forTarget(site.headers, site.api, episode.url));
                }
                // Added after the forTarget headers, so episode headers with the same name replace
                // them.
                task.headers.putAll(episode.headers);
                task.mime = text(episode.media == null ? null : MediaOptions.mime(episode.media));
                task.created = System.currentTimeMillis();
                tasks.add(task);
                // schedule is synchronized on this same monitor, which the thread already holds,
                // so the call nests without blocking.
                schedule(task);
                added++;
            }
        }
        if (added > 0) save();
        return added;
    }

    /**
     * Only waiting or running tasks can be paused. A run that no worker has started yet is marked
     * finished here. Then resume sees no run still unwinding and can schedule a fresh one at once.
     * pendingResume is cleared so the old run does not reschedule itself when it ends.
     */
    void pause(String id) {
        Run run = null;
        synchronized (this) {
            Task task = find(id);
            if (task == null || task.state != WAITING && task.state != RUNNING) return;
            task.state = PAUSED;
            task.speed = 0;
            task.pendingResume = false;
            run = task.run;
            if (run != null) {
                run.stop = true;
                if (!run.started) run.finished = true;
            }
        }
        // Cancelling and disconnecting happen outside the lock so other callers are not held up.
        if (run != null) stop(run);
        save();
    }

    /**
     * Only paused or failed tasks resume. If the previous run has not finished unwinding, the task
     * is only marked WAITING with pendingResume, and execute schedules the new run once the old
     * one ends. Otherwise a new Run starts now. Either way, two runs never write the same work
     * files at the same time.
     */
    void resume(String id) {
        synchronized (this) {
            Task task = find(id);
            if (task == null || task.state != PAUSED && task.state != FAILED) return;
            task.error = "";
            if (task.run != null && !task.run.finished) {
                task.state = WAITING;
                task.pendingResume = true;
            } else {
                schedule(task);
            }
        }
        save();
    }

    void pauseAll() {
        // pause itself ignores tasks that are not waiting or running, so no filter is needed here.
        for (Task task : snapshot()) pause(task.id);
    }

    void resumeAll() {
        for (Task task : snapshot()) {
            // The state check on the snapshot is only a pre-filter; resume checks the state again
            // under the lock.
            if (task.state == PAUSED || task.state == FAILED) resume(task.id);
        }
    }

    /**
     * The task leaves the list immediately and is flagged removed, so a worker still running it
     * will not write a state back and will delete its files at the end.
     */
    void delete(String id) {
        Task task;
        Run run;
        boolean active;
        synchronized (this) {
            task = find(id);
            if (task == null) return;
            tasks.remove(task);
            task.removed = true;
            run = task.run;
            active = run != null && run.started && !run.finished;
            if (run != null) run.stop = true;
        }
        if (run != null) stop(run);
        // An active run cleans up its own files when it finishes.
        if (!active) new Thread(() -> cleanup(task), "movie-download-clean").start();
        save();
    }

    String folderPath() {
        try {
            return folder().getAbsolutePath();
        } catch (IOException unused) {
            // On failure a fixed user-facing placeholder text is returned instead of throwing.
            return "不可用";
        }
    }

    /**
     * Linear scan of tasks; every caller already holds the manager lock.
     */
    private Task find(String id) {
        for (Task task : tasks) if (task.id.equals(id)) return task;
        return null;
    }

    private Task findKey(String key) {
        for (Task task : tasks) if (task.key.equals(key)) return task;
        return null;
    }

    /**
     * Each call makes a fresh Run. An older Run whose worker starts later sees that task.run no
     * longer points to it and exits without touching the task.
     */
    private synchronized void schedule(Task task) {
        Run run = new Run(task);
        task.run = run;
        task.pendingResume = false;
        task.state = WAITING;
        task.speed = 0;
        run.future = pool.submit(() -> execute(task, run));
    }

    /**
     * cancel(true) removes a queued job or interrupts a running worker, and purge drops cancelled
     * jobs from the pool queue. The disconnects happen on their own thread so the caller does not
     * wait on them.
     */
    private void stop(Run run) {
        Future<?> future = run.future;
        if (future != null) future.cancel(true);
        pool.purge();
        new Thread(() -> abort(run), "movie-download-stop").start();
    }

    /**
     * Cancels an address lookup in progress, then takes and clears the connection set under its
     * lock and disconnects outside it. Disconnecting ends reads that the worker or segment threads
     * are blocked on. Errors from disconnect are ignored.
     */
    private static void abort(Run run) {
        RequestScope scope = run.scope;
        if (scope != null) scope.cancel();
        List<HttpURLConnection> list;
        synchronized (run.connections) {
            list = new ArrayList<>(run.connections);
            run.connections.clear();
        }
        for (HttpURLConnection connection : list) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs on a pool thread. The first block drops a run that was paused, replaced or deleted
     * before it got a thread.
     */
    private void execute(Task task, Run run) {
        synchronized (this) {
            if (run.stop || run.finished || task.run != run || task.removed) {
                run.finished = true;
                return;
            }
            run.started = true;
            task.state = RUNNING;
            task.error = "";
        }
        save();

        boolean success = false;
        String error = "";
        try {
            work(run);
            success = true;
        } catch (Throwable throwable) {
            error = reason(throwable);
            // A failure caused by a stop or delete is expected, so it is not logged.
            if (!stopped(run)) AppLog.w(TAG, "download failed: " + task.key, throwable);
        }

        boolean resume = false;
        // The outcome is applied only if this run is still the task's current run and the task was
        // not deleted. Success gives DONE. A stopped run leaves whatever state pause or resume set
        // and reschedules only if pendingResume was set. Any other failure gives FAILED with the
        // message from reason.
        synchronized (this) {
            run.finished = true;
            if (!task.removed && task.run == run) {
                if (success) {
                    task.state = DONE;
                    task.error = "";
                } else if (run.stop) {
                    resume = task.pendingResume;
                } else {
                    task.state = FAILED;
                    task.error = error;
                }
                task.speed = 0;
            }
        }
        // Runs after finished is set, so a deleted task's files are removed only once this worker
        // stops writing them.
        if (task.removed) cleanup(task);
        if (resume) schedule(task);
        save();
    }

    private static boolean stopped(Run run) {
        // The interrupt check covers future.cancel(true) and shutdownNow on the segment pool.
        return run.stop || run.task.removed || Thread.currentThread().isInterrupted();
    }

    private static void check(Run run) throws InterruptedIOException {
        // InterruptedIOException is an IOException, so a stop can pass through every method
        // declared to throw IO errors. execute then sees run.stop or removed and does not mark the
        // task failed.
        if (stopped(run)) throw new InterruptedIOException("download stopped");
    }

    /**
     * Turns a throwable into the user-facing error text stored on the task. Order matters:
     * DownloadException, including HttpStatusException, and the specific IOException subclasses
     * are tested before the generic IOException branch. OutOfMemoryError can reach here because
     * execute catches Throwable.
     */
    private static String reason(Throwable error) {
        if (error instanceof DownloadException) return error.getMessage();
        if (error instanceof SocketTimeoutException) return "网络连接超时，请检查网络后重试";
        if (error instanceof UnknownHostException) return "无法解析服务器地址，请检查网络";
        if (error instanceof ConnectException) return "无法连接到下载服务器";
        if (error instanceof SSLException) return "安全连接失败";
        if (error instanceof FileNotFoundException) return "文件无法写入或服务器文件不存在";
        if (error instanceof JSONException) return "来源返回的播放信息无法读取";
        if (error instanceof OutOfMemoryError) return "内存不足，分片过大";
        if (error instanceof IOException) return "网络或存储读写失败（" + error.getClass().getSimpleName() + "）";
        return "下载失败（" + error.getClass().getSimpleName() + "）";
    }

    /**
     * Resolves the address first, then copies url and headers under the lock, because resolve may
     * replace them on the same task.
     */
    private void work(Run run) throws Exception {
        Task task = run.task;
        resolve(run);
        String url;
        synchronized (this) {
            url = task.url;
            run.headers.clear();
            run.headers.putAll(task.headers);
        }
        if (url.isEmpty()) throw new DownloadException("来源没有返回播放地址");
        if (url.startsWith("magnet:")) throw new DownloadException("磁力链接暂不支持下载");

        // When imageRequest reports headers, its url replaces the address and its headers are
        // added to this run's headers.
        Cms.ImageRequest image = Cms.imageRequest(url);
        if (!image.headers.isEmpty()) {
            url = image.url;
            run.headers.putAll(image.headers);
        }
        url = LocalProxy.rewrite(url);
        // The origin set here decides later header scoping and the HTTPS downgrade rule in open,
        // so it must be set before the first request.
        run.credentialOrigin = url;
        if (!Cms.isHttp(url)) throw new DownloadException("该剧集不是 HTTP(S) 直链，暂不支持下载");
        // A task whose type is unknown takes the direct path. That path still switches to HLS if
        // the response turns out to be a playlist. The ".m3u8" test matches anywhere in the
        // lowercased address, including its query.
        if (HLS_MIME.equals(task.mime) || url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
            downloadHls(run, url);
        } else {
            downloadDirect(run, url);
        }
    }

    /**
     * Runs on every attempt of a task with the resolve flag, so a stored address is replaced
     * whenever the live activity and the site are available. Without them, a url stored by an
     * earlier attempt is reused, and a task that never resolved fails. If several sites share the
     * key, the loop keeps the last one.
     */
    private void resolve(Run run) throws Exception {
        Task task = run.task;
        if (!task.resolve) return;
        MainActivity activity = MainActivity.activeActivity;
        Cms.Config config = activity == null ? null : activity.config;
        Cms.Site site = null;
        if (config != null) {
            for (Cms.Site item : config.sites) if (item.key.equals(task.site)) site = item;
        }
        if (activity == null || site == null) {
            if (!task.url.isEmpty()) return;
            throw new DownloadException("无法解析播放地址：请打开应用并确认片源仍在配置中");
        }

        Cms.Episode episode = new Cms.Episode();
        episode.name = task.episode;
        episode.url = task.source;
        synchronized (this) {
            episode.headers.putAll(task.headers);
        }
        String json;
        try {
            SourceEngine engine = activity.engine(site);
            // The scope is stored on the run so abort can cancel this call. It is cleared in
            // finally so abort never cancels a scope that has already finished.
            run.scope = new RequestScope();
            json = run.scope.call(() -> engine.player(task.line, task.source));
        } catch (Exception e) {
            // If the failure came from a stop, the original exception is passed on so execute
            // treats it as a stop, not as a lookup error.
            if (stopped(run)) throw e;
            throw new DownloadException("解析播放地址失败：" + SourceController.message(e));
        } finally {
            run.scope = null;
        }
        JSONObject root = new JSONObject(json);
        // A non-zero parse or jx flag in the player JSON means the address needs a web page to
        // play, so the task fails with a message.
        if (root.optInt("parse", 0) != 0 || root.optInt("jx", 0) != 0) {
            throw new DownloadException("该剧集需要网页解析播放，暂不支持下载");
        }
        Cms.Episode resolved = MediaOptions.episode(site, episode, root);
        String mime = MediaOptions.mime(resolved.media);
        // url, headers and mime are replaced together under the lock, so work copies a consistent
        // set.
        synchronized (this) {
            task.url = text(resolved.url);
            task.headers.clear();
            task.headers.putAll(resolved.headers);
            task.mime = text(mime);
        }
    }

    /**
     * Resumes from the existing .part file by asking for the remaining bytes. With 1,000,000 bytes
     * already saved the request carries "bytes=1000000-".
     */
    private void downloadDirect(Run run, String url) throws Exception {
        Task task = run.task;
        File part = workFile(task, ".part");
        long length = part.isFile() ? part.length() : 0;
        HttpURLConnection connection;
        try {
            connection = open(run, url, length > 0 ? "bytes=" + length + "-" : null);
        } catch (HttpStatusException e) {
            // 416: the partial file no longer matches the remote one, start over.
            if (e.status != 416 || length == 0) throw e;
            part.delete();
            length = 0;
            connection = open(run, url, null);
        }

        boolean playlist;
        try {
            playlist = receive(run, connection, part, length);
        } finally {
            // Releasing in finally removes the connection from the run's set and disconnects it
            // even when receiving fails.
            release(run, connection);
        }
        // A body that is really a playlist is thrown away, and the same address is downloaded as
        // HLS.
        if (playlist) {
            part.delete();
            downloadHls(run, url);
            return;
        }

        // receive fills ext whenever it is empty, and ".mp4" covers the case where it is still
        // empty.
        File output = outputFile(task, task.ext.isEmpty() ? ".mp4" : task.ext);
        if (output.exists() && !output.delete()) throw new DownloadException("无法覆盖同名文件");
        if (!part.renameTo(output)) throw new DownloadException("无法保存下载文件");
        // Progress fields are updated under the task monitor, the same lock count uses.
        synchronized (task) {
            task.path = output.getAbsolutePath();
            task.bytes = output.length();
            task.total = task.bytes;
        }
    }

    /**
     * Returns true when the response is an HLS playlist, and otherwise writes the body to part. It
     * fails on web pages, JSON and short bodies.
     */
    private boolean receive(Run run, HttpURLConnection connection,
                            File part, long offset) throws Exception {
        Task task = run.task;
        int code = connection.getResponseCode();
        String type = text(connection.getContentType()).toLowerCase(Locale.ROOT);
        if (type.contains("mpegurl")) return true;
        if (type.contains("text/html") || type.contains("application/json")) {
            throw new DownloadException("下载地址返回的是网页或数据接口，暂不支持下载");
        }

        // Appending needs both a saved prefix and a 206 reply. A 200 reply to a range request
        // carries the whole file, so offset drops to 0 and the file is rewritten from the start.
        boolean append = offset > 0 && code == HttpURLConnection.HTTP_PARTIAL;
        if (!append) offset = 0;
        long contentLength = number(connection.getHeaderField("Content-Length"));
        // total starts as Content-Length plus the saved prefix, and the size after '/' in
        // Content-Range replaces it when positive. For example, offset 1000, Content-Length 9000
        // and "bytes 1000-9999/10000" give 10000. A "*" size parses as -1 and is ignored.
        long total = contentLength < 0 ? -1 : contentLength + offset;
        String range = connection.getHeaderField("Content-Range");
        if (range != null && range.lastIndexOf('/') >= 0) {
            long parsed = number(range.substring(range.lastIndexOf('/') + 1));
            if (parsed > 0) total = parsed;
        }
        // Taken from the path of the address that answered, with the content type as fallback.
        if (task.ext.isEmpty()) task.ext = extension(connection.getURL().getPath(), type);
        synchronized (task) {
            task.bytes = offset;
            task.total = total;
            task.segments = 0;
            task.segmentCount = 0;
        }

        try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), 65536)) {
            // Sniffing happens only at offset 0, because a resumed body starts in the middle of
            // the file.
            if (offset == 0 && isPlaylist(input)) return true;
            try (OutputStream output = new FileOutputStream(part, append)) {
                copy(run, input, output);
            }
        }
        // Checked only when the size is known. A stream of unknown length counts as complete when
        // it ends.
        if (total > 0 && part.length() < total) throw new DownloadException("下载不完整，请稍后重试");
        return false;
    }

    // Peeks at the first bytes (ignoring a UTF-8 BOM) to detect an HLS playlist.
    private static boolean isPlaylist(BufferedInputStream input) throws IOException {
        // The mark is larger than the 10 bytes read, so reset can return the stream to its start
        // and copy still writes the whole body.
        input.mark(64);
        byte[] head = new byte[10];
        int read = 0;
        while (read < head.length) {
            int count = input.read(head, read, head.length - read);
            if (count < 0) break;
            read += count;
        }
        input.reset();
        // ISO-8859-1 maps every byte to one char, so a partial or binary head decodes without
        // errors.
        String text = new String(head, 0, read, "ISO-8859-1").replace("ï»¿", "");
        return text.startsWith("#EXTM3U");
    }

    /**
     * Checks for a stop after each read, so a stop is noticed within one 64 KiB buffer. A read
     * that blocks ends when abort disconnects the connection.
     */
    private void copy(Run run, InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) != -1) {
            check(run);
            output.write(buffer, 0, count);
            count(run.task, count);
        }
    }

    /**
     * A path ending in one of VIDEO_EXT wins and is returned lowercased with its dot. Otherwise
     * the content type decides, and ".mp4" is the last resort. "/v/Movie.MKV" gives ".mkv", and
     * "/play" with "video/x-flv" gives ".flv".
     */
    static String extension(String path, String type) {
        String value = text(path).toLowerCase(Locale.ROOT);
        if (value.matches(".*\\.(" + VIDEO_EXT + ")$")) return value.substring(value.lastIndexOf('.'));
        if (type.contains("matroska")) return ".mkv";
        if (type.contains("flv")) return ".flv";
        if (type.contains("webm")) return ".webm";
        if (type.contains("mp2t")) return ".ts";
        if (type.contains("quicktime")) return ".mov";
        return ".mp4";
    }

    /**
     * Segments are stored as numbered files in the task's .parts folder, so a resumed run skips
     * the ones already on disk. Progress switches to segment counts, so bytes restart at 0 and
     * total becomes unknown.
     */
    private void downloadHls(Run run, String url) throws Exception {
        Task task = run.task;
        Media media = loadMedia(run, url);
        File work = workFile(task, ".parts");
        if (!work.isDirectory() && !work.mkdirs()) throw new DownloadException("无法创建下载缓存目录");

        int count = media.segments.size();
        int complete = 0;
        for (int index = 0; index < count; index++) {
            // A segment file appears only after a complete write and rename in download, so
            // counting existing files is enough to resume.
            if (segmentFile(work, index).isFile()) complete++;
        }
        synchronized (task) {
            task.segmentCount = count;
            task.segments = complete;
            task.bytes = 0;
            task.total = -1;
        }

        // Each HLS task gets its own pool of SEGMENT_THREADS. With PARALLEL tasks, up to six
        // segment requests can run at once.
        ExecutorService pool = Executors.newFixedThreadPool(SEGMENT_THREADS, THREADS);
        List<Future<Void>> jobs = new ArrayList<>();
        try {
            for (int index = 0; index < count; index++) {
                File file = segmentFile(work, index);
                if (file.isFile()) continue;
                Segment segment = media.segments.get(index);
                jobs.add(pool.submit(() -> {
                    download(run, segment, file, true);
                    return null;
                }));
            }
            // Jobs are awaited in submission order, and the first failure found is thrown.
            for (Future<Void> job : jobs) await(job);
        } finally {
            // shutdownNow interrupts segment jobs still running after a failure or stop. Their
            // check calls then see the interrupt.
            pool.shutdownNow();
        }

        File init = null;
        if (media.init != null) {
            init = new File(work, "init.mp4");
            // The init section is downloaded after the segments and is not counted as one of them.
            if (!init.isFile()) download(run, media.init, init, false);
        }
        // The merged file gets ".mp4" when the playlist has an EXT-X-MAP init section, and ".ts"
        // otherwise.
        File output = outputFile(task, media.init != null ? ".mp4" : ".ts");
        // Merging into a ".tmp" file leaves no half-written output under the final name. These
        // names match the ones cleanup deletes.
        File merged = new File(output.getPath() + ".tmp");
        try (OutputStream output2 = new FileOutputStream(merged)) {
            if (init != null) append(init, output2);
            // Segments are joined strictly by index, after the init section if there is one, and a
            // stop is checked between segments.
            for (int index = 0; index < count; index++) {
                check(run);
                append(segmentFile(work, index), output2);
            }
        }
        if (output.exists() && !output.delete()) throw new DownloadException("无法覆盖同名文件");
        if (!merged.renameTo(output)) throw new DownloadException("无法保存合并后的视频文件");
        // The segment folder is deleted only after the merged file is in place.
        deleteTree(work);
        synchronized (task) {
            task.path = output.getAbsolutePath();
            task.bytes = output.length();
            task.total = task.bytes;
        }
    }

    /**
     * Exceptions from a segment job are rethrown as they are, so DownloadException messages reach
     * the task. OutOfMemoryError and other errors become DownloadExceptions.
     */
    private static void await(Future<Void> job) throws Exception {
        try {
            job.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof OutOfMemoryError) throw new DownloadException("内存不足，分片过大");
            throw new DownloadException("分片下载失败");
        }
    }

    private static File segmentFile(File folder, int index) {
        // Zero-padded to six digits, so index 42 gives "000042.seg".
        return new File(folder, String.format(Locale.ROOT, "%06d.seg", index));
    }

    private static void append(File input, OutputStream output) throws IOException {
        try (InputStream source = new FileInputStream(input)) {
            byte[] buffer = new byte[65536];
            int size;
            while ((size = source.read(buffer)) != -1) output.write(buffer, 0, size);
        }
    }

    /**
     * Follows master playlists for up to five levels, taking the best variant each time. It
     * returns the parsed media once a playlist has no variant entries. The base for relative
     * addresses is the address that answered, after any redirects.
     */
    private Media loadMedia(Run run, String url) throws Exception {
        for (int depth = 0; depth < 5; depth++) {
            Fetched fetched = fetch(run, url, null, MAX_PLAYLIST);
            String text = new String(fetched.data, "UTF-8");
            if (!text.contains("#EXTM3U")) throw new DownloadException("播放列表格式无法识别");
            String variant = bestVariant(text, fetched.url);
            if (variant == null) return parseMedia(text, fetched.url);
            url = variant;
        }
        throw new DownloadException("播放列表嵌套层级过多");
    }

    // Picks the variant stream with the highest BANDWIDTH from a master playlist.
    private static String bestVariant(String text, String base) throws IOException {
        String[] lines = text.split("\n");
        String best = null;
        long score = -1;
        // BANDWIDTH that is missing or not a number counts as -1. The variant's address is the
        // next line that is neither empty nor a tag. Only a strictly higher bandwidth replaces the
        // current pick, so ties keep the first. For example, 800000 followed by 1500000 selects
        // the second.
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index].trim();
            if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
            long bandwidth = number(attribute(line, "BANDWIDTH"));
            String target = null;
            for (int next = index + 1; next < lines.length; next++) {
                String item = lines[next].trim();
                if (!item.isEmpty() && !item.startsWith("#")) {
                    target = item;
                    break;
                }
            }
            if (target != null && (best == null || bandwidth > score)) {
                best = absolute(base, target);
                score = bandwidth;
            }
        }
        return best;
    }

    /**
     * Walks the playlist once, keeping the current key, IV and pending byte range as state. Every
     * non-tag line becomes a Segment. A KEY tag applies to all following segments until the next
     * KEY tag, and METHOD=NONE clears it. Only AES-128 is accepted. Other tags are skipped.
     */
    private static Media parseMedia(String text, String base) throws IOException {
        Media media = new Media();
        String[] lines = text.split("\n");
        String key = null;
        byte[] iv = null;
        String segmentUri = null;
        long pendingSize = -1;
        long pendingOffset = -1;
        long nextOffset = 0;
        long sequence = 0;
        int index = 0;
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // A missing or invalid number gives -1, which the max turns into 0.
                sequence = Math.max(0, number(line.substring(line.indexOf(':') + 1)));
                continue;
            }
            if (line.startsWith("#EXT-X-KEY:")) {
                String method = text(attribute(line, "METHOD")).toUpperCase(Locale.ROOT);
                if (method.isEmpty() || method.equals("NONE")) {
                    key = null;
                    iv = null;
                } else if (!method.equals("AES-128")) {
                    throw new DownloadException("该视频使用 " + method + " 加密，暂不支持下载");
                } else {
                    String keyUri = attribute(line, "URI");
                    if (keyUri == null || keyUri.isEmpty())
                        throw new DownloadException("播放列表缺少解密密钥地址");
                    key = absolute(base, keyUri);
                    String value = attribute(line, "IV");
                    iv = value == null ? null : hexIv(value);
                }
                continue;
            }
            if (line.startsWith("#EXT-X-MAP:")) {
                String uri = attribute(line, "URI");
                if (uri == null || uri.isEmpty()) continue;
                Segment segment = new Segment();
                segment.uri = absolute(base, uri);
                long[] range = byteRange(attribute(line, "BYTERANGE"));
                if (range != null) {
                    segment.length = range[0];
                    segment.offset = Math.max(0, range[1]);
                }
                // The init section is encrypted only when an explicit IV is given. It never gets a
                // sequence-based IV.
                if (key != null && iv != null) {
                    segment.key = key;
                    segment.iv = iv;
                }
                media.init = segment;
                continue;
            }
            if (line.startsWith("#EXT-X-BYTERANGE:")) {
                long[] range = byteRange(line.substring(line.indexOf(':') + 1));
                if (range != null) {
                    pendingSize = range[0];
                    pendingOffset = range[1];
                }
                continue;
            }
            if (line.startsWith("#")) continue;

            Segment segment = new Segment();
            segment.uri = absolute(base, line);
            if (pendingSize >= 0) {
                // Without an explicit offset a byte range continues the previous range of the same URI.
                boolean continuation = segment.uri.equals(segmentUri);
                long offset = pendingOffset;
                // For example, "#EXT-X-BYTERANGE:1000@0" then "#EXT-X-BYTERANGE:500" for the same
                // address give offsets 0 and 1000. With a different address the second offset
                // would be 0.
                if (offset < 0) offset = continuation ? nextOffset : 0;
                segment.offset = offset;
                segment.length = pendingSize;
                nextOffset = offset + pendingSize;
            }
            segmentUri = segment.uri;
            if (key != null) {
                segment.key = key;
                // Without an explicit IV, the IV comes from the media sequence plus the segment's
                // position. With MEDIA-SEQUENCE 100, the third segment uses 102.
                segment.iv = iv != null ? iv : sequenceIv(sequence + index);
            }
            media.segments.add(segment);
            index++;
            // Pending ranges apply only to the next segment line and are reset after it.
            pendingSize = -1;
            pendingOffset = -1;
        }
        if (media.segments.isEmpty()) throw new DownloadException("播放列表中没有可下载的分片");
        return media;
    }

    /**
     * Reads the comma-separated NAME=VALUE list after the first colon and matches the name
     * case-insensitively. Quoted values may contain commas and are not trimmed. An unterminated
     * quote takes the rest of the line. In METHOD=AES-128,URI="k,1.key",IV=0x1 the name URI gives
     * k,1.key. The result is null when the name is absent or the list is malformed.
     */
    static String attribute(String line, String name) {
        int colon = line.indexOf(':');
        if (colon < 0) return null;
        String text = line.substring(colon + 1);
        int index = 0;
        while (index < text.length()) {
            int equals = text.indexOf('=', index);
            if (equals < 0) return null;
            String key = text.substring(index, equals).trim();
            int start = equals + 1;
            String value;
            int end;
            if (start < text.length() && text.charAt(start) == '"') {
                end = text.indexOf('"', equals + 2);
                if (end < 0) end = text.length();
                value = text.substring(equals + 2, end);
                end = text.indexOf(',', end);
            } else {
                end = text.indexOf(',', start);
                value = text.substring(start, end < 0 ? text.length() : end).trim();
            }
            if (key.equalsIgnoreCase(name)) return value;
            if (end < 0) break;
            index = end + 1;
        }
        return null;
    }

    /**
     * Parses "length@offset" into {length, offset}, with offset -1 when absent. "1000@200" gives
     * {1000, 200} and "500" gives {500, -1}. The result is null when the value is null or the
     * length is not a number.
     */
    static long[] byteRange(String value) {
        if (value == null) return null;
        String[] parts = value.trim().split("@", 2);
        long length = number(parts[0]);
        long offset = parts.length > 1 ? number(parts[1]) : -1;
        return length >= 0 ? new long[]{length, offset} : null;
    }

    // Default HLS IV: the media sequence number as a big-endian 128-bit value.
    static byte[] sequenceIv(long sequence) {
        // Only the low eight bytes are filled, so the top half stays zero. Sequence 258 ends in
        // bytes 0x01, 0x02.
        byte[] iv = new byte[16];
        for (int index = 0; index < 8; index++) {
            iv[15 - index] = (byte) (sequence >>> (index * 8));
        }
        return iv;
    }

    static byte[] hexIv(String input) throws DownloadException {
        String text = input.trim();
        if (text.startsWith("0x") || text.startsWith("0X")) text = text.substring(2);
        if (text.isEmpty() || text.length() > 32) throw new DownloadException("加密参数 IV 格式无效");
        StringBuilder builder = new StringBuilder();
        while (builder.length() + text.length() < 32) builder.append('0');
        builder.append(text);
        byte[] iv = new byte[16];
        for (int index = 0; index < iv.length; index++) {
            int high = Character.digit(builder.charAt(index * 2), 16);
            int low = Character.digit(builder.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) throw new DownloadException("加密参数 IV 格式无效");
            iv[index] = (byte) ((high << 4) | low);
        }
        return iv;
    }

    static String absolute(String base, String input) throws IOException {
        // Relative input resolves against base, and absolute input replaces it. A malformed
        // address throws MalformedURLException, which is an IOException.
        return new URL(new URL(base), input).toString();
    }

    /**
     * Makes up to RETRIES attempts and waits (attempt+1)*800 ms after a failed one, so 800 ms
     * after the first failure. Stops and errors that may not be retried are thrown at once. The
     * segment is held in memory, decrypted if needed, written to a ".tmp" file and renamed, so a
     * finished segment file is always complete. countSegment is false for the init section.
     */
    private void download(Run run, Segment segment, File target, boolean countSegment) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < RETRIES; attempt++) {
            check(run);
            try {
                Fetched fetched = fetch(run, segment.uri, segment.range(), MAX_SEGMENT);
                byte[] data = fetched.data;
                if (segment.key != null) data = decrypt(data, key(run, segment.key), segment.iv);
                File temp = new File(target.getPath() + ".tmp");
                try (OutputStream output = new FileOutputStream(temp)) {
                    output.write(data);
                }
                if (!temp.renameTo(target)) throw new DownloadException("无法写入分片文件");
                if (countSegment) synchronized (run.task) {
                    run.task.segments++;
                }
                return;
            } catch (Exception error) {
                last = error;
                if (stopped(run) || !retryable(last)) throw last;
                Thread.sleep((attempt + 1) * 800L);
            }
        }
        throw last;
    }

    private static boolean retryable(Exception error) {
        // Plain IO errors such as timeouts are always retried. A DownloadException is retried only
        // when its retry() says so, which for HttpStatusException means 5xx, 408 or 429.
        return !(error instanceof DownloadException) || ((DownloadException) error).retry();
    }

    /**
     * Keys are cached per run by address, so segment threads share one download per key. The lock
     * is not held during the fetch, so two threads may fetch the same key. A key must be exactly
     * 16 bytes and is read with a 4096-byte limit.
     */
    private byte[] key(Run run, String uri) throws Exception {
        synchronized (run.keys) {
            byte[] cached = run.keys.get(uri);
            if (cached != null) return cached;
        }
        byte[] data = fetch(run, uri, null, 4096).data;
        if (data.length != 16) {
            throw new DownloadException("解密密钥无效（" + data.length + " 字节），暂不支持下载");
        }
        synchronized (run.keys) {
            run.keys.put(uri, data);
        }
        return data;
    }

    /**
     * Decrypts with AES-CBC and strips PKCS5 padding. A wrong key or IV usually shows up as a
     * padding failure, which becomes a DownloadException that is not retried.
     */
    static byte[] decrypt(byte[] input, byte[] key, byte[] iv) throws DownloadException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException unused) {
            throw new DownloadException("分片解密失败，密钥可能已失效");
        }
    }

    /**
     * Reads the whole body into memory and fails as soon as the next chunk would pass limit. The
     * returned url is the address that answered after the redirects in open, which callers use as
     * the base for relative addresses. Playlists and keys count toward the task's byte progress
     * too.
     */
    private Fetched fetch(Run run, String url, String range, int limit) throws Exception {
        HttpURLConnection connection = open(run, url, range);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(65536);
            byte[] buffer = new byte[32768];
            int count;
            while ((count = input.read(buffer)) != -1) {
                check(run);
                if (output.size() + count > limit) throw new DownloadException("文件超过大小限制");
                output.write(buffer, 0, count);
                count(run.task, count);
            }
            Fetched fetched = new Fetched();
            fetched.data = output.toByteArray();
            fetched.url = connection.getURL().toString();
            return fetched;
        } finally {
            release(run, connection);
        }
    }

    // Follows redirects manually so headers can be re-scoped per target and HTTPS is never downgraded.
    private HttpURLConnection open(Run run, String url, String range) throws Exception {
        // The first target is held to the same HTTPS rule as redirects: when the origin is HTTPS,
        // the first target must be too.
        URL target = new URL(Cms.normalizeHttp(url));
        if (run.credentialOrigin != null && run.credentialOrigin.startsWith("https://")
                && !"https".equalsIgnoreCase(target.getProtocol())) {
            throw new DownloadException("拒绝将安全下载降级为 HTTP");
        }
        // Headers are scoped from the run's headers for this target, then scoped again from the
        // previous target to the next on every redirect.
        Map<String, String> headers = MediaRequestHeaders
                .forTarget(run.headers, run.credentialOrigin, target.toString());
        // 2xx returns the open connection, which the caller must release. A 3xx other than 304
        // with a Location is followed, with relative locations resolved against the current
        // target. Any other code, including 1xx and 304, closes the connection and throws
        // HttpStatusException.
        for (int redirects = 0; redirects < MAX_REDIRECTS; redirects++) {
            check(run);
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "okhttp/3.15");
            // Identity encoding keeps the received bytes and Content-Length equal to what is
            // written to disk.
            connection.setRequestProperty("Accept-Encoding", "identity");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // The same Range header is sent again on every redirect hop.
            if (range != null) connection.setRequestProperty("Range", range);
            // Registered before the blocking getResponseCode, so abort can disconnect a request
            // that has not answered yet.
            synchronized (run.connections) {
                run.connections.add(connection);
            }
            int code;
            try {
                code = connection.getResponseCode();
            } catch (Exception e) {
                release(run, connection);
                throw e;
            }
            if (code < 300 || code >= 400 || code == 304) {
                if (code < 200 || code >= 300) {
                    release(run, connection);
                    throw new HttpStatusException(code);
                }
                return connection;
            }
            String location = connection.getHeaderField("Location");
            release(run, connection);
            if (location == null) throw new DownloadException("服务器重定向缺少目标地址");
            URL next = new URL(target, location);
            if (!Cms.isHttp(next.toString())) throw new DownloadException("不支持的重定向地址");
            if ("https".equalsIgnoreCase(target.getProtocol())
                    && !"https".equalsIgnoreCase(next.getProtocol())) {
                throw new DownloadException("拒绝将安全下载降级为 HTTP");
            }
            headers = MediaRequestHeaders.forTarget(headers, target.toString(), next.toString());
            target = next;
        }
        throw new DownloadException("服务器重定向次数过多");
    }

    /**
     * Called once for every connection open creates, on both success and failure paths, so the
     * run's set holds only live connections.
     */
    private static void release(Run run, HttpURLConnection connection) {
        synchronized (run.connections) {
            run.connections.remove(connection);
        }
        try {
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }

    // Adds progress and refreshes the speed estimate about once per second.
    private static void count(Task task, int size) {
        // Example: 3,000,000 bytes over 1500 ms gives 2,000,000 B/s. A gap longer than 5 s gives 0
        // and starts a new window. While windowStart is still 0, the first call usually takes that
        // branch.
        long now = SystemClock.elapsedRealtime();
        synchronized (task) {
            task.bytes += size;
            task.windowBytes += size;
            long interval = now - task.windowStart;
            if (interval >= 1000) {
                task.speed = interval > 5000 ? 0 : task.windowBytes * 1000 / interval;
                task.windowBytes = 0;
                task.windowStart = now;
            }
        }
    }

    /**
     * Callers treat any negative result as unknown. Note that "-5" parses as -5, not as an error.
     */
    static long number(String text) {
        if (text == null) return -1;
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Uses binary units. 1536 gives "2 KB" because %.0f rounds half up, 1572864 gives "1.5 MB",
     * and negative input gives "0 B".
     */
    static String size(long bytes) {
        if (bytes < 1024L) return Math.max(0, bytes) + " B";
        if (bytes < MB) return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
        if (bytes < GB) return String.format(Locale.ROOT, "%.1f MB", bytes / (double) MB);
        return String.format(Locale.ROOT, "%.2f GB", bytes / (double) GB);
    }

    /**
     * Prefers the app-specific external Movies folder, falls back to files/downloads in internal
     * storage, and throws if neither can be created. It is checked again on every call.
     */
    File folder() throws IOException {
        File folder;
        try {
            folder = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        } catch (Exception e) {
            AppLog.w(TAG, "external files dir unavailable", e);
            folder = null;
        }
        if (folder == null || !folder.isDirectory() && !folder.mkdirs()) {
            folder = new File(app.getFilesDir(), "downloads");
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new DownloadException("无法创建下载目录");
        }
        return folder;
    }

    /**
     * The base path is fixed on first use and saved with the task, so later runs find the same
     * ".part" file and ".parts" folder. Every file the task makes shares this prefix.
     */
    private File workFile(Task task, String suffix) throws IOException {
        if (task.base.isEmpty()) {
            task.base = new File(folder(), fileName(task)).getAbsolutePath();
        }
        return new File(task.base + suffix);
    }

    private File outputFile(Task task, String suffix) throws IOException {
        // The finished file sits next to the work files, differing only in its suffix.
        return workFile(task, suffix);
    }

    /**
     * Characters not allowed in file names and control characters become '_', and the name is cut
     * to 60 chars. "video" is prefixed when the name is empty or starts with a dot. The id suffix
     * keeps names unique, so title "A/B" and episode "01" give "A_B 01_" followed by the id.
     */
    static String fileName(Task task) {
        String base = (task.title + " " + task.episode)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                .trim();
        if (base.length() > 60) base = base.substring(0, 60).trim();
        if (base.isEmpty() || base.startsWith(".")) base = "video" + base;
        return base + "_" + task.id;
    }

    /**
     * Deletes every work file name a task can leave behind, plus the finished file. Missing files
     * are ignored.
     */
    private static void cleanup(Task task) {
        String base = task.base;
        if (!base.isEmpty()) {
            new File(base + ".part").delete();
            new File(base + ".ts.tmp").delete();
            new File(base + ".mp4.tmp").delete();
            deleteTree(new File(base + ".parts"));
        }
        if (!task.path.isEmpty()) new File(task.path).delete();
    }

    /**
     * Depth-first. listFiles returns null for a plain file, so it is deleted directly. Failed
     * deletes are ignored.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * Runs from the constructor. A parse error stops reading the remaining entries but keeps the
     * tasks already added. Waiting and running entries were interrupted by the end of the last
     * process, so they are scheduled again after the whole list is read.
     */
    private void load() {
        List<Task> resume = new ArrayList<>();
        try {
            if (store.isFile()) {
                JSONArray array = new JSONArray(readText(store));
                for (int index = 0; index < array.length(); index++) {
                    JSONObject object = array.optJSONObject(index);
                    if (object == null) continue;
                    Task task = Task.from(object);
                    if (task.id.isEmpty()) continue;
                    if (task.state == WAITING || task.state == RUNNING) resume.add(task);
                    tasks.add(task);
                }
            }
        } catch (Exception e) {
            AppLog.w(TAG, "load downloads failed", e);
        }
        for (Task task : resume) schedule(task);
    }

    private static String readText(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return new String(output.toByteArray(), "UTF-8");
        }
    }

    private void save() {
        // Only queues the write. The JSON is built when the write runs, so it reflects the latest
        // state rather than the state when save was called.
        saver.execute(this::write);
    }

    /**
     * Builds the JSON under the lock for a consistent snapshot, then writes it outside the lock to
     * a temp file and renames it over the store. Until the rename, the previous list stays intact.
     * A failed rename is only logged.
     */
    private void write() {
        String text;
        synchronized (this) {
            JSONArray array = new JSONArray();
            for (Task task : tasks) {
                try {
                    array.put(task.json());
                } catch (JSONException e) {
                    AppLog.w(TAG, "encode download failed", e);
                }
            }
            text = array.toString();
        }
        File temp = new File(store.getPath() + ".tmp");
        try {
            try (OutputStream output = new FileOutputStream(temp)) {
                output.write(text.getBytes("UTF-8"));
            }
            if (!temp.renameTo(store)) AppLog.i(TAG, "replace download list failed");
        } catch (IOException e) {
            AppLog.w(TAG, "save downloads failed", e);
        }
    }

    /**
     * Mutable record of one download. Fields the UI reads without the manager lock are volatile.
     * run and pendingResume are guarded by the manager lock, and the progress window by the task's
     * own monitor.
     */
    static final class Task {
        String id = "";
        String key = "";
        String title = "";
        String episode = "";
        String line = "";
        String poster = "";
        String site = "";
        String videoId = "";
        /**
         * The episode's original address, kept so resolve can look up a playable address again on
         * later runs.
         */
        String source = "";
        boolean resolve;
        volatile String url = "";
        final Map<String, String> headers = new LinkedHashMap<>();
        volatile String mime = "";
        /**
         * Path prefix without suffix, empty until the first run assigns it.
         */
        volatile String base = "";
        volatile String ext = "";
        volatile String path = "";
        volatile int state;
        volatile String error = "";
        volatile int segments;
        volatile int segmentCount;
        volatile long bytes;
        /**
         * -1 means the size is unknown.
         */
        volatile long total = -1;
        volatile long speed;
        volatile boolean removed;
        long created;
        Run run;
        boolean pendingResume;
        volatile long windowStart;
        long windowBytes;

        /**
         * DONE always reports 100. HLS tasks use segment counts, so 3 of 12 gives 25. Other tasks
         * use bytes over total, capped at 100. -1 means unknown.
         */
        int percent() {
            if (state == DONE) return 100;
            if (segmentCount > 0) return (int) (segments * 100L / segmentCount);
            if (total > 0) return (int) Math.min(100, bytes * 100 / total);
            return -1;
        }

        long currentSpeed() {
            // Reports 0 when no window has restarted for 3 s, so a stalled download does not keep
            // showing its last rate.
            return SystemClock.elapsedRealtime() - windowStart > 3000 ? 0 : speed;
        }

        String status() {
            int percent = percent();
            switch (state) {
                case WAITING:
                    return "等待中";
                case RUNNING:
                    return "下载中 " + progressText(percent) + " · " + size(currentSpeed()) + "/s";
                case PAUSED:
                    return percent >= 0 ? "已暂停 · " + percent + "%" : "已暂停";
                case DONE:
                    // Shows the larger of total and bytes, since either can be the one that was
                    // filled in.
                    return "已完成 · " + size(Math.max(total, bytes));
                default:
                    return "失败：" + (error.isEmpty() ? "未知错误" : error);
            }
        }

        private String progressText(int percent) {
            if (segmentCount > 0) {
                return percent + "%（" + segments + "/" + segmentCount + " 片）";
            }
            if (percent >= 0) {
                return percent + "% · " + size(bytes) + " / " + size(total);
            }
            return size(bytes);
        }

        /**
         * Saves only what survives a restart. speed, run, removed, pendingResume and the speed
         * window are left out. The scopedHeaders marker tells from that the headers were already
         * scoped.
         */
        JSONObject json() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("key", key);
            object.put("title", title);
            object.put("episode", episode);
            object.put("line", line);
            object.put("poster", poster);
            object.put("site", site);
            object.put("videoId", videoId);
            object.put("source", source);
            object.put("resolve", resolve);
            object.put("url", url);
            object.put("headers", new JSONObject(headers));
            object.put("scopedHeaders", true);
            object.put("mime", mime);
            object.put("base", base);
            object.put("ext", ext);
            object.put("path", path);
            object.put("state", state);
            object.put("error", error);
            object.put("bytes", bytes);
            object.put("total", total);
            object.put("segments", segments);
            object.put("segmentCount", segmentCount);
            object.put("created", created);
            return object;
        }

        /**
         * Missing fields become empty strings or zero. total defaults to -1 and state to PAUSED.
         */
        static Task from(JSONObject object) {
            Task task = new Task();
            task.id = object.optString("id");
            task.key = object.optString("key");
            task.title = object.optString("title");
            task.episode = object.optString("episode");
            task.line = object.optString("line");
            task.poster = object.optString("poster");
            task.site = object.optString("site");
            task.videoId = object.optString("videoId");
            task.source = object.optString("source");
            task.resolve = object.optBoolean("resolve");
            task.url = object.optString("url");
            JSONObject headers = object.optJSONObject("headers");
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    task.headers.put(name, headers.optString(name));
                }
            }
            task.mime = object.optString("mime");
            task.base = object.optString("base");
            // Older entries stored unscoped headers; scope them to the source address.
            if (!object.optBoolean("scopedHeaders", false)) {
                Map<String, String> scoped = MediaRequestHeaders
                        .forTarget(task.headers, null, task.source);
                task.headers.clear();
                task.headers.putAll(scoped);
            }
            task.ext = object.optString("ext");
            task.path = object.optString("path");
            task.state = object.optInt("state", PAUSED);
            task.error = object.optString("error");
            task.bytes = object.optLong("bytes");
            task.total = object.optLong("total", -1);
            task.segments = object.optInt("segments");
            task.segmentCount = object.optInt("segmentCount");
            task.created = object.optLong("created");
            return task;
        }
    }

    /**
     * One attempt at a task. stop, started and finished are changed under the manager lock. keys
     * and connections have their own monitors because segment threads share them. credentialOrigin
     * is set by work before the first request.
     */
    private static final class Run {
        final Task task;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, byte[]> keys = new HashMap<>();
        final Set<HttpURLConnection> connections = new HashSet<>();
        volatile Future<?> future;
        volatile RequestScope scope;
        volatile boolean stop;
        boolean started;
        boolean finished;
        String credentialOrigin;

        Run(Task task) {
            this.task = task;
        }
    }

    /**
     * The message is shown to the user as the task error. By default the exception is not retried.
     */
    static class DownloadException extends IOException {
        DownloadException(String message) {
            super(message);
        }

        boolean retry() {
            return false;
        }
    }

    /**
     * The code is kept so downloadDirect can react to 416. 403 and 410 add a hint to the message.
     */
    static final class HttpStatusException extends DownloadException {
        final int status;

        HttpStatusException(int status) {
            super("服务器返回 HTTP " + status + (status == 403 || status == 410 ? "，地址可能已过期" : ""));
            this.status = status;
        }

        @Override
        boolean retry() {
            // Server errors, request timeout and too-many-requests are treated as temporary.
            return status >= 500 || status == 408 || status == 429;
        }
    }

    private static final class Media {
        final List<Segment> segments = new ArrayList<>();
        Segment init;
    }

    private static final class Segment {
        String uri;
        /**
         * -1 for length means the whole resource. An offset of -1 counts as 0 once a length is
         * set.
         */
        long offset = -1;
        long length = -1;
        String key;
        byte[] iv;

        String range() {
            if (length < 0) return null;
            // For example, offset 1000 and length 500 give "bytes=1000-1499".
            long start = Math.max(0, offset);
            return "bytes=" + start + "-" + (start + length - 1);
        }
    }

    private static final class Fetched {
        byte[] data;
        String url;
    }

    /**
     * Tasks that run at once. Each HLS task adds SEGMENT_THREADS segment threads of its own.
     */
    static final int PARALLEL = 2;
    static final int SEGMENT_THREADS = 3;
    /**
     * Per-segment cap, since a whole segment is held in memory during download and decryption.
     */
    static final int MAX_SEGMENT = 64 * 1024 * 1024;
    static final int MAX_PLAYLIST = 8 * 1024 * 1024;
    private static final int RETRIES = 3;
    private static final int MAX_REDIRECTS = 6;
    static final String HLS_MIME = "application/x-mpegURL";
    /**
     * Inserted into a regex alternation by extension, so entries must stay plain lowercase words
     * separated by "|".
     */
    static final String VIDEO_EXT = "mp4|mkv|flv|avi|mov|webm|m4v|ts|wmv|rmvb|mpg|mp3|m4a";
    static final long MB = 1024L * 1024L;
    static final long GB = 1024L * 1024L * 1024L;
}
