/*
 * Builds the downloads list screen and the episode picker dialog that feeds it. render creates an
 * instance that adds its own holder to the container, draws every task from a DownloadManager
 * snapshot, then polls once a second. Each tick redraws the whole list when task ids or states
 * changed, and otherwise only rebinds status text and progress bars through the rows map keyed by
 * task id. Card clicks and chips pause, resume, delete or play a task, then call update so the
 * screen changes at once. pick shows a toggle grid of a line's episodes and passes the chosen ones
 * to enqueue; play opens a finished task's file in the player.
 */
package com.galnelix.marcomovie;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.marcomovie.DownloadManager.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Task states: 0 and 1 are in progress, 2 is paused, 3 is finished, 4 has failed.
final class MobileDownloads {
    /**
     * Holds the views of one task that bind rewrites on every refresh: the status text and the two
     * weighted views that together form the progress bar.
     */
    private static final class Row {
        TextView status; View fill; View rest;
    }
    private final MainActivity activity;
    private final DownloadManager manager;
    private final LinearLayout holder;
    /**
     * Maps task id to its Row. rebuild clears and refills it, and update reads it, skipping tasks
     * that have no entry.
     */
    private final Map<String, Row> rows = new HashMap<>();
    /**
     * Activity generation captured at construction. alive compares it with the current value, so a
     * poll loop left over from an earlier render stops once the generation moves on.
     */
    private final int ticket;
    /**
     * Signature of the snapshot last drawn by rebuild. update compares the current snapshot's
     * signature with it to choose between a full redraw and a rebind.
     */
    private String signature = "";

    private MobileDownloads(MainActivity activity, LinearLayout container) {
        this.activity = activity;
        manager = DownloadManager.get(activity);
        holder = activity.vertical(); ticket = activity.generation;
        // -1 and -2 are match-parent width and wrap-content height, the pair used for full-width
        // rows throughout.
        container.addView(holder, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * In private mode only a notice is added and no polling starts. Otherwise the list is drawn
     * once right away and the first tick runs one second later.
     */
    static void render(MainActivity activity, LinearLayout container) {
        if (activity.privateMode) {
            container.addView(activity.text("隐私空间不保存下载记录，退出后可查看公开下载。", 15, 0xffa1a1aa));
            return;
        }
        MobileDownloads downloads = new MobileDownloads(activity, container);
        downloads.rebuild();
        activity.ui.postDelayed(downloads::tick, 1000);
    }

    /**
     * Each tick reschedules itself only while alive holds, so the loop ends by itself once the
     * holder is detached, the activity finishes or a newer render changed the generation. In the
     * background it keeps ticking but skips update.
     */
    private void tick() {
        if (!alive()) return;
        if (activity.foreground) update();
        activity.ui.postDelayed(this::tick, 1000);
    }

    private boolean alive() {
        return ticket == activity.generation && holder.isAttachedToWindow() && !activity.isFinishing();
    }

    private void update() {
        List<Task> list = manager.snapshot();
        // A change in the set, order or state of tasks forces a rebuild, because the action label
        // is fixed when a card is built. For example, a task going from running to done changes
        // its "id:state;" part, so rebuild swaps its chip to the play label.
        if (!signature(list).equals(signature)) { rebuild(); return; }
        for (Task task : list) {
            Row row = rows.get(task.id);
            if (row != null) bind(row, task);
        }
    }

    /**
     * Appends "id:state;" for each task in snapshot order. Percent is left out, so progress-only
     * changes keep the signature and go through bind alone.
     */
    private static String signature(List<Task> list) {
        StringBuilder value = new StringBuilder();
        for (Task task : list) value.append(task.id).append(':').append(task.state).append(';');
        return value.toString();
    }

    private void rebuild() {
        // The rows map is cleared with the views so that update never binds a Row whose task has
        // been removed.
        holder.removeAllViews(); rows.clear();
        List<Task> list = manager.snapshot();
        signature = signature(list);
        holder.addView(toolbar(list), new LinearLayout.LayoutParams(-1, -2));
        activity.gap(holder, 10);
        if (list.isEmpty()) {
            TextView empty = activity.text("还没有下载任务\n在影片详情页点击「⬇ 下载」即可离线保存", 14, 0xffa1a1aa);
            empty.setGravity(Gravity.CENTER); empty.setLineSpacing(activity.dp(4), 1f);
            empty.setPadding(activity.dp(20), activity.dp(40), activity.dp(20), activity.dp(40));
            holder.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        } else {
            // Walks the snapshot backwards, so the last task in the snapshot is shown at the top.
            for (int i = list.size() - 1; i >= 0; i--) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = activity.dp(8); holder.addView(item(list.get(i)), params);
            }
        }
        // The save folder footer is added whether or not the list is empty.
        TextView path = activity.text("保存位置：" + manager.folderPath(), 11, 0xff6b7280);
        path.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(16));
        holder.addView(path, new LinearLayout.LayoutParams(-1, -2));
    }

