package com.galnelix.marcomovie;
import android.view.View;

final class MobileShell {

    static final class SettingIconView extends View {
        private final int kind;

        // Picks the icon kind for a settings entry from its key, falling back to words in its label.
        static int kindForSetting(String key, String label) {
            // Null key or label becomes empty, so it never matches anything and falls through to
            // the default.
            String normalizedKey = key == null ? "" : key;
            String title = label == null ? "" : label;
            if (normalizedKey.contains("settings-appearance")) return 4;
            if (normalizedKey.contains("settings-playback")) return 3;
            if (normalizedKey.contains("settings-data")) return 1;
            if (normalizedKey.contains("settings-updates")) return 41;
            if (normalizedKey.contains("settings-cloud-sync") || title.contains("同步")) return 2;
            if (normalizedKey.contains("settings-accounts") || title.contains("网盘")) return 2;
            if (normalizedKey.contains("settings-live-import") || title.contains("直播")) return 14;
            if (normalizedKey.contains("settings-import") || title.contains("配置源")) return 12;
            if (normalizedKey.contains("settings-depots") || title.contains("线路") || title.contains("切换")) return 15;
            if (normalizedKey.contains("experimental_csp") || title.contains("扩展")) return 16;
            if (normalizedKey.contains("settings-backup") || normalizedKey.contains("settings-restore") || title.contains("备份") || title.contains("还原")) return 43;
            if (normalizedKey.contains("settings-logs") || title.contains("日志")) return 42;
            // Must stay above the rule returning 56, so a label holding both 清除 and 历史 gets 35.
            if (normalizedKey.contains("clear-history") || title.contains("清除") || title.contains("清空")) return 35;
            if (normalizedKey.contains("settings-history") || normalizedKey.contains("clear-images")
                    || normalizedKey.contains("settings-reset") || normalizedKey.contains("repeat_mode")
                    || title.contains("循环") || title.contains("历史") || title.contains("恢复")) return 56;
            if (normalizedKey.contains("show_hero_banner") || title.contains("推荐卡片") || title.contains("首推")
                    || title.contains("巨幕")) return 36;
            if (normalizedKey.contains("ui_scale_percent") || title.contains("界面大小") || title.contains("缩放")) return 31;
            if (normalizedKey.contains("nav_scale_percent") || title.contains("导航栏")) return 32;
            if (normalizedKey.contains("home_columns") || title.contains("每行海报")) return 52;
            if (normalizedKey.contains("wallpaper") || normalizedKey.contains("home_ambient")
                    || title.contains("壁纸") || title.contains("图片") || title.contains("柔光")
                    || title.contains("压暗")) return 51;
            // Must stay above the plain "reduced" rule, because "reduced_transparency" also
            // contains "reduced" and would otherwise get 34.
            if (normalizedKey.contains("reduced_transparency") || title.contains("透明")) return 33;
            if (normalizedKey.contains("reduced") || normalizedKey.contains("startup_animation")
                    || title.contains("动画") || title.contains("动态")) return 34;
            if (normalizedKey.contains("video_output") || normalizedKey.contains("tunneled_playback")
                    || title.contains("HDR") || title.contains("画面输出")) return 23;
            if (normalizedKey.contains("player_engine") || title.contains("播放器")) return 21;
            if (normalizedKey.contains("decoder_mode") || normalizedKey.contains("decoders") || title.contains("解码")) return 22;
            if (normalizedKey.contains("software_audio") || normalizedKey.contains("prefer_aac")
                    || normalizedKey.contains("audio_effect") || title.contains("音轨") || title.contains("音效")
                    || title.contains("音频")) return 53;
            if (normalizedKey.contains("aspect") || normalizedKey.contains("picture_effect")
                    || title.contains("画面比例") || title.contains("色彩")) return 54;
            if (normalizedKey.contains("play_speed") || normalizedKey.contains("buffer_seconds")
                    || normalizedKey.contains("search_threads") || normalizedKey.contains("search_timeout")
                    || title.contains("速度") || title.contains("缓冲")) return 55;
            if (normalizedKey.contains("auto_next") || title.contains("下一集")) return 24;
            if (normalizedKey.contains("skip_intro") || normalizedKey.contains("skip_outro")
                    || title.contains("跳过片")) return 25;
            if (normalizedKey.contains("subtitle_size") || normalizedKey.contains("subtitle_style")
                    || normalizedKey.contains("danmaku_default") || title.contains("字幕") || title.contains("弹幕")) return 26;
            // Unmatched entries share kind 1 with settings-data, so the returned value alone can't
            // tell a data entry from an unknown one.
            return 1;
        }

        int iconKind() {
            return kind;
        }
    }

}
