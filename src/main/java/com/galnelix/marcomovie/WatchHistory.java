/*
 * Keeps a most-recent-first watch history, capped at LIMIT, stored as a JSON array string of entry
 * objects keyed by site and id. The enqueue methods run each read-modify-write on one daemon
 * thread, so persisted changes happen in submission order. Each one reads the raw text through
 * Persistence, transforms it with the string helpers upsert, remove, clear or overwrite, and
 * writes the result back. A static corruption flag is shared by all of them: once a parse fails or
 * malformed text is seen, upsert and remove return the text unchanged until clear or overwrite
 * resets the flag.
 */
package com.galnelix.marcomovie;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WatchHistory {
    interface Persistence {
        String readRaw();
        void writeState(String raw, boolean corrupted);
        boolean readCorruptedPref();
    }

    /**
     * Receives whether a watch-history backup restore was applied.
     */
    interface RestoreCallback {
        void onResult(boolean succeeded);
    }

    static final int LIMIT = 60;
    static final String CORRUPTED_PREF = "watch_history_corrupted";
    
    // Single-thread executor to serialize all persisted playback/watch-history writes
    static final ExecutorService STORAGE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "playback-storage");
        t.setDaemon(true);
        storageThread = t;
        return t;
    });

    private static volatile Thread storageThread;
    /**
     * Volatile because it is written on the storage thread and can be read through isCorrupted
     * from any thread.
     */
    static volatile boolean historyCorrupted = false;

    static Future<String> enqueueUpsert(final Persistence persistence, final Entry entry) {
        // Copies the entry at submit time, so later changes the caller makes to its Entry do not
        // reach the queued write.
        final Entry snapshot = cloneEntry(entry);
        return STORAGE_EXECUTOR.submit(new Callable<String>() {
            @Override public String call() {
                if (persistence == null || snapshot == null) return null;
                // The persisted flag can only raise the in-memory flag here, never clear it, so a
                // corruption recorded in storage keeps blocking updates.
                if (persistence.readCorruptedPref()) historyCorrupted = true;
                String current = persistence.readRaw();
                String updated = upsert(current, snapshot);
                if (updated != null && !updated.equals(current)) {
                    persistence.writeState(updated, historyCorrupted);
                }
                return updated;
            }
        });
    }

    /**
     * onComplete runs in finally, so it fires even on an early return for a null or empty key or
     * when persistence throws; the exception still reaches the returned Future.
     */
    static Future<String> enqueueRemove(final Persistence persistence, final String key, final Runnable onComplete) {
        return STORAGE_EXECUTOR.submit(new Callable<String>() {
            @Override public String call() {
                try {
                    if (persistence == null || key == null || key.isEmpty()) return null;
                    if (persistence.readCorruptedPref()) historyCorrupted = true;
                    String current = persistence.readRaw();
                    String updated = remove(current, key);
                    if (updated != null && !updated.equals(current)) {
                        persistence.writeState(updated, historyCorrupted);
                    }
                    return updated;
                } finally {
                    if (onComplete != null) onComplete.run();
                }
            }
        });
    }

    static Future<String> enqueueClear(final Persistence persistence, final Runnable onComplete) {
        return STORAGE_EXECUTOR.submit(new Callable<String>() {
            @Override public String call() {
                try {
                    if (persistence == null) return clear(null);
                    return clear(new Store() {
                        @Override public void writeHistoryState(String raw, boolean corrupted) {
                            persistence.writeState(raw, corrupted);
                        }
                    });
                } finally {
                    if (onComplete != null) onComplete.run();
                }
            }
        });
    }

    /**
     * Returns the text to restore, or null to reject it. For example, "  [ ]  " trims to "[ ]",
     * parses as an empty array and is returned as is. The literal text null is rejected, blank
     * text becomes "[]", and [1] fails isMalformed.
     */
    static String validateBackupJson(Object candidate) {
        if (candidate == null) return null;
        String text = candidate instanceof String ? ((String) candidate).trim() : String.valueOf(candidate).trim();
        if ("null".equals(text)) return null;
        if (text.isEmpty()) return "[]";
        if (!text.startsWith("[") || !text.endsWith("]") || isMalformed(text)) return null;
        return text;
    }

    static Future<Boolean> enqueueBackupRestore(final Persistence persistence, final Object rawCandidate, final RestoreCallback callback) {
        return STORAGE_EXECUTOR.submit(new Callable<Boolean>() {
            @Override public Boolean call() {
                boolean applied = false;
                String validated = validateBackupJson(rawCandidate);
                if (validated != null) {
                    // overwrite returns null only for malformed text, which validation has already
                    // excluded, so applied follows whether validation passed.
                    applied = overwrite(validated, persistence == null ? null : new Store() {
                        @Override public void writeHistoryState(String raw, boolean corrupted) { persistence.writeState(raw, corrupted); }
                    }) != null;
                } else {
                    AppLog.w("WatchHistory", "Rejected malformed watch_history during backup restore", null);
                }
                if (callback != null) callback.onResult(applied);
                return applied;
            }
        });
    }

    interface CorruptionRecorder {
        void recordCorruption(String name, String raw);
    }

    static Entry cloneEntry(Entry source) {
        if (source == null) return null;
        Entry copy = new Entry();
        copy.site = source.site;
        copy.id = source.id;
        copy.title = source.title;
        copy.poster = source.poster;
        copy.line = source.line;
        copy.episode = source.episode;
        copy.index = source.index;
        copy.position = source.position;
        copy.duration = source.duration;
        copy.updated = source.updated;
        return copy;
    }

    static <T> T callOnStorageExecutor(Callable<T> task) throws Exception {
        // Runs inline on the storage thread, because submitting there and blocking on get would
        // wait on a queue that this same thread must drain.
        if (Thread.currentThread() == storageThread) return task.call();
        try {
            return STORAGE_EXECUTOR.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            // Rethrows the task's own exception instead of ExecutionException; a Throwable that is
            // neither Exception nor Error is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    interface Store {
        void writeHistoryState(String raw, boolean corrupted);
    }

    static final class Entry {
        String site, id, title, poster, line, episode;
        int index, position, duration;
        long updated;
        /**
         * The newline separator keeps pairs apart: site "a" with id "bc" differs from site "ab"
         * with id "c".
         */
        String key() { return site + "\n" + id; }
        /**
         * Counts as finished near the end, with a tolerance of 5000 or duration/20, whichever is
         * smaller. Duration 60000 gives 3000, so position 57000 completes; duration 200000 gives
         * 5000, so 195000 completes. A zero duration never completes.
         */
        boolean complete() { return duration > 0 && position >= duration - Math.min(5000, duration / 20); }
        int resume() { return complete() ? 0 : Math.max(0, position); }
        JSONObject json() throws JSONException {
            return new JSONObject().put("site", site).put("id", id).put("title", title)
                    .put("poster", poster).put("line", line).put("episode", episode)
                    .put("index", index).put("position", position).put("duration", duration)
                    .put("updated", updated);
        }
    }

    static boolean isCorrupted() { return historyCorrupted; }
    static void setCorrupted(boolean v) { historyCorrupted = v; }

    static String clear() { return clear(null); }
    /**
     * Always succeeds: resets the flag and persists an empty array marked not corrupted.
     */
    static String clear(Store store) {
        historyCorrupted = false;
        if (store != null) store.writeHistoryState("[]", false);
        return "[]";
    }

    /**
     * Null or blank input becomes "[]". On rejection it returns null and leaves both the flag and
     * storage untouched.
     */
    static String overwrite(String raw, Store store) {
        String normalized = raw == null || raw.trim().isEmpty() ? "[]" : raw.trim();
        if (isMalformed(normalized)) {
            AppLog.w("WatchHistory", "Rejected malformed full history overwrite", null);
            return null;
        }
        historyCorrupted = false;
        if (store != null) store.writeHistoryState(normalized, false);
        return normalized;
    }

    /**
     * Null, blank and "[]" count as well-formed. Anything else must parse as an array whose every
     * element is an object, so [{}] passes while [{},2] and {} fail.
     */
    static boolean isMalformed(String raw) {
        if (raw == null) return false;
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || "[]".equals(trimmed)) return false;
        try {
            JSONArray arr = new JSONArray(trimmed);
            for (int i = 0; i < arr.length(); i++) {
                if (!(arr.get(i) instanceof JSONObject)) return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    static List<Entry> read(String raw) { return read(raw, null); }

    /**
     * Parses leniently: it skips non-object items, entries missing site or id, and later
     * duplicates of a key, so the first occurrence wins. It stops once LIMIT entries are kept, and
     * clamps negative numbers to 0.
     */
    static List<Entry> read(String raw, CorruptionRecorder recorder) {
        List<Entry> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (raw == null) return result;
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || "[]".equals(trimmed)) return result;
        try {
            JSONArray arr = new JSONArray(trimmed);
            for (int i = 0; i < arr.length() && result.size() < LIMIT; i++) {
                JSONObject object = arr.optJSONObject(i);
                if (object == null) continue;
                Entry e = new Entry();
                e.site = object.optString("site");
                e.id = object.optString("id");
                e.title = object.optString("title");
                e.poster = object.optString("poster");
                e.line = object.optString("line");
                e.episode = object.optString("episode");
                e.index = Math.max(0, object.optInt("index"));
                e.position = Math.max(0, object.optInt("position"));
                e.duration = Math.max(0, object.optInt("duration"));
                e.updated = object.optLong("updated");
                if (!e.site.isEmpty() && !e.id.isEmpty() && seen.add(e.key()))
                    result.add(e);
            }
        } catch (Exception e) {
            // Only the first failure while the flag is clear hands the raw text to the recorder,
            // so the same bad data is recorded once. The result holds whatever was collected
            // before the failure.
            boolean alreadyCorrupt = historyCorrupted;
            historyCorrupted = true;
            if (!alreadyCorrupt && recorder != null) {
                recorder.recordCorruption("watch_history_corrupt_" + System.currentTimeMillis(), raw);
            }
            AppLog.w("WatchHistory", "History JSON corrupted, parse failed", e);
        }
        return result;
    }

    static String upsert(String raw, Entry newEntry) {
        // Corrupted text is returned as stored rather than replaced by a list rebuilt from what
        // could be parsed.
        if (historyCorrupted || isMalformed(raw)) {
            historyCorrupted = true;
            AppLog.w("WatchHistory", "Skipping upsert because watch history is corrupted", null);
            return raw;
        }
        List<Entry> old = read(raw);
        Iterator<Entry> iterator = old.iterator();
        while (iterator.hasNext())
            if (iterator.next().key().equals(newEntry.key()))
                iterator.remove();
        // Dropping any older copy of the key and inserting at the front puts the newest item
        // first. With 60 distinct entries, a new key pushes the last one past LIMIT in the loop
        // below.
        old.add(0, newEntry);
        JSONArray arr = new JSONArray();
        for (int i = 0; i < Math.min(LIMIT, old.size()); i++) {
            // An entry whose json() throws is dropped instead of failing the whole update.
            try { arr.put(old.get(i).json()); } catch (Exception ignored) {}
        }
        return arr.toString();
    }

    static String remove(String raw, String key) {
        if (historyCorrupted || isMalformed(raw)) {
            historyCorrupted = true;
            return raw;
        }
        JSONArray arr = new JSONArray();
        for (Entry old : read(raw)) {
            if (!old.key().equals(key)) {
                try { arr.put(old.json()); } catch (Exception ignored) {}
            }
        }
        return arr.toString();
    }
}
