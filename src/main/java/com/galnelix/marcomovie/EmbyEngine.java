/*
 * Serves each SourceEngine call from an Emby library opened through EmbyAccounts for the site's
 * api value, returning its results as JSON strings. connect runs the account flow and saves the
 * resulting site as a one-site config.
 */
package com.galnelix.marcomovie;

import com.galnelix.emby.EmbyAccounts;
import com.galnelix.emby.EmbyLibrary;

import org.json.JSONArray;
import org.json.JSONObject;

final class EmbyEngine implements SourceEngine {

    private final EmbyLibrary library;

    EmbyEngine(MainActivity activity, Cms.Site site) throws Exception {
        library = EmbyAccounts.open(activity, site.api);
    }

    static void connect(MainActivity activity) {
        // The new site is wrapped as {"sites":[site]} so it passes through the same config parsing
        // and merge path as other configs.
        EmbyAccounts.connect(activity, site -> {
            JSONObject root = new JSONObject().put("sites", new JSONArray().put(site));
            SourceController.mergeOrSaveConfig(activity,
                    Cms.parseConfig(root.toString(), ""), "", true);
        });
    }

    @Override public String home() throws Exception {
        return library.home().toString();
    }

    @Override public String homeVideos() throws Exception {
        // Home videos, categories and search all use list: an empty tid and empty words give the
        // first unfiltered page.
        return library.list("", "", 1).toString();
    }

    @Override public String category(String tid, int page) throws Exception {
        return library.list(tid, "", page).toString();
    }

    @Override public String search(String words, int page) throws Exception {
        return library.list("", words, page).toString();
    }

    @Override public String detail(String id) throws Exception {
        return library.detail(id).toString();
    }

    @Override public String player(String flag, String id) throws Exception {
        return library.resolve(id, false).toString();
    }

    @Override public boolean requiresExternalRuntime() { return false; }
}
