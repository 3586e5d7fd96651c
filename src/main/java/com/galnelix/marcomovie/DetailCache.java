/*
 * Keeps raw detail text in a small in-memory cache keyed by bvid, limited by entry count and by
 * total characters. The map uses access order, so iteration starts at the least recently used
 * entry, and put removes from that end until both limits hold. Age is checked only when get is
 * called, so expired entries stay in the map until they are read or evicted.
 */
package com.galnelix.marcomovie;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** 保存 5 分钟内的最近 24 个视频详情，并同时限制条数和文本大小。 */
final class DetailCache {
    static final long TTL_MS = 5L * 60L * 1000L;
    static final int MAX_ENTRIES = 24;
    static final int MAX_CHARS = 1024 * 1024;

    interface Clock { long getAsLong(); }
    static final class Entry { final String raw; final long time; final int size; Entry(String raw, long time, int size) { this.raw = raw; this.time = time; this.size = size; } }

    final Clock clock;
    /**
     * The third constructor argument, true, selects access order: each get or put moves the key to
     * the end.
     */
    final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Running total of key plus value lengths for all entries, kept in step with every insert and
     * removal.
     */
    int chars;

    DetailCache(Clock clock) { this.clock = clock; }
    /**
     * A millisecond clock from nanoTime, which is monotonic, so changes to the wall clock do not
     * affect expiry.
     */
    DetailCache() { this(() -> System.nanoTime() / 1_000_000L); }

    synchronized String get(String bvid) {
        Entry entry = entries.get(bvid);
        if (entry == null) return null;
        // An entry stored at 1000 and read at 301000 is 300000 ms old, which meets TTL_MS, so it
        // is removed and its size is subtracted.
        if (clock.getAsLong() - entry.time >= TTL_MS) {
            entries.remove(bvid);
            chars -= entry.size;
            return null;
        }
        return entry.raw;
    }

    synchronized void put(String bvid, String raw) {
        // The long cast keeps the sum from overflowing. An entry larger than the whole budget is
        // dropped, and a null bvid throws.
        if (raw == null || (long) bvid.length() + raw.length() > MAX_CHARS) return;
        int size = bvid.length() + raw.length();
        Entry old = entries.put(bvid, new Entry(raw, clock.getAsLong(), size));
        if (old != null) chars -= old.size;
        chars += size;
        Iterator<Entry> oldest = entries.values().iterator();
        // The new entry is at the end and is at most MAX_CHARS long, so eviction stops before
        // reaching it. For example, adding a 25th key removes only the least recently used one.
        while (entries.size() > MAX_ENTRIES || chars > MAX_CHARS) {
            chars -= oldest.next().size;
            oldest.remove();
        }
    }

    synchronized void clear() { entries.clear(); chars = 0; }
}
