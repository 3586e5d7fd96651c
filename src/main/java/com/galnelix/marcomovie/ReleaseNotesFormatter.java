/*
 * Turns Markdown release history into a short summary. `summarize` walks the lines, using headings
 * to switch between user-facing sections and build or verification sections. It strips markup,
 * shortens long items, drops duplicates and sorts each item into one of five category buckets,
 * keeping the first overview sentence it finds. `formatPlainText` renders that summary as bullet
 * text, adding an intro line and category headers only when there are enough items.
 */
package com.galnelix.marcomovie;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Distills verbose Markdown release history into short user-facing upgrade notes. */
public final class ReleaseNotesFormatter {

    /**
     * Bucket titles; the order they are put into the map at 135–139 fixes the order of sections in
     * the output.
     */
    private static final String CAT_PLAYBACK = "片源与播放";
    private static final String CAT_UI = "界面与交互";
    private static final String CAT_FEATURE = "功能与同步";
    private static final String CAT_FIX = "问题修复与优化";
    private static final String CAT_NOTE = "注意事项";

    private static final Pattern HEADING_RE = Pattern.compile("^#{1,6}\\s+(.+)$");
    /**
     * A numbered line whose whole body is bold, e.g. `1. **播放**` captures `播放`. It is tested
     * before BULLET_RE, which would also match it.
     */
    private static final Pattern NUMBERED_BOLD_RE = Pattern.compile(
            "^\\d+[.)、]\\s*\\*\\*(.+?)\\*\\*\\s*$");
    private static final Pattern BULLET_RE = Pattern.compile(
            "^(?:[-*•]|\\d+[.)、])\\s+(.+)$");
    private static final Pattern MD_LINK_RE = Pattern.compile("\\[([^\\]\\n]+)\\]\\(([^)\\s]+)\\)");
    /**
     * Drops a half- or full-width parenthetical holding a code span, a letter-led token of 4+
     * characters, `SHA-256` or `MKCOL`. E.g. `同步（WebDAV 目录）` becomes `同步`.
     */
    private static final Pattern TECH_PAREN_RE = Pattern.compile(
            "[（(][^）)]*(?:`[^`]+`|[A-Za-z_][A-Za-z0-9_./:-]{3,}|SHA-256|MKCOL)"
                    + "[^）)]*[）)]");
    private static final Pattern META_SENTENCE_RE = Pattern.compile(
            "^(?:发布日期|应用版本|版本代码|构建号|最低系统要求)[：:][^。\\n]*[。.]?\\s*");

    private ReleaseNotesFormatter() {
    }

    public static Summary summarize(String markdown) {
        if (markdown == null || markdown.trim().isEmpty()) {
            return new Summary("", new ArrayList<>(), 0);
        }

        String normalized = markdown.replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = normalized.split("\n");

        Map<String, List<String>> grouped = new LinkedHashMap<>();
        grouped.put(CAT_PLAYBACK, new ArrayList<>());
        grouped.put(CAT_UI, new ArrayList<>());
        grouped.put(CAT_FEATURE, new ArrayList<>());
        grouped.put(CAT_FIX, new ArrayList<>());
        grouped.put(CAT_NOTE, new ArrayList<>());

        // Holds normalised keys across all buckets, so one item never lands in two categories.
        Set<String> seen = new LinkedHashSet<>();
        // A bold numbered title waiting to prefix the next plain item.
        String pendingHeading = "";
        boolean inBuildArtifactSection = false;
        boolean inVerificationSection = false;
        String userOverview = "";

        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }

            Matcher heading = HEADING_RE.matcher(line);
            if (heading.matches()) {
                String title = cleanInline(heading.group(1));
                // Every heading clears the pending title, so a bold title never crosses into a new
                // section.
                if (isTopVersionHeading(title)) {
                    inBuildArtifactSection = false;
                    inVerificationSection = false;
                    pendingHeading = "";
                } else if (isBuildArtifactHeading(title)) {
                    inBuildArtifactSection = true;
                    inVerificationSection = false;
                    pendingHeading = "";
                } else if (isVerificationHeading(title)) {
                    // Verification sections are skipped like artifact sections, except that lines
                    // mentioning `已知限制` still become notes (193).
                    inBuildArtifactSection = true;
                    inVerificationSection = true;
                    pendingHeading = "";
                } else {
                    inBuildArtifactSection = false;
                    inVerificationSection = false;
                    pendingHeading = "";
                }
                continue;
            }

