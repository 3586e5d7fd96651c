// Stand-in for jlibtorrent's TorrentHandle (no native libtorrent): one torrent of the local-folder session.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.torrent_flags_t;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class TorrentHandle {
    private static final long NO_DEADLINE = Long.MAX_VALUE;

    private final SessionManager session;
    private final Sha1Hash infoHash;
    private final File saveDir;
    final AddTorrentParams params;
    private torrent_flags_t flags;
    private boolean valid = true;
    private TorrentInfo info;
    /** Folder of the local "swarm" whose .torrent matched; the content files lie beside it. */
    private File source;
    private Priority[] filePriorities;
    private int[] piecePriorities;
    private boolean[] have;
    private long[] deadlines;
    private long[] retryAt;
    private long nextScan;

    TorrentHandle(SessionManager session, Sha1Hash infoHash, File saveDir, torrent_flags_t flags) {
        this.session = session;
        this.infoHash = infoHash;
        this.saveDir = saveDir;
        this.params = new AddTorrentParams(new InfoHash(infoHash));
        this.flags = flags;
    }

    public Sha1Hash infoHash() { return infoHash; }

    /** The metadata, or null while it has not been received. */
    public TorrentInfo torrentFile() {
        synchronized (session.lock) { return info; }
    }

    public void setFlags(torrent_flags_t value) {
        synchronized (session.lock) {
            flags = flags.or_(value);
            session.lock.notifyAll();
        }
    }

    public void unsetFlags(torrent_flags_t value) {
        synchronized (session.lock) {
            flags = flags.and_(value.inv());
            session.lock.notifyAll();
        }
    }

    public void resume() { unsetFlags(TorrentFlags.PAUSED); }

    public boolean isValid() {
        synchronized (session.lock) { return valid; }
    }

    public boolean havePiece(int piece) {
        synchronized (session.lock) { return have != null && piece >= 0 && piece < have.length && have[piece]; }
    }

    /** Sets file priorities; like libtorrent this recomputes every piece priority from them. */
    public void prioritizeFiles(Priority[] priorities) {
        synchronized (session.lock) {
            filePriorities = priorities.clone();
            if (info != null) derivePiecePriorities();
            session.lock.notifyAll();
        }
    }

    public void piecePriority(int piece, Priority priority) {
        synchronized (session.lock) {
            if (info == null || piece < 0 || piece >= piecePriorities.length) return;
            piecePriorities[piece] = priority.value;
            session.lock.notifyAll();
        }
    }

    /** Asks for the piece within {@code deadline} ms; pieces with deadlines are fetched first, earliest first. */
    public void setPieceDeadline(int piece, int deadline) {
        synchronized (session.lock) {
            if (info == null || piece < 0 || piece >= deadlines.length || have[piece]) return;
            deadlines[piece] = SessionManager.now() + deadline;
            session.lock.notifyAll();
        }
    }

    // ---- used by the stand-in session's worker thread (callers do not hold the lock) ----

    private boolean running() {
        // A paused torrent counts as running whenever it is auto-managed, with no cap on active
        // torrents, whereas libtorrent's queue starts auto-managed torrents only within its active
        // download and seed limits.
        return valid && (!flags.and_(TorrentFlags.PAUSED).nonZero() || flags.and_(TorrentFlags.AUTO_MANAGED).nonZero());
    }

    boolean needsMetadata(long now) {
        synchronized (session.lock) {
            if (info != null || !running() || now < nextScan) return false;
            nextScan = now + SessionManager.SCAN_INTERVAL_MS;
            return true;
        }
    }

    boolean metadataFound(TorrentInfo found, File folder) {
        synchronized (session.lock) {
            if (info != null || !valid) return false;
            info = found;
            source = folder;
            int count = found.numPieces();
            piecePriorities = new int[count];
            have = new boolean[count];
            deadlines = new long[count];
            Arrays.fill(deadlines, NO_DEADLINE);
            retryAt = new long[count];
            derivePiecePriorities();
            session.lock.notifyAll();
            return true;
        }
    }

    private int filePriority(int index) {
        if (filePriorities == null || index >= filePriorities.length || filePriorities[index] == null) {
            return Priority.NORMAL.value;
        }
        return filePriorities[index].value;
    }

    private void derivePiecePriorities() {
        Arrays.fill(piecePriorities, 0);
        FileStorage files = info.files();
        int length = info.pieceLength();
        for (int index = 0; index < files.numFiles(); index++) {
            if (files.padFileAt(index) || files.fileSize(index) == 0) continue;
            int priority = filePriority(index);
            int first = (int) (files.fileOffset(index) / length);
            int last = (int) ((files.fileOffset(index) + files.fileSize(index) - 1) / length);
            for (int piece = first; piece <= last; piece++) {
                piecePriorities[piece] = Math.max(piecePriorities[piece], priority);
            }
        }
    }

    /** Next piece to fetch: earliest deadline first, then highest priority, then lowest index; -1 if none. */
    int nextPiece(long now) {
        // The sequential-download flag is never read here, whereas libtorrent uses it to fetch
        // pieces in index order.
        synchronized (session.lock) {
            if (info == null || !running() || flags.and_(TorrentFlags.UPLOAD_MODE).nonZero()) return -1;
            int best = -1;
            long bestDeadline = NO_DEADLINE;
            int bestPriority = 0;
            for (int piece = 0; piece < have.length; piece++) {
                if (have[piece] || retryAt[piece] > now) continue;
                if (deadlines[piece] != NO_DEADLINE) {
                    if (deadlines[piece] < bestDeadline) {
                        best = piece;
                        bestDeadline = deadlines[piece];
                    }
                } else if (bestDeadline == NO_DEADLINE && piecePriorities[piece] > bestPriority) {
                    best = piece;
                    bestPriority = piecePriorities[piece];
                }
            }
            return best;
        }
    }

    byte[] pieceHash(int piece) {
        synchronized (session.lock) { return info.pieceHash(piece); }
    }

    /** Reads the piece from the content beside the matched .torrent; null when the local swarm lacks it. */
    byte[] readPiece(int piece) {
        TorrentInfo meta;
        File folder;
        synchronized (session.lock) {
            meta = info;
            folder = source;
        }
        FileStorage files = meta.files();
        long start = (long) piece * meta.pieceLength();
        byte[] data = new byte[meta.pieceSize(piece)];
        for (int index = 0; index < files.numFiles(); index++) {
            long fileStart = files.fileOffset(index);
            long from = Math.max(start, fileStart);
            long to = Math.min(start + data.length, fileStart + files.fileSize(index));
            if (from >= to || files.padFileAt(index)) continue;
            try (RandomAccessFile in = new RandomAccessFile(new File(folder, files.filePath(index)), "r")) {
                in.seek(from - fileStart);
                in.readFully(data, (int) (from - start), (int) (to - from));
            } catch (IOException missing) {
                return null;
            }
        }
        return data;
    }

    /** Writes the piece's bytes into the wanted files under the save directory (skipped files are not written). */
    void writePiece(int piece, byte[] data) throws IOException {
        TorrentInfo meta;
        int[] priorities;
        synchronized (session.lock) {
            if (!valid) return;
            meta = info;
            priorities = new int[meta.files().numFiles()];
            for (int index = 0; index < priorities.length; index++) priorities[index] = filePriority(index);
        }
        FileStorage files = meta.files();
        long start = (long) piece * meta.pieceLength();
        for (int index = 0; index < files.numFiles(); index++) {
            long fileStart = files.fileOffset(index);
            long from = Math.max(start, fileStart);
            long to = Math.min(start + data.length, fileStart + files.fileSize(index));
            // The bytes that fall in skipped files are dropped here, whereas libtorrent keeps
            // those parts of boundary pieces in a separate part file.
            if (from >= to || files.padFileAt(index) || priorities[index] == 0) continue;
            File target = new File(saveDir, files.filePath(index));
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                out.seek(from - fileStart);
                out.write(data, (int) (from - start), (int) (to - from));
            }
        }
    }

    void pieceUnavailable(int piece, long until) {
        synchronized (session.lock) {
            if (retryAt != null) retryAt[piece] = until;
        }
    }

    void pieceFinished(int piece) {
        synchronized (session.lock) {
            if (have == null) return;
            have[piece] = true;
            deadlines[piece] = NO_DEADLINE;
        }
    }

    /** A disk error pauses the torrent, as libtorrent does. */
    void fileError() {
        synchronized (session.lock) {
            flags = flags.or_(TorrentFlags.PAUSED).and_(TorrentFlags.AUTO_MANAGED.inv());
        }
    }

    void invalidate() {
        synchronized (session.lock) { valid = false; }
    }
}
