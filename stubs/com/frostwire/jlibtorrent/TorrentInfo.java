// Stand-in for jlibtorrent's TorrentInfo (no native libtorrent): metadata read from a local .torrent's info dict.
package com.frostwire.jlibtorrent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class TorrentInfo {
    private final FileStorage files;
    private final int pieceLength;
    private final byte[] pieces;

    private TorrentInfo(FileStorage files, int pieceLength, byte[] pieces) {
        this.files = files;
        this.pieceLength = pieceLength;
        this.pieces = pieces;
    }

    /** Only well-formed metadata is ever turned into a TorrentInfo by the stand-in. */
    public boolean isValid() { return true; }

    public FileStorage files() { return files; }

    public int pieceLength() { return pieceLength; }

    int numPieces() { return pieces.length / 20; }

    int pieceSize(int piece) {
        return (int) Math.min(pieceLength, files.totalSize - (long) piece * pieceLength);
    }

    byte[] pieceHash(int piece) { return Arrays.copyOfRange(pieces, piece * 20, piece * 20 + 20); }

    /** Builds the metadata from a bencoded v1 info dictionary, sanitising path elements as libtorrent does. */
    static TorrentInfo fromInfo(Object raw) throws IOException {
        Map<?, ?> info = map(raw);
        long pieceLength = number(info.get("piece length"));
        if (pieceLength <= 0 || pieceLength > Integer.MAX_VALUE) throw new IOException("invalid piece length");
        String name = element(text(info.containsKey("name.utf-8") ? info.get("name.utf-8") : info.get("name")));
        if (name.isEmpty()) throw new IOException("torrent has no name");
        List<String> paths = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        List<Integer> flags = new ArrayList<>();
        Object list = info.get("files");
        if (list != null) {
            if (!(list instanceof List)) throw new IOException("invalid file list");
            for (Object entry : (List<?>) list) {
                Map<?, ?> file = map(entry);
                Object elements = file.containsKey("path.utf-8") ? file.get("path.utf-8") : file.get("path");
                if (!(elements instanceof List)) throw new IOException("invalid file path");
                StringBuilder path = new StringBuilder(name);
                for (Object element : (List<?>) elements) {
                    String clean = element(text(element));
                    if (!clean.isEmpty()) path.append('/').append(clean);
                }
                paths.add(path.toString());
                sizes.add(length(file.get("length")));
                flags.add(attributes(file.get("attr")));
            }
            if (paths.isEmpty()) throw new IOException("torrent has no files");
        } else {
            paths.add(name);
            sizes.add(length(info.get("length")));
            flags.add(attributes(info.get("attr")));
        }
        FileStorage storage = new FileStorage(paths, sizes, flags);
        if (storage.totalSize <= 0) throw new IOException("torrent is empty");
        long count = (storage.totalSize + pieceLength - 1) / pieceLength;
        Object pieces = info.get("pieces");
        if (!(pieces instanceof byte[]) || ((byte[]) pieces).length != count * 20) {
            throw new IOException("piece hashes do not match the content size");
        }
        return new TorrentInfo(storage, (int) pieceLength, (byte[]) pieces);
    }

    private static Map<?, ?> map(Object value) throws IOException {
        if (!(value instanceof Map)) throw new IOException("dictionary expected");
        return (Map<?, ?>) value;
    }

    private static long number(Object value) throws IOException {
        if (!(value instanceof Long)) throw new IOException("integer expected");
        return (Long) value;
    }

    private static long length(Object value) throws IOException {
        long length = number(value);
        if (length < 0) throw new IOException("negative file length");
        return length;
    }

    private static String text(Object value) throws IOException {
        if (!(value instanceof byte[])) throw new IOException("string expected");
        return new String((byte[]) value, StandardCharsets.UTF_8);
    }

    /** Drops "." and ".." elements and path separators inside an element, as libtorrent does. */
    private static String element(String value) {
        String clean = value.replace("\u0000", "").replace('/', '_').replace('\\', '_');
        return clean.equals(".") || clean.equals("..") ? "" : clean;
    }

    private static int attributes(Object value) throws IOException {
        if (value == null) return 0;
        int flags = 0;
        for (char c : text(value).toCharArray()) {
            if (c == 'p') flags |= FileStorage.PAD_FILE;
            else if (c == 'h') flags |= FileStorage.HIDDEN;
            else if (c == 'x') flags |= FileStorage.EXECUTABLE;
            else if (c == 'l') flags |= FileStorage.SYMLINK;
        }
        return flags;
    }
}
