/*
 * Stores and applies the user's preferred playback line and preferred source site in
 * activity.prefs. Lines are remembered by name under preferred_line. Sites are remembered by an
 * identity string under preferred_site_identity, which restoreDefault uses to pick the selected
 * site and prioritized uses to order lists.
 */
package com.galnelix.marcomovie;

import java.util.ArrayList;
import java.util.List;

final class SourcePreferences {
    static void chooseLine(MainActivity activity, Cms.Video video) {
        String[] labels = new String[video.lines.size() + 1];
        // Index 0 stands for automatic choice and saves an empty string, so line entries are
        // offset by one.
        labels[0] = "自动选择";
        String preferred = activity.prefs.getString("preferred_line", "");
        for (int index = 0; index < video.lines.size(); index++) {
            String line = video.lines.get(index).name;
            labels[index + 1] = (line.equals(preferred) ? "★ " : "") + line;
        }
        new AppDialog.Builder(activity).wrapChoices().setTitle("默认播放线路").setItems(labels, (dialog, which) -> {
            activity.prefs.edit().putString("preferred_line", which == 0 ? "" : video.lines.get(which - 1).name).apply();
            activity.toast("已保存，下次打开影片时优先选择；观看记录仍优先续播");
        }).show();
    }

    /**
     * The preferred line is used only if it has episodes. Otherwise the first line with episodes
     * wins, and 0 is returned even when there are no lines.
     */
    static int lineIndex(MainActivity activity, Cms.Video video) {
        String preferred = activity.prefs.getString("preferred_line", "");
        for (int index = 0; index < video.lines.size(); index++) {
            if (video.lines.get(index).name.equals(preferred) && !video.lines.get(index).episodes.isEmpty()) return index;
        }
        for (int index = 0; index < video.lines.size(); index++) {
            if (!video.lines.get(index).episodes.isEmpty()) return index;
        }
        return 0;
    }

    static void choose(MainActivity activity) {
        if (activity.config == null) return;
        final List<Cms.Site> sites = new ArrayList<>();
        for (Cms.Site site : activity.config.sites) if (activity.available(site)) sites.add(site);
        String[] labels = new String[sites.size() + 1];
        labels[0] = "跟随上次选择";
        for (int index = 0; index < sites.size(); index++) {
            labels[index + 1] = (isPreferred(activity, sites.get(index)) ? "★ " : "") + sites.get(index).name;
        }
        new AppDialog.Builder(activity).wrapChoices().setTitle("默认偏好源").setItems(labels, (dialog, which) -> {
            activity.prefs.edit().putString("preferred_site_identity", which == 0 ? "" : identity(sites.get(which - 1))).apply();
            activity.toast(which == 0 ? "已取消默认偏好源" : "已保存默认偏好源");
            // Returns to the source picker after saving.
            SourcePicker.show(activity);
        }).show();
    }

    /**
     * Uses originalApi when it is non-empty: key "a" with api "x" and no originalApi gives "a\nx".
     */
    static String identity(Cms.Site site) {
        String source = site.originalApi != null && !site.originalApi.isEmpty() ? site.originalApi : site.api;
        return site.key + "\n" + source;
    }

    static boolean isPreferred(MainActivity activity, Cms.Site site) {
        String preferred = activity.prefs.getString("preferred_site_identity", "");
        // Also accepts the key plus the current api, so a site whose originalApi is set still
        // matches a preference saved against its api. An empty preference matches nothing.
        return !preferred.isEmpty() && (preferred.equals(identity(site)) || preferred.equals(site.key + "\n" + site.api));
    }

    static void restoreDefault(MainActivity activity) {
        if (activity.config == null) return;
        for (Cms.Site site : activity.config.sites) {
            if (isPreferred(activity, site) && activity.available(site)) {
                // Only the first preferred site that is also available is chosen. With none,
                // selected_site is left as it is.
                activity.prefs.edit().putString("selected_site", site.key).apply();
                return;
            }
        }
    }

    /**
     * A stable partition: preferred sites come first and the others follow, each group in input
     * order.
     */
    static List<Cms.Site> prioritized(MainActivity activity, List<Cms.Site> sites) {
        List<Cms.Site> ordered = new ArrayList<>();
        for (Cms.Site site : sites) if (isPreferred(activity, site)) ordered.add(site);
        for (Cms.Site site : sites) if (!isPreferred(activity, site)) ordered.add(site);
        return ordered;
    }
}
