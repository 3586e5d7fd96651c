/*
 * Keeps per-episode video markers in one of three stores chosen by open(): a JSON file in the app
 * files directory written through AtomicFile, a process-wide string for private mode, or a
 * per-repository string when the episode has no stable identity. Reads, writes, counts and clear
 * preparation all synchronize on one static LOCK, and reads and writes first check the clearing
 * flag and the caller's Valid. Parsing and updating are delegated to VideoMarkerStore, and
 * unreadable content is copied to a separate file before the error propagates. preparePublicClear
 * sets clearing and hands back a task that writes an empty document; finishClear must be called
 * afterwards to allow reads and writes again.
 */
package com.galnelix.marcomovie;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class VideoMarkerRepository {
    private static final Object LOCK = new Object();
    /**
     * Volatile so clearing() can be read without taking LOCK.
     */
    private static volatile boolean clearing;
    /**
     * Shared by every private-mode repository; privateEpoch is bumped by clearPrivate so backends
     * opened earlier stop working.
     */
    private static String privateDocument = "";
    private static long privateEpoch;
    final VideoMarkerStore.Identity identity;
    final boolean persistent;
    private final Backend backend;
    private final Valid valid;
    static boolean clearing() { return clearing; }
    static void finishClear() { clearing = false; }

    VideoMarkerRepository(VideoMarkerStore.Identity identity, boolean persistent, Backend backend, Valid valid) {
        this.identity = identity;
        this.persistent = persistent;
        this.backend = backend;
        this.valid = valid;
    }

    static void clearPrivate() {
        synchronized (LOCK) {
            privateDocument = "";
            privateEpoch++;
        }
    }

    /**
     * Content that fails to parse is first preserved; if that also fails, the failure is attached
     * as suppressed so the parse error is still the one thrown.
     */
    VideoMarkerStore.Document read() throws IOException {
        synchronized (LOCK) {
            if (clearing || !valid.get()) throw new IOException("播放上下文已失效");
            String raw = backend.read();
            try {
                return VideoMarkerStore.read(raw);
            } catch (IOException cause) {
                try {
                    backend.preserve(raw);
                } catch (IOException preserveFailure) {
                    cause.addSuppressed(preserveFailure);
                }
                throw cause;
            }
        }
    }

    /**
     * read() runs first so a corrupt document is preserved and rejected before any update;
     * validity is checked again before writing because Valid can change while the update is
     * computed. The returned base + 1 is the revision callers pass as base next time.
     */
    long write(long base, boolean add, VideoMarkerStore.Field field) throws IOException {
        synchronized (LOCK) {
            if (clearing || !valid.get()) throw new IOException("播放上下文已失效");
            read();
            String updated = VideoMarkerStore.update(backend.read(), base, identity, add, field);
            if (clearing || !valid.get()) throw new IOException("播放上下文已失效");
            backend.write(updated);
            return base + 1L;
        }
    }

    /**
     * Accepts 1 to 256 letters, digits, underscores or hyphens.
     */
    static boolean opaqueId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,256}");
    }

    /**
     * Returns null when any input is missing, the site key is "live", an id is not opaque, or the
     * line name or episode url is not unique; any exception also yields null. Each identity part
     * is hashed, and isolated selects the "private" or "public" scope.
     */
    static VideoMarkerStore.Identity identify(Cms.Config config, Cms.Site site, Cms.Video video,
                                              Cms.Line line, Cms.Episode episode, boolean isolated) {
        try {
            if (config == null || config.raw == null || config.raw.isEmpty() || site == null || video == null ||
                line == null || episode == null || "live".equals(site.key) || !opaqueId(video.id) ||
                !opaqueId(episode.url) || site.key == null || site.key.isEmpty() ||
                line.name == null || line.name.isEmpty()) return null;
            int lineCount = 0;
            for (Cms.Line candidate : video.lines) if (line.name.equals(candidate.name)) lineCount++;
            int episodeCount = 0;
            for (Cms.Episode candidate : line.episodes) if (episode.url.equals(candidate.url)) episodeCount++;
            // Both counts must be exactly one, so the line name and episode url pick a single
            // episode, and the episode object must belong to that line.
            if (lineCount != 1 || episodeCount != 1 || !line.episodes.contains(episode)) return null;
            return new VideoMarkerStore.Identity(isolated ? "private" : "public",
                ConfigLibrary.hash(ConfigLibrary.identity(config.origin, config.raw) + ConfigLibrary.hash(config.raw)),
                ConfigLibrary.hash(site.siteId()), ConfigLibrary.hash(video.id),
                ConfigLibrary.hash(episode.url), ConfigLibrary.hash(line.name));
        } catch (Exception ignored) { return null; }
    }

    static VideoMarkerRepository open(MainActivity a, PlaybackControls c, Valid valid) {
        VideoMarkerStore.Identity stable = identify(a.config, c.site, c.video, a.activeLine, a.activeEpisode, a.privateMode);
        boolean persistent = stable != null;
        // Without a stable identity, markers live only for this session under a random key.
        if (stable == null) try {
            String random = ConfigLibrary.hash(UUID.randomUUID().toString());
            stable = new VideoMarkerStore.Identity("session", random, random, random, random, random);
        } catch (Exception e) { throw new IllegalStateException(e); }
        if (a.privateMode && persistent) {
            // The epoch is captured now; after clearPrivate bumps privateEpoch, this backend's
            // reads and writes throw.
            long epoch = privateEpoch;
            Backend privateBackend = new Backend() {
                public String read() throws IOException { check(); return privateDocument; }
                public void write(String raw) throws IOException { check(); privateDocument = raw; }
                public void preserve(String raw) {}
                private void check() throws IOException {
                    if (epoch != privateEpoch) throw new IOException("隐私会话已结束");
                }
            };
            // Private repositories report persistent as false even with a stable identity, since
            // nothing reaches disk.
            return new VideoMarkerRepository(stable, false, privateBackend, valid);
        }
        if (!persistent) {
            Backend memoryBackend = new Backend() {
                String raw = "";
                public String read() { return raw; }
                public void write(String value) { raw = value; }
                public void preserve(String value) {}
            };
            return new VideoMarkerRepository(stable, false, memoryBackend, valid);
        }
        return new VideoMarkerRepository(stable, true, publicBackend(a.getFilesDir()), valid);
    }

    private static Backend publicBackend(File dir) {
        AtomicFile file = new AtomicFile(new File(dir, "video-markers-v2.json"));
        return new Backend() {
            public String read() throws IOException {
                // AtomicFile can recover from its .bak copy, so the store counts as empty only
                // when neither file exists.
                if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return "";
                try (InputStream in = file.openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) >= 0;) {
                        // Reading stops with an error past 2 MiB, leaving the file untouched.
                        if (out.size() + n > 2097152)
                            throw new IOException("标记文件过大，原文件已保留");
                        out.write(b, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            public void write(String raw) throws IOException { VideoMarkerRepository.atomic(file, raw); }
            public void preserve(String raw) throws IOException {
                try {
                    // Naming the copy by a hash of its content saves each distinct bad document
                    // once; identical content is not rewritten.
                    AtomicFile corrupt = new AtomicFile(new File(dir, "video-markers-v2.corrupt-" +
                        ConfigLibrary.hash(raw)));
                    if (!corrupt.getBaseFile().exists()) atomic(corrupt, raw);
                } catch (Exception error) {
                    throw new IOException("故障备份失败，原文件仍保留", error);
                }
            }
        };
    }

    /**
     * Returns -1 while a clear is pending or when the document cannot be read or parsed; private
     * mode counts the in-memory document.
     */
    static int count(MainActivity a) {
        synchronized (LOCK) {
            if (clearing) return -1;
            try { return VideoMarkerStore.read(a.privateMode ? privateDocument : publicBackend(a.getFilesDir()).read()).records.size(); }
            catch (IOException e) { return -1; }
        }
    }

    /**
     * Returns null if a clear is already pending. clearing is set before the task runs, and the
     * task itself runs without LOCK, so only that flag keeps reads and writes out until
     * finishClear; the task must run on the worker thread.
     */
    static MarkerClearTask.Write preparePublicClear(File dir) {
        synchronized (LOCK) {
            if (clearing) return null;
            Backend publicBackend = publicBackend(dir);
            clearing = true;
            return () -> {
                MarkerClearTask.requireWorker();
                String raw = publicBackend.read();
                long base;
                // A corrupt file is preserved and the revision restarts at 0, so the empty
                // document gets revision 1.
                try { base = VideoMarkerStore.read(raw).revision; }
                catch (IOException cause) { publicBackend.preserve(raw); base = 0L; }
                // Refuses to clear when base + 1 would overflow.
                if (base == Long.MAX_VALUE) throw new IOException("标记版本已达上限，原文件已保留");
                publicBackend.write("{\"schema\":2,\"revision\":" + (base + 1L) + ",\"records\":[]}");
            };
        }
    }

    interface Backend {
        String read() throws IOException;
        void write(String raw) throws IOException;
        void preserve(String raw) throws IOException;
    }
    /**
     * Caller-supplied check that the playback context is still current, consulted before every
     * read and write.
     */
    interface Valid { boolean get(); }

    // Writes atomically, then reads back to verify the stored content.
    private static void atomic(AtomicFile f, String s) throws IOException {
        // The sync forces bytes to disk before finishWrite commits the file; failWrite runs only
        // while out is still open, so a read-back mismatch after commit leaves the new file in
        // place and just reports the error.
        FileOutputStream out = null;
        try {
            out = f.startWrite();
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
            f.finishWrite(out); out = null;
            if (!s.equals(new String(f.readFully(), StandardCharsets.UTF_8)))
                throw new IOException("写入后校验失败，保持暂停并请重新读取");
        } catch (IOException e) { if (out != null) f.failWrite(out); throw e; }
    }
}