    private View toolbar(List<Task> list) {
        int active = 0; int done = 0;
        // Active counts running and waiting tasks. Paused and failed tasks appear only in the
        // total.
        for (Task t : list) { if (t.state == DownloadManager.RUNNING || t.state == DownloadManager.WAITING) active++; if (t.state == DownloadManager.DONE) done++; }
        LinearLayout row = activity.row();
        TextView summary = activity.text("共 " + list.size() + " 项 · 进行中 " + active + " · 已完成 " + done, 12, 0xffa1a1aa);
        summary.setSingleLine(true); summary.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(summary, new LinearLayout.LayoutParams(0, -2, 1));
        // With no tasks, the bulk start and pause chips are left out.
        if (list.isEmpty()) return row;
        TextView start = chip("全部开始", 0xff8ab4f8); start.setTag("downloads-start-all");
        // Calling update right after the bulk action picks up the new states without waiting for
        // the next tick, and triggers a rebuild if any state changed.
        start.setOnClickListener(v -> { manager.resumeAll(); update(); });
        row.addView(start);
        TextView pause = chip("全部暂停", 0xff8ab4f8); pause.setTag("downloads-pause-all");
        pause.setOnClickListener(v -> { manager.pauseAll(); update(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.leftMargin = activity.dp(8);
        row.addView(pause, params); return row;
    }

    private TextView chip(String label, int color) {
        TextView view = activity.text(label, 12, color); view.setGravity(Gravity.CENTER); view.setSingleLine(true);
        view.setPadding(activity.dp(10), activity.dp(5), activity.dp(10), activity.dp(5));
        view.setBackground(activity.bg(0xff252734, 14)); MobileDetailScreen.bindTouchFeedback(view); return view;
    }

    /**
     * Builds one card with poster, title, episode text, progress bar, status line and a column of
     * action and delete chips. Both the card and the action chip call primary. The Row is
     * registered under task.id and bound at once, so the card shows current values before the next
     * tick.
     */
    private View item(Task task) {
        LinearLayout row = activity.row(); row.setTag("download:" + task.id);
        row.setPadding(activity.dp(10), activity.dp(10), activity.dp(12), activity.dp(10));
        row.setBackground(activity.bg(0xff181922, 14)); MobileDetailScreen.bindTouchFeedback(row);
        row.setOnClickListener(v -> primary(task));
        ImageView poster = new ImageView(activity); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(activity.bg(0xff252734, 8)); poster.setClipToOutline(true);
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(activity.dp(52), activity.dp(72));
        posterParams.rightMargin = activity.dp(12); row.addView(poster, posterParams);
        if (!task.poster.isEmpty()) activity.poster(task.poster, poster);
        LinearLayout content = activity.vertical();
        TextView title = activity.text(task.title, 15, 0xfff5f5f7);
        title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END); content.addView(title);
        // The line name is appended only when it is non-empty.
        String meta = task.line.isEmpty() ? task.episode : task.episode + " · " + task.line;
        TextView detail = activity.text(meta, 12, 0xffb4b6c2); detail.setSingleLine(true);
        detail.setEllipsize(TextUtils.TruncateAt.END); detail.setPadding(0, activity.dp(3), 0, 0);
        content.addView(detail);
        Row values = new Row(); LinearLayout progress = activity.row(); progress.setBackground(activity.bg(0xff2a2c38, 2));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, activity.dp(4));
        progressParams.topMargin = activity.dp(8); content.addView(progress, progressParams);
        values.fill = new View(activity); values.rest = new View(activity);
        // Fill starts at weight 0 and rest at weight 100. bind later sets them to percent and 100
        // minus percent, so the weights sum to 100 and fill takes that share of the width.
        progress.addView(values.fill, new LinearLayout.LayoutParams(0, -1, 0));
        progress.addView(values.rest, new LinearLayout.LayoutParams(0, -1, 100));
        values.status = activity.text("", 12, 0xffa1a1aa); values.status.setMaxLines(2);
        values.status.setEllipsize(TextUtils.TruncateAt.END); values.status.setPadding(0, activity.dp(6), 0, 0);
        content.addView(values.status); row.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout actions = activity.vertical();
        TextView action = chip(actionLabel(task.state), 0xff8ab4f8); action.setTag("download-action:" + task.id);
        action.setOnClickListener(v -> primary(task)); actions.addView(action, new LinearLayout.LayoutParams(-1, -2));
        TextView delete = chip("删除", 0xffef4444); delete.setTag("download-delete:" + task.id);
        delete.setOnClickListener(v -> confirmDelete(task));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2); actionParams.topMargin = activity.dp(6);
        actions.addView(delete, actionParams);
        LinearLayout.LayoutParams actionColumnParams = new LinearLayout.LayoutParams(-2, -2); actionColumnParams.leftMargin = activity.dp(10);
        row.addView(actions, actionColumnParams);
        rows.put(task.id, values); bind(values, task); return row;
    }