            Matcher numberedBold = NUMBERED_BOLD_RE.matcher(line);
            if (numberedBold.matches()) {
                // Bold titles inside build sections are dropped, so they cannot prefix later
                // items.
                if (!inBuildArtifactSection) {
                    pendingHeading = cleanInline(numberedBold.group(1));
                }
                continue;
            }

            Matcher bullet = BULLET_RE.matcher(line);
            String content = bullet.matches() ? bullet.group(1).trim() : line;

            // Checked before the build-section skip, so limitation lines are kept anywhere in the
            // document.
            if (isKnownLimitationLine(content)) {
                addUnique(grouped, seen, CAT_NOTE, condenseItem(cleanInline(content), 88));
                continue;
            }

            if (inBuildArtifactSection) {
                if (inVerificationSection && content.contains("已知限制")) {
                    addUnique(grouped, seen, CAT_NOTE, condenseItem(cleanInline(content), 88));
                }
                continue;
            }

            if (isNoiseMetadataLine(content)) {
                String extracted = extractOverviewFromMetaLine(content);
                // The first metadata line that carries real text after its label sentences becomes
                // the overview; later ones are discarded.
                if (!extracted.isEmpty() && userOverview.isEmpty()) {
                    userOverview = extracted;
                }
                continue;
            }

            // Only a plain paragraph starting with `本次更新`, seen before any item is stored and
            // while no overview exists, becomes the overview.
            if (!bullet.matches()
                    && userOverview.isEmpty()
                    && bucketsTotal(grouped) == 0
                    && content.startsWith("本次更新")) {
                userOverview = condenseItem(cleanInline(content), 86);
                continue;
            }

            String finalLine = cleanInline(content);
            // Rechecked after cleaning, since removing markup can leave a metadata line.
            if (finalLine.isEmpty() || isNoiseMetadataLine(finalLine)) {
                continue;
            }
            // The pending title `播放` turns `修复卡顿` into `播放：修复卡顿`, but items that already contain a
            // colon are left alone. If the item already starts with the title, nothing happens and
            // the title stays pending for the next item.
            if (!pendingHeading.isEmpty() && !finalLine.startsWith(pendingHeading)) {
                if (!finalLine.contains("：") && !finalLine.contains(":")) {
                    finalLine = pendingHeading + "：" + finalLine;
                }
                pendingHeading = "";
            }

