/*
 * Provides the dialogs that pick the home site, edit or pin sites, switch between saved
 * subscriptions and switch multi-depot lines. The stored edits form one JSON object: config
 * identity maps to {"sites": {siteKey: {field: value}}, "pinned": [keys]}. Editing or pinning
 * writes that object, then reload re-parses the config's raw text and applyEdits lays the edits
 * back on, so parsed values are never changed in place. Slow work (library reads, parsing,
 * fetches) runs on activity.worker, and results return through activity.ui.post. Stale dialogs are
 * caught by comparing the captured config with activity.config by reference.
 */
package com.galnelix.marcomovie;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galnelix.source.Warehouse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Site picker, site management and edit dialog, saved-config library and depot switcher. Site
 * edits and pins are kept in prefs "site_edits" per config identity and re-applied after every
 * parse by {@link #applyEdits}.
 */
final class SourcePicker {
    private SourcePicker() {}

    /**
     * Preferences key holding that whole edit object as a single JSON string; every save rewrites
     * the full string.
     */
    private static final String EDITS = "site_edits";

    /** Chooses the site the home page shows. */
    static void show(MainActivity activity) {
        if (activity.config == null || activity.config.sites.isEmpty()) { activity.toast("请先导入订阅配置"); return; }
        final List<Cms.Site> sites = new ArrayList<>();
        // Only available sites are offered, and labels are built from this filtered list, so the
        // dialog's which indexes it directly.
        for (Cms.Site site : activity.config.sites) if (activity.available(site)) sites.add(site);
        if (sites.isEmpty()) { activity.toast("当前配置没有可用片源，请检查来源扩展设置"); return; }
        String selected = activity.prefs.getString("selected_site", "");
        String[] labels = new String[sites.size()];
        // Stays -1 when the stored key matches no listed site (unset, or unavailable now), so
        // nothing is preselected.
        int checked = -1;
        for (int index = 0; index < sites.size(); index++) {
            labels[index] = sites.get(index).name;
            if (sites.get(index).key.equals(selected)) checked = index;
        }
        new AppDialog.Builder(activity).wrapChoices().setTitle("切换片源").setSingleChoiceItems(labels, checked, (dialog, which) -> {
            Cms.Site site = sites.get(which);
            // The key rather than the position is stored, so the choice survives pinning or
            // reordering.
            activity.prefs.edit().putString("selected_site", site.key).apply();
            activity.toast("已切换到 " + site.name);
            // A home page is rebuilt as a fresh root for the new site, as SettingsScreen does.
            if (activity.current != null && activity.current.home) {
                MobileShell.activeTab = 0;
                // Clearing the back stack first means Back cannot return to a home page still
                // showing the previous site.
                activity.back.clear();
                activity.open(new MainActivity.Screen(activity::home), false);
            }
        }).show();
    }

    /** Lists every site of the active config for editing or pinning. */
    static void manage(MainActivity activity) {
        final Cms.Config config = activity.config;
        if (config == null || config.sites.isEmpty()) { activity.toast("请先导入订阅配置"); return; }
        String[] labels = new String[config.sites.size()];
        for (int index = 0; index < labels.length; index++) {
            Cms.Site site = config.sites.get(index);
            // Unlike show, every site is listed here, unavailable ones included, so labels line up
            // with config.sites indices.
            labels[index] = site.name + (site.searchable ? "" : " · 不参与搜索") + (activity.available(site) ? "" : " · 不可用");
        }
        new AppDialog.Builder(activity).wrapChoices().setTitle("片源排序与显隐").setItems(labels, (dialog, which) -> {
            // Indexes the config captured when the list opened; editSite's listener and pin refuse
            // if activity.config has since been replaced.
            Cms.Site site = config.sites.get(which);
            new AppDialog.Builder(activity).setTitle(site.name).setItems(new String[]{"编辑片源", "置顶到第一位"}, (inner, action) -> {
                if (action == 0) editSite(activity, config, site);
                else pin(activity, config, site);
            }).setNegativeButton("返回", (inner, button) -> manage(activity)).show();
        }).setNegativeButton("完成", null).show();
    }

    private static void editSite(MainActivity activity, Cms.Config config, Cms.Site site) {
        LinearLayout box = activity.vertical();
        box.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(4));
        EditText name = field(activity, box, "名称", site.name);
        EditText api = field(activity, box, "接口地址（api）", site.api);
        EditText detail = field(activity, box, "详情播放解析地址（playUrl，可留空）", site.playUrl);
        EditText search = field(activity, box, "Spider 插件（jar，可留空）", site.jar);
        // Both a missing ext and JSON null show as an empty field, matching the empty-string
        // comparison done on save.
        EditText extra = field(activity, box, "扩展参数（ext，可留空）", site.ext == null || site.ext == JSONObject.NULL ? "" : site.ext.toString());
        CheckBox searchable = new CheckBox(activity);
        searchable.setText("参与全局搜索");
        searchable.setTextColor(0xFFF5F5F7);
        searchable.setTextSize(13);
        searchable.setChecked(site.searchable);
        box.addView(searchable, new LinearLayout.LayoutParams(-1, -2));
        // One listener is given to both the neutral and positive buttons; onEditSiteDialogClick
        // tells them apart by which.
        SiteEditClickListener listener = new SiteEditClickListener(name, api, detail, search, extra, searchable, activity, config, site, site.key);
        new AppDialog.Builder(activity).setTitle("编辑片源").setView(box)
                .setNeutralButton("恢复默认", listener)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", listener).show();
    }

    private static EditText field(MainActivity activity, LinearLayout box, String hint, String value) {
        EditText input = new EditText(activity); input.setSingleLine(true); input.setHint(hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setTextColor(0xFFF5F5F7); input.setHintTextColor(0xFFA1A1AA); input.setBackground(activity.bg(0xFF262832, 10));
        input.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
        // Moves the cursor to the end of the prefilled text.
        if (value != null) { input.setText(value); input.setSelection(input.getText().length()); }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = activity.dp(8);
        box.addView(input, params);
        return input;
    }

    /**
     * Save stores only the fields that differ from the site as shown; "恢复默认" drops the stored
     * edit. Either way the config is re-parsed from its raw text with the remaining edits.
     */
    static void onEditSiteDialogClick(EditText nameField, EditText apiField, EditText detailField, EditText searchField, EditText extraField, CheckBox checkBox, MainActivity activity, Cms.Config config, Cms.Site site, String key, DialogInterface dialog, int which) {
        // Any other button, such as cancel, changes nothing.
        if (which != DialogInterface.BUTTON_POSITIVE && which != DialogInterface.BUTTON_NEUTRAL) return;
        // Reference check: after a reload or switch, the captured site belongs to an old config,
        // so writing edits for it is refused.
        if (activity.config != config) { activity.toast("配置已更新，请重新打开片源管理"); return; }
        try {
            JSONObject all = edits(activity);
            // Must match the identity applyEdits computes, or the saved edit would never be found
            // again.
            String identity = ConfigLibrary.identity(activity.configOrigin, config.raw);
            // Missing levels start as new objects; existing ones are changed in place and written
            // back at the end.
            JSONObject forConfig = all.optJSONObject(identity) == null ? new JSONObject() : all.getJSONObject(identity);
            JSONObject sites = forConfig.optJSONObject("sites") == null ? new JSONObject() : forConfig.getJSONObject("sites");
            // Restoring drops every stored field for this site at once; its pin, if any, stays in
            // "pinned".
            if (which == DialogInterface.BUTTON_NEUTRAL) sites.remove(key);
            else {
                String name = nameField.getText().toString().trim(), api = apiField.getText().toString().trim();
                // Returning here leaves prefs untouched, so a blank name or api is never stored.
                if (name.isEmpty() || api.isEmpty()) { activity.toast("名称和接口地址不能为空"); return; }
                // An existing edit is reused, so earlier overrides stay unless changed again.
                // Example: the config says name "A" and an earlier save stored {name:"B"}; the
                // dialog shows "B", the user leaves it, and "B" stays stored.
                JSONObject edit = sites.optJSONObject(key) == null ? new JSONObject() : sites.getJSONObject(key);
                String playUrl = detailField.getText().toString().trim(), jar = searchField.getText().toString().trim(), ext = extraField.getText().toString().trim();
                if (!name.equals(site.name)) edit.put("name", name);
                if (!api.equals(site.api)) edit.put("api", api);
                // A null playUrl counts as "", so leaving an empty field empty records no
                // override; jar and ext follow the same rule.
                if (!playUrl.equals(site.playUrl == null ? "" : site.playUrl)) edit.put("playUrl", playUrl);
                if (!jar.equals(site.jar == null ? "" : site.jar)) edit.put("jar", jar);
                if (!ext.equals(site.ext == null || site.ext == JSONObject.NULL ? "" : site.ext.toString())) {
                    // Only text starting with "{" must parse as JSON; any other text is stored as
                    // a plain string, the same split applyEdits makes when reading it back.
                    if (ext.startsWith("{")) try { new JSONObject(ext); } catch (Exception invalid) { activity.toast("扩展参数不是有效的 JSON"); return; }
                    edit.put("ext", ext);
                }
                // searchable is stored only when toggled away from the shown state.
                if (checkBox.isChecked() != site.searchable) edit.put("searchable", checkBox.isChecked());
                // Stored even when no field changed; an empty edit simply sets nothing in
                // applyEdits.
                sites.put(key, edit);
            }
            // JSONObject.put returns the same object, so this stores forConfig with its updated
            // sites map.
            all.put(identity, forConfig.put("sites", sites));
            activity.prefs.edit().putString(EDITS, all.toString()).apply();
            // Re-parsing from raw is what makes a restored site fall back to the config's own
            // values.
            reload(activity, config, which == DialogInterface.BUTTON_NEUTRAL ? "已恢复默认设置" : "已保存片源修改");
        } catch (Exception e) {
            activity.toast("保存片源失败：" + activity.message(e));
        }
    }

    private static void pin(MainActivity activity, Cms.Config config, Cms.Site site) {
        if (activity.config != config) { activity.toast("配置已更新，请重新打开片源管理"); return; }
        try {
            JSONObject all = edits(activity);
            String identity = ConfigLibrary.identity(activity.configOrigin, config.raw);
            JSONObject forConfig = all.optJSONObject(identity) == null ? new JSONObject() : all.getJSONObject(identity);
            JSONArray previous = forConfig.optJSONArray("pinned");
            // The pinned site goes first, then the earlier pins without it, so pinning again moves
            // it up without a duplicate. Example: previous [b, a], pin a, result [a, b].
            JSONArray pinned = new JSONArray().put(site.key);
            for (int index = 0; previous != null && index < previous.length(); index++) {
                if (!site.key.equals(previous.optString(index))) pinned.put(previous.optString(index));
            }
            all.put(identity, forConfig.put("pinned", pinned));
            activity.prefs.edit().putString(EDITS, all.toString()).apply();
            reload(activity, config, "已置顶 " + site.name);
        } catch (Exception e) {
            activity.toast("置顶失败：" + activity.message(e));
        }
    }

    /** Re-parses the active config so the stored edits apply from the original values. */
    private static void reload(MainActivity activity, Cms.Config config, String done) throws Exception {
        String origin = activity.configOrigin == null ? "" : activity.configOrigin;
        // Parsing again from raw gives a fresh Config with original values, so edits never stack
        // on already-edited ones.
        Cms.Config parsed = Cms.parseConfig(config.raw, origin);
        applyEdits(activity, parsed, origin);
        // Engines are closed because an edit can change a site's api, jar or ext, which an open
        // engine was built from.
        activity.closeEngines();
        activity.config = parsed;
        // Cached home data belongs to the old site list, so it is dropped before the refresh.
        activity.homeData.clear();
        activity.toast(done);
        if (activity.current != null && activity.current.home) activity.refresh();
    }

    private static JSONObject edits(MainActivity activity) {
        // Unparseable stored text is treated as no edits; the next save overwrites it with a valid
        // object.
        try { return new JSONObject(activity.prefs.getString(EDITS, "{}")); }
        catch (Exception corrupt) { return new JSONObject(); }
    }

    /** Applies the stored edits and pins for this config (by origin, or content when pasted). */
    static void applyEdits(MainActivity activity, Cms.Config config, String origin) throws Exception {
        // No entry for this identity leaves the parsed config exactly as parsed.
        JSONObject forConfig = edits(activity).optJSONObject(ConfigLibrary.identity(origin, config.raw));
        if (forConfig == null) return;
        JSONObject sites = forConfig.optJSONObject("sites");
        for (Cms.Site site : config.sites) {
            // Without a "sites" map every site is skipped here, but pins below still apply.
            JSONObject edit = sites == null ? null : sites.optJSONObject(site.key);
            if (edit == null) continue;
            if (edit.has("name")) site.name = edit.getString("name");
            if (edit.has("api")) {
                // originalApi keeps the config's own address, so the preferred-site identity survives.
                if (site.originalApi == null || site.originalApi.isEmpty()) site.originalApi = site.api;
                site.api = edit.getString("api");
            }
            if (edit.has("playUrl")) site.playUrl = edit.getString("playUrl");
            if (edit.has("jar")) site.jar = edit.getString("jar");
            if (edit.has("ext")) {
                String ext = edit.getString("ext");
                // Empty text clears ext, text starting with "{" becomes a JSONObject (a parse
                // failure throws out of applyEdits), and anything else stays a string.
                site.ext = ext.isEmpty() ? null : ext.startsWith("{") ? new JSONObject(ext) : ext;
            }
            if (edit.has("searchable")) site.searchable = edit.getBoolean("searchable");
        }
        JSONArray pinned = forConfig.optJSONArray("pinned");
        if (pinned == null || pinned.length() == 0) return;
        List<Cms.Site> ordered = new ArrayList<>();
        for (int index = 0; index < pinned.length(); index++) {
            // Pinned keys come first in pin order; keys no longer in the config are skipped, and
            // contains stops a site from being added twice.
            for (Cms.Site site : config.sites) if (site.key.equals(pinned.optString(index)) && !ordered.contains(site)) ordered.add(site);
        }
        // The rest keep their config order. Example: sites [a, b, c] with pinned [c, x] become [c,
        // a, b].
        for (Cms.Site site : config.sites) if (!ordered.contains(site)) ordered.add(site);
        // The list is refilled in place, so holders of config.sites see the new order.
        config.sites.clear();
        config.sites.addAll(ordered);
    }

    /** Lists the saved subscriptions to switch to or delete; the active config is listed too. */
    static void showSavedConfigs(MainActivity activity) {
        // Without a store there is no library directory to read.
        if (activity.configStore == null) { activity.toast("还没有已添加的订阅源"); return; }
        // Captured on the UI thread, so the worker sees the config, origin and selection as they
        // were when the list was requested.
        final Cms.Config active = activity.config;
        final String activeOrigin = activity.configOrigin;
        final String selected = activity.prefs.getString("selected_site", "");
        activity.worker.execute(() -> {
            try {
                ConfigLibrary library = new ConfigLibrary(activity.configStore.directory);
                String activeId = "";
                if (active != null && active.raw != null && !active.raw.isEmpty()) {
                    // The active entry is identified the same way as library entries, so it can be
                    // marked checked.
                    activeId = ConfigLibrary.identity(activeOrigin, active.raw);
                    // Private-space configs stay in memory and are never written to the library.
                    if (!activity.privateMode) library.rememberIfAbsent(active.raw, activeOrigin, SourceController.configName(active), selected);
                }
                List<ConfigLibrary.Entry> entries = library.entries();
                String current = activeId;
                // The dialog is shown only if the activity is not finishing by the time the worker
                // completes.
                activity.ui.post(() -> { if (!activity.isFinishing()) savedConfigs(activity, library, entries, current); });
            } catch (Exception e) {
                activity.ui.post(() -> activity.toast("读取已添加源失败：" + activity.message(e)));
            }
        });
    }

    private static void savedConfigs(MainActivity activity, ConfigLibrary library, List<ConfigLibrary.Entry> entries, String current) {
        if (entries.isEmpty()) { activity.toast("还没有已添加的订阅源"); return; }
        String[] labels = new String[entries.size()];
        int checked = -1;
        for (int index = 0; index < labels.length; index++) {
            ConfigLibrary.Entry entry = entries.get(index);
            labels[index] = entry.name + (entry.origin.isEmpty() ? " · 本地配置" : "");
            // Marks the config now in use as the checked item.
            if (entry.id.equals(current)) checked = index;
        }
        new AppDialog.Builder(activity).wrapChoices().setTitle("已添加源").setSingleChoiceItems(labels, checked, (dialog, which) -> {
            ConfigLibrary.Entry entry = entries.get(which);
            boolean inUse = entry.id.equals(current);
            new AppDialog.Builder(activity).setTitle(entry.name).setMessage(entry.origin.isEmpty() ? "本地导入的配置" : entry.origin)
                    .setNeutralButton("删除", (inner, button) -> {
                        // Deleting the active subscription is refused, so the running config
                        // always keeps its library entry.
                        if (inUse) { activity.toast("正在使用的订阅不能删除，请先切换到其他源"); return; }
                        new AppDialog.Builder(activity).setTitle("删除此订阅？").setMessage(entry.name)
                                .setNegativeButton("取消", null)
                                .setPositiveButton("删除", (confirm, yes) -> activity.worker.execute(() -> {
                                    try {
                                        // Removal runs on the worker; only after it succeeds is
                                        // the list reopened, so it reads the library without the
                                        // entry.
                                        library.remove(entry.id);
                                        activity.ui.post(() -> {
                                            CloudSyncDialog.onSubscriptionDeleted(activity, entry.id);
                                            activity.toast("已删除 " + entry.name);
                                            showSavedConfigs(activity);
                                        });
                                    } catch (Exception e) {
                                        activity.ui.post(() -> activity.toast("删除失败：" + activity.message(e)));
                                    }
                                })).show();
                    })
                    .setNegativeButton("返回", (inner, button) -> showSavedConfigs(activity))
                    .setPositiveButton(inUse ? "重新载入" : "切换到此源", (inner, button) -> switchTo(activity, library, entry)).show();
        }).setNegativeButton("关闭", null).show();
    }

    private static void switchTo(MainActivity activity, ConfigLibrary library, ConfigLibrary.Entry entry) {
        activity.toast("正在切换到 " + entry.name + "…");
        activity.worker.execute(() -> {
            try {
                // Parsing happens off the UI thread; only saveConfig and toasts run on it.
                Cms.Config parsed = Cms.parseConfig(library.raw(entry), entry.origin);
                activity.ui.post(() -> {
                    try {
                        // The entry's remembered site is written before saveConfig runs, so it is
                        // already in prefs when the config is saved; an empty one keeps the
                        // current selection.
                        if (!entry.selected.isEmpty()) activity.prefs.edit().putString("selected_site", entry.selected).apply();
                        activity.saveConfig(parsed, entry.origin);
                        activity.toast("已切换到 " + entry.name);
                    } catch (Exception e) {
                        activity.toast("切换失败：" + activity.message(e));
                    }
                });
            } catch (Exception e) {
                activity.ui.post(() -> activity.toast("切换失败：" + activity.message(e)));
            }
        });
    }

    /** Switches the multi-depot config to another child depot, keeping the depot list. */
    static void showWarehouses(MainActivity activity) {
        final Cms.Config config = activity.config;
        // Only a config with a depot list can switch lines.
        if (config == null || config.depots.length() == 0) { activity.toast("当前配置没有多仓线路"); return; }
        String currentUrl = "";
        // The current line is read from the origin field stored in the raw JSON; non-JSON text
        // leaves it "", so no line is preselected.
        try { currentUrl = SourceController.DECODER.decode(config.raw).optString(Warehouse.ORIGIN); }
        catch (Exception notJson) { }
        String[] labels = new String[config.depots.length()];
        int checked = -1;
        for (int index = 0; index < labels.length; index++) {
            JSONObject depot = config.depots.optJSONObject(index);
            // An unnamed depot is labeled by its 1-based position, so index 0 shows as "仓库 1".
            labels[index] = depot == null ? "仓库 " + (index + 1) : depot.optString("name", "仓库 " + (index + 1));
            if (depot != null && depot.optString("url").equals(currentUrl)) checked = index;
        }
        new AppDialog.Builder(activity).wrapChoices().setTitle("切换多仓线路").setSingleChoiceItems(labels, checked, (dialog, which) -> {
            JSONObject depot = config.depots.optJSONObject(which);
            if (depot == null) return;
            String url = depot.optString("url"), name = labels[which];
            String origin = activity.configOrigin == null ? "" : activity.configOrigin;
            activity.toast("正在切换到 " + name + "…");
            activity.worker.execute(() -> {
                try {
                    String body = Cms.fetch(url, new HashMap<>());
                    // A child may itself be a catalog; its first usable config is taken.
                    String text = Warehouse.resolve(body, url, address -> Cms.fetch(address, new HashMap<>()), SourceController.DECODER,
                            (child, address) -> Cms.parseConfig(child, address));
                    // Keeps the current depot list in the new text, so the switcher still lists
                    // every line after switching.
                    String merged = Warehouse.retainDirectory(text, url, config.raw, SourceController.DECODER);
                    // Parsed under the active origin, not the depot URL, so the config stays saved
                    // under its subscription address.
                    Cms.Config parsed = Cms.parseConfig(merged, origin);
                    activity.ui.post(() -> {
                        // If the config changed while fetching, the result is dropped rather than
                        // replacing the newer config.
                        if (activity.config != config) return;
                        try {
                            activity.saveConfig(parsed, origin);
                            activity.toast("已切换到 " + name);
                        } catch (Exception e) {
                            activity.toast("切换失败：" + activity.message(e));
                        }
                    });
                } catch (Exception e) {
                    activity.ui.post(() -> activity.toast("切换失败：" + activity.message(e)));
                }
            });
        }).setNegativeButton("关闭", null).show();
    }
}
