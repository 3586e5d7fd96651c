/*
 * Stores favorites as a JSON array string of site, id, title and poster. read rebuilds the list,
 * skipping non-objects, entries with an empty site or id, and repeated keys, and stops at 300
 * entries. contains and toggle re-parse the stored string on each call. toggle removes a matching
 * entry or puts a new one first, then serializes at most 300 entries.
 */
package com.galnelix.marcomovie;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Favorites {
    static final int LIMIT = 300;

    static final class Entry {
        String site;
        String id;
        String title;
        String poster;

        /**
         * The site-and-id key decides duplicates; the first occurrence in stored order is kept.
         */
        String key() { return site + "\n" + id; }

        /**
         * Only id, title and poster are known, so the other display fields are set to empty
         * strings.
         */
        Cms.Video video() {
            Cms.Video video = new Cms.Video();
            video.id = id;
            video.title = title;
            video.poster = poster;
            video.remarks = "";
            video.action = "";
            video.tag = "";
            return video;
        }

        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("site", site)
                    .put("id", id)
                    .put("title", title)
                    .put("poster", poster);
        }
    }

    static List<Entry> read(String stored) {
        List<Entry> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length() && entries.size() < LIMIT; i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                Entry entry = new Entry();
                entry.site = object.optString("site");
                entry.id = object.optString("id");
                entry.title = object.optString("title");
                entry.poster = object.optString("poster");
                // seen.add returns false for a key already kept, which drops later duplicates.
                if (!entry.site.isEmpty() && !entry.id.isEmpty() && seen.add(entry.key())) {
                    entries.add(entry);
                }
            }
        } catch (Exception ignored) {
            // Unreadable data yields the entries read so far.
        }
        return entries;
    }

    static boolean contains(String stored, String site, String id) {
        for (Entry entry : read(stored)) {
            if (entry.site.equals(site) && entry.id.equals(id)) return true;
        }
        return false;
    }

    /**
     * Removal and insertion share one path, so calling toggle twice with the same video restores
     * the membership.
     */
    static String toggle(String stored, String site, Cms.Video video) {
        List<Entry> entries = read(stored);
        boolean removed = false;
        for (Iterator<Entry> iterator = entries.iterator(); iterator.hasNext(); ) {
            Entry entry = iterator.next();
            if (entry.site.equals(site) && entry.id.equals(video.id)) {
                iterator.remove();
                removed = true;
            }
        }
        if (!removed) {
            Entry entry = new Entry();
            entry.site = site;
            entry.id = video.id;
            entry.title = video.title;
            entry.poster = video.poster;
            // New favorites go first, so when the list already holds 300 entries the oldest, last
            // one is cut during serialization.
            entries.add(0, entry);
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < Math.min(LIMIT, entries.size()); i++) {
            try {
                // An entry that fails to serialize is skipped, not allowed to abort the save.
                array.put(entries.get(i).json());
            } catch (Exception ignored) {
            }
        }
        return array.toString();
    }
}
