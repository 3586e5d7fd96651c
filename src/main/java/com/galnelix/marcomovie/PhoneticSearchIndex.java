/*
 * Builds a phonetic index over Chinese text from UTF-8 tab-separated streams, then matches,
 * suggests and expands queries typed as pinyin or initials. The constructor fills a
 * code-point-to-syllable table, a weight-sorted word list bucketed by first spelling letter, and a
 * title cache; titleEntries spells any title through that table. Queries go through normalize and
 * score titles by exact, prefix or substring hits on text, joined spelling or initials, with
 * decode splitting pinyin into dictionary words as a fallback. Learned titles sit in an
 * insertion-ordered map capped at 2,000, and most public methods lock the instance.
 */
package com.galnelix.marcomovie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PhoneticSearchIndex {
    /**
     * Each code point's distinct syllables in first-read order, fed by the readings stream and by
     * single-character word entries.
     */
    final Map<Integer, List<String>> readings = new HashMap<Integer, List<String>>();
    /**
     * Entries keyed by the first letter of their joined spelling, so decode scans only words that
     * can start at a position.
     */
    final Map<Character, List<Entry>> words = new HashMap<Character, List<Entry>>();
    /**
     * All accepted entries, sorted by descending weight after loading so the initials fallback in
     * expand sees heavier words first.
     */
    final List<Entry> entries = new ArrayList<Entry>();
    /**
     * Titles known when construction ends, including learned-stream ones; every session starts
     * from this set.
     */
    private final LinkedHashMap<String, List<Entry>> dictionaryTitles = new LinkedHashMap<String, List<Entry>>();
    /**
     * Insertion order decides eviction once more than 2,000 titles are held.
     */
    final LinkedHashMap<String, List<Entry>> titles = new LinkedHashMap<String, List<Entry>>();
    /**
     * At most 20 titles, most recent first; a lower index earns a larger bonus in expand.
     */
    final List<String> preferred = new ArrayList<String>();
    private boolean learningAllowed = true;
    private PhoneticSearchIndex() {}

    public PhoneticSearchIndex(InputStream readings, InputStream words) throws IOException {
        this(readings, words, null);
    }

    public PhoneticSearchIndex(InputStream readings, InputStream words, InputStream learned)
            throws IOException {
        // Lines need a tab and must not start with '#'; the syllable is stored once per code
        // point.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(readings, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int separator = line.indexOf('\t');
                if (separator < 0 || line.startsWith("#")) continue;
                String syllable = line.substring(0, separator);
                String chars = line.substring(separator + 1);
                // Steps by code point so a supplementary character is one key, not two surrogate
                // halves.
                for (int offset = 0; offset < chars.length();) {
                    int codePoint = chars.codePointAt(offset);
                    List<String> value = this.readings.get(codePoint);
                    if (value == null) {
                        value = new ArrayList<String>();
                        this.readings.put(codePoint, value);
                    }
                    if (!value.contains(syllable)) value.add(syllable);
                    offset += Character.charCount(codePoint);
                }
            }
        }
        // Lines with fewer than three fields or an unparsable weight are dropped silently.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(words, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) continue;
                String[] fields = line.split("\t");
                if (fields.length < 3) continue;
                try {
                    Entry entry = new Entry(fields[0], fields[1], Integer.parseInt(fields[2]));
                    // Empty spellings and texts over 12 chars are left out; a one-code-point word
                    // also adds its joined spelling as a reading.
                    if (!entry.full.isEmpty() && entry.text.length() <= 12) {
                        if (entry.text.codePointCount(0, entry.text.length()) == 1) {
                            int codePoint = entry.text.codePointAt(0);
                            List<String> existing = this.readings.get(codePoint);
                            if (existing == null) {
                                existing = new ArrayList<String>();
                                this.readings.put(codePoint, existing);
                            }
                            if (!existing.contains(entry.full)) existing.add(entry.full);
                        }
                        this.entries.add(entry);
                        char first = entry.full.charAt(0);
                        List<Entry> bucket = this.words.get(first);
                        if (bucket == null) { bucket = new ArrayList<Entry>(); this.words.put(first, bucket); }
                        bucket.add(entry);
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        // Collections.sort is stable, so equal weights keep file order.
        Collections.sort(this.entries, (left, right) -> Integer.compare(right.weight, left.weight));
        if (learned != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(learned, "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String title = line.trim();
                    // learn works here because learningAllowed still holds its initial true.
                    if (!title.isEmpty() && !title.startsWith("#")) learn(title);
                }
            }
        }
        // Taken after learning, so sessions inherit the learned-stream titles too.
        dictionaryTitles.putAll(titles);
    }

    /**
     * The session gets new maps holding the same list objects; its titles start from
     * dictionaryTitles, so titles this instance learned later are not carried over.
     */
    public synchronized PhoneticSearchIndex newSession(boolean learningAllowed) {
        PhoneticSearchIndex session = new PhoneticSearchIndex();
        session.readings.putAll(readings);
        session.words.putAll(words);
        session.entries.addAll(entries);
        session.dictionaryTitles.putAll(dictionaryTitles);
        session.titles.putAll(dictionaryTitles);
        session.learningAllowed = learningAllowed;
        return session;
    }

    /**
     * Takes no lock, so spellings can be computed outside synchronized code and passed to
     * learnPrepared. Skips null, blank or over-100-character titles, keeps at most 400, and
     * returns empty when learning is off.
     */
    PreparedTitles prepareTitles(Collection<String> values) {
        PreparedTitles prepared = new PreparedTitles();
        if (!learningAllowed) return prepared;
        for (String title : values) {
            if (title == null || title.trim().isEmpty() || title.length() > 100) continue;
            prepared.values.put(title, titleEntries(title));
            if (prepared.values.size() >= 400) break;
        }
        return prepared;
    }

    /**
     * Known titles keep their place in eviction order; eviction removes the oldest first,
     * dictionary titles included.
     */
    synchronized void learnPrepared(PreparedTitles prepared) {
        if (!learningAllowed) return;
        for (Map.Entry<String, List<Entry>> item : prepared.values.entrySet()) {
            if (!titles.containsKey(item.getKey())) titles.put(item.getKey(), item.getValue());
        }
        while (titles.size() > 2_000) titles.remove(titles.keySet().iterator().next());
    }

    public synchronized void learn(String text) {
        if (!learningAllowed || text == null || text.trim().isEmpty() || text.length() > 100
                || titles.containsKey(text)) return;
        // A duplicate was rejected above rather than moved to the end.
        titles.put(text, titleEntries(text));
        while (titles.size() > 2_000) titles.remove(titles.keySet().iterator().next());
    }

    /**
     * Spells a title as the cross product of its characters' readings, stopping at 48. Example:
     * readings [a, b] then [c] give "a c" and "b c". A character with no reading, such as a digit,
     * stands for itself.
     */
    private List<Entry> titleEntries(String title) {
        List<String> possible = new ArrayList<String>(); possible.add("");
        // A title made only of stripped characters yields one entry with empty spelling and
        // initials.
        String clean = title.replaceAll("[\\s\\p{Punct}，。！？·《》【】（）]", "").toLowerCase(Locale.ROOT);
        for (int offset = 0; offset < clean.length();) {
            int codePoint = clean.codePointAt(offset);
            offset += Character.charCount(codePoint);
            List<String> values = readings.get(codePoint);
            if (values == null) {
                values = Collections.singletonList(new String(Character.toChars(codePoint)));
            }
            List<String> next = new ArrayList<String>();
            for (String prefix : possible) { for (String value : values) { String combined = prefix.isEmpty() ? value : prefix + " " + value; next.add(combined);
                if (next.size() >= 48) break; } if (next.size() >= 48) break; }
            possible = next;
        }
        List<Entry> result = new ArrayList<Entry>();
        for (String spelling : possible) result.add(new Entry(title, spelling, 1_000_000));
        return result;
    }

    /**
     * An empty normalized query matches any non-null title; titles over 100 chars get only the
     * plain text check.
     */
    public synchronized boolean matches(String title, String query) {
        if (title == null) return false;
        String normalized = normalize(query);
        if (title.toLowerCase(Locale.ROOT).contains(normalized)) return true;
        if (title.length() > 100) return false;
        List<Entry> options = titles.get(title);
        // Uncached spellings are computed on demand and not stored.
        if (options == null) options = titleEntries(title);
        if (options == null) return false;
        for (Entry option : options) if (option.full.contains(normalized) || option.initials.contains(normalized)) return true;
        return false;
    }

    public synchronized void prefer(String text) {
        // Requires a character in U+3400–U+9FFF; the text is learned if new and moved to the
        // front.
        if (!learningAllowed || text == null || !text.matches(".*[\\u3400-\\u9fff].*")) return;
        learn(text);
        preferred.remove(text); preferred.add(0, text); while (preferred.size() > 20) preferred.remove(preferred.size()-1);
    }

    /**
     * Scores each title by its text (exact 12,000, prefix 3,000, substring 500) and by spellings
     * (exact spelling or initials 11,000, spelling prefix 2,000, initials prefix 1,000), keeping
     * the highest, minus title length. Example: query "ni" against a two-character title spelled
     * "ni hao" scores 2,000 − 2 = 1,998. Ties sort alphabetically; at most min(8, limit) return.
     */
    public synchronized List<String> suggestTitles(String request, int limit) {
        String query = normalize(request);
        if (query.isEmpty() || limit <= 0) return Collections.emptyList();
        Map<String, Integer> scores = new HashMap<String, Integer>();
        for (Map.Entry<String, List<Entry>> item : titles.entrySet()) {
            String title = normalize(item.getKey()); int score = 0;
            if (title.equals(query)) score = 12_000;
            else if (title.startsWith(query)) score = 3_000;
            else if (title.contains(query)) score = 500;
            for (Entry entry : item.getValue()) {
                if (entry.full.equals(query) || entry.initials.equals(query)) score = Math.max(score, 11_000);
                else if (entry.full.startsWith(query)) score = Math.max(score, 2_000);
                else if (entry.initials.startsWith(query)) score = Math.max(score, 1_000);
            }
            if (score > 0) scores.put(item.getKey(), score - item.getKey().length());
        }
        List<String> winners = new ArrayList<String>(scores.keySet());
        Collections.sort(winners, (left, right) -> {
            int difference = Integer.compare(scores.get(right), scores.get(left));
            return difference == 0 ? left.compareTo(right) : difference;
        });
        return new ArrayList<String>(winners.subList(0, Math.min(winners.size(), Math.min(8, limit))));
    }

    public synchronized List<String> expand(String request) {
        String query = normalize(request);
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        // A normalized query under two chars or containing anything besides a–z, v and digits
        // yields only the trimmed request.
        if (!query.matches("[a-zv0-9]+") || query.length() < 2) { result.add(request.trim()); return new ArrayList<String>(result); }
        Map<String, Integer> titleScores = new HashMap<String, Integer>();
        for (List<Entry> options : titles.values()) for (Entry entry : options) {
            if (entry.full.startsWith(query) || entry.initials.startsWith(query)) {
                // Exact spelling 12,000, exact initials 11,000, spelling prefix 1,000, initials
                // prefix 500, minus length, plus 1,000 minus preferred index. Example: a
                // three-character prefix match first in preferred scores 1,000 − 3 + 1,000 =
                // 1,997. Each title keeps its best score.
                int score = entry.full.equals(query) ? 12_000 : entry.initials.equals(query) ? 11_000 :
                        entry.full.startsWith(query) ? 1_000 : 500;
                score -= entry.text.length();
                int preferredIndex = preferred.indexOf(entry.text);
                if (preferredIndex >= 0) score += 1_000 - preferredIndex;
                Integer existing = titleScores.get(entry.text);
                titleScores.put(entry.text, Math.max(score, existing == null ? Integer.MIN_VALUE : existing));
            }
        }
        List<String> titleMatches = new ArrayList<String>(titleScores.keySet());
        Collections.sort(titleMatches, (left, right) -> {
            int difference = Integer.compare(titleScores.get(right), titleScores.get(left));
            return difference == 0 ? left.compareTo(right) : difference;
        });
        for (String title : titleMatches) { result.add(title); if (result.size() >= 4) break; }
        // Fallbacks run only with no title match: decoded word paths, then multi-character words
        // whose initials equal the query, two at most.
        if (result.isEmpty()) {
            for (Path path : decode(query)) { result.add(path.text); if (result.size() >= 2) break; }
            if (result.isEmpty() && query.length() >= 2) {
                for (Entry entry : entries) if (entry.text.length() > 1 && entry.initials.equals(query)) {
                    result.add(entry.text); if (result.size() >= 2) break; }
            }
        }
        // The set keeps first insertion, so the request ends the list unless it already appeared.
        result.add(request.trim());
        return new ArrayList<String>(result);
    }

    /**
     * Returns one to three terms: up to two expansions differing from the request ignoring case,
     * then the request.
     */
    public synchronized List<String> searchTerms(String request) {
        String trimmed = request.trim();
        List<String> all = expand(trimmed);
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        for (String term : all) {
            if (term.equalsIgnoreCase(trimmed)) continue;
            result.add(term);
            if (result.size() == 2) break;
        }
        result.add(trimmed);
        return new ArrayList<String>(result);
    }

    // Splits a pinyin string into dictionary words, keeping the three best-scoring paths per position.
    List<Path> decode(String query) {
        // best[i] holds up to three segmentations of the first i characters; only best[0] starts
        // non-empty.
        List<List<Path>> best = new ArrayList<List<Path>>();
        for (int index = 0; index <= query.length(); index++) best.add(new ArrayList<Path>());
        best.get(0).add(new Path("", 0));
        for (int index = 0; index < query.length(); index++) {
            // Unreached positions are skipped, so words start only where a previous one ended.
            if (best.get(index).isEmpty()) continue;
            List<Entry> candidates = words.get(query.charAt(index));
            if (candidates == null) continue;
            for (Entry entry : candidates) {
                if (!query.startsWith(entry.full, index)) continue;
                List<Path> target = best.get(index + entry.full.length());
                for (Path path : new ArrayList<Path>(best.get(index))) {
                    // Adds ln(weight), floored at weight 1, with 12 off for single characters.
                    // Example: one two-character word of weight 1,000 adds about 6.9; two
                    // one-character words of weight 1,000 add about −10.2.
                    target.add(new Path(path.text + entry.text,
                            path.score + Math.log(Math.max(1, entry.weight))
                                    - (entry.text.length() == 1 ? 12 : 0)));
                }
                Collections.sort(target, (left, right) -> Double.compare(right.score, left.score));
                while (target.size() > 3) target.remove(target.size() - 1);
            }
        }
        // Empty when no word chain covers the whole query.
        return best.get(query.length());
    }

    /**
     * Example: "Lü Xing" becomes "lvxing".
     */
    static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replace("ü", "v").replaceAll("[\\s'’-]", "");
    }

    /**
     * Spelling "ni hao" gives full "nihao" and initials "nh"; empty parts from repeated spaces add
     * no initial.
     */
    static final class Entry {
        final String text, full, initials; final int weight;
        Entry(String text, String spelling, int weight) { this.text = text;
            this.full = spelling.replace(" ", "");
            StringBuilder builder = new StringBuilder();
            for (String part : spelling.split(" ")) if (!part.isEmpty()) builder.append(part.charAt(0));
            this.initials = builder.toString(); this.weight = weight; }
    }

    static final class Path { final String text; final double score;
        Path(String text, double score) { this.text = text; this.score = score; } }

    static final class PreparedTitles {
        private final Map<String, List<Entry>> values = new LinkedHashMap<String, List<Entry>>();
    }
}
