// Stand-in for jlibtorrent's SessionManager (a torrent engine is not rebuilt): its "swarm" is a local folder.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.MetadataReceivedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentErrorAlert;
import com.frostwire.jlibtorrent.swig.settings_pack;
import com.frostwire.jlibtorrent.swig.torrent_flags_t;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The swarm is the folder named by the system property {@value #SWARM_PROPERTY}: a .torrent file there whose
 * info-hash matches the magnet's btih supplies the metadata, and the content files beside it (paths as named
 * by the torrent, relative to that folder) are handed out piece by piece, each checked against its SHA-1.
 * Without a matching .torrent no metadata ever arrives. Alerts are delivered on the session's own thread.
 */
public final class SessionManager {
    static final String SWARM_PROPERTY = "marcomovie.torrent.swarm";
    static final long SCAN_INTERVAL_MS = 500;
    static final long RETRY_MS = 1_000;
    static final long MAX_TORRENT_FILE = 64L * 1024 * 1024;
    /** libtorrent's default max_metadata_size. */
    static final int DEFAULT_MAX_METADATA = 3 * 1024 * 1024;

    final Object lock = new Object();
    private final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Sha1Hash, TorrentHandle> torrents = new LinkedHashMap<>();
    private final ArrayDeque<TorrentHandle> pending = new ArrayDeque<>();
    private Thread loop;
    private boolean running;
    private int maxMetadataSize = DEFAULT_MAX_METADATA;

    /**
     * The logging flag is ignored in this stub, whereas jlibtorrent uses it to turn on session
     * logging.
     */
    public SessionManager(boolean logging) {}

    public void addListener(AlertListener listener) { listeners.add(listener); }

    public void start(SessionParams params) {
        synchronized (lock) {
            if (running) return;
            running = true;
            maxMetadataSize = params.getSettings().integer(
                    settings_pack.int_types.max_metadata_size.swigValue(), DEFAULT_MAX_METADATA);
            loop = new Thread(this::run, "torrent-session");
            loop.setDaemon(true);
            loop.start();
        }
    }

