// Stand-in for jlibtorrent's FileStorage (no native libtorrent): the file list of a parsed .torrent.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.file_flags_t;

import java.io.File;
import java.util.List;

public final class FileStorage {
    /** Bit positions follow libtorrent's file_storage flags (pad file 0, hidden 1, executable 2, symlink 3). */
    static final int PAD_FILE = 1;
    static final int HIDDEN = 1 << 1;
    static final int EXECUTABLE = 1 << 2;
    static final int SYMLINK = 1 << 3;

    public static final file_flags_t FLAG_SYMLINK = new file_flags_t(SYMLINK);

    private final String[] paths;
    private final long[] sizes;
    private final long[] offsets;
    private final int[] flags;
    final long totalSize;

    FileStorage(List<String> paths, List<Long> sizes, List<Integer> flags) {
        int count = paths.size();
        this.paths = paths.toArray(new String[0]);
        this.sizes = new long[count];
        this.offsets = new long[count];
        this.flags = new int[count];
        long offset = 0;
        for (int index = 0; index < count; index++) {
            this.sizes[index] = sizes.get(index);
            this.flags[index] = flags.get(index);
            this.offsets[index] = offset;
            offset += this.sizes[index];
        }
        totalSize = offset;
    }

    public int numFiles() { return paths.length; }

    public String filePath(int index) { return paths[index]; }

    /**
     * Asks java.io.File on the host system, so a path like "/a" is not absolute on Windows;
     * libtorrent records whether the path was absolute when the file was added.
     */
    public boolean fileAbsolutePath(int index) { return new File(paths[index]).isAbsolute(); }

    public file_flags_t fileFlags(int index) { return new file_flags_t(flags[index]); }

    public boolean padFileAt(int index) { return (flags[index] & PAD_FILE) != 0; }

    public long fileSize(int index) { return sizes[index]; }

    public long fileOffset(int index) { return offsets[index]; }
}