            finalLine = condenseItem(finalLine, 84);
            if (finalLine.isEmpty()) {
                continue;
            }
            // Classification sees the prefixed text, so words in the title affect the category.
            addUnique(grouped, seen, classify(finalLine), finalLine);
        }

        List<Section> sections = new ArrayList<>();
        int totalItems = 0;
        for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
            // Empty buckets are dropped, and `totalItems` counts only the sections that are kept.
            if (!entry.getValue().isEmpty()) {
                sections.add(new Section(entry.getKey(), entry.getValue()));
                totalItems += entry.getValue().size();
            }
        }
        return new Summary(userOverview, sections, totalItems);
    }

    public static String formatPlainText(String markdown) {
        Summary summary = summarize(markdown);
        if (summary.sections.isEmpty()) {
            if (!summary.overview.isEmpty()) {
                return summary.overview;
            }
            // With no items and no overview, the trimmed source text is returned as-is.
            return markdown == null ? "" : markdown.trim();
        }
        // A lone item without an overview is returned as one bullet, with no intro or header.
        if (summary.totalItems == 1 && summary.overview.isEmpty()) {
            return "• " + summary.sections.get(0).items.get(0);
        }

        StringBuilder builder = new StringBuilder();
        if (!summary.overview.isEmpty()) {
            builder.append(summary.overview).append("\n\n");
        } else if (summary.totalItems >= 2) {
            builder.append("本次升级共归纳 ")
                    .append(summary.totalItems)
                    .append(" 项重点改进：\n\n");
        }

        for (int i = 0; i < summary.sections.size(); i++) {
            Section section = summary.sections.get(i);
            // Headers appear when there is more than one section or at least three items; e.g. two
            // items in one bucket print as plain bullets.
            if (summary.sections.size() > 1 || summary.totalItems >= 3) {
                builder.append("【").append(section.title).append("】\n");
            }
            for (String item : section.items) {
                builder.append("• ").append(item).append("\n");
            }
            if (i < summary.sections.size() - 1) {
                builder.append("\n");
            }
        }
        // `trim` removes the final item's trailing newline.
        return builder.toString().trim();
    }

    private static int bucketsTotal(Map<String, List<String>> grouped) {
        int total = 0;
        for (List<String> items : grouped.values()) {
            total += items.size();
        }
        return total;
    }

    private static void addUnique(Map<String, List<String>> grouped,
                                  Set<String> seen,
                                  String category,
                                  String item) {
        // The key is lowercased and has spaces and common punctuation removed, so `修复，播放。` and `修复
        // 播放` collide and the first one is kept. An item with an empty key is dropped.
        String key = item.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s·•:：,，.。!！?？;；()（）\\[\\]【】「」]", "");
        if (key.isEmpty() || !seen.add(key)) {
            return;
        }
        grouped.get(category).add(item);
    }

    private static boolean isTopVersionHeading(String title) {
        String lower = title.toLowerCase(Locale.ROOT);
        // E.g. `v1.2.3 更新` matches the version pattern, as does `1.2.3`.
        return lower.startsWith("marco movie")
                || lower.matches("^v?\\d+\\.\\d+\\.\\d+.*")
                || title.equals("更新内容")
                || title.equals("核心修复与优化")
                || lower.equals("changes");
    }

    private static boolean isBuildArtifactHeading(String title) {
        String lower = title.toLowerCase(Locale.ROOT);
        return title.contains("包信息")
                || title.contains("构建记录")
                || title.contains("文件校验")
                || title.contains("安装包校验")
                || lower.contains("checksum")
                || lower.contains("artifact");
    }

    private static boolean isVerificationHeading(String title) {
        return title.contains("验证范围")
                || title.contains("测试记录")
                || title.contains("自动化验证");
    }

    private static boolean isKnownLimitationLine(String content) {
        return content.startsWith("已知限制：")
                || content.startsWith("已知限制:")
                || content.startsWith("注意事项：");
    }

    private static boolean isNoiseMetadataLine(String content) {
        String lower = content.toLowerCase(Locale.ROOT);
        return content.startsWith("发布日期：")
                || content.startsWith("发布日期:")
                || lower.startsWith("platform:")
                || lower.startsWith("- platform:")
                || lower.startsWith("commit:")
                || lower.startsWith("- commit:")
                || lower.contains("sha-256")
                || lower.contains("sha256:")
                || content.contains("构建提交")
                || content.contains("对应源码包")
                || content.startsWith("通过公共内容守卫检查")
                || (content.startsWith("自动化与") && content.contains("实机验收"))
                || (content.startsWith("未签名 IPA 支持巨魔") && content.contains("长期可用性承诺"));
    }

    private static String extractOverviewFromMetaLine(String content) {
        String text = content;
        // Peels leading label sentences one at a time. E.g. `发布日期：X。应用版本：Y。修复若干问题` leaves
        // `修复若干问题`, which is then cleaned and capped at 86.
        while (true) {
            Matcher metaSentence = META_SENTENCE_RE.matcher(text);
            if (!metaSentence.find()) {
                break;
            }
            text = text.substring(metaSentence.end()).trim();
        }
        if (text.isEmpty()) {
            return "";
        }
        return condenseItem(cleanInline(text), 86);
    }

    private static String cleanInline(String value) {
        if (value == null) {
            return "";
        }
        // Technical parentheticals are removed first. Then links keep only their text, bold and
        // code markers go, and runs of whitespace collapse to single spaces.
        String cleaned = TECH_PAREN_RE.matcher(value).replaceAll("");
        cleaned = MD_LINK_RE.matcher(cleaned).replaceAll("$1");
        cleaned = cleaned.replace("**", "").replace("__", "");
        cleaned = cleaned.replace("`", "");
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        return cleaned;
    }

    private static String condenseItem(String item, int maxLength) {
        String text = item.trim();
        if (text.isEmpty()) {
            return "";
        }
        // Items within the limit only lose trailing punctuation.
        if (text.length() <= maxLength) {
            return stripTrailingPunctuation(text);
        }

        int cut = text.indexOf('；');
        // Cuts at the first `；` or `。` only when it falls between index 14 and the limit plus 8.
        // That range avoids tiny fragments, but the text can still be up to 8 characters over the
        // limit.
        if (cut >= 14 && cut <= maxLength + 8) {
            text = text.substring(0, cut);
        }
        cut = text.indexOf('。');
        if (cut >= 14 && cut <= maxLength + 8) {
            text = text.substring(0, cut);
        }
        if (text.length() > maxLength) {
            // Searches backward from index `maxLength`. With a limit of 84, a comma at 60 keeps 60
            // characters; a comma at 30 is too early, so 83 characters plus `…` are kept.
            int comma = text.lastIndexOf('，', maxLength);
            if (comma >= maxLength / 2) {
                text = text.substring(0, comma);
            } else {
                text = text.substring(0, maxLength - 1) + "…";
            }
        }
        return stripTrailingPunctuation(text);
    }

    private static String stripTrailingPunctuation(String value) {
        int end = value.length();
        while (end > 0) {
            char c = value.charAt(end - 1);
            // Strips any run of trailing `。`, `；`, `;`, `，`, `,`; a half-width `.` is kept.
            if (c == '。' || c == '；' || c == ';' || c == '，' || c == ',') {
                end--;
                continue;
            }
            break;
        }
        return value.substring(0, end).trim();
    }

    private static String classify(String item) {
        // The first matching rule wins: fix words are checked before playback words, so `修复播放卡顿`
        // is a fix. Unmatched items also fall to fixes.
        if (isKnownLimitationLine(item)) {
            return CAT_NOTE;
        }
        if (item.startsWith("修复")
                || containsAny(item, "报错", "异常", "崩溃", "闪退", "观看历史", "观影记录",
                "桌面快捷方式", "桌面图标")) {
            return CAT_FIX;
        }
        if (containsAny(item, "片源", "线路", "网盘", "玩偶", "夸克", "百度", "阿里",
                "UC", "播放", "片头", "片尾", "常显时间", "解码", "直播", "弹幕",
                "字幕", "插件", "嗅探")) {
            return CAT_PLAYBACK;
        }
        if (containsAny(item, "界面", "海报", "首页", "筛选", "分类", "窗口", "标题栏",
                "沉浸式", "中文", "安装程序", "安装向导", "闪烁", "加载更多", "导航",
                "遥控", "设置页")) {
            return CAT_UI;
        }
        if (containsAny(item, "同步", "WebDAV", "局域网", "收藏", "新增", "支持", "引入",
                "升级")) {
            return CAT_FEATURE;
        }
        return CAT_FIX;
    }

    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result holder; `sections` share the lists built as buckets in `summarize`.
     */
    public static final class Summary {
        public final String overview;
        public final List<Section> sections;
        public final int totalItems;

        Summary(String overview, List<Section> sections, int totalItems) {
            this.overview = overview;
            this.sections = sections;
            this.totalItems = totalItems;
        }
    }

    public static final class Section {
        public final String title;
        public final List<String> items;

        Section(String title, List<String> items) {
            this.title = title;
            this.items = items;
        }
    }
}