    /**
     * For done, failed, paused, running and waiting tasks the label matches the branch primary
     * takes: done plays, failed and paused resume, running and waiting pause.
     */
    private static String actionLabel(int state) {
        if (state == DownloadManager.DONE) return "▶ 播放";
        if (state == DownloadManager.FAILED) return "重试";
        return state == DownloadManager.PAUSED ? "继续" : "暂停";
    }

    private void bind(Row row, Task task) {
        int state = task.state; row.status.setText(task.status());
        row.status.setTextColor(statusColor(state));
        // Negative percents are clamped to 0 so neither weight goes negative. For example, 37.5
        // gives fill 37.5 and rest 62.5.
        float value = Math.max(0, task.percent());
        weight(row.fill, value); weight(row.rest, 100 - value);
        row.fill.setBackground(activity.bg(barColor(state), 2));
    }

    private static int statusColor(int state) {
        if (state == DownloadManager.FAILED) return 0xffef4444;
        if (state == DownloadManager.DONE) return 0xff22c55e;
        return state == DownloadManager.RUNNING ? 0xff8ab4f8 : 0xffa1a1aa;
    }

    private static int barColor(int state) {
        if (state == DownloadManager.FAILED) return 0xffef4444;
        if (state == DownloadManager.DONE) return 0xff22c55e;
        return state == DownloadManager.PAUSED ? 0xff6b7280 : 0xff3b82f6;
    }

