/*
 * Generates alternate spellings of sequel and season titles (Arabic digits, Roman numerals,
 * Chinese numerals, 第N季) and runs a bounded multi-term search with them. sequelVariants feeds
 * mergeTerms and run, while canonicalSearchKey folds those same spellings to one comparable key
 * that scoreVideo uses, and rankVideos sorts by that score. run fetches up to three terms through
 * the Fetch callback, filters extra terms with Match, deduplicates by id and stops early once
 * usable results appear. Comic and short-drama results are detected from tag, title and remarks,
 * and they are pushed down unless the query itself asks for them.
 */
package com.galnelix.marcomovie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 续集 / 季度变体生成与受限搜索 */
final class SearchVariants {

    /**
     * The index equals the numeral's value, so slots 0 and 1 are empty and only 2 to 9 are used;
     * the loops over it start at index 2.
     */
    private static final String[] ROMAN = {
        "", "", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"
    };
    /**
     * Indexed the same way as ROMAN, so CN_NUM[3] pairs with ROMAN[3] and the digit 3.
     */
    private static final String[] CN_NUM = {
        "", "", "二", "三", "四", "五", "六", "七", "八", "九"
    };
    /**
     * The base starts and ends with a letter or CJK character and is followed only by one digit 2
     * to 9, e.g. "流浪地球2" gives base "流浪地球" and 2.
     */
    private static final Pattern TRAILING_ARABIC_SEQUEL = Pattern.compile(
        "^([\\u4e00-\\u9fa5A-Za-z][\\u4e00-\\u9fa5A-Za-z\\s·]{0,18}?[\\u4e00-\\u9fa5A-Za-z])\\s*([2-9])\\s*$");
    /**
     * A CJK base, one digit, then an optional separator and a CJK subtitle, e.g. "唐人街探案3：东京".
     */
    private static final Pattern EMBEDDED_ARABIC_SEQUEL = Pattern.compile(
        "^([\\u4e00-\\u9fa5]{2,14})\\s*([2-9])\\s*([：:·\\-—\\s]*[\\u4e00-\\u9fa5]{2,14})$");
    /**
     * Group 3 may be empty, so both "某剧II" and "某剧II：副标题" match; the numeral is case-insensitive.
     */
    private static final Pattern TRAILING_ROMAN_SEQUEL = Pattern.compile(
        "(?i)^([\\u4e00-\\u9fa5]{2,16})\\s*(VIII|VII|III|IX|IV|VI|II|V)\\s*([：:·\\-—\\s]*[\\u4e00-\\u9fa5]{0,14})\\s*$");
    private static final Pattern EXPLICIT_CN_SEASON = Pattern.compile(
        "^([\\u4e00-\\u9fa5A-Za-z]{2,16})\\s*第\\s*([二三四五六七八九2-9])\\s*[季部]\\s*$");
    /** 短漫/漫剧等：标签、标题、备注命中即按短漫处理 */
    private static final Pattern COMIC_OR_DERIVATIVE_PATTERN = Pattern.compile(
        "(短漫|漫剧|动态漫|漫画|有声漫|爽文短剧|女频短剧|男频短剧|解说|速看|一口气看完)");

    /**
     * Each Unicode Roman numeral character is replaced by its ASCII letters; null or empty input
     * gives "".
     */
    static String normalizeUnicodeRoman(String keyword) {
        if (keyword == null || keyword.isEmpty()) return "";
        return keyword
            .replace("\u2167", "VIII")
            .replace("\u2166", "VII")
            .replace("\u2165", "VI")
            .replace("\u2163", "IV")
            .replace("\u2168", "IX")
            .replace("\u2162", "III")
            .replace("\u2161", "II")
            .replace("\u2164", "V");
    }

    /**
     * Returns 2 to 9 for a known numeral and 0 otherwise, including for "I", because index 1 is
     * skipped.
     */
    private static int romanToInt(String roman) {
        if (roman == null) return 0;
        String r = roman.trim().toUpperCase(Locale.ROOT);
        int len = ROMAN.length;
        for (int i = 2; i < len; i++) {
            if (ROMAN[i].equals(r)) return i;
        }
        return 0;
    }

    /**
     * Only the first character is read; a digit 2 to 9 or a Chinese numeral maps to its value, and
     * anything else gives 0.
     */
    private static int cnOrDigitToInt(String token) {
        if (token == null || token.isEmpty()) return 0;
        char c = token.trim().charAt(0);
        if (c >= '2' && c <= '9') return c - '0';
        int len = CN_NUM.length;
        for (int i = 2; i < len; i++) {
            if (CN_NUM[i].charAt(0) == c) return i;
        }
        return 0;
    }

    /**
     * The trimmed keyword comes first, then its normalized form, then the variants from the first
     * pattern that matches, since each match returns. The LinkedHashSet keeps this order and drops
     * repeats. Example: "流浪地球2" yields "流浪地球", "流浪地球II", "流浪地球第二季", "流浪地球二".
     */
    static List<String> sequelVariants(String keyword) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (keyword == null) return Collections.emptyList();
        String k = keyword.trim();
        if (k.isEmpty()) return Collections.emptyList();
        out.add(k);
        String n = normalizeUnicodeRoman(k);
        if (!n.equals(k)) out.add(n);

