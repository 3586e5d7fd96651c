package com.galnelix.marcomovie;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.galnelix.glass.GlassworkSurface;
import java.util.ArrayList;
import java.util.List;

final class MobileShell {
    /**
     * These search caches are static so they outlive any one shell instance, and clearing search
     * history below also resets them.
     */
    static String cachedSearchKeyword = "";
    static String cachedSearchStatus = "";
    static final List<CachedSearchHit> cachedSearchHits = new ArrayList<>();
    /**
     * 0 is the category list and 1 to 3 are specific sub-pages; any other value shows the backup
     * and diagnostics sub-page.
     */
    static int settingsSubPage = 0;
    private FrameLayout contentContainer;
    private Cms.Site currentSite;
    private final MainActivity activity;

    /**
     * Rebuilds the settings page in place: the category list when settingsSubPage is 0, otherwise
     * that sub-page's header and cards.
     */
    private void populateSettingsBody(LinearLayout page, ScrollView scroll) {
        // Read before the views are removed, because clearing the page collapses its height and
        // resets the scroll.
        int oldScroll = scroll.getScrollY();
        page.removeAllViews();
        // Rebuilds the settings body and forces the surrounding views to redraw.
        Runnable rerender = () -> {
            populateSettingsBody(page, scroll);
            page.invalidate();
            scroll.invalidate();
            if (contentContainer != null) {
                contentContainer.invalidate();
            }
            if (activity.root != null) {
                activity.root.invalidate();
            }
        };
        if (settingsSubPage != 0) {
            LinearLayout header = activity.row();
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(0, 0, 0, activity.dp(14F));
            TextView back = activity.text("‹", 22F, Color.WHITE);
            back.setGravity(Gravity.CENTER);
            back.setBackground(MobileShell.glassBg(0xb034343a, 0xc01e1e22, activity.dp(999F), activity.dp(0.8F), 0x38ffffff));
            MobileDetailScreen.bindTouchFeedback(back);
            back.setOnClickListener(v -> {
                settingsSubPage = 0;
                scroll.scrollTo(0, 0);
                rerender.run();
            });
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(activity.dp(38F), activity.dp(38F));
            backParams.rightMargin = activity.dp(10F);
            header.addView(back, backParams);
            String subtitle = settingsSubPage == 1 ? "片源与直播配置" : settingsSubPage == 2 ? "播放、解码与字幕" : settingsSubPage == 3 ? "界面外观与偏好" : "备份、更新与诊断";
            TextView title = activity.text(subtitle, 20F, Color.WHITE);
            title.setTypeface(null, Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            page.addView(header, new LinearLayout.LayoutParams(-1, -2));
            if (settingsSubPage == 1) {
                addSectionHeader(page, "配置与直播源导入");
                addSettingCard(page, 11, "从剪贴板一键粘贴配置", "直接读取手机剪贴板中的 JSON、JS、PY、TXT/M3U 或配置网址", () -> MobileShell.pasteConfigFromClipboard(activity));
                addSettingCard(page, 12, "输入或修改配置网址与源码", activity.configOrigin.isEmpty() ? "支持 JSON / JS / PY / TXT / M3U / ZIP 地址" : activity.configOrigin, () -> MobileShell.showMobileImportDialog(activity));
                addSettingCard(page, 13, "选择本地配置或本地包", "支持导入 .json / .js / .py / .txt / .m3u / .zip 本地文件", activity::pickConfig);
                String liveUrl = activity.prefs.getString("live_url", "");
                addSettingCard(page, 14, "导入或管理电视直播源", liveUrl.isEmpty() ? "支持 M3U、TXT (#genre#)、JSON 及本地直播文件" : "当前直播源：" + liveUrl, () -> SourceController.showLiveImportDialog(activity));
                activity.gap(page, 18);
                addSectionHeader(page, "片源选择与扩展引擎");
                addSettingCard(page, 15, "切换默认片源", currentSite == null ? "未选择" : "当前：" + currentSite.name, activity::chooseSources);
                addSettingToggleCard(page, 16, "启用第三方扩展片源 (JAR / JS / PY)", "已开启 · 允许运行配置源中的 JAR、JS 与 PY 扩展", "已关闭 · 仅使用内置标准解析", activity.prefs.getBoolean("experimental_csp", true), enabled -> {
                    activity.prefs.edit().putBoolean("experimental_csp", enabled).apply();
                    // Running engines are closed whenever this preference changes, so they are not
                    // kept under the old setting.
                    activity.closeEngines();
                });
                addSettingToggleCard(page, 16, "仅允许 HTTPS 插件", "已开启 · 仅允许从 HTTPS 加载 Spider 插件", "已关闭 · 允许从 HTTP 镜像加载兼容插件", activity.prefs.getBoolean("only_allow_https_plugins", false), enabled -> {
                    activity.prefs.edit().putBoolean("only_allow_https_plugins", enabled).apply();
                    activity.closeEngines();
                });
            } else if (settingsSubPage == 2) {
                addSectionHeader(page, "播放器与解码器");
                int engine = activity.prefs.getInt("player_engine", 0);
                String[] engineLabels = {"Exo 播放器（Media3 · 4K HDR 与字幕增强）", "IJK 兼容模式（Media3 + FFmpeg · 直播与特殊封装优化）", "Android 系统播放器"};
                // The index is the label position and the value is what gets stored in
                // "player_engine".
                int[] engineValues = {0, 2, 1};
                // Labels are listed in a different order from the stored values, so map the stored
                // value to a label index: stored 2 selects index 1 and stored 1 selects index 2.
                // Anything else falls back to index 0.
                int selectedEngine = engine == 2 ? 1 : engine == 1 ? 2 : 0;
                addSettingCard(page, 21, "播放器内核", engineLabels[selectedEngine], () -> MobileShell.showDrawerPicker(activity, "播放器内核", "作为后续播放的默认内核，播放页内也可随时切换", engineLabels, selectedEngine, selected -> {
                    if (selected >= 0 && selected < engineValues.length) {
                        activity.prefs.edit().putInt("player_engine", engineValues[selected]).apply();
                        rerender.run();
                    }
                }));
                int decoder = activity.prefs.getInt("decoder_mode", 0);
                String[] decoderLabels = {"自动选择（推荐）", "硬件解码优先 (HW)", "软件解码优先 (SW)"};
                // The stored mode is clamped to 0..2 so a value outside that range cannot index
                // past the three labels.
                addSettingCard(page, 22, "视频解码方式", decoderLabels[Math.max(0, Math.min(2, decoder))], () -> MobileShell.showDrawerPicker(activity, "视频解码方式", "高码率 4K 视频建议使用自动或硬件解码", decoderLabels, Math.max(0, Math.min(2, decoder)), selected -> {
                    activity.prefs.edit().putInt("decoder_mode", selected).apply();
                    rerender.run();
                }));
                addSettingToggleCard(page, 23, "4K HDR 隧道模式", "已开启 · 硬件音视频隧道直通", "已关闭 · 默认兼容渲染模式", activity.prefs.getBoolean("tunneled_playback", false), enabled -> activity.prefs.edit().putBoolean("tunneled_playback", enabled).apply());
                addSettingToggleCard(page, 24, "自动连播下一集", "已开启 · 当前剧集播放完毕自动切换下一集", "已关闭 · 单集播放完毕后停止", activity.prefs.getBoolean("auto_next", true), enabled -> activity.prefs.edit().putBoolean("auto_next", enabled).apply());
                addSettingToggleCard(page, 55, "播放页常显时间", "已开启 · 播放页面右上角持续显示系统时间", "已关闭 · 仅在唤起控制栏时显示时间", activity.prefs.getBoolean("player_always_show_clock", false), enabled -> activity.prefs.edit().putBoolean("player_always_show_clock", enabled).apply());
                activity.gap(page, 18);
                addSectionHeader(page, "片头片尾与字幕样式");
                int skipVideoCount = PlaybackControls.countVideoSkipRecords(activity);
                addSettingCard(page, 25, "片头片尾独立记录", skipVideoCount <= 0 ? "每部影片在播放页面独立保存片头片尾，不全局同步" : "已独立记录 " + skipVideoCount + " 部影片 · 点击查看或清空", () -> PlaybackControls.showVideoSkipRecordsDialog(activity, rerender));
                addSettingCard(page, 26, "全屏字幕触控调试（大小、粗细、位置与样式）", "字号 " + Prefs.clampSubtitleSize(activity.prefs.getInt("subtitle_size", 45)) + " · 粗细 " + Prefs.clampSubtitleWeight(activity.prefs.getInt("subtitle_weight", 50)) + " · " + SubtitleOverlayView.bgStyleLabel(Prefs.clampSubtitleBgStyle(activity.prefs.getInt("subtitle_style", 0))) + "（双指缩放 · 按住拖拽 · 中轴线指引）", () -> PlaybackControls.showSubtitleAdjuster(activity, null, rerender));
            } else if (settingsSubPage == 3) {
                addSectionHeader(page, "界面显示与交互");
                addSettingToggleCard(page, 36, "首页推荐卡片", "已开启 · 在首页顶部展示今日首推巨幕卡片", "已关闭 · 隐藏首页顶部推荐卡片，直接展示海报墙", activity.prefs.getBoolean("show_hero_banner", true), enabled -> activity.prefs.edit().putBoolean("show_hero_banner", enabled).apply());
                int scale = activity.prefs.getInt("ui_scale_percent", 100);
                int[] scaleValues = {90, 100, 110, 120};
                String[] scaleLabels = {"紧凑 · 90%", "标准 · 100%（默认）", "放大 · 110%", "特大 · 120%"};
                // Falls back to 100% when the stored percent is not one of the choices, so a
                // stored 105 shows as standard.
                int selectedScale = 1;
                for (int index = 0; index < scaleValues.length; index++) {
                    if (scaleValues[index] == scale) {
                        selectedScale = index;
                    }
                }
                // selectedScale is reassigned in the loop, so an effectively final copy is needed
                // for the lambda.
                int initialScale = selectedScale;
                addSettingCard(page, 31, "界面整体缩放比例", "当前：" + scaleLabels[selectedScale], () -> MobileShell.showDrawerPicker(activity, "界面整体缩放比例", "调整按钮、文字与卡片整体显示比例", scaleLabels, initialScale, selected -> {
                    activity.prefs.edit().putInt("ui_scale_percent", scaleValues[selected]).apply();
                    // Scale changes only take effect after the activity is recreated.
                    activity.recreate();
                }));
                int navScale = Prefs.clampNavScale(activity.prefs.getInt("nav_scale_percent", 100));
                int[] navValues = {85, 100, 115, 130, 140};
                String[] navLabels = {"紧凑 · 85%", "标准 · 100%（默认）", "偏大 · 115%", "大号 · 130%", "特大 · 140%"};
                int selectedNav = 1;
                for (int index = 0; index < navValues.length; index++) {
                    if (navValues[index] == navScale) {
                        selectedNav = index;
                    }
                }
                int initialNav = selectedNav;
                addSettingCard(page, 32, "导航栏字体与按钮大小", "当前：" + navLabels[selectedNav] + "（自适应排版）", () -> MobileShell.showDrawerPicker(activity, "导航栏字体与按钮大小", "调整导航栏文字与按钮尺寸，排版自动适应", navLabels, initialNav, selected -> {
                    activity.prefs.edit().putInt("nav_scale_percent", navValues[selected]).apply();
                    activity.recreate();
                }));
                boolean reduced = activity.prefs.getBoolean("reduced", false);
                addSettingToggleCard(page, 33, "减少透明效果", "已开启 · 使用高对比实色面板", "已关闭 · 使用背景液态毛玻璃材质", activity.prefs.getBoolean("reduced_transparency", false), enabled -> {
                    activity.prefs.edit().putBoolean("reduced_transparency", enabled).apply();
                    // The glass backdrop is re-rendered so the panel material switches right away.
                    GlassworkSurface.invalidateBackdrop(activity.root);
                });
                // Also updates activity.reduced so the running session picks up the change without
                // a restart.
                addSettingToggleCard(page, 34, "精简界面动画", "已开启 · 减少过渡动画，提升响应速度", "已关闭 · 保留完整流畅动效", reduced, value -> {
                    activity.reduced = value;
                    activity.prefs.edit().putBoolean("reduced", value).apply();
                });
                // The cancel entry is preselected, so confirming needs a deliberate choice.
                addSettingCard(page, 35, "清空搜索历史记录", "清除搜索页保存的全部历史关键词", () -> MobileShell.showDrawerPicker(activity, "清空搜索历史记录", "确认清除搜索页保存的全部历史关键词？", new String[]{"确认清空全部搜索历史", "取消"}, 1, choice -> {
                    if (choice == 0) {
                        // History is reset to an empty JSON array, and the in-memory results are
                        // dropped so the search page does not show stale hits.
                        activity.prefs.edit().putString("global_search_history", "[]").apply();
                        cachedSearchKeyword = "";
                        cachedSearchStatus = "";
                        cachedSearchHits.clear();
                        activity.toast("已清空搜索历史记录");
                    }
                }));
            } else {
                addSectionHeader(page, "更新、备份与诊断");
                addSettingCard(page, 41, "检查软件更新", "当前版本：" + UpdateManager.installedVersion(activity) + " · 正式版", () -> activity.open(new MainActivity.Screen(() -> new UpdateScreen(activity).show()), true));
                addSettingCard(page, 42, "查看运行诊断日志", "排查片源网络请求、代理与播放解码日志", () -> new SettingsScreen(activity).diagnostics());
                addSettingCard(page, 43, "完整高级设置与备份恢复", "配置备份导出、恢复及完整系统参数页面", () -> activity.open(new MainActivity.Screen(() -> new SettingsScreen(activity).show()), true));
            }
            // Restores the position after a same-page rebuild, such as after a picker choice.
            // Navigation calls scrollTo(0, 0) before rerendering, so oldScroll is 0 there.
            if (oldScroll > 0) {
                scroll.scrollTo(0, oldScroll);
            }
            // Stops here so the category list is not appended below the sub-page.
            return;
        }
        TextView title = activity.text("设置", 24F, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        page.addView(title);
        activity.gap(page, 18);
        String[] subtitles = {"片源与直播配置", "播放、解码与字幕", "界面外观与偏好", "备份、更新与诊断"};
        // Card ids are separate from sub-page numbers. Id 2 belongs to the account card added
        // after the loop.
        int[] ids = {1, 3, 4, 5};
        for (int index = 0; index < subtitles.length; index++) {
            // Sub-page numbers run 1 to 4 in the order of subtitles, matching the titles chosen in
            // the header above.
            int target = index + 1;
            addSettingCard(page, ids[index], subtitles[index], "", () -> {
                settingsSubPage = target;
                scroll.scrollTo(0, 0);
                rerender.run();
            });
        }
        addSettingCard(page, 2, "网盘与账号授权", "", () -> AccountPanel.show(activity, null));
    }

}