    /**
     * Skips setLayoutParams when the weight is unchanged, so bars that did not move request no
     * layout on each tick. The cast relies on the view sitting in a LinearLayout, which item
     * guarantees.
     */
    private static void weight(View view, float value) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (params.weight == value) return; params.weight = value; view.setLayoutParams(params);
    }

    /**
     * Branches on the task's state: done plays the file, running or waiting pauses, and any other
     * state resumes. The pause and resume branches then call update so the card changes at once.
     */
    private void primary(Task task) {
        if (task.state == DownloadManager.DONE) play(activity, task);
        else if (task.state == DownloadManager.RUNNING || task.state == DownloadManager.WAITING) { manager.pause(task.id); update(); }
        else { manager.resume(task.id); update(); }
    }

    /**
     * The task is deleted only from the positive button. The message names the title and episode
     * so the user can tell similar tasks apart.
     */
    private void confirmDelete(Task task) {
        String target = task.title + " " + task.episode;
        new AppDialog.Builder(activity).setTitle("删除下载？").setMessage("将删除「" + target + "」以及已下载的文件。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> { manager.delete(task.id); update(); }).show();
    }

    /**
     * Shows a toast and stops when the task has no path or the file no longer exists. The
     * activity's active line, episode and resume position are reset before the player opens.
     */
    static void play(MainActivity activity, Task task) {
        File file = task.path.isEmpty() ? null : new File(task.path);
        if (file == null || !file.isFile()) { activity.toast("下载文件不存在，可能已被删除"); return; }
        activity.activeLine = null; activity.activeEpisode = null; activity.resumeAt = 0;
        // A site keyed "download" with an empty api and playUrl, and a video with an empty id,
        // wrap the local file. The episode url is a file Uri built from the path.
        Cms.Site site = new Cms.Site(); site.key = "download"; site.name = "本地下载";
        site.api = ""; site.playUrl = "";
        Cms.Video video = new Cms.Video(); video.id = "";
        video.title = task.episode.isEmpty() ? task.title : task.title + " · " + task.episode;
        video.poster = task.poster;
        Cms.Episode episode = new Cms.Episode(); episode.name = task.episode;
        episode.url = Uri.fromFile(file).toString();
        MainActivity.Screen screen = new MainActivity.Screen(() -> activity.playerPage(site, video, episode));
        screen.player = true; activity.open(screen, true);
    }

    /**
     * Does nothing for a line without episodes. The preselected cell is the last episode whose
     * name equals current, because the loop does not stop at a match; with no match, index 0 is
     * preselected.
     */
    static void pick(MainActivity activity, Cms.Site site, Cms.Video video, Cms.Line line, String current) {
        int count = line.episodes.size();
        if (count == 0) return;
        boolean[] selected = new boolean[count]; int focus = 0;
        for (int i = 0; i < count; i++) if (line.episodes.get(i).name.equals(current)) focus = i;
        selected[focus] = true; TextView[] cells = new TextView[count];
        LinearLayout root = activity.vertical();
        LinearLayout controls = activity.row();
        TextView summary = activity.text("", 13, 0xfff5f5f7);
        controls.addView(summary, new LinearLayout.LayoutParams(0, -2, 1));
        TextView all = pickerChip(activity, "全选"); controls.addView(all);
        TextView clear = pickerChip(activity, "清空"); LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(-2, -2);
        clearParams.leftMargin = activity.dp(8); controls.addView(clear, clearParams);
        root.addView(controls, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(root, 10);
        // Converts the window width to dp to choose the column count: 640 or more gives 6, 480 or
        // more gives 4, otherwise 3. For example, 1080 px at density 2.625 is about 411 dp, which
        // gives 3 per row.
        float width = activity.windowWidth() / activity.getResources().getDisplayMetrics().density;
        int perRow = width >= 640 ? 6 : width >= 480 ? 4 : 3;
        LinearLayout rows = activity.vertical(); root.addView(rows, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout line1 = null;
        for (int i = 0; i < count; i++) {
            // A new row starts every perRow cells, and line1 always points at the most recent row.
            if (i % perRow == 0) { line1 = activity.row(); rows.addView(line1, new LinearLayout.LayoutParams(-1, -2)); }
            TextView cell = activity.text(line.episodes.get(i).name, 13, 0xffe4e4e7); cell.setTag("download-pick:" + i);
            cell.setGravity(Gravity.CENTER); cell.setSingleLine(true); cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setPadding(activity.dp(6), activity.dp(9), activity.dp(6), activity.dp(9));
            MobileDetailScreen.bindTouchFeedback(cell);
            int index = i;
            // index is a per-iteration copy that the lambda captures. A tap toggles the flag,
            // restyles that cell and refreshes the count.
            cell.setOnClickListener(v -> { selected[index] = !selected[index]; styleCell(activity, cells[index], selected[index]); summary.setText(summaryText(selected)); });
            styleCell(activity, cell, selected[i]); cells[i] = cell;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3)); line1.addView(cell, params);
        }
        // Pads the last row with weight-1 spacers so its cells keep the width of cells in full
        // rows. For example, 10 episodes at 4 per row start with used at 2 and add two spacers.
        // When count divides evenly, used is 0 and nothing is added.
        for (int used = count % perRow; used > 0 && used < perRow && line1 != null; used++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1);
            params.setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
            line1.addView(new View(activity), params);
        }
        summary.setText(summaryText(selected));
        all.setOnClickListener(v -> { for (int i = 0; i < count; i++) { selected[i] = true; styleCell(activity, cells[i], true); } summary.setText(summaryText(selected)); });
        clear.setOnClickListener(v -> { for (int i = 0; i < count; i++) { selected[i] = false; styleCell(activity, cells[i], false); } summary.setText(summaryText(selected)); });
        // Confirming collects the selected episodes in line order. An empty selection reaches
        // enqueue, which rejects it with a toast.
        new AppDialog.Builder(activity).setTitle("下载 · " + line.name).setView(root)
                .setNegativeButton("取消", null)
                .setPositiveButton("开始下载", (d, which) -> {
                    List<Cms.Episode> chosen = new ArrayList<>();
                    for (int i = 0; i < count; i++) if (selected[i]) chosen.add(line.episodes.get(i));
                    enqueue(activity, site, video, line, chosen);
                }).show();
    }

    private static TextView pickerChip(MainActivity activity, String label) {
        TextView chip = activity.text(label, 12, 0xff8ab4f8); chip.setGravity(Gravity.CENTER);
        chip.setPadding(activity.dp(12), activity.dp(5), activity.dp(12), activity.dp(5));
        chip.setBackground(activity.bg(0xff252734, 14)); MobileDetailScreen.bindTouchFeedback(chip); return chip;
    }

    private static void styleCell(MainActivity activity, TextView cell, boolean checked) {
        cell.setTextColor(checked ? 0xffffffff : 0xffe4e4e7);
        cell.setBackground(activity.bg(checked ? 0xff3b82f6 : 0xff252734, 10));
    }

    /**
     * Counts the true flags. For example, 3 of 12 selected yields "已选 3 / 12 集".
     */
    private static String summaryText(boolean[] selected) {
        int count = 0; for (boolean item : selected) if (item) count++;
        return "已选 " + count + " / " + selected.length + " 集";
    }

    /**
     * The empty check runs before the private-mode check. The manager returns how many episodes it
     * added, and the rest of the requested count is reported as already present. When nothing was
     * added, a separate message is shown.
     */
    static void enqueue(MainActivity activity, Cms.Site site, Cms.Video video, Cms.Line line, List<Cms.Episode> episodes) {
        if (episodes.isEmpty()) { activity.toast("请至少选择一集"); return; }
        if (activity.privateMode) { activity.toast("隐私空间不加入公共下载列表"); return; }
        int added = DownloadManager.get(activity).enqueue(site, video, line, episodes);
        int skipped = episodes.size() - added;
        if (added == 0) activity.toast("所选剧集已在下载列表中");
        else activity.toast("已加入下载 " + added + " 集" + (skipped > 0 ? "（" + skipped + " 集已存在）" : "") + "，可在「我的 → 我的下载」查看");
    }
}