        Matcher m = TRAILING_ARABIC_SEQUEL.matcher(n);
        if (m.matches()) {
            final String base = m.group(1).trim();
            int num = m.group(2).charAt(0) - '0';
            if (num >= 2 && num <= 9 && !base.matches("(?i).*(?:1080|720|2160|4k)$")) {
                out.add(base + ROMAN[num]);
                out.add(base + "第" + CN_NUM[num] + "季");
                out.add(base + CN_NUM[num]);
            }
            return new ArrayList<>(out);
        }

        m = EMBEDDED_ARABIC_SEQUEL.matcher(n);
        if (m.matches()) {
            final String base = m.group(1).trim();
            int num = m.group(2).charAt(0) - '0';
            // The separator is dropped, so "：东京" becomes "东京" and the variants are "唐人街探案III东京"
            // and "唐人街探案III".
            String rest = m.group(3).trim().replaceFirst("^[：:·\\-—\\s]+", "");
            if (num >= 2 && num <= 9) {
                out.add(base + ROMAN[num] + rest);
                out.add(base + ROMAN[num]);
            }
            return new ArrayList<>(out);
        }

        m = TRAILING_ROMAN_SEQUEL.matcher(n);
        if (m.matches()) {
            final String base = m.group(1).trim();
            int num = romanToInt(m.group(2));
            String rest = m.group(3) == null ? "" : m.group(3).trim().replaceFirst("^[：:·\\-—\\s]+", "");
            if (num >= 2 && num <= 9) {
                // Without a subtitle the numeral also maps to a season form; with one, the
                // subtitle is kept after the digit.
                if (rest.isEmpty()) {
                    out.add(base + num);
                    out.add(base + "第" + CN_NUM[num] + "季");
                } else {
                    out.add(base + num + rest);
                    out.add(base + num);
                }
            }
            return new ArrayList<>(out);
        }

        // E.g. "某剧第二季" adds "某剧2" and "某剧II"; this branch falls through to the final return.
        m = EXPLICIT_CN_SEASON.matcher(n);
        if (m.matches()) {
            final String base = m.group(1).trim();
            int num = cnOrDigitToInt(m.group(2));
            if (num >= 2 && num <= 9) {
                out.add(base + num);
                out.add(base + ROMAN[num]);
            }
        }