    public void stop() {
        Thread worker;
        synchronized (lock) {
            if (!running) return;
            running = false;
            worker = loop;
            loop = null;
            for (TorrentHandle torrent : torrents.values()) torrent.invalidate();
            for (TorrentHandle torrent : pending) torrent.invalidate();
            torrents.clear();
            pending.clear();
            lock.notifyAll();
        }
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(5_000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public TorrentHandle find(Sha1Hash infoHash) {
        synchronized (lock) { return torrents.get(infoHash); }
    }

    /** Adds the magnet asynchronously; an add_torrent alert follows. Throws on a magnet without a usable btih. */
    public void download(String magnetUri, File saveDir, torrent_flags_t flags) {
        Sha1Hash infoHash = magnetHash(magnetUri);
        synchronized (lock) {
            if (!running || torrents.containsKey(infoHash)) return;
            for (TorrentHandle queued : pending) if (queued.infoHash().equals(infoHash)) return;
            pending.add(new TorrentHandle(this, infoHash, saveDir,
                    TorrentFlags.AUTO_MANAGED.or_(TorrentFlags.PAUSED).or_(flags)));
            lock.notifyAll();
        }
    }

    static long now() { return System.nanoTime() / 1_000_000L; }

    private void run() {
        while (true) {
            List<Alert<?>> alerts = new ArrayList<>();
            List<TorrentHandle> current;
            synchronized (lock) {
                if (!running) return;
                for (TorrentHandle added; (added = pending.poll()) != null;) {
                    torrents.put(added.infoHash(), added);
                    alerts.add(new AddTorrentAlert(added, added.params, new ErrorCode(0, "Success")));
                }
                current = new ArrayList<>(torrents.values());
            }
            post(alerts);
            boolean busy = false;
            for (TorrentHandle torrent : current) {
                if (torrent.needsMetadata(now()) && lookUp(torrent)) {
                    post(Collections.singletonList(new MetadataReceivedAlert(torrent)));
                    busy = true;
                }
                int piece = torrent.nextPiece(now());
                if (piece >= 0) {
                    transfer(torrent, piece);
                    busy = true;
                }
            }
            if (!busy) {
                synchronized (lock) {
                    if (!running) return;
                    try {
                        lock.wait(100);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }
    }

    private void transfer(TorrentHandle torrent, int piece) {
        byte[] data = torrent.readPiece(piece);
        if (data == null || !Arrays.equals(sha1(data, 0, data.length), torrent.pieceHash(piece))) {
            torrent.pieceUnavailable(piece, now() + RETRY_MS);
            return;
        }
        try {
            torrent.writePiece(piece, data);
            torrent.pieceFinished(piece);
        } catch (IOException failure) {
            torrent.fileError();
            String message = failure.getMessage() != null ? failure.getMessage() : failure.getClass().getSimpleName();
            post(Collections.singletonList(new TorrentErrorAlert(torrent, new ErrorCode(5, message))));
        }
    }

    /** Looks for a .torrent in the swarm folder whose info-hash matches; hands its metadata to the torrent. */
    private boolean lookUp(TorrentHandle torrent) {
        String setting = System.getProperty(SWARM_PROPERTY);
        if (setting == null || setting.isEmpty()) return false;
        File folder = new File(setting);
        File[] candidates = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".torrent"));
        if (candidates == null) return false;
        for (File candidate : candidates) {
            if (!candidate.isFile() || candidate.length() > MAX_TORRENT_FILE) continue;
            try {
                byte[] bytes = Files.readAllBytes(candidate.toPath());
                Bencode reader = new Bencode(bytes);
                Object root = reader.read();
                if (!(root instanceof Map) || reader.infoStart < 0) continue;
                int size = reader.infoEnd - reader.infoStart;
                if (!new Sha1Hash(sha1(bytes, reader.infoStart, size)).equals(torrent.infoHash())) continue;
                if (size > maxMetadataSize) continue;
                return torrent.metadataFound(TorrentInfo.fromInfo(((Map<?, ?>) root).get("info")), folder);
            } catch (IOException unusable) {
                // not a usable .torrent; keep looking
            }
        }
        return false;
    }

    private void post(List<Alert<?>> alerts) {
        for (Alert<?> alert : alerts) {
            for (AlertListener listener : listeners) {
                int[] types = listener.types();
                if (types != null) {
                    boolean wanted = false;
                    for (int type : types) wanted |= type == alert.type().swig();
                    if (!wanted) continue;
                }
                try {
                    listener.alert(alert);
                } catch (Throwable ignored) {
                    // a failing listener must not stop the session
                }
            }
        }
    }

    static byte[] sha1(byte[] data, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data, offset, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Reads the v1 info-hash from the first xt=urn:btih: (40 hex or 32 base32 characters). */
    static Sha1Hash magnetHash(String magnet) {
        if (magnet == null || !magnet.regionMatches(true, 0, "magnet:?", 0, 8)) {
            throw new IllegalArgumentException("invalid magnet link");
        }
        for (String part : magnet.substring(8).split("&")) {
            int equals = part.indexOf('=');
            if (equals < 0) continue;
            String key = part.substring(0, equals);
            if (!key.equals("xt") && !key.startsWith("xt.")) continue;
            String value;
            try {
                value = URLDecoder.decode(part.substring(equals + 1), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException malformed) {
                continue;
            }
            if (!value.regionMatches(true, 0, "urn:btih:", 0, 9)) continue;
            byte[] hash = decodeHash(value.substring(9));
            if (hash != null) return new Sha1Hash(hash);
        }
        throw new IllegalArgumentException("magnet link has no valid btih info-hash");
    }

    private static byte[] decodeHash(String code) {
        byte[] hash = new byte[20];
        if (code.length() == 40) {
            for (int i = 0; i < 20; i++) {
                int high = Character.digit(code.charAt(2 * i), 16);
                int low = Character.digit(code.charAt(2 * i + 1), 16);
                if (high < 0 || low < 0) return null;
                hash[i] = (byte) (high << 4 | low);
            }
            return hash;
        }
        if (code.length() == 32) {
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
            long buffer = 0;
            int bits = 0;
            int out = 0;
            for (char c : code.toUpperCase(Locale.ROOT).toCharArray()) {
                int value = alphabet.indexOf(c);
                if (value < 0) return null;
                buffer = buffer << 5 | value;
                bits += 5;
                if (bits >= 8) {
                    bits -= 8;
                    hash[out++] = (byte) (buffer >> bits);
                }
            }
            return hash;
        }
        return null;
    }
}
