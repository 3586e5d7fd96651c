/*
 * CloudSync reconciles local watch history, favorites, deletion tombstones and subscription
 * entries with a remote JSON sync document, then moves the result over WebDAV or to a LAN peer.
 * syncWebdav downloads the remote file and passes it to a MergeCallback, then PUTs the callback's
 * payloadJson back with If-Match or If-None-Match preconditions. On a 412 it retries, and on a 404
 * or 409 it creates the parent collections first. merge decides each record by comparing
 * timestamps with the Tombstones map, whose keys start with "hist:", "fav:", "add:" or "sub:".
 * mergeSerial runs a read-merge-write cycle against a LocalStore on a given executor. Process-wide
 * state is the NO_CONDITIONAL_WRITE_HOSTS set and the ACTIVE_SERIAL_EXECUTOR thread-local, and
 * AutoPushTracker with SyncRuntime paces and schedules automatic pushes.
 */
package com.galnelix.marcomovie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudSync {
    /**
     * Written into every exported payload; merge also accepts it as an import schema, along with
     * the two legacy backup names or an empty schema, and rejects any other value.
     */
    static final String SCHEMA = "marco-movie-sync";
    static final int VERSION = 2;
    /**
     * Tombstones.read and toJsonObject keep only this many stamps, newest first, so the oldest
     * deletion and add records stop taking part in merges once the map grows past 300.
     */
    static final int MAX_TOMBSTONES = 300;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes; readBody applies it to downloaded and LAN responses, and
     * syncWebdav and syncLanPeer apply it to the bytes they send.
     */
    static final int MAX_SYNC_BYTES = 8 * 1024 * 1024;
    /**
     * resolveWebdavFileUrl appends this name whenever the entered URL's path does not already end
     * in ".json".
     */
    static final String DEFAULT_FILE = "marco-movie-sync.json";
    /**
     * Standard Base64 alphabet indexed by 6-bit values in base64EncodeUtf8; padding '=' is
     * appended separately.
     */
    private static final char[] BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * MKCOL requests go through OkHttp because HttpURLConnection.setRequestMethod accepts only a
     * fixed set of standard methods. Redirects are off here as in openConnection, and each request
     * is bounded by 10 s connect and 10 s read timeouts.
     */
    static final OkHttpClient MKCOL_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(false)
            .build();

    // "host[:port]" keys of servers that rejected a conditional write in this process;
    // later writes to such a host use an unconditional PUT.
    private static final java.util.Set<String> NO_CONDITIONAL_WRITE_HOSTS =
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /**
     * The executor currently running a {@link #mergeSerial} job on this thread. A nested
     * {@code mergeSerial} on the same executor runs inline instead of deadlocking.
     */
    private static final ThreadLocal<ExecutorService> ACTIVE_SERIAL_EXECUTOR =
            new ThreadLocal<>();

    private CloudSync() {
    }

    /** Runs merge + {@link LocalStore#writeMerged} on the given executor, waiting up to 15 s. */
    static MergeResult mergeSerial(
            ExecutorService exec,
            LocalStore store,
            List<SubscriptionItem> localSubscriptions,
            boolean mergeSubscriptions,
            String remote,
            long now) throws Exception {
        // Defaults fullMerge to true, so history and favorites are merged along with the
        // tombstones.
        return mergeSerial(exec, store, localSubscriptions, mergeSubscriptions, true,
                remote, now);
    }

    /**
     * Reading the stores happens inside the job, not in the caller, so on a single-threaded
     * executor such as SyncRuntime.syncExec the read, merge and write of one job cannot interleave
     * with another job's.
     */
    static MergeResult mergeSerial(
            ExecutorService exec,
            LocalStore store,
            List<SubscriptionItem> localSubscriptions,
            boolean mergeSubscriptions,
            boolean fullMerge,
            String remote,
            long now) throws Exception {
        Callable<MergeResult> job = () -> {
            // Mark this executor as active while merging and writing so that a nested
            // mergeSerial on the same executor runs inline.
            ExecutorService previous = ACTIVE_SERIAL_EXECUTOR.get();
            ACTIVE_SERIAL_EXECUTOR.set(exec);
            try {
                MergeResult result = merge(store.readHistoryJson(),
                        store.readFavoritesJson(), store.readTombstonesJson(),
                        localSubscriptions, mergeSubscriptions, fullMerge, remote, now);
                // The whole MergeResult is passed along with the three JSON strings so the store
                // can also persist subscriptions and counts.
                store.writeMerged(result.historyJson, result.favoritesJson,
                        result.tombstonesJson, result);
                return result;
            } finally {
                ACTIVE_SERIAL_EXECUTOR.set(previous);
            }
        };
        // Without this check, a job already running on exec that calls mergeSerial again would
        // submit to that same thread and then block waiting on itself until the 15 s timeout.
        if (exec == null || ACTIVE_SERIAL_EXECUTOR.get() == exec) {
            // No executor, or the same executor is already active on this thread: run inline.
            return job.call();
        }
        try {
            return exec.submit(job).get(15, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The cause is unwrapped so callers see merge's own exception, for example the
            // IllegalArgumentException for an unsupported schema, instead of an
            // ExecutionException; a non-Exception cause such as an Error is wrapped in an
            // IOException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("串行合并写入失败", cause);
        } catch (TimeoutException e) {
            throw new IOException("串行合并写入超时 (15s)", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to IOException so code further up
            // the thread can still observe the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("串行合并写入中断", e);
        }
    }

    /**
     * A private flag is truthy for {@code Boolean.TRUE}, a number equal to {@code 1}, or the
     * strings {@code "true"} / {@code "1"} (case-insensitive, trimmed).
     */
    static boolean isTruthyPrivateFlag(Object value) {
        // A null flag is not private. Worked values: Boolean.TRUE gives true; the number 1.9 gives
        // true because intValue truncates to 1; 2 gives false; " TRUE " trims and lowercases to
        // "true"; "yes" gives false.
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() == 1;
        String text = String.valueOf(value).trim().toLowerCase(java.util.Locale.ROOT);
        return "true".equals(text) || "1".equals(text);
    }

    // Private when isPrivate/private/hidden is truthy, space is "private", or group contains 隐私/私密.
    private static boolean isPrivateJsonEntry(Object entry) {
        // Anything that is not a JSONObject, such as a bare string inside a sites array, is never
        // treated as private and is kept by the sanitizer.
        if (!(entry instanceof JSONObject)) return false;
        JSONObject obj = (JSONObject) entry;
        if (isTruthyPrivateFlag(obj.opt("isPrivate"))) return true;
        if (isTruthyPrivateFlag(obj.opt("private"))) return true;
        if (isTruthyPrivateFlag(obj.opt("hidden"))) return true;
        if ("private".equalsIgnoreCase(obj.optString("space", "").trim())) return true;
        String group = obj.optString("group", "");
        if (group.contains("隐私") || group.contains("私密")) return true;
        return false;
    }

    /**
     * Removes private content blocks from a raw public-route config before it
     * enters cloud sync. Handles:
     * <ul>
     *   <li>top-level {@code sites[]} / {@code lives[]} arrays (private entries are filtered);</li>
     *   <li>a {@code sites} / {@code lives} value that is a single private object (replaced by
     *       an empty array);</li>
     *   <li>a single-site config with {@code api} that is itself private (dropped).</li>
     * </ul>
     * Returns the sanitized raw content, or an empty string when nothing public remains.
     * Content that cannot be parsed is returned unchanged.
     */
    static String sanitizePublicRawConfig(String raw) {
        // Null or blank input maps to the empty string, which callers treat as no raw content at
        // all.
        if (raw == null) return "";
        String text = raw.trim();
        if (text.isEmpty()) return "";
        try {
            // Comments are stripped only for parsing; when nothing private is found, the original
            // raw text is returned with its comments and formatting intact.
            String cleaned = Cms.withoutComments(text);
            JSONObject root = new JSONObject(cleaned);
            // The single-site case is recognised only by a top-level "api" key, and then the root
            // object itself is checked with the same private-flag rules as array items.
            if (root.has("api") && isPrivateJsonEntry(root)) return "";
            String[] arrays = new String[]{"sites", "lives"};
            boolean touched = false;
            boolean hadArray = false;
            // keptCount totals the surviving items across both "sites" and "lives", so one kept
            // live entry is enough to keep the config.
            int keptCount = 0;
            for (String key : arrays) {
                Object value = root.opt(key);
                if (value instanceof JSONArray) {
                    hadArray = true;
                    JSONArray items = (JSONArray) value;
                    JSONArray kept = new JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        Object item = items.opt(i);
                        if (isPrivateJsonEntry(item)) {
                            touched = true;
                            continue;
                        }
                        kept.put(item);
                        keptCount++;
                    }
                    // touched is shared across both keys, so once "sites" lost an item, "lives" is
                    // also rewritten, with identical contents if none of its items were private.
                    if (touched) root.put(key, kept);
                } else if (value instanceof JSONObject && isPrivateJsonEntry(value)) {
                    // A lone private object under sites or lives becomes an empty array; it counts
                    // as an array for hadArray but adds nothing to keptCount.
                    root.put(key, new JSONArray());
                    touched = true;
                    hadArray = true;
                }
            }
            // Returning raw here, rather than text, also keeps any surrounding whitespace the
            // caller passed in.
            if (!touched) return raw;
            JSONArray roots = root.optJSONArray("urls");
            // "depots" is consulted only when "urls" is not an array; either one having children
            // keeps the config alive even with no sites or lives left.
            if (roots == null) roots = root.optJSONArray("depots");
            // We stripped private items. If nothing remains anywhere (no sites/lives and
            // no urls/depots child config), drop the subscription entirely.
            if (hadArray && keptCount == 0
                    && (roots == null || roots.length() == 0)) {
                return "";
            }
            return root.toString();
        } catch (Exception ignored) {
            return raw;
        }
    }

    /**
     * Same as the full overload with no remote subscription array to fall back on, so
     * includeSubs=false omits the "subscriptions" key entirely.
     */
    static String exportPayload(
            String historyJson,
            String favoritesJson,
            String tombstonesJson,
            List<SubscriptionItem> subscriptions,
            boolean includeSubs,
            long now) {
        return exportPayload(historyJson, favoritesJson, tombstonesJson, subscriptions,
                includeSubs, null, now);
    }

    /**
     * Builds the upload document from local JSON strings: history entries as stored, favorites
     * stamped from their "add:" tombstones, the tombstone map capped at MAX_TOMBSTONES, and
     * optionally the subscription list.
     */
    static String exportPayload(
            String historyJson,
            String favoritesJson,
            String tombstonesJson,
            List<SubscriptionItem> subscriptions,
            boolean includeSubs,
            JSONArray remoteSavedSubs,
            long now) {
        List<WatchHistory.Entry> history = WatchHistory.read(historyJson);
        List<Favorites.Entry> favorites = Favorites.read(favoritesJson);
        Tombstones tombstones = Tombstones.read(tombstonesJson);
        JSONArray historyArray = new JSONArray();
        for (WatchHistory.Entry e : history) {
            // An entry that fails to serialize is logged and skipped, so one bad record shrinks
            // the payload instead of aborting the export.
            try { historyArray.put(e.json()); }
            catch (JSONException ex) { AppLog.w("CloudSync", "Failed to serialize history entry", ex); }
        }
        JSONArray favArray = new JSONArray();
        for (Favorites.Entry e : favorites) {
            try {
                // The favorite's timestamp is its "add:" tombstone, with a minimum of 1: a
                // favorite with no add stamp gets 0, raised to 1. Both "updated" and "addedAt" are
                // written because parseRemoteFavorites reads "updated" first and falls back to
                // "addedAt".
                long added = Math.max(1L, tombstones.get("add:" + e.key()));
                favArray.put(e.json().put("updated", added).put("addedAt", added));
            } catch (JSONException ex) { AppLog.w("CloudSync", "Failed to serialize favorite entry", ex); }
        }
        try {
            // "updated" and "updatedAt" both carry now, so readers that look for either key see
            // the same stamp.
            JSONObject root = new JSONObject()
                    .put("schema", SCHEMA)
                    .put("version", VERSION)
                    .put("updated", now)
                    .put("updatedAt", now)
                    .put("watch_history", historyArray)
                    .put("favorites", favArray)
                    .put("tombstones", tombstones.toJsonObject());
            // With includeSubs the local list is published after tombstone filtering. Otherwise a
            // remote array passed in is re-emitted verbatim, so a push that does not own
            // subscriptions leaves the remote ones as they were.
            if (includeSubs) {
                JSONArray subsArray = new JSONArray();
                if (subscriptions != null) {
                    for (SubscriptionItem item : subscriptions) {
                        // Items with a null or empty key are skipped because the "sub:" tombstone
                        // lookup and the merge both key on it.
                        if (item == null || item.key == null || item.key.isEmpty()) continue;
                        // Privacy sync guard: omit subscriptions marked deleted via tombstone.
                        long subTombstone = tombstones.get("sub:" + item.key);
                        // The comparison is strict. With no tombstone (0) and the minimum
                        // updatedAt of 1 the item is included; with a tombstone of 5000 and
                        // updatedAt 5000 it is dropped, matching merge's rule of dropping when the
                        // deletion stamp is at least updatedAt.
                        if (subTombstone < item.updatedAt) {
                            subsArray.put(item.toJson());
                        }
                    }
                }
                root.put("subscriptions", subsArray);
            } else if (remoteSavedSubs != null) {
                root.put("subscriptions", remoteSavedSubs);
            }
            return root.toString();
        } catch (JSONException e) { return "{}"; }
    }

    static MergeResult merge(
            String localHistory,
            String localFavorites,
            String localTombstones,
            String remoteJson,
            long now) {
        // Shorthand that neither merges nor re-emits subscriptions beyond what the remote array
        // already holds, with a full history and favorites merge.
        return merge(localHistory, localFavorites, localTombstones, null, false, remoteJson, now);
    }

    static MergeResult merge(
            String localHistory,
            String localFavorites,
            String localTombstones,
            List<SubscriptionItem> localSubscriptions,
            boolean mergeSubscriptions,
            String remoteJson,
            long now) {
        // Forwards with the full-merge flag set to true, so history, favorites and all remote
        // tombstones are merged.
        return merge(localHistory, localFavorites, localTombstones,
                localSubscriptions, mergeSubscriptions, true, remoteJson, now);
    }

    /**
     * Three-way switch: mergeHistoryOrFavoritesOrSubscriptions=true merges everything and rebuilds
     * the payload from merged data; false is the scoped path, which imports only "sub:"
     * tombstones, leaves local history and favorites untouched, and re-uploads the remote history
     * and favorites verbatim. mergeSubscriptions separately decides whether subscription lists are
     * merged.
     */
    static MergeResult merge(
            String localHistory,
            String localFavorites,
            String localTombstones,
            List<SubscriptionItem> localSubscriptions,
            boolean mergeSubscriptions,
            boolean mergeHistoryOrFavoritesOrSubscriptions,
            String remoteJson,
            long now) {
        List<WatchHistory.Entry> localHist = WatchHistory.read(localHistory);
        List<Favorites.Entry> localFav = Favorites.read(localFavorites);
        Tombstones tombstones = Tombstones.read(localTombstones);
        List<WatchHistory.Entry> remoteHist = new ArrayList<>();
        List<Favorites.Entry> remoteFav = new ArrayList<>();
        // Remote favorite stamps are kept beside the parsed entries, keyed by entry key, because
        // they come from the remote JSON and are compared with the local "add:" and "fav:"
        // tombstones below.
        Map<String, Long> remoteFavStamps = new LinkedHashMap<>();
        List<SubscriptionItem> remoteSubs = new ArrayList<>();
        // Remote "subscriptions" array, re-emitted verbatim when subscriptions are not merged.
        JSONArray outSubs = null;
        JSONArray remoteHistArr = null;
        JSONArray remoteFavArr = null;
        JSONObject remoteTombObj = null;

        // A null or blank remote, as after a WebDAV 404, skips parsing, and the merge proceeds
        // with local data only.
        if (remoteJson != null && !remoteJson.trim().isEmpty()) {
            try {
                JSONObject remote = new JSONObject(remoteJson);
                // "schema" takes precedence over "format"; a document with neither is accepted as
                // if it were the current schema.
                String schema = remote.optString("schema", remote.optString("format", ""));
                if (!schema.isEmpty()
                        && !SCHEMA.equals(schema)
                        && !"marco-movie-backup".equals(schema)
                        && !"MarcoMovie-1".equals(schema)) {
                    throw new IllegalArgumentException("不支持的同步文件格式: " + schema);
                }
                remoteTombObj = remote.optJSONObject("tombstones");
                if (remoteTombObj != null) {
                    // On the full path every remote tombstone is merged into the local map,
                    // keeping the larger stamp per key.
                    if (mergeHistoryOrFavoritesOrSubscriptions) {
                        tombstones.merge(Tombstones.read(remoteTombObj.toString()));
                    } else {
                        // Only import remote subscription deletion tombstones on the scoped path.
                        java.util.Iterator<String> it = remoteTombObj.keys();
                        JSONObject onlySubs = new JSONObject();
                        while (it.hasNext()) {
                            String key = it.next();
                            if (key != null && key.startsWith("sub:")) {
                                onlySubs.put(key, remoteTombObj.optLong(key));
                            }
                        }
                        tombstones.merge(Tombstones.read(onlySubs.toString()));
                    }
                }
                // History is looked up under three top-level spellings before falling back to the
                // prefs or settings object.
                remoteHistArr = remote.optJSONArray("watch_history");
                if (remoteHistArr == null) {
                    remoteHistArr = remote.optJSONArray("history");
                }
                if (remoteHistArr == null) {
                    remoteHistArr = remote.optJSONArray("watchHistory");
                }
                JSONObject settings = remote.optJSONObject("prefs");
                if (settings == null) {
                    settings = remote.optJSONObject("settings");
                }
                // Inside settings, history may be an embedded array or a JSON string; a malformed
                // string makes new JSONArray throw, which surfaces as the generic parse-failure
                // IllegalArgumentException below.
                if (remoteHistArr == null && settings != null) {
                    Object raw = settings.opt("watch_history");
                    if (raw instanceof JSONArray) {
                        remoteHistArr = (JSONArray) raw;
                    } else if (raw instanceof String && !((String) raw).isEmpty()) {
                        remoteHistArr = new JSONArray((String) raw);
                    }
                }
                // Parsing is skipped on the scoped path, but remoteHistArr is still kept so that
                // path can re-emit it unchanged.
                if (mergeHistoryOrFavoritesOrSubscriptions && remoteHistArr != null) {
                    remoteHist = parseRemoteHistory(remoteHistArr);
                }
                remoteFavArr = remote.optJSONArray("favorites");
                if (remoteFavArr == null && settings != null) {
                    Object raw = settings.opt("favorites");
                    if (raw instanceof JSONArray) {
                        remoteFavArr = (JSONArray) raw;
                    } else if (raw instanceof String && !((String) raw).isEmpty()) {
                        remoteFavArr = new JSONArray((String) raw);
                    }
                }
                if (mergeHistoryOrFavoritesOrSubscriptions && remoteFavArr != null) {
                    parseRemoteFavorites(remoteFavArr, remoteFav, remoteFavStamps);
                }
                // Subscription sources in priority order: the top-level array, then
                // settings.saved_subscriptions, then, for the two legacy backup schemas only, a
                // single item built from origin and rawConfig (or config).
                if (remote.has("subscriptions") && remote.optJSONArray("subscriptions") != null) {
                    outSubs = remote.optJSONArray("subscriptions");
                    for (int i = 0; i < outSubs.length(); i++) {
                        // optJSONObject yields null for non-object elements and fromRemoteJson
                        // returns null for private, file: or empty items; both are simply dropped.
                        SubscriptionItem item = SubscriptionItem.fromRemoteJson(outSubs.optJSONObject(i));
                        if (item != null) remoteSubs.add(item);
                    }
                } else if (settings != null && settings.optJSONArray("saved_subscriptions") != null) {
                    JSONArray rawSubs = settings.optJSONArray("saved_subscriptions");
                    for (int i = 0; i < rawSubs.length(); i++) {
                        SubscriptionItem item = SubscriptionItem.fromRemoteJson(rawSubs.optJSONObject(i));
                        if (item != null) remoteSubs.add(item);
                    }
                } else if ("MarcoMovie-1".equals(schema) || "marco-movie-backup".equals(schema)) {
                    // The legacy item gets updatedAt 1, the lowest possible stamp, so any local or
                    // remote copy with the same key and a real timestamp wins against it; create
                    // returns null when both URL and sanitized content are empty.
                    SubscriptionItem item = SubscriptionItem.create("备份订阅",
                            remote.optString("origin", "").trim(),
                            remote.optString("rawConfig", remote.optString("config", "")), true, "", 1L);
                    if (item != null) remoteSubs.add(item);
                }
            } catch (IllegalArgumentException e) {
                // Keep explicit format errors instead of wrapping them as a parse failure.
                throw e;
            } catch (Exception e) {
                // Every other failure, including JSONException from a malformed document, becomes
                // one IllegalArgumentException with the cause attached.
                throw new IllegalArgumentException("远端同步数据解析失败", e);
            }
        }

        Map<String, WatchHistory.Entry> histMap = new LinkedHashMap<>();
        for (WatchHistory.Entry h : localHist) {
            long tombstone = tombstones.get("hist:" + h.key());
            // A local entry is dropped when its history tombstone is at least as new. With a
            // tombstone of 500, an entry updated at 500 is dropped, while one updated at 501
            // (watched again after deleting) is kept.
            if (tombstone > 0L && tombstone >= h.updated) continue;
            histMap.put(h.key(), h);
        }
        for (WatchHistory.Entry h : remoteHist) {
            String key = h.key();
            // Privacy sync guard: respect history-level tombstones.
            long tombstone = tombstones.get("hist:" + key);
            // Remote entries pass the same tombstone test, so a deletion made on either device
            // also hides the other device's older copy.
            if (tombstone > 0L && tombstone >= h.updated) continue;
            WatchHistory.Entry existing = histMap.get(key);
            // The remote entry wins when it is newer; on equal stamps the larger playback position
            // wins. Local updated 100 with position 30 against remote updated 100 with position 45
            // takes the remote entry.
            if (existing == null
                    || h.updated > existing.updated
                    || (h.updated == existing.updated && h.position > existing.position)) {
                histMap.put(key, h);
            }
        }
        List<WatchHistory.Entry> histMerged = new ArrayList<>(histMap.values());
        // Sorting newest-first before truncating to WatchHistory.LIMIT means the oldest entries
        // are the ones dropped.
        Collections.sort(histMerged, (a, b) -> Long.compare(b.updated, a.updated));
        if (histMerged.size() > WatchHistory.LIMIT) histMerged = new ArrayList<>(histMerged.subList(0, WatchHistory.LIMIT));

        Map<String, Favorites.Entry> favMap = new LinkedHashMap<>();
        for (Favorites.Entry f : localFav) {
            String key = f.key();
            // A local favorite's add stamp defaults to 1. It is dropped only when the removal
            // stamp is strictly newer: add 1500 with fav 2000 is dropped, while add 0 with fav 0
            // becomes add 1 and is kept.
            long add = Math.max(1L, tombstones.get("add:" + key));
            long del = tombstones.get("fav:" + key);
            if (del > add) continue;
            // Recording the add stamp ensures every kept favorite has an "add:" tombstone, which
            // exportPayload later writes as its "updated" value.
            tombstones.putMax("add:" + key, add);
            favMap.put(key, f);
        }
        for (Favorites.Entry f : remoteFav) {
            String key = f.key();
            Long remoteStamp = remoteFavStamps.get(key);
            // The remote stamp is raised to the local add stamp if that is larger, so a remote
            // copy cannot appear older than the local add and be removed by a deletion the local
            // add already outranked.
            long stamp = Math.max(Math.max(1L, remoteStamp == null ? 1L : remoteStamp.longValue()),
                    tombstones.get("add:" + key));
            long del = tombstones.get("fav:" + key);
            if (del > stamp) continue;
            tombstones.putMax("add:" + key, stamp);
            Favorites.Entry existing = favMap.get(key);
            // A favorite present on both sides keeps the local entry; the remote copy only fills
            // in an empty poster.
            if (existing == null) {
                favMap.put(key, f);
            } else if ((existing.poster == null || existing.poster.isEmpty())
                    && f.poster != null && !f.poster.isEmpty()) {
                existing.poster = f.poster;
            }
        }
        List<Favorites.Entry> favMerged = new ArrayList<>(favMap.values());
        // Map order is local favorites first, then remote-only ones, so when the list exceeds
        // Favorites.LIMIT the remote additions are the ones cut.
        if (favMerged.size() > Favorites.LIMIT) favMerged = new ArrayList<>(favMerged.subList(0, Favorites.LIMIT));

        List<SubscriptionItem> subsMerged = null;
        boolean subscriptionsChanged = false;
        if (mergeSubscriptions) {
            Map<String, SubscriptionItem> subMap = new LinkedHashMap<>();
            List<String> localKeys = new ArrayList<>();
            if (localSubscriptions != null) {
                for (SubscriptionItem item : localSubscriptions) {
                    if (item == null || item.key == null || item.key.isEmpty()) continue;
                    // The state key is taken before tombstone filtering, so a local item removed
                    // by a tombstone makes localKeys differ from mergedKeys and marks
                    // subscriptions as changed.
                    localKeys.add(subscriptionStateKey(item));
                    long del = tombstones.get("sub:" + item.key);
                    // Same rule as history: a deletion stamp at least equal to updatedAt removes
                    // the item; re-adding needs a newer updatedAt.
                    if (del > 0L && del >= item.updatedAt) continue;
                    subMap.put(item.key, item);
                }
            }
            for (SubscriptionItem item : remoteSubs) {
                if (item == null || item.key == null || item.key.isEmpty()) continue;
                long del = tombstones.get("sub:" + item.key);
                if (del > 0L && del >= item.updatedAt) continue;
                SubscriptionItem existing = subMap.get(item.key);
                if (existing == null) {
                    subMap.put(item.key, item);
                } else if (item.updatedAt > existing.updatedAt
                        || (item.updatedAt == existing.updatedAt
                        && (existing.rawContent.isEmpty() && !item.rawContent.isEmpty()))) {
                    if (item.rawContent.isEmpty() && !existing.rawContent.isEmpty()) {
                        item.rawContent = existing.rawContent;
                    }
                    if (item.groupTag.isEmpty() && !existing.groupTag.isEmpty()) {
                        item.groupTag = existing.groupTag;
                    }
                    subMap.put(item.key, item);
                } else if (existing.rawContent.isEmpty() && !item.rawContent.isEmpty()) {
                    existing.rawContent = item.rawContent;
                }
            }
            subsMerged = new ArrayList<>(subMap.values());
            List<String> mergedKeys = new ArrayList<>();
            for (SubscriptionItem item : subsMerged) {
                mergedKeys.add(subscriptionStateKey(item));
            }
            // The comparison is order-sensitive: merging only reorders items, for example with a
            // remote-only item added after local ones, still counts as a change.
            subscriptionsChanged = !localKeys.equals(mergedKeys);
        }

        if (!mergeHistoryOrFavoritesOrSubscriptions) {
            // Captured before the payload is built; on this path the map holds local stamps plus
            // imported remote "sub:" stamps only.
            String tombJson = tombstones.json();
            JSONObject tomb = new JSONObject();
            // The payload's tombstones start as a verbatim copy of every remote tombstone, so
            // remote history and favorite deletions survive an upload from the scoped path.
            if (remoteTombObj != null) {
                java.util.Iterator<String> it = remoteTombObj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    try {
                        tomb.put(key, remoteTombObj.optLong(key));
                    } catch (JSONException ignored) {
                    }
                }
            }
            JSONObject local = tombstones.toJsonObject();
            java.util.Iterator<String> it = local.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Only local "sub:" stamps are overlaid, and only when newer than the remote
                // value; local history and favorite tombstones are not published from this path.
                if (key == null || !key.startsWith("sub:")) continue;
                long value = local.optLong(key);
                if (value > tomb.optLong(key)) {
                    try {
                        tomb.put(key, value);
                    } catch (JSONException ignored) {
                    }
                }
            }
            String payload = "{}";
            try {
                // Remote history and favorites are re-emitted exactly as received, or as empty
                // arrays when the remote had none.
                JSONObject root = new JSONObject()
                        .put("schema", SCHEMA)
                        .put("version", VERSION)
                        .put("updated", now)
                        .put("updatedAt", now)
                        .put("watch_history", remoteHistArr != null ? remoteHistArr : new JSONArray())
                        .put("favorites", remoteFavArr != null ? remoteFavArr : new JSONArray())
                        .put("tombstones", tomb);
                if (mergeSubscriptions) {
                    JSONArray subsArray = new JSONArray();
                    if (subsMerged != null) {
                        for (SubscriptionItem item : subsMerged) {
                            if (item == null || item.key == null || item.key.isEmpty()) continue;
                            long subTombstone = tombstones.get("sub:" + item.key);
                            // Same strict filter as exportPayload: an item is published only when
                            // its updatedAt exceeds its "sub:" tombstone.
                            if (subTombstone < item.updatedAt) subsArray.put(item.toJson());
                        }
                    }
                    root.put("subscriptions", subsArray);
                } else if (outSubs != null) {
                    root.put("subscriptions", outSubs);
                }
                payload = root.toString();
            } catch (JSONException ignored) {
            }
            // With subscriptions not merged, the count reports the caller's local list size, not
            // what the payload contains.
            int subscriptionCount = mergeSubscriptions
                    ? (subsMerged == null ? 0 : subsMerged.size())
                    : (localSubscriptions == null ? 0 : localSubscriptions.size());
            // Local history and favorites strings come back unchanged ("[]" for null), the counts
            // are 0, and changed mirrors subscriptionsChanged because nothing else was rewritten.
            MergeResult result = new MergeResult(
                    localHistory != null ? localHistory : "[]",
                    localFavorites != null ? localFavorites : "[]",
                    tombJson,
                    subsMerged,
                    payload,
                    0,
                    0,
                    subscriptionCount,
                    subscriptionsChanged,
                    subscriptionsChanged);
            return result;
        }

        // Serialization failures are logged and skipped entry by entry, as in exportPayload.
        JSONArray histOut = new JSONArray();
        for (WatchHistory.Entry e : histMerged) {
            try { histOut.put(e.json()); }
            catch (JSONException ex) { AppLog.w("CloudSync", "Failed to serialize merged history entry", ex); }
        }
        JSONArray favOut = new JSONArray();
        for (Favorites.Entry e : favMerged) {
            try { favOut.put(e.json()); }
            catch (JSONException ex) { AppLog.w("CloudSync", "Failed to serialize merged favorite entry", ex); }
        }
        String historyOut = histOut.toString();
        String favoritesOut = favOut.toString();
        String tombstonesOut = tombstones.json();
        // Change detection compares the local lists with the merged lists in order; titles and
        // posters are not compared, so a poster filled in from the remote does not by itself set
        // changed.
        boolean changed = !sameHistory(localHist, histMerged)
                || !sameFavorites(localFav, favMerged)
                || subscriptionsChanged;
        // The payload is rebuilt from the merged strings, so favorites get their final "add:"
        // stamps and tombstones are capped; outSubs passes the remote subscriptions through when
        // mergeSubscriptions is false.
        String payload = exportPayload(historyOut, favoritesOut, tombstonesOut, subsMerged,
                mergeSubscriptions, outSubs, now);
        int subscriptionCount = mergeSubscriptions
                ? (subsMerged == null ? 0 : subsMerged.size())
                : (localSubscriptions == null ? 0 : localSubscriptions.size());
        return new MergeResult(historyOut, favoritesOut, tombstonesOut, subsMerged, payload,
                histMerged.size(), favMerged.size(), subscriptionCount, changed, subscriptionsChanged);
    }

    /**
     * groupTag and updatedAt are not part of the key, so changes to only those fields do not set
     * subscriptionsChanged; rawContent contributes its hashCode, so equal hashes of different
     * content compare equal.
     */
    private static String subscriptionStateKey(SubscriptionItem item) {
        return item.key + "|" + item.name + "|" + item.url + "|" + item.enabled + "|"
                + item.selectedSiteKey + "|"
                + (item.rawContent == null ? 0 : item.rawContent.hashCode());
    }

    /**
     * Accepts alternative field names from other exporters and skips entries with no site or id,
     * and any entry whose site is "live".
     */
    private static List<WatchHistory.Entry> parseRemoteHistory(JSONArray input) {
        List<WatchHistory.Entry> result = new ArrayList<>();
        for (int i = 0; i < input.length(); i++) {
            JSONObject object = input.optJSONObject(i);
            if (object == null) continue;
            String site = object.optString("site", object.optString("siteKey", "")).trim();
            String id = object.optString("id", object.optString("vodId", "")).trim();
            if (site.isEmpty() || id.isEmpty() || "live".equals(site)) continue;
            WatchHistory.Entry entry = new WatchHistory.Entry();
            entry.site = site;
            entry.id = id;
            entry.title = object.optString("title", "").trim();
            entry.poster = object.optString("poster", "");
            entry.line = object.optString("line", object.optString("routeName", ""));
            entry.episode = object.optString("episode", object.optString("episodeName",
                    object.optString("episodeTitle", "")));
            entry.index = Math.max(0, object.optInt("index", object.optInt("episodeIndex", 0)));
            // "position" is preferred whenever the key exists, even if its value is not a number,
            // in which case optLong gives 0.
            long pos = object.optLong(object.has("position") ? "position" : "positionMs", 0L);
            long dur = object.optLong(object.has("duration") ? "duration" : "durationMs", 0L);
            // Values are clamped into int range: 5,000,000,000 becomes Integer.MAX_VALUE and -20
            // becomes 0.
            entry.position = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, pos));
            entry.duration = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, dur));
            // updated falls back to updatedAt and then to 1, with a minimum of 1, so an undated
            // entry loses to any dated copy with the same key.
            entry.updated = Math.max(1L, object.optLong("updated", object.optLong("updatedAt", 1L)));
            result.add(entry);
        }
        return result;
    }

    /**
     * Fills two outputs in step: entries in list order and their stamps by key. For a duplicate
     * key both entries stay in the list but only the last stamp survives in the map.
     */
    private static void parseRemoteFavorites(JSONArray input, List<Favorites.Entry> entries, Map<String, Long> stamps) {
        for (int i = 0; i < input.length(); i++) {
            JSONObject object = input.optJSONObject(i);
            if (object == null) continue;
            String site = object.optString("site", object.optString("siteKey", "")).trim();
            String id = object.optString("id", object.optString("vodId", "")).trim();
            if (site.isEmpty() || id.isEmpty()) continue;
            Favorites.Entry entry = new Favorites.Entry();
            entry.site = site;
            entry.id = id;
            entry.title = object.optString("title", "").trim();
            entry.poster = object.optString("poster", "");
            entries.add(entry);
            // The stamp is read from "updated", then "addedAt", matching what exportPayload
            // writes, with a minimum of 1.
            stamps.put(entry.key(), Math.max(1L, object.optLong("updated", object.optLong("addedAt", 1L))));
        }
    }

    /**
     * Lists must match in size and element by element in order; episode and line pass through
     * String.valueOf so two nulls compare equal.
     */
    private static boolean sameHistory(List<WatchHistory.Entry> first, List<WatchHistory.Entry> second) {
        if (first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            WatchHistory.Entry left = first.get(i);
            WatchHistory.Entry right = second.get(i);
            if (!left.key().equals(right.key())
                    || left.position != right.position
                    || left.duration != right.duration
                    || left.updated != right.updated
                    || !String.valueOf(left.episode).equals(String.valueOf(right.episode))
                    || !String.valueOf(left.line).equals(String.valueOf(right.line))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Favorites count as unchanged when they have the same keys in the same order; title and
     * poster are ignored.
     */
    private static boolean sameFavorites(List<Favorites.Entry> first, List<Favorites.Entry> second) {
        if (first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            if (!first.get(i).key().equals(second.get(i).key())) return false;
        }
        return true;
    }

    static String resolveWebdavFileUrl(String input) {
        String url = input == null ? "" : input.trim();
        if (url.isEmpty()) throw new IllegalArgumentException("请填写 WebDAV 服务器地址");
        if (!url.regionMatches(true, 0, "http://", 0, 7)
                && !url.regionMatches(true, 0, "https://", 0, 8)) {
            url = "https://" + url;
        }
        // Only spaces are encoded; other characters that URI rejects make URI.create throw
        // IllegalArgumentException to the caller.
        url = url.replace(" ", "%20");
        URI uri = URI.create(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("仅支持 HTTP 或 HTTPS WebDAV 地址");
        }
        String path = uri.getPath() == null
                ? (uri.getRawPath() == null ? "" : uri.getRawPath())
                : uri.getPath();
        // A path already ending in ".json", compared case-insensitively, is taken as the file
        // itself and returned without adding a folder or file name.
        if (path.toLowerCase(Locale.ROOT).endsWith(".json")) return url;
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String subdir = "";
        if (isJianguoyunHost(host)) {
            if (path.isEmpty() || "/".equals(path)) {
                subdir = "dav/MarcoMovie/";
            } else if ("/dav".equals(path) || "/dav/".equals(path)) {
                subdir = "MarcoMovie/";
            }
        }
        // Checking for a trailing slash avoids a double slash between the entered path and the
        // appended parts.
        if (url.endsWith("/")) return url + subdir + DEFAULT_FILE;
        return url + "/" + subdir + DEFAULT_FILE;
    }

    static boolean isJianguoyunHost(String host) {
        if (host == null) return false;
        String lower = host.toLowerCase(Locale.ROOT);
        // An exact match or a subdomain both count; a host that merely ends in the same letters
        // without a dot before them does not match.
        return "jianguoyun.com".equals(lower) || lower.endsWith(".jianguoyun.com");
    }

    /** A weak ETag ({@code W/} prefix) cannot be used for a strong If-Match write. */
    static boolean isWeakEtag(String etag) {
        // For example W/"abc" is weak and "abc" is strong; syncWebdav discards weak tags so it
        // falls back to an unconditional write instead of sending If-Match with them.
        if (etag == null) return false;
        String trimmed = etag.trim();
        return trimmed.startsWith("W/") || trimmed.startsWith("w/");
    }

    /**
     * Extracts the lower-cased host (with port when present) of a WebDAV URL, used as the
     * key of the no-conditional-write cache. Returns an empty string when it cannot be parsed.
     */
    static String extractHostKey(String url) {
        // Example: a URL with host Dav.Host and port 8443 yields "dav.host:8443". A URL without an
        // explicit port yields just the host, so the same server reached with and without ":443"
        // gets two separate cache keys.
        if (url == null) return "";
        String trimmed = url.trim();
        if (trimmed.isEmpty()) return "";
        if (!trimmed.regionMatches(true, 0, "http://", 0, 7)
                && !trimmed.regionMatches(true, 0, "https://", 0, 8)) {
            trimmed = "https://" + trimmed;
        }
        trimmed = trimmed.replace(" ", "%20");
        try {
            URI uri = URI.create(trimmed);
            String host = uri.getHost();
            if (host == null || host.isEmpty()) return "";
            int port = uri.getPort();
            if (port > 0) {
                return host.toLowerCase(Locale.ROOT) + ":" + port;
            }
            return host.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            AppLog.w("CloudSync", "Failed to extract WebDAV host key from URL", e);
            return "";
        }
    }

    /** Whether the URL's host is marked in this process as not supporting conditional writes. */
    static boolean isHostMarkedNoConditionalWrite(String url) {
        String key = extractHostKey(url);
        // An unparsable URL gives an empty key, which is never considered marked.
        if (key.isEmpty()) return false;
        return NO_CONDITIONAL_WRITE_HOSTS.contains(key);
    }

    /** Test hook: clears the no-conditional-write cache. */
    static void clearNoConditionalWriteHostsForTest() {
        // Clears process-wide state shared by every syncWebdav call.
        NO_CONDITIONAL_WRITE_HOSTS.clear();
    }

    /** Status codes treated as an explicit rejection of an If-None-Match write. */
    private static boolean isIfNoneMatchRejectedStatus(int code) {
        // These statuses mean the server did not honour If-None-Match: *; 412 is deliberately
        // absent because it means the file exists and is handled as a conflict retry.
        return code == HttpURLConnection.HTTP_BAD_REQUEST          // 400
                || code == HttpURLConnection.HTTP_BAD_METHOD       // 405
                || code == 406                                      // Not Acceptable
                || code == 417                                      // Expectation Failed
                || code == 428                                      // Precondition Required
                || code == 500                                      // Internal Server Error
                || code == 501;                                     // Not Implemented
    }

    static String resolveLanSyncEndpoint(String input) {
        String url = input == null ? "" : input.trim();
        if (url.isEmpty()) throw new IllegalArgumentException("请输入对方设备的局域网同步地址");
        if (!url.regionMatches(true, 0, "http://", 0, 7)
                && !url.regionMatches(true, 0, "https://", 0, 8)) {
            url = "http://" + url;
        }
        url = url.replace(" ", "%20");
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        // A URL that parses without a host, for example one with characters URI cannot take as a
        // hostname, is rejected with a clear message.
        String host = URI.create(url).getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("局域网同步地址缺少主机 IP");
        }
        if (url.endsWith("/sync")) return url;
        return url + "/sync";
    }

    static String base64EncodeUtf8(String value) {
        // A null value throws NullPointerException here; basicAuthHeader never passes null.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Capacity is the exact output length: every 3 input bytes, including a final partial
        // group, produce 4 characters.
        StringBuilder builder = new StringBuilder(((bytes.length + 2) / 3) * 4);
        for (int i = 0; i < bytes.length; ) {
            int b0 = bytes[i++] & 0xff;
            int b1 = i < bytes.length ? bytes[i++] & 0xff : -1;
            int b2 = i < bytes.length ? bytes[i++] & 0xff : -1;
            builder.append(BASE64_ALPHABET[b0 >>> 2]);
            // A missing b1 or b2 is marked as -1. Worked example: "Ma" is bytes 77 and 97, which
            // gives T (19), W (22), E (4) and one '=' to form "TWE=".
            if (b1 < 0) {
                builder.append(BASE64_ALPHABET[(b0 & 0x03) << 4]);
                builder.append("==");
            } else if (b2 < 0) {
                builder.append(BASE64_ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)]);
                builder.append(BASE64_ALPHABET[(b1 & 0x0f) << 2]);
                builder.append('=');
            } else {
                builder.append(BASE64_ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)]);
                builder.append(BASE64_ALPHABET[((b1 & 0x0f) << 2) | (b2 >>> 6)]);
                builder.append(BASE64_ALPHABET[b2 & 0x3f]);
            }
        }
        return builder.toString();
    }

    private static String basicAuthHeader(String username, String password) {
        String user = username == null ? "" : username;
        String pass = password == null ? "" : password;
        // With no username and no password no Authorization header is sent at all; if only one is
        // empty the header is still sent, as "user:" or ":pass".
        if (user.isEmpty() && pass.isEmpty()) return null;
        return "Basic " + base64EncodeUtf8(user + ":" + pass);
    }

    static MergeResult syncWebdav(String input, String username, String password, MergeCallback callback) throws Exception {
        // All three values are derived once and reused across retries; hostKey selects the
        // process-wide no-conditional-write flag for this server.
        String fileUrl = resolveWebdavFileUrl(input);
        String hostKey = extractHostKey(fileUrl);
        String auth = basicAuthHeader(username, password);
        // On HTTP 412 the download + merge is retried up to twice with 50-149 ms jitter.
        // When retries are exhausted, a conditional write falls back to one unconditional PUT.
        Random retryJitter = new Random();
        // Set when a 412 came back for If-None-Match: *, meaning the file existed at PUT time
        // although GET had returned 404; if the next GET still says 404, the server is not
        // honouring the header and the next PUT goes unconditional.
        boolean lastFailedWasIfNoneMatchStar = false;
        int attempt = 0;
        MergeResult result;
        boolean missingAfterIfNoneMatchRetry;
        int code;
        while (true) {
            String etag;
            boolean missing;
            // Redirects are not followed, so a 3xx lands in the generic read-failure branch below.
            HttpURLConnection connection = openConnection(fileUrl, "GET", auth, 12000);
            String remote;
            try {
                int responseCode = connection.getResponseCode();
                // Only 2xx counts as a downloaded remote file.
                if (responseCode >= 200 && responseCode < 300) {
                    missing = false;
                    // The body is read under the 8 MB limit, and only a strong ETag is kept for
                    // If-Match; a blank or weak tag leaves etag null.
                    remote = readBody(connection.getInputStream(), MAX_SYNC_BYTES);
                    String rawEtag = connection.getHeaderField("ETag");
                    etag = null;
                    if (rawEtag != null && !rawEtag.trim().isEmpty()) {
                        etag = rawEtag.trim();
                        if (isWeakEtag(etag)) {
                            etag = null;
                        }
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Authentication failures stop before any merge or write.
                    drainConnectionStreams(connection);
                    throw new IOException("WebDAV 认证失败 (HTTP " + responseCode + ")，请检查账号或应用专用密码");
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    drainConnectionStreams(connection);
                    // A missing file is not an error: the callback merges against null and the
                    // first PUT uses If-None-Match: *.
                    missing = true;
                    remote = null;
                    etag = null;
                } else {
                    drainConnectionStreams(connection);
                    throw new IOException("WebDAV 读取失败 (HTTP " + responseCode + ")");
                }
            } finally {
                connection.disconnect();
            }
            // The callback runs before the PUT, so any local writes it makes, for example through
            // mergeSerial, have already happened when the upload is attempted or fails.
            result = callback.merge(remote);
            byte[] out = result.payloadJson.getBytes(StandardCharsets.UTF_8);
            // The size check happens before any PUT, so an oversized merge never reaches the
            // server.
            if (out.length > MAX_SYNC_BYTES) throw new IOException("同步数据超出 8 MB 大小限制");

            // Hosts known to reject conditional writes get an unconditional PUT directly.
            boolean precheckHostNoConditional = !hostKey.isEmpty()
                    && NO_CONDITIONAL_WRITE_HOSTS.contains(hostKey);
            // Decision table: a marked host writes unconditionally; a missing file writes with
            // If-None-Match: * unless a previous If-None-Match already drew a 412 and the file is
            // still missing; an existing file with a strong ETag writes with If-Match; a weak or
            // absent ETag writes unconditionally.
            missingAfterIfNoneMatchRetry = missing && lastFailedWasIfNoneMatchStar;
            String ifMatchEtag = precheckHostNoConditional || missing || etag == null || etag.isEmpty()
                    ? null : etag;
            boolean ifNoneMatchStar = !precheckHostNoConditional && missing && !missingAfterIfNoneMatchRetry;
            boolean conditionalPut = ifNoneMatchStar || ifMatchEtag != null;
            code = putBytes(fileUrl, auth, out, ifMatchEtag, ifNoneMatchStar);
            // 404 or 409 on PUT means a parent collection is missing; the collections are created
            // and the identical PUT is sent once more.
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_CONFLICT) {
                ensureParentCollections(input, fileUrl, auth);
                code = putBytes(fileUrl, auth, out, ifMatchEtag, ifNoneMatchStar);
            }
            // An explicit rejection of If-None-Match=* is retried once unconditionally; on
            // success the host is remembered as not supporting conditional writes.
            if (ifNoneMatchStar && isIfNoneMatchRejectedStatus(code)) {
                // After the fallback succeeds the host is marked for the rest of the process and
                // the loop exits without the later status checks; a failed fallback leaves its
                // status in code for the checks below.
                code = putBytes(fileUrl, auth, out, null, false);
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_CONFLICT) {
                    ensureParentCollections(input, fileUrl, auth);
                    code = putBytes(fileUrl, auth, out, null, false);
                }
                if (code >= 200 && code < 300) {
                    if (!hostKey.isEmpty()) {
                        NO_CONDITIONAL_WRITE_HOSTS.add(hostKey);
                    }
                    return result;
                }
            }
            // Only 412 loops; every other status, success or failure, goes to the error mapping
            // after the loop.
            if (code != HttpURLConnection.HTTP_PRECON_FAILED) {
                break;
            }
            // At most two retries, three attempts in all. Each retry downloads and merges again so
            // the other device's newer content is included. A 404 following an If-None-Match 412
            // does not retry but drops to the fallback.
            if (attempt < 2 && (!missing || !lastFailedWasIfNoneMatchStar)) {
                if (ifNoneMatchStar) {
                    lastFailedWasIfNoneMatchStar = true;
                }
                attempt++;
                AppLog.w("CloudSync", "WebDAV 412 Precondition Failed, retrying merge (" + attempt + "/2)", null);
                // The jitter of 50 to 149 ms spreads out two devices that hit the same conflict at
                // once.
                long backoffMs = 50L + retryJitter.nextInt(100);
                try {
                    Thread.sleep(backoffMs);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("WebDAV 412 重试等待中断", interrupted);
                }
                continue;
            }
            // Retries exhausted: fall back to an unconditional PUT so the merged content is not lost.
            if (conditionalPut) {
                AppLog.w("CloudSync", "WebDAV 412 retries exhausted; falling back to unconditional PUT", null);
                code = putBytes(fileUrl, auth, out, null, false);
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_CONFLICT) {
                    ensureParentCollections(input, fileUrl, auth);
                    code = putBytes(fileUrl, auth, out, null, false);
                }
                if (code >= 200 && code < 300) {
                    if (!hostKey.isEmpty()) {
                        NO_CONDITIONAL_WRITE_HOSTS.add(hostKey);
                    }
                    return result;
                }
            }
            break;
        }
        // 401/403 are reported as permission errors, everything else through formatWebdavWriteError.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new IOException("WebDAV 写入被拒绝 (HTTP " + code + ")，请检查读写权限");
        }
        // Any remaining non-2xx status, including a 412 after an unconditional fallback failed,
        // becomes a user-facing IOException.
        if (code < 200 || code >= 300) {
            throw new IOException(formatWebdavWriteError(code));
        }
        // A missing file written unconditionally after an If-None-Match 412 marks the host, so
        // later syncs skip the If-None-Match attempt.
        if (missingAfterIfNoneMatchRetry && !hostKey.isEmpty()) {
            NO_CONDITIONAL_WRITE_HOSTS.add(hostKey);
        }
        return result;
    }

    /** Maps a failed WebDAV PUT status code to a user-facing message. */
    static String formatWebdavWriteError(int code) {
        // 412 reaches here only after the retries and the unconditional fallback also failed.
        if (code == HttpURLConnection.HTTP_PRECON_FAILED) {
            return "WebDAV 写入冲突 (HTTP 412)：文件已被其他设备修改，重试后仍冲突";
        }
        // 404 and 409 still failing after MKCOL usually means the target folder could not be
        // created; the message suggests adding a folder name to the address.
        if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_CONFLICT) {
            return "WebDAV 写入失败 (HTTP " + code + ")：目标文件夹不存在或不可写。"
                    + "坚果云请在地址后加一个文件夹名，例如 "
                    + "https://dav.jianguoyun.com/dav/MarcoMovie/";
        }
        if (code == HttpURLConnection.HTTP_BAD_METHOD) {
            return "WebDAV 写入失败 (HTTP 405)：服务器不允许写入";
        }
        if (code == 423) {
            return "WebDAV 写入失败 (HTTP 423)：文件被锁定";
        }
        if (code == 507) {
            return "WebDAV 写入失败 (HTTP 507)：空间不足";
        }
        return "WebDAV 写入失败 (HTTP " + code + ")";
    }

    /** Posts the local payload to a LAN peer and applies the merged payload it returns. */
    static MergeResult syncLanPeer(String input, LanPeerCallback callback) throws Exception {
        // The local payload is sent first; the peer merges and replies with the merged document,
        // which applyMergedPayload stores locally. No credentials are sent on this path.
        String endpoint = resolveLanSyncEndpoint(input);
        String localPayload = callback.exportLocalPayload();
        byte[] out = localPayload.getBytes(StandardCharsets.UTF_8);
        if (out.length > MAX_SYNC_BYTES) throw new IOException("本地同步数据超出 8 MB 大小限制");
        HttpURLConnection connection = openConnection(endpoint, "POST", null, 12000);
        String remote;
        try {
            connection.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length header and avoids buffering the whole
            // body a second time inside the connection.
            connection.setFixedLengthStreamingMode(out.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(out);
            }
            int code = connection.getResponseCode();
            // 410 Gone gets its own message, since it signals that the peer's sync session has
            // expired rather than a transport error.
            if (code == HttpURLConnection.HTTP_GONE) {
                drainConnectionStreams(connection);
                throw new IOException("对方设备的局域网同步会话已过期，请重新打开二维码");
            }
            if (code < 200 || code >= 300) {
                drainConnectionStreams(connection);
                throw new IOException("局域网同步未成功 (HTTP " + code + ")");
            }
            // The peer's reply is capped by the same 8 MB limit as WebDAV downloads.
            remote = readBody(connection.getInputStream(), MAX_SYNC_BYTES);
        } finally {
            connection.disconnect();
        }
        return callback.applyMergedPayload(remote);
    }

    private static int putBytes(String fileUrl, String auth, byte[] out) throws IOException {
        return putBytes(fileUrl, auth, out, null, false);
    }

    /**
     * Returns the status code without throwing for non-2xx statuses; only transport failures raise
     * IOException. The 15 s timeout is longer than the 12 s used for GET.
     */
    private static int putBytes(String fileUrl, String auth, byte[] out, String ifMatchEtag, boolean ifNoneMatchStar) throws IOException {
        HttpURLConnection connection = openConnection(fileUrl, "PUT", auth, 15000);
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(out.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // If-None-Match=* writes only when the file does not exist; it takes precedence
            // over If-Match.
            if (ifNoneMatchStar) {
                // If-None-Match: * asks the server to accept the body only when no file exists, so
                // two first uploads cannot silently overwrite each other.
                connection.setRequestProperty("If-None-Match", "*");
            } else if (ifMatchEtag != null && !ifMatchEtag.isEmpty()) {
                connection.setRequestProperty("If-Match", ifMatchEtag);
            }
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(out);
            }
            int code = connection.getResponseCode();
            // The response is drained before the status is returned, so each call leaves nothing
            // unread on the connection.
            drainConnectionStreams(connection);
            return code;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Number of leading parent segments of {@code uri} that {@link #ensureParentCollections}
     * treats as existing collections and does not MKCOL. Known WebDAV roots (Jianguoyun
     * {@code /dav}, {@code remote.php/dav/files/<user>}, {@code remote.php/webdav}) are always
     * skipped; a directory prefix given in {@code baseUrl} is skipped as well.
     *
     * @param baseUrl the URL as entered by the user, may be {@code null}
     * @param uri the resolved target file URI
     * @return count of leading parent segments to skip; 0 means create all of them
     */
    static int baseCollectionDepth(String baseUrl, URI uri) {
        // Worked example: on a host matched by isJianguoyunHost, target
        // "/dav/MarcoMovie/marco-movie-sync.json" with base "/dav" gives target segments [dav,
        // MarcoMovie] and base segments [dav]; the prefix matches, so the result is max(1, 1) = 1
        // and only MarcoMovie is created.
        if (uri == null) return 0;
        List<String> targetSegments = extractParentSegments(uri);
        if (targetSegments.isEmpty()) return 0;
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        boolean jianguoyun = isJianguoyunHost(host);
        boolean looksLikeRemoteDav = targetSegments.size() >= 2
                && "remote.php".equalsIgnoreCase(targetSegments.get(0))
                && "webdav".equalsIgnoreCase(targetSegments.get(1));
        if (jianguoyun && "dav".equalsIgnoreCase(targetSegments.get(0))) {
            // Jianguoyun: /dav is always treated as an existing collection.
            List<String> baseSegments = extractDirectorySegmentsFromRawBase(baseUrl);
            if (baseSegments.isEmpty()) {
                return 1;
            }
            // A base that reaches as deep as the target's parent, or deeper, names the folder that
            // will hold the file, so only the fixed root depth is skipped and the user's folder is
            // still created.
            if (baseSegments.size() >= targetSegments.size()) {
                return 1;
            }
            if (isSegmentPrefix(baseSegments, targetSegments)) {
                return Math.max(1, baseSegments.size());
            }
            return 1;
        }
        // Nextcloud remote.php/dav/files/<user>/...: skip the first four segments.
        if (targetSegments.size() >= 4
                && "remote.php".equalsIgnoreCase(targetSegments.get(0))
                && "dav".equalsIgnoreCase(targetSegments.get(1))
                && "files".equalsIgnoreCase(targetSegments.get(2))) {
            List<String> baseSegments = extractDirectorySegmentsFromRawBase(baseUrl);
            if (baseSegments.isEmpty()) {
                return 4;
            }
            if (baseSegments.size() >= targetSegments.size()) {
                return 4;
            }
            if (isSegmentPrefix(baseSegments, targetSegments)) {
                return Math.max(4, baseSegments.size());
            }
            return 4;
        }
        // Checked only after the dav/files layout, so "remote.php/dav" paths never reach this
        // branch even though they also start with remote.php.
        if (looksLikeRemoteDav) {
            // ownCloud/Nextcloud remote.php/webdav root: skip the first two segments.
            List<String> baseSegments = extractDirectorySegmentsFromRawBase(baseUrl);
            if (baseSegments.isEmpty()) {
                return 2;
            }
            if (baseSegments.size() >= targetSegments.size()) {
                return 2;
            }
            if (isSegmentPrefix(baseSegments, targetSegments)) {
                return Math.max(2, baseSegments.size());
            }
            return 2;
        }
        // Generic server: skip the directory segments the user entered.
        List<String> baseSegments = extractDirectorySegmentsFromRawBase(baseUrl);
        // Generic servers skip nothing unless the base is a strictly shorter matching prefix.
        // Entering "/a/b" gives target [a, b] and base [a, b], so the result is 0 and both /a/ and
        // /a/b/ get MKCOL, which the server answers harmlessly if they exist.
        if (baseSegments.isEmpty() || baseSegments.size() >= targetSegments.size()) {
            return 0;
        }
        if (!isSegmentPrefix(baseSegments, targetSegments)) {
            return 0;
        }
        return baseSegments.size();
    }

    /**
     * Works on the raw, still percent-encoded path and returns the segments before the file name:
     * "/dav/My%20Dir/x.json" gives [dav, My%20Dir], while "/x.json" gives an empty list because
     * its only slash is at index 0.
     */
    private static List<String> extractParentSegments(URI uri) {
        List<String> segments = new ArrayList<>();
        String raw = uri.getRawPath();
        if (raw == null || raw.isEmpty()) return segments;
        int lastSlash = raw.lastIndexOf('/');
        if (lastSlash <= 0) return segments;
        String parentPath = raw.substring(0, lastSlash + 1);
        for (String segment : parentPath.split("/")) {
            if (segment == null || segment.isEmpty()) continue;
            segments.add(segment);
        }
        return segments;
    }

    /**
     * Unlike extractParentSegments, every segment of the base is kept, including the last one,
     * because the entered URL is treated as a directory unless it ends in ".json".
     */
    private static List<String> extractDirectorySegmentsFromRawBase(String baseUrl) {
        List<String> segments = new ArrayList<>();
        if (baseUrl == null) return segments;
        String url = baseUrl.trim();
        if (url.isEmpty()) return segments;
        if (!url.regionMatches(true, 0, "http://", 0, 7)
                && !url.regionMatches(true, 0, "https://", 0, 8)) {
            url = "https://" + url;
        }
        // Spaces are percent-encoded before parsing.
        url = url.replace(" ", "%20");
        try {
            // Round-tripping through toASCIIString percent-encodes non-ASCII characters, matching
            // the form ensureParentCollections gives the file URI, so the segment lists can be
            // compared.
            URI uri = URI.create(URI.create(url).toASCIIString());
            String raw = uri.getRawPath();
            if (raw == null || raw.isEmpty()) return segments;
            // A path ending in .json names a file, not a collection.
            if (raw.toLowerCase(Locale.ROOT).endsWith(".json")) return segments;
            for (String seg : raw.split("/")) {
                if (seg == null || seg.isEmpty()) continue;
                segments.add(seg);
            }
        } catch (Exception e) {
            AppLog.w("CloudSync", "Failed to parse base URL segments", e);
            return segments;
        }
        return segments;
    }

    private static boolean isSegmentPrefix(List<String> base, List<String> target) {
        // A base longer than the target can never be a prefix; segments compare
        // case-insensitively.
        if (base.size() > target.size()) return false;
        for (int i = 0; i < base.size(); i++) {
            if (!base.get(i).equalsIgnoreCase(target.get(i))) return false;
        }
        return true;
    }

    /**
     * Sends MKCOL for each parent collection from the root down, since a collection can only be
     * created inside an existing one, skipping the first baseCollectionDepth segments. Statuses
     * other than 401 are ignored, and every failure is logged and swallowed; the caller learns the
     * outcome only from the retried PUT's status.
     */
    static void ensureParentCollections(String baseUrl, String fileUrl, String auth) {
        try {
            URI uri = URI.create(fileUrl.replace(" ", "%20"));
            uri = URI.create(uri.toASCIIString());
            List<String> segments = extractParentSegments(uri);
            if (segments.isEmpty()) return;
            int skip = baseCollectionDepth(baseUrl, uri);
            StringBuilder path = new StringBuilder("/");
            String authority = uri.getRawAuthority();
            String scheme = uri.getScheme() == null ? "https" : uri.getScheme();
            String origin = scheme + "://" + authority;
            for (int i = 0; i < segments.size(); i++) {
                // The path grows for every segment, including skipped ones, so the first created
                // collection still has its full parent path; with skip 1 and [dav, MarcoMovie]
                // only "/dav/MarcoMovie/" is sent.
                path.append(segments.get(i)).append('/');
                if (i < skip) continue;
                String collectionUrl = origin + path.toString();
                Request.Builder requestBuilder = new Request.Builder()
                        .url(collectionUrl)
                        .method("MKCOL", null)
                        .header("User-Agent", "MarcoMovie-Sync/2.0");
                if (auth != null && !auth.isEmpty()) {
                    requestBuilder.header("Authorization", auth);
                }
                try (Response response = MKCOL_CLIENT.newCall(requestBuilder.build()).execute()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        drainStreamQuietly(body.byteStream());
                    }
                    // A 401 stops the loop, since every deeper MKCOL with the same credentials
                    // would fail the same way.
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        AppLog.w("CloudSync", "WebDAV 认证失败 (HTTP 401) for " + collectionUrl, null);
                        return;
                    }
                } catch (Exception ex) {
                    AppLog.w("CloudSync", "MKCOL 请求失败 for " + collectionUrl, ex);
                    // Continue with the remaining segments.
                }
            }
        } catch (Exception ex) {
            AppLog.w("CloudSync", "递归创建 WebDAV 父目录失败: " + fileUrl, ex);
        }
    }

    private static void drainConnectionStreams(HttpURLConnection connection) {
        if (connection == null) return;
        try {
            // getInputStream throws IOException for 4xx and 5xx responses, so the error stream is
            // drained instead.
            InputStream input = connection.getInputStream();
            if (input != null) drainStreamQuietly(input);
        } catch (IOException ignored) {
            InputStream err = connection.getErrorStream();
            if (err != null) drainStreamQuietly(err);
        }
    }

    private static void drainStreamQuietly(InputStream input) {
        if (input == null) return;
        // try-with-resources closes the stream after draining, even when a read fails part way.
        try (InputStream stream = input) {
            byte[] buf = new byte[1024];
            while (stream.read(buf) != -1) {
                // Discard.
            }
        } catch (IOException ex) {
            AppLog.w("CloudSync", "Draining HTTP response stream ended early", ex);
        }
    }

    private static HttpURLConnection openConnection(String address, String method, String auth, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Automatic redirects are disabled, so a redirect arrives as its own status code, and the
        // Authorization header is never resent to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "MarcoMovie-Sync/2.0");
        connection.setRequestProperty("Accept", "application/json");
        // Null or empty auth sends no Authorization header, matching basicAuthHeader's null for
        // blank credentials.
        if (auth != null && !auth.isEmpty()) connection.setRequestProperty("Authorization", auth);
        return connection;
    }

    /**
     * A null stream reads as an empty body. Bytes are collected fully before decoding, so UTF-8
     * characters split across 8192-byte reads decode correctly.
     */
    private static String readBody(InputStream stream, int maxBytes) throws IOException {
        if (stream == null) return "";
        try (InputStream input = stream;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each write: with 8,386,000 bytes already read, a further
                // 8192-byte chunk exceeds 8,388,608 and throws before the limit is passed.
                if (output.size() + read > maxBytes) {
                    throw new IOException("远端同步文件超出大小限制");
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Used by mergeSerial, which reads history, favorites and tombstones on the merge thread, then
     * hands the merged strings back through writeMerged on that same thread.
     */
    interface LocalStore {
        String readFavoritesJson();

        String readHistoryJson();

        String readTombstonesJson();

        void writeMerged(String historyJson, String favoritesJson, String tombstonesJson, MergeResult result);
    }

    /**
     * Holder for a merge outcome. subscriptions is null when subscriptions were not merged, and on
     * the scoped path the history and favorite counts are 0 and the JSON strings are the local
     * inputs unchanged.
     */
    static final class MergeResult {
        final String historyJson;
        final String favoritesJson;
        final String tombstonesJson;
        final List<SubscriptionItem> subscriptions;
        final String payloadJson;
        final int historyCount;
        final int favoriteCount;
        final int subscriptionCount;
        final boolean changed;
        final boolean subscriptionsChanged;

        MergeResult(String historyJson, String favoritesJson, String tombstonesJson,
                    List<SubscriptionItem> subscriptions, String payloadJson,
                    int historyCount, int favoriteCount, int subscriptionCount,
                    boolean changed, boolean subscriptionsChanged) {
            this.historyJson = historyJson;
            this.favoritesJson = favoritesJson;
            this.tombstonesJson = tombstonesJson;
            this.subscriptions = subscriptions;
            this.payloadJson = payloadJson;
            this.historyCount = historyCount;
            this.favoriteCount = favoriteCount;
            this.subscriptionCount = subscriptionCount;
            this.changed = changed;
            this.subscriptionsChanged = subscriptionsChanged;
        }
    }

    /**
     * remoteJson is null when the WebDAV file does not exist; syncWebdav uploads the returned
     * payloadJson and may call this up to three times in one sync because of 412 retries.
     */
    interface MergeCallback {
        MergeResult merge(String remoteJson) throws Exception;
    }

    /**
     * Called on the sync executor thread inside submitExitPush; a null loader is treated as an
     * empty password.
     */
    interface CredentialLoader {
        String loadPassword() throws Exception;
    }

    /**
     * exportLocalPayload supplies what is sent to the peer; applyMergedPayload receives the peer's
     * merged reply and produces the local result.
     */
    interface LanPeerCallback {
        String exportLocalPayload() throws Exception;

        MergeResult applyMergedPayload(String payloadJson) throws Exception;
    }

    /**
     * Auto-push cooldown and exponential backoff tracker.
     *
     * <ul>
     *   <li>Without failures, a non-immediate push waits at least
     *       {@link #NORMAL_MIN_INTERVAL_MS} after the last attempt.</li>
     *   <li>Each consecutive failure doubles the backoff starting at {@link #BASE_BACKOFF_MS},
     *       capped at {@link #MAX_BACKOFF_MS}.</li>
     *   <li>A success resets the failure count.</li>
     * </ul>
     */
    static final class AutoPushTracker {
        /**
         * All state is guarded by the object's monitor, so the tracker can be updated from the
         * sync thread and read from scheduling code.
         */
        static final long BASE_BACKOFF_MS = 60L * 1000L;          // first failure → wait 1 min
        static final long MAX_BACKOFF_MS = 15L * 60L * 1000L;     // hard cap: 15 min
        static final long NORMAL_MIN_INTERVAL_MS = 5L * 60L * 1000L; // 常规间隔至少 5 分钟
        static final long IMMEDIATE_DEBOUNCE_MS = 2500L;          // local-change debounce
        static final long READY_DEBOUNCE_MS = 3000L;              // default delay

        /**
         * Milliseconds of the last attempt start or end; 0 means no attempt yet, which
         * computeDelayMs treats as no wait.
         */
        private long lastAutoPushMs;
        private int consecutiveFailures;

        /** 退避阶梯：1、2、4、8 分钟，之后封顶于 MAX_BACKOFF_MS。*/
        static long backoffMsForFailures(int fails) {
            if (fails <= 0) return 0L;
            // The shift is capped at 4 so large failure counts cannot overflow the long. For
            // example, 3 failures give 60 s << 2 = 4 min, and 5 failures give 16 min, capped to
            // 15.
            return Math.min(MAX_BACKOFF_MS, BASE_BACKOFF_MS << Math.min(fails - 1, 4));
        }

        synchronized void onAttemptStart(long nowMs) {
            // Stamping at the start means a sync that hangs still counts as recent, which holds
            // off the next regular push.
            this.lastAutoPushMs = nowMs;
        }

        synchronized void onSuccess(long nowMs) {
            // 恢复常规间隔，清空退避。
            this.lastAutoPushMs = nowMs;
            this.consecutiveFailures = 0;
        }

        synchronized void onFailure(long nowMs) {
            // Never move the stamp backwards when failures are reported out of order.
            if (this.lastAutoPushMs <= 0L || nowMs > this.lastAutoPushMs) {
                this.lastAutoPushMs = nowMs;
            }
            this.consecutiveFailures++;
        }

        synchronized void resetBackoff() {
            // Clears failures but keeps lastAutoPushMs, so the regular minimum interval still
            // applies afterwards.
            this.consecutiveFailures = 0;
        }

        synchronized void resetAllForTest() {
            this.lastAutoPushMs = 0L;
            this.consecutiveFailures = 0;
        }

        synchronized long lastAutoPushMs() {
            return lastAutoPushMs;
        }

        synchronized int consecutiveFailures() {
            return consecutiveFailures;
        }

        /**
         * Returns how long to wait before the next push. With 2 failures (backoff 120 s) and the
         * last attempt 30 s ago, it returns 90,000 ms; once the backoff has passed, only the
         * debounce applies.
         */
        synchronized long computeDelayMs(long nowMs, boolean immediate) {
            if (consecutiveFailures > 0) {
                long backoffRequired = backoffMsForFailures(consecutiveFailures);
                // With failures but no recorded attempt, elapsed is set equal to the backoff, so
                // no backoff wait applies.
                long elapsed = lastAutoPushMs > 0L ? Math.max(0L, nowMs - lastAutoPushMs) : backoffRequired;
                if (elapsed < backoffRequired) {
                    return backoffRequired - elapsed;
                }
                return immediate ? IMMEDIATE_DEBOUNCE_MS : READY_DEBOUNCE_MS;
            }
            // An immediate request without failures bypasses the 5 min interval and waits only for
            // the debounce.
            if (immediate) return IMMEDIATE_DEBOUNCE_MS;
            if (lastAutoPushMs > 0L) {
                long elapsed = Math.max(0L, nowMs - lastAutoPushMs);
                // Example: the last push was 60 s ago and the request is not immediate, so the
                // wait is 300,000 - 60,000 = 240,000 ms.
                if (elapsed < NORMAL_MIN_INTERVAL_MS) return NORMAL_MIN_INTERVAL_MS - elapsed;
            }
            return READY_DEBOUNCE_MS;
        }
    }

    /**
     * Cloud-sync runtime: the single-thread sync executor, the auto-push tracker and at most
     * one pending delayed callback, tagged with a weakly referenced owner.
     */
    static final class SyncRuntime {
        /**
         * One daemon thread runs every sync job in order, which keeps merges and uploads from
         * overlapping and does not keep the JVM alive at exit.
         */
        final ExecutorService syncExec =
                Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "marco-cloud-sync");
                    thread.setDaemon(true);
                    return thread;
                });
        final AutoPushTracker tracker = new AutoPushTracker();

        /**
         * The three pending fields are set together and cleared together under the runtime's lock;
         * the owner is held weakly so a pending push does not keep its owner reachable.
         */
        private WeakReference<Object> pendingOwnerRef;
        private DelayScheduler pendingScheduler;
        private Runnable pendingCallback;

        /**
         * Schedules {@code action} after {@code delayMs}, replacing any pending callback,
         * and tags it with {@code owner}.
         */
        synchronized void scheduleOwned(
                Object owner, DelayScheduler scheduler, long delayMs, final Runnable action) {
            // Only one delayed callback exists at a time; scheduling again first removes the
            // previous one from its own scheduler.
            if (pendingCallback != null && pendingScheduler != null) {
                pendingScheduler.removeCallbacks(pendingCallback);
            }
            pendingOwnerRef = new WeakReference<>(owner);
            pendingScheduler = scheduler;
            pendingCallback = new Runnable() {
                @Override
                public void run() {
                    synchronized (SyncRuntime.this) {
                        // The fields are cleared only if this wrapper is still the current
                        // callback, so a newer callback scheduled in the meantime stays
                        // registered.
                        if (pendingCallback == this) {
                            pendingCallback = null;
                            pendingOwnerRef = null;
                            pendingScheduler = null;
                        }
                    }
                    // The action runs outside the lock, so a slow action does not block scheduling
                    // or cancelling from other threads.
                    action.run();
                }
            };
            scheduler.postDelayed(pendingCallback, delayMs);
        }

        /**
         * Cancels the pending callback unless it belongs to a different owner that is
         * still reachable.
         */
        synchronized boolean cancelOwned(Object owner) {
            if (pendingCallback == null) return false;
            Object staleOwner = (pendingOwnerRef == null) ? null : pendingOwnerRef.get();
            // A different owner that is still reachable keeps its callback, so a caller cannot
            // cancel another component's push. If that owner was garbage-collected, or the caller
            // passes null, the callback is cancelled.
            if (owner != null && staleOwner != null && staleOwner != owner) {
                return false;
            }
            if (pendingScheduler != null) pendingScheduler.removeCallbacks(pendingCallback);
            pendingCallback = null;
            pendingOwnerRef = null;
            pendingScheduler = null;
            return true;
        }

        /**
         * Runs a WebDAV sync on {@link #syncExec} and records the attempt in {@link #tracker}.
         */
        Future<MergeResult> submitExitPush(
                final String remoteUrl,
                final String username,
                final CredentialLoader credentialLoader,
                final MergeCallback callback) {
            // Tracker updates happen on the sync thread around the real work; the exception is
            // rethrown so Future.get reports it as an ExecutionException after the failure was
            // recorded.
            return syncExec.submit(() -> {
                tracker.onAttemptStart(System.currentTimeMillis());
                try {
                    String password = credentialLoader != null ? credentialLoader.loadPassword() : "";
                    MergeResult result = syncWebdav(remoteUrl, username, password, callback);
                    tracker.onSuccess(System.currentTimeMillis());
                    return result;
                } catch (Exception e) {
                    tracker.onFailure(System.currentTimeMillis());
                    throw e;
                }
            });
        }
    }

    /**
     * Abstraction over a delayed-run queue; removeCallbacks is passed the same Runnable instance
     * given to postDelayed.
     */
    interface DelayScheduler {
        void postDelayed(Runnable run, long delayMs);

        void removeCallbacks(Runnable run);
    }

    /**
     * Mutable record; fields default to non-null values and updatedAt to 1, the lowest stamp any
     * merge accepts.
     */
    static final class SubscriptionItem {
        String key = "";
        String name = "";
        String url = "";
        String rawContent = "";
        boolean enabled = true;
        String selectedSiteKey = "";
        String groupTag = "";
        long updatedAt = 1L;

        /**
         * The key is written under three names for readers that look up any of them. isPrivate is
         * always false because only sanitized public items reach here, and group is written under
         * two names.
         */
        JSONObject toJson() throws JSONException {
            String stableKey = key == null ? "" : key;
            JSONObject subscription = new JSONObject()
                    .put("id", stableKey)
                    .put("syncKey", stableKey)
                    .put("key", stableKey)
                    .put("name", name == null || name.isEmpty() ? "我的订阅" : name)
                    .put("url", url == null ? "" : url)
                    .put("rawContent", rawContent == null ? "" : rawContent)
                    .put("isPrivate", false)
                    .put("enabled", enabled)
                    .put("selectedSiteKey", selectedSiteKey == null ? "" : selectedSiteKey)
                    .put("updatedAt", Math.max(1L, updatedAt));
            if (groupTag != null && !groupTag.isEmpty()) {
                subscription.put("group", groupTag);
                subscription.put("groupTag", groupTag);
            }
            return subscription;
        }

        /**
         * file: and non-http URLs are dropped and the raw content is sanitized first; null comes
         * back when nothing public remains. The key comes from ConfigLibrary.identity over the
         * cleaned values, so the same public content gives the same key.
         */
        static SubscriptionItem create(String name, String remoteUrl, String rawContent, boolean enabled, String selectedSiteKey, long updatedAt) throws Exception {
            String cleanUrl = remoteUrl == null ? "" : remoteUrl.trim();
            if (cleanUrl.toLowerCase(Locale.ROOT).startsWith("file:")) cleanUrl = "";
            if (!cleanUrl.isEmpty() && !Cms.isHttp(cleanUrl)) cleanUrl = "";
            String cleanRaw = sanitizePublicRawConfig(rawContent);
            if (cleanUrl.isEmpty() && cleanRaw.isEmpty()) return null;
            SubscriptionItem item = new SubscriptionItem();
            item.url = cleanUrl;
            item.rawContent = cleanRaw;
            item.key = ConfigLibrary.identity(cleanUrl, cleanRaw);
            item.name = name == null || name.trim().isEmpty() ? "我的订阅" : name.trim();
            item.enabled = enabled;
            item.selectedSiteKey = selectedSiteKey == null ? "" : selectedSiteKey.trim();
            item.updatedAt = Math.max(1L, updatedAt);
            return item;
        }

        static SubscriptionItem fromRemoteJson(JSONObject object) {
            if (object == null) return null;
            String group = object.optString("group", object.optString("groupTag", "")).trim();
            // Only isPrivate, hidden and a group containing either of the two privacy words are
            // checked here; the raw content then goes through sanitizePublicRawConfig for the
            // per-site rules.
            if (isTruthyPrivateFlag(object.opt("isPrivate")) || isTruthyPrivateFlag(object.opt("hidden"))
                    || group.contains("隐私") || group.contains("私密")) {
                return null;
            }
            // The URL is taken from warehouseUrl first, then url, then origin; a file: URL rejects
            // the whole item, while any other non-http URL is just cleared.
            String url = object.optString("warehouseUrl", "").trim();
            if (url.isEmpty()) url = object.optString("url", object.optString("origin", "")).trim();
            if (url.toLowerCase(Locale.ROOT).startsWith("file:")) return null;
            if (!Cms.isHttp(url)) url = "";
            String raw = object.optString("rawContent", object.optString("raw", ""));
            raw = sanitizePublicRawConfig(raw);
            if (url.isEmpty() && raw.isEmpty()) return null;
            try {
                // With content present the key is recomputed from it; a stored key is only
                // accepted when it has the shape of a SHA-256 hex digest.
                String canonical = object.optString("syncKey", object.optString("key", object.optString("id", ""))).trim();
                canonical = canonical.toLowerCase(Locale.ROOT);
                boolean isHashShaped = (url.isEmpty() && raw.isEmpty()) ? canonical.matches("[0-9a-f]{64}") : false;
                // With a URL or content present, the key is recomputed from the sanitized values,
                // so the key stored in the remote JSON does not decide identity.
                if (!(url.isEmpty() && raw.isEmpty())) {
                    canonical = ConfigLibrary.identity(url, raw);
                } else if (!isHashShaped) {
                    return null;
                }
                SubscriptionItem item = new SubscriptionItem();
                item.key = canonical;
                item.name = object.optString("name", "").trim();
                if (item.name.isEmpty()) item.name = "我的订阅";
                item.url = url;
                item.rawContent = raw;
                // A missing enabled flag defaults to true; updatedAt falls back to "updated" and
                // then to 1, with a minimum of 1.
                item.enabled = object.optBoolean("enabled", true);
                item.selectedSiteKey = object.optString("selectedSiteKey", object.optString("selected", "")).trim();
                item.groupTag = group;
                item.updatedAt = Math.max(1L, object.optLong("updatedAt", object.optLong("updated", 1L)));
                return item;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Key prefixes: "hist:" marks a deleted history entry, "fav:" a removed favorite, "add:" when
     * a favorite was added, and "sub:" a deleted subscription. Values are millisecond stamps, and
     * only positive ones are kept.
     */
    static final class Tombstones {
        final Map<String, Long> stamps = new LinkedHashMap<>();

        static Tombstones read(String json) {
            Tombstones tombstones = new Tombstones();
            // A null or empty string yields an empty map; malformed JSON is logged and also yields
            // an empty map.
            if (json == null || json.isEmpty()) return tombstones;
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                List<String> list = new ArrayList<>();
                while (keys.hasNext()) list.add(keys.next());
                // Keys are sorted by stamp, newest first, before truncation, so the MAX_TOMBSTONES
                // most recent records survive.
                Collections.sort(list, (a, b) -> Long.compare(object.optLong(b), object.optLong(a)));
                for (int i = 0; i < Math.min(MAX_TOMBSTONES, list.size()); i++) {
                    String key = list.get(i);
                    long value = object.optLong(key, 0L);
                    if (!key.isEmpty() && value > 0L) tombstones.stamps.put(key, value);
                }
            } catch (Exception e) {
                AppLog.w("CloudSync", "Failed to parse tombstones JSON", e);
            }
            return tombstones;
        }

        String json() {
            return toJsonObject().toString();
        }

        JSONObject toJsonObject() {
            List<Map.Entry<String, Long>> list = new ArrayList<>(stamps.entrySet());
            // The same newest-first cap is applied on output, since merge and putMax can grow the
            // map past MAX_TOMBSTONES in memory.
            Collections.sort(list, (a, b) -> Long.compare(b.getValue(), a.getValue()));
            JSONObject object = new JSONObject();
            for (int i = 0; i < Math.min(MAX_TOMBSTONES, list.size()); i++) {
                Map.Entry<String, Long> e = list.get(i);
                if (e.getValue() == null || e.getValue() <= 0L) continue;
                try { object.put(e.getKey(), e.getValue().longValue()); }
                catch (JSONException ex) { AppLog.w("CloudSync", "Failed to serialize tombstone key", ex); }
            }
            return object;
        }

        void putMax(String key, long stamp) {
            // Empty keys and non-positive stamps are ignored; otherwise the larger stamp is kept:
            // an old value of 900 with a new one of 700 keeps 900.
            if (key == null || key.isEmpty() || stamp <= 0L) return;
            Long old = stamps.get(key);
            if (old == null || stamp > old) stamps.put(key, stamp);
        }

        long get(String key) {
            Long value = stamps.get(key);
            return value == null ? 0L : value.longValue();
        }

        static String recordHistoryDelete(String currentJson, String key, long now) {
            Tombstones tombstones = read(currentJson);
            // Uses putMax, so recording an older time never weakens an existing, newer deletion.
            if (key != null && !key.isEmpty()) tombstones.putMax("hist:" + key, now);
            return tombstones.json();
        }

        /**
         * Every cleared entry gets the same now stamp; entries with a null site or id are skipped.
         * After json() only MAX_TOMBSTONES of them remain.
         */
        static String recordHistoryClear(String currentJson, List<WatchHistory.Entry> oldEntries, long now) {
            Tombstones tombstones = read(currentJson);
            if (oldEntries != null) {
                for (WatchHistory.Entry entry : oldEntries) {
                    if (entry != null && entry.site != null && entry.id != null) {
                        tombstones.putMax("hist:" + entry.key(), now);
                    }
                }
            }
            return tombstones.json();
        }

        /**
         * put, not putMax: a toggle always records now and removes the opposite key, so locally
         * add and fav never coexist. A later merge can bring back the other key from a peer, and
         * then the newer stamp decides.
         */
        static String recordFavoriteToggle(String currentJson, String key, boolean inserted, long now) {
            Tombstones tombstones = read(currentJson);
            if (key == null || key.isEmpty()) return tombstones.json();
            if (inserted) {
                tombstones.stamps.put("add:" + key, now);
                tombstones.stamps.remove("fav:" + key);
            } else {
                tombstones.stamps.put("fav:" + key, now);
                tombstones.stamps.remove("add:" + key);
            }
            return tombstones.json();
        }

        static String recordSubscriptionUpsert(String currentJson, String key) {
            Tombstones tombstones = read(currentJson);
            // Only the local deletion is removed; a remote "sub:" stamp can come back in the next
            // merge, and the item then survives only if its updatedAt is newer than that stamp.
            if (key != null && !key.isEmpty()) tombstones.stamps.remove("sub:" + key);
            return tombstones.json();
        }

        static String recordSubscriptionDelete(String currentJson, String key, long now) {
            Tombstones tombstones = read(currentJson);
            // putMax keeps the newest deletion time; merge hides any subscription copy whose
            // updatedAt is not newer than it.
            if (key != null && !key.isEmpty()) tombstones.putMax("sub:" + key, now);
            return tombstones.json();
        }

        /**
         * The larger stamp wins per key with no cap here; the MAX_TOMBSTONES limit applies on the
         * next serialization.
         */
        void merge(Tombstones other) {
            if (other == null) return;
            for (Map.Entry<String, Long> e : other.stamps.entrySet()) {
                if (e.getValue() != null) putMax(e.getKey(), e.getValue());
            }
        }
    }
}
