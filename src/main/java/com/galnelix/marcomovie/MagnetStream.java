package com.galnelix.marcomovie;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.TorrentFlags;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.MetadataReceivedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentErrorAlert;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Owns one local libtorrent session and exposes the selected media over token-guarded local HTTP. */
public final class MagnetStream implements Closeable {
    /** Maximum files accepted from a torrent metadata block before UI/native work is allowed. */
    static final int MAX_FILES = 2_000;
    /** Bound metadata acquisition so dead magnet links never keep a native session forever. */
    static final long METADATA_TIMEOUT_MS = 180_000;
    /** Maximum wait for a single required payload piece. */
    static final long PIECE_TIMEOUT_MS = 45_000;
    /** Read buffer size for streaming file data from disk into the HTTP reply. */
    static final int READ_BUFFER = 64 * 1024;

    /** Events are delivered through the main-thread handler when one is set. */
    public interface Listener {
        default void progress(String message) {}
        default void files(List<MediaFile> files, int defaultIndex, Selection selection) {
            selection.select(defaultIndex);
        }
        void ready(String localUrl, String mime, String fileName);
        void error(String message);
    }

    /** Reports the chosen file index back to the waiting magnet worker. */
    public interface Selection { void select(int selectedIndex); }

    /** A playable video file from the torrent, with its index and derived MIME type. */
    public static final class MediaFile {
        public final int torrentIndex;
        public final String name;
        public final long size;
        public final String mime;
        MediaFile(int torrentIndex, String name, long size) {
            this.torrentIndex = torrentIndex;
            this.name = name;
            this.size = size;
            this.mime = MagnetStream.mime(name);
        }
    }