        return new ArrayList<>(out);
    }

    /**
     * Sequel variants of the query come first, then the extra terms trimmed, skipping null, blank
     * and duplicate entries.
     */
    static List<String> mergeTerms(String query, List<String> ai) {
        LinkedHashSet<String> out = new LinkedHashSet<>(sequelVariants(query));
        if (ai != null) {
            for (String s : ai) {
                if (s == null) continue;
                s = s.trim();
                if (!s.isEmpty()) out.add(s);
            }
        }
        return new ArrayList<>(out);
    }

    static boolean wantsComicOrShortDrama(String keyword) {
        if (keyword == null || keyword.isEmpty()) return false;
        // "短剧" is checked on its own because the pattern lists only specific short-drama forms.
        return COMIC_OR_DERIVATIVE_PATTERN.matcher(keyword).find()
            || keyword.contains("短剧");
    }

    static boolean isComicOrShortDrama(Cms.Video v) {
        return isComicOrShortDrama(v, "");
    }

    static boolean isComicOrShortDrama(Cms.Video v, String typeHint) {
        if (v == null) return false;
        final String tag = v.tag == null ? "" : v.tag;
        final String title = v.title == null ? "" : v.title;
        final String remarks = v.remarks == null ? "" : v.remarks;
        // Only the tag is also checked for plain "短剧"; the title and remarks are checked against
        // the pattern alone, and the hint only for "短漫" or "漫剧".
        if (COMIC_OR_DERIVATIVE_PATTERN.matcher(tag).find() || tag.contains("短剧")) return true;
        if (COMIC_OR_DERIVATIVE_PATTERN.matcher(title).find()) return true;
        if (COMIC_OR_DERIVATIVE_PATTERN.matcher(remarks).find()) return true;
        if (typeHint != null && !typeHint.isEmpty()
            && (typeHint.contains("短漫") || typeHint.contains("漫剧"))) return true;
        return false;
    }

    /**
     * Folds sequel spellings into one lowercase key without spaces or punctuation, so "流浪地球 II",
     * "流浪地球第二季" and "流浪地球 Season 2" all become "流浪地球2".
     */
    static String canonicalSearchKey(String s) {
        if (s == null) return "";
        String c = normalizeUnicodeRoman(s.trim());
        // Numerals are tried from IX down to II; each must follow a CJK character and not precede
        // a letter, so a numeral inside a Latin word is left alone.
        for (int i = ROMAN.length - 1; i >= 2; i--) {
            c = c.replaceAll("([\\u4e00-\\u9fa5])\\s*" + ROMAN[i] + "(?![A-Za-z])", "$1" + i);
        }
        for (int i = 2; i < CN_NUM.length; i++) {
            c = c.replaceAll("第\\s*" + CN_NUM[i] + "\\s*[季部]", String.valueOf(i));
        }
        c = c.replaceAll("第\\s*([2-9])\\s*[季部]", "$1");
        c = c.replaceAll("(?i)(?<=[\\u4e00-\\u9fa5])\\s*(?:season\\s*0*|s0*)([2-9])(?![0-9A-Za-z])", "$1");
        // First-season markers are removed, so "某剧第一季" and "某剧 S01" compare equal to "某剧".
        c = c.replaceAll("第\\s*[一1]\\s*[季部]", "");
        c = c.replaceAll("(?i)(?<=[\\u4e00-\\u9fa5])\\s*(?:season\\s*0*1|s0*1)(?![0-9A-Za-z])", "");
        c = c.toLowerCase(Locale.ROOT)
            .replaceAll("[\\s·:：\\-—_（）()【】\\[\\]《》〈〉\"“”'’!！?？,，.。/\\\\]", "");
        return c;
    }

    /**
     * A title matching the query key exactly adds 320, a prefix match 240 and a substring match
     * 140, and a plain film or series tag adds 45. A comic result loses 600 unless the query asks
     * for comics. Example: an exact non-comic match tagged "剧集" scores 365, but the same match as
     * a comic scores -280.
     */
    static int scoreVideo(String query, Cms.Video v, String typeHint, boolean isOriginal) {
        if (v == null) return Integer.MIN_VALUE / 2;
        int s = 0;
        if (isOriginal) s += 180;
        String qk = canonicalSearchKey(query);
        String tk = canonicalSearchKey(v.title);
        if (!qk.isEmpty() && !tk.isEmpty()) {
            if (tk.equals(qk)) s += 320;
            else if (tk.startsWith(qk)) s += 240;
            else if (tk.contains(qk)) s += 140;
        }
        String tag = v.tag == null ? "" : v.tag;
        if (tag.contains("动漫") || tag.contains("番") || tag.contains("剧") || tag.contains("影")) {
            if (!isComicOrShortDrama(v, typeHint)) s += 45;
        }
        if (!wantsComicOrShortDrama(query) && isComicOrShortDrama(v, typeHint)) {
            s -= 600;
        }
        return s;
    }

    /**
     * Sorts in descending score, with b compared before a; isOriginal is false here, so only
     * title, tag and comic checks decide the order.
     */
    static void rankVideos(String query, List<Cms.Video> list, String typeHint) {
        if (list == null || list.size() <= 1) return;
        Collections.sort(list, (a, b) -> Integer.compare(
            scoreVideo(query, b, typeHint, false),
            scoreVideo(query, a, typeHint, false)));
    }

    interface Match {
        boolean test(String title);
    }

    interface Fetch {
        List<Cms.Video> get(String term) throws Exception;
    }

    /**
     * terms is walked in order; the error from the last failed fetch is thrown only when no result
     * was collected.
     */
    static List<Cms.Video> run(String original, List<String> terms, Match matchTitle, Fetch fetch) throws Exception {
        Set<String> variants = new LinkedHashSet<>(sequelVariants(original));
        // When the query has sequel variants, the loop continues past comic-only hits to try more
        // specific terms.
        boolean preferSpecific = variants.size() > 1;
        boolean wantsComicDrama = wantsComicOrShortDrama(original);
        List<Cms.Video> results = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Exception lastError = null;
        int tried = 0;
        boolean hasNonComic = false;
        for (String term : terms) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // The counter rises before the fetch, so failed terms also count toward the limit of
            // three.
            if (++tried > 3) break;
            boolean isOriginal = variants.contains(term);
            try {
                List<Cms.Video> videos = fetch.get(term);
                if (videos != null) {
                    for (Cms.Video v : videos) {
                        if (v == null || v.id == null || v.id.isEmpty()) continue;
                        // Results from terms that are not the query or one of its variants must
                        // pass the Match check on the title.
                        if (!term.equalsIgnoreCase(original) && !isOriginal && !matchTitle.test(v.title)) continue;
                        // Comic hits are still kept, but only non-comic ones set hasNonComic,
                        // which lets the loop stop early.
                        if (seen.add(v.id)) {
                            results.add(v);
                            if (!wantsComicDrama && isComicOrShortDrama(v)) {
                                continue;
                            }
                            hasNonComic = true;
                        }
                    }
                }
                if (!results.isEmpty() && hasNonComic) break;
                if (!results.isEmpty() && !preferSpecific) break;
            } catch (SearchCoordinator.VerificationRequiredException e) {
                throw e;
            } catch (InterruptedException e) {
                // The interrupt flag is set again before rethrowing, so callers can still see it.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                lastError = e;
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            }
        }
        if (!results.isEmpty()) {
            rankVideos(original, results, "");
            return results;
        }
        if (lastError != null) throw lastError;
        return Collections.emptyList();
    }
}