    final Listener listener;
    final File directory;
    final Handler main;
    final AtomicBoolean closed = new AtomicBoolean();
    final AtomicBoolean errorSent = new AtomicBoolean();
    final ExecutorService control = Executors.newSingleThreadExecutor(daemon("torrent-control"));
    final ThreadPoolExecutor clients = new ThreadPoolExecutor(
            0, 4, 20, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), daemon("torrent-http"));
    final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    final CountDownLatch added = new CountDownLatch(1);
    final CountDownLatch metadata = new CountDownLatch(1);
    final CountDownLatch chosen = new CountDownLatch(1);
    final String token = UUID.randomUUID().toString();

    volatile SessionManager session;
    volatile TorrentHandle handle;
    volatile TorrentInfo info;
    volatile ServerSocket server;
    volatile int selection = -1;
    volatile MediaFile selected;
    volatile long selectedOffset;
    volatile int pieceLength;
    volatile boolean ready;
    volatile String nativeFailure;

    private MagnetStream(Context context, Listener listener) throws IOException {
        this(listener, new File(new File(context.getApplicationContext().getCacheDir(), "magnet-streams"),
                        "session-" + UUID.randomUUID()), new Handler(Looper.getMainLooper()));
    }

    /** Creates the stream over an explicit cache directory and callback handler. */
    MagnetStream(Listener listener, File requestedDirectory, Handler main) throws IOException {
        this.listener = Objects.requireNonNull(listener);
        this.directory = requestedDirectory.getCanonicalFile();
        this.main = main;
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("无法创建磁力播放缓存");
        }
    }

    public static MagnetStream start(Context context, String magnet, Listener listener) throws IOException {
        MagnetStream stream = new MagnetStream(context, listener);
        stream.control.execute(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                stream.fail("磁力播放需要 Android 8 或更高版本。");
                return;
            }
            stream.begin(magnet, null);
        });
        return stream;
    }

    static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    void dispatch(Runnable task) {
        if (closed.get()) return;
        if (main == null) { if (!closed.get()) task.run(); return; }
        main.post(() -> {
            if (!closed.get()) task.run();
        });
    }

    void status(String message) {
        dispatch(() -> listener.progress(message));
    }

    void begin(String magnet, SessionParams requestedParams) {
        try {
            if (magnet == null || !magnet.regionMatches(true, 0, "magnet:?", 0, 8) || magnet.length() > 32_768) {
                throw new IOException("磁力地址格式不正确");
            }
            status("正在连接磁力网络，获取影片文件列表…");

            SessionParams params = requestedParams != null ? requestedParams : new SessionParams();
            params.setPosixDiskIO();
            SettingsPack settings = params.getSettings();
            settings.connectionsLimit(60);
            settings.activeDownloads(1);
            settings.activeSeeds(0);
            settings.uploadRateLimit(128 * 1024);
            settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
            settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
            settings.setInteger(settings_pack.int_types.max_metadata_size.swigValue(), 8 * 1024 * 1024);
            settings.setInteger(settings_pack.int_types.max_peerlist_size.swigValue(), 500);
            params.setSettings(settings);

            session = new SessionManager(false);
            session.addListener(new AlertListener() {
                @Override public int[] types() {
                    return new int[] { AlertType.ADD_TORRENT.swig(), AlertType.METADATA_RECEIVED.swig(),
                            AlertType.TORRENT_ERROR.swig() };
                }
                @Override public void alert(Alert<?> raw) {
                    try {
                        if (closed.get()) return;
                        if (raw instanceof AddTorrentAlert) {
                            AddTorrentAlert added = (AddTorrentAlert) raw;
                            if (added.error().value() != 0) {
                                nativeFailure = added.error().message();
                                MagnetStream.this.added.countDown();
                                metadata.countDown();
                                return;
                            }
                            handle = session.find(added.params().getInfoHashes().getBest());
                            if (handle == null) throw new IOException("Native torrent handle is unavailable");
                            handle.unsetFlags(TorrentFlags.AUTO_MANAGED.or_(TorrentFlags.PAUSED));
                            handle.resume();
                            MagnetStream.this.added.countDown();
                        } else if (raw instanceof MetadataReceivedAlert) {
                            if (handle == null) {
                                handle = session.find(((MetadataReceivedAlert) raw).handle().infoHash());
                            }
                            info = handle.torrentFile();
                            metadata.countDown();
                        } else if (raw instanceof TorrentErrorAlert) {
                            nativeFailure = ((TorrentErrorAlert) raw).error().message();
                            added.countDown();
                            metadata.countDown();
                        }
                    } catch (Throwable throwable) {
                        AppLog.w("MagnetStream", "alert callback failed", throwable);
                        nativeFailure = throwable.getClass().getSimpleName();
                        added.countDown();
                        metadata.countDown();
                    }
                }
            });
            session.start(params);
            checkOpen();
            session.download(magnet, directory, TorrentFlags.UPLOAD_MODE.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD));
            if (!added.await(30, TimeUnit.SECONDS)) throw new IOException("磁力任务创建超时");
            checkNative();
            if (!metadata.await(METADATA_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IOException("暂未取得磁力文件列表，请检查是否有可连接的分享者");
            }
            checkNative();
            checkOpen();
            if (info == null && handle != null) info = handle.torrentFile();
            if (info == null || !info.isValid()) throw new IOException("磁力来源没有返回有效文件列表");

            List<MediaFile> videos = videoFiles(info);
            if (videos.isEmpty()) throw new IOException("这个磁力任务中没有可播放的视频文件");
            int largest = 0;
            for (int i = 1; i < videos.size(); i++) {
                if (videos.get(i).size > videos.get(largest).size) largest = i;
            }
            List<MediaFile> choices = Collections.unmodifiableList(videos);
            status("请选择要播放的视频文件");
            int defaultIndex = largest;
            dispatch(() -> listener.files(choices, defaultIndex, index -> {
                if (index < 0 || index >= choices.size() || closed.get()) return;
                if (selection < 0) {
                    selection = index;
                    chosen.countDown();
                }
            }));
            if (!chosen.await(5, TimeUnit.MINUTES)) throw new IOException("尚未选择磁力中的视频文件");
            checkOpen();
            selected = choices.get(selection);

            long payloadSize = selected.size;
            long guard = 64L * 1024L * 1024L;
            long usable = directory.getUsableSpace() - guard;
            if (payloadSize > Math.max(0, usable)) {
                throw new IOException("电视缓存空间不足以保存这个视频，请选择较小的文件");
            }
            selectPayload();
            startServer();
            status("正在缓冲磁力视频…");
            long primaryEnd = Math.min(selected.size, 512L * 1024L);
            for (long position = 0; position < primaryEnd;) {
                int byPosition = pieceAt(position);
                awaitPiece(byPosition, PIECE_TIMEOUT_MS);
                long pieceEnd = (long) (byPosition + 1) * pieceLength - selectedOffset;
                position = Math.min(primaryEnd, pieceEnd);
            }
            checkOpen();
            ready = true;
            String encodedName = URLEncoder.encode(selected.name, "UTF-8").replace("+", "%20");
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/stream/" + token + "/" + encodedName;
            dispatch(() -> listener.ready(url, selected.mime, selected.name));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            if (!closed.get()) fail("磁力播放已取消");
        } catch (Throwable throwable) {
            AppLog.w("MagnetStream", "magnet session failed", throwable);
            if (!closed.get()) {
                fail(throwable instanceof IOException ? throwable.getMessage()
                        : "磁力引擎无法启动：" + throwable.getClass().getSimpleName());
            }
        }
    }

    /** Bounds and validates torrent-controlled file entries, then keeps the playable videos. */
    List<MediaFile> videoFiles(TorrentInfo metadata) throws IOException {
        FileStorage storage = metadata.files();
        int count = storage.numFiles();
        if (count <= 0 || count > MAX_FILES) throw new IOException("磁力文件数量超出播放器限制");
        ArrayList<MediaFile> result = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String name = storage.filePath(index);
            validateRelativePath(directory, name);
            if (storage.fileAbsolutePath(index)
                    || storage.fileFlags(index).and_(FileStorage.FLAG_SYMLINK).to_int() != 0) {
                throw new IOException("磁力文件包含不支持的路径");
            }
            if (!storage.padFileAt(index) && storage.fileSize(index) > 0L && videoName(name)) {
                result.add(new MediaFile(index, name, storage.fileSize(index)));
            }
        }
        return result;
    }

    void selectPayload() throws IOException {
        FileStorage storage = info.files();
        pieceLength = info.pieceLength();
        if (pieceLength <= 0 || pieceLength > 64 * 1024 * 1024) {
            throw new IOException("磁力分片大小不受支持");
        }
        selectedOffset = storage.fileOffset(selected.torrentIndex);
        Priority[] priorities = Priority.array(Priority.IGNORE, storage.numFiles());
        priorities[selected.torrentIndex] = Priority.NORMAL;
        handle.prioritizeFiles(priorities);
        handle.unsetFlags(TorrentFlags.UPLOAD_MODE.or_(TorrentFlags.AUTO_MANAGED).or_(TorrentFlags.PAUSED));
        handle.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD);
        handle.resume();
        prioritize(pieceAt(0));
        int lastPiece = pieceAt(selected.size - 1);
        handle.piecePriority(lastPiece, Priority.SEVEN);
        handle.setPieceDeadline(lastPiece, 1_500);
    }

    int pieceAt(long videoOffset) { return (int) ((selectedOffset + videoOffset) / pieceLength); }

    void prioritize(int piece) {
        TorrentHandle current = handle;
        TorrentInfo metadata = info;
        if (current == null || metadata == null) return;
        int last = pieceAt(selected.size - 1);
        int end = Math.min(last, piece + 12);
        for (int index = piece; index <= end; index++) {
            if (!current.havePiece(index)) {
                current.piecePriority(index, Priority.SEVEN);
                current.setPieceDeadline(index, (index - piece) * 150);
            }
        }
    }

    void awaitPiece(int piece, long timeoutMs) throws IOException, InterruptedException {
        long deadline = System.nanoTime() / 1_000_000L + timeoutMs;
        prioritize(piece);
        while (!closed.get()) {
            checkNative();
            TorrentHandle current = handle;
            if (current != null && current.isValid() && current.havePiece(piece)) return;
            if (System.nanoTime() / 1_000_000L >= deadline) {
                throw new IOException("视频分片缓冲超时，暂时没有可用的分享者");
            }
            Thread.sleep(80);
        }
        throw new IOException("磁力播放已关闭");
    }

    void checkOpen() throws IOException { if (closed.get()) throw new IOException("磁力播放已关闭"); }

    void checkNative() throws IOException {
        if (nativeFailure != null) throw new IOException("磁力任务错误：" + nativeFailure);
    }

    void startServer() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        daemon("torrent-http-accept").newThread(() -> {
            while (!closed.get()) {
                try {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    try {
                        clients.execute(() -> serve(socket));
                    } catch (RejectedExecutionException busy) {
                        sockets.remove(socket);
                        socket.close();
                    }
                } catch (IOException closing) {
                    if (!closed.get()) fail("磁力本地播放服务已中断");
                }
            }
        }).start();
    }

    void serve(Socket socket) {
        boolean handledByHandler = false;
        try {
            socket.setSoTimeout(15_000);
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            String[] first = readLine(input, 4096).split(" ");
            if (first.length != 3 || (!first[0].equals("GET") && !first[0].equals("HEAD"))) {
                reply(output, 405, "Method Not Allowed", "");
                handledByHandler = true;
                return;
            }
            if (!first[1].startsWith("/stream/" + token + "/")) {
                reply(output, 404, "Not Found", "");
                handledByHandler = true;
                return;
            }

            HashMap<String, String> headers = new HashMap<>();
            int headerBytes = 0;
            String line;
            while (!(line = readLine(input, 8192)).isEmpty()) {
                headerBytes += line.length();
                if (headerBytes > 32 * 1024) throw new IOException("HTTP headers exceed limit");
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
            if (selected == null) {
                reply(output, 503, "Service Unavailable", "");
                handledByHandler = true;
                return;
            }
            long[] requested = parseRange(headers.get("range"), selected.size);
            if (requested == null) {
                reply(output, 416, "Range Not Satisfiable", "Content-Range: bytes */" + selected.size + "\r\n");
                handledByHandler = true;
                return;
            }
            long start = requested[0];
            long end = requested[1];
            boolean partial = headers.containsKey("range");
            if (first[0].equals("GET")) {
                awaitPiece(pieceAt(start), PIECE_TIMEOUT_MS);
            }
            output.write(("HTTP/1.1 " + (partial ? "206 Partial Content" : "200 OK") + "\r\n"
                    + "Connection: close\r\n"
                    + "Accept-Ranges: bytes\r\n"
                    + "Content-Type: " + selected.mime + "\r\n"
                    + "Content-Length: " + (end - start + 1) + "\r\n"
                    + "Cache-Control: no-store\r\n"
                    + (partial ? "Content-Range: bytes " + start + "-" + end + "/" + selected.size + "\r\n" : "")
                    + "\r\n").getBytes("US-ASCII"));
            handledByHandler = true;
            if (first[0].equals("HEAD")) {
                output.flush();
                return;
            }

            File target = validateRelativePath(directory, selected.name);
            byte[] buffer = new byte[READ_BUFFER];
            try (RandomAccessFile file = new RandomAccessFile(target, "r")) {
                while (start <= end && !closed.get()) {
                    int piece = pieceAt(start);
                    awaitPiece(piece, PIECE_TIMEOUT_MS);
                    long pieceEnd = Math.min(end, (long) (piece + 1) * pieceLength - selectedOffset - 1);
                    while (start <= pieceEnd) {
                        int read = (int) Math.min(buffer.length, pieceEnd - start + 1);
                        file.seek(start);
                        file.readFully(buffer, 0, read);
                        output.write(buffer, 0, read);
                        start += read;
                    }
                }
            }
            output.flush();
        } catch (Exception networkFailure) {
            // Before any response was sent, ask the player to retry shortly; after that, just drop the socket.
            if (!handledByHandler) {
                try {
                    reply(socket.getOutputStream(), 503, "Service Unavailable", "Retry-After: 2\r\n");
                } catch (Exception ignored) {
                }
            }
        } finally {
            sockets.remove(socket);
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    static String readLine(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1) {
            if (value == '\n') return line.toString("ISO-8859-1");
            if (value != '\r') line.write(value);
            if (line.size() > limit) throw new IOException("HTTP line exceeds limit");
        }
        return line.toString("ISO-8859-1");
    }

    static void reply(OutputStream output, int status, String text, String extraHeaders) throws IOException {
        output.write((("HTTP/1.1 " + status + " " + text + "\r\nConnection: close\r\nContent-Length: 0\r\n"
                + extraHeaders + "\r\n").getBytes("US-ASCII")));
        output.flush();
    }

    /** Returns [start,end] for a missing or single byte-range header, or null if malformed or unsatisfiable. */
    static long[] parseRange(String header, long total) {
        if (total <= 0) return null;
        if (header == null) return new long[] { 0, total - 1 };
        if (!header.startsWith("bytes=") || header.indexOf(',') >= 0) return null;
        String[] parts = header.substring(6).split("-", -1);
        if (parts.length != 2) return null;
        try {
            long start;
            long end;
            if (parts[0].isEmpty()) {
                long suffix = Long.parseLong(parts[1]);
                if (suffix <= 0) return null;
                start = Math.max(0, total - suffix);
                end = total - 1;
            } else {
                start = Long.parseLong(parts[0]);
                end = parts[1].isEmpty() ? total - 1 : Long.parseLong(parts[1]);
                if (start < 0 || start >= total || end < start) return null;
                end = Math.min(end, total - 1);
            }
            return new long[] { start, end };
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    static File validateRelativePath(File root, String relative) throws IOException {
        if (relative == null || relative.isEmpty() || relative.indexOf('\u0000') >= 0
                || relative.startsWith("/") || relative.startsWith("\\") || relative.matches("^[A-Za-z]:.*")) {
            throw new IOException("磁力文件路径不受支持");
        }
        String normalized = relative.replace('\\', '/');
        for (String part : normalized.split("/")) {
            if (part.equals("..")) throw new IOException("磁力文件路径越界");
        }
        File candidate = new File(root, normalized).getCanonicalFile();
        String canonicalRoot = root.getCanonicalPath() + File.separator;
        if (!candidate.getPath().startsWith(canonicalRoot)) throw new IOException("磁力文件路径越界");
        return candidate;
    }

    static boolean videoName(String name) {
        return name.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|mkv|webm|avi|mov|m4v|ts|m2ts|mpg|mpeg|flv)$");
    }

    static String mime(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".ts") || lower.endsWith(".m2ts")) return "video/mp2t";
        if (lower.endsWith(".avi")) return "video/x-msvideo";
        if (lower.endsWith(".flv")) return "video/x-flv";
        return "video/mp4";
    }

    void fail(String message) {
        if (!errorSent.compareAndSet(false, true) || closed.get()) return;
        String safeMessage = message != null ? message : "磁力播放失败";
        if (main == null) listener.error(safeMessage);
        else main.post(() -> listener.error(safeMessage));
        close();
    }

    @Override public void close() {
        if (!closed.compareAndSet(false, true)) return;
        added.countDown();
        metadata.countDown();
        chosen.countDown();
        ServerSocket localServer = server;
        if (localServer != null) try { localServer.close(); } catch (IOException ignored) {}
        for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) {}
        clients.shutdownNow();
        control.shutdownNow();
        daemon("torrent-cleanup").newThread(() -> {
            SessionManager localSession = session;
            if (localSession != null) try { localSession.stop(); } catch (Throwable ignored) {}
            try {
                String root = directory.getCanonicalPath() + File.separator;
                deleteOwned(directory, root);
            } catch (IOException ignored) {}
        }).start();
    }

    /** Removes stale ephemeral sessions from previous process deaths without touching other caches. */
    public static void cleanStaleSessions(Context context) {
        if (context == null) return;
        try {
            File base = new File(context.getApplicationContext().getCacheDir(), "magnet-streams").getCanonicalFile();
            if (!base.isDirectory()) return;
            String root = base.getCanonicalPath() + File.separator;
            File[] children = base.listFiles();
            if (children == null) return;
            for (File child : children) {
                if (child != null && child.getName().startsWith("session-")) {
                    try { deleteOwned(child, root); } catch (IOException ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Deletes only the owned lexical subtree and never follows symbolic links. */
    static void deleteOwned(File entry, String canonicalRoot) throws IOException {
        String path = entry.getAbsolutePath();
        if (!path.equals(canonicalRoot.substring(0, canonicalRoot.length() - 1)) && !path.startsWith(canonicalRoot)) {
            return;
        }
        if (isSymlink(entry)) { entry.delete(); return; }
        String actual = entry.getCanonicalPath();
        if (!actual.equals(canonicalRoot.substring(0, canonicalRoot.length() - 1))
                && !actual.startsWith(canonicalRoot)) return;
        if (entry.isDirectory()) {
            File[] children = entry.listFiles();
            if (children != null) for (File child : children) deleteOwned(child, canonicalRoot);
        }
        entry.delete();
    }

    private static boolean isSymlink(File entry) throws IOException {
        if (entry.getParent() != null) {
            File canonicalParent = entry.getParentFile().getCanonicalFile();
            entry = new File(canonicalParent, entry.getName());
        }
        return !entry.getCanonicalFile().equals(entry.getAbsoluteFile());
    }
}
