/*
 * Holds an on-screen pinyin keyboard's state: committed text, pending lowercase letters in
 * composition, and a mode. A UTF-8 dictionary maps pinyin keys to candidate characters; candidates
 * matches the longest key at the composition's start, and select or space commits one while
 * removing its letters. Switching mode or typing a non-letter flushes pending letters into
 * committed unchanged.
 */
package com.galnelix.marcomovie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PinyinKeyboardModel {
    public enum Mode { PINYIN, LETTERS, NUMBERS }

    public static final class Candidate {
        public final String text, syllable;
        Candidate(String text, String syllable) { this.text = text; this.syllable = syllable; }
    }

    public static final class Snapshot {
        final String committed, composition; final Mode mode;
        Snapshot(String committed, String composition, Mode mode) {
            this.committed = committed; this.composition = composition; this.mode = mode;
        }
    }

    /**
     * Lines starting with '#' or lacking a tab after a non-empty key are skipped; a later
     * duplicate key wins.
     */
    final Map<String, String> dictionary = new HashMap<String, String>();
    String committed = "", composition = "";
    Mode mode = Mode.PINYIN;

    public PinyinKeyboardModel(InputStream input) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) continue;
                int separator = line.indexOf('\t');
                if (separator > 0) dictionary.put(line.substring(0, separator), line.substring(separator + 1));
            }
        }
    }

    public Mode mode() { return mode; }
    public void mode(Mode value) { if (!composition.isEmpty()) { committed += composition; composition = ""; } mode = value; }
    public String committed() { return committed; }
    public String composition() { return composition; }
    public String query() { return (committed + composition).trim(); }
    public Snapshot snapshot() { return new Snapshot(committed, composition, mode); }
    public void restore(Snapshot snapshot) {
        if (snapshot == null) return;
        this.committed = snapshot.committed;
        this.composition = snapshot.composition;
        this.mode = snapshot.mode;
    }
    public void set(String value) { committed = value == null ? "" : value; composition = ""; }
    public void clear() { committed = ""; composition = ""; }

    public void input(String value) {
        // Input pushing the trimmed query past 80 chars is dropped whole; uppercase or mixed input
        // flushes the composition.
        if (query().length() + value.length() > 80) return;
        if (mode == Mode.PINYIN && value.matches("[a-z]+")) composition += value;
        else { if (!composition.isEmpty()) { committed += composition; composition = ""; } committed += value; }
    }

    /**
     * Committed text loses a whole code point, never half a surrogate pair.
     */
    public void backspace() {
        if (!composition.isEmpty()) composition = composition.substring(0, composition.length() - 1);
        else if (!committed.isEmpty()) committed = committed.substring(0, committed.offsetByCodePoints(committed.length(), -1));
    }

    /**
     * Example: composition "nihao" with key "ni" but no longer prefix shrinks to "ni", and each
     * listed character becomes a candidate tagged "ni".
     */
    public List<Candidate> candidates() {
        List<Candidate> result = new ArrayList<Candidate>();
        if (composition.isEmpty() || mode != Mode.PINYIN) return result;
        String match = composition;
        while (!match.isEmpty() && !dictionary.containsKey(match)) match = match.substring(0, match.length() - 1);
        if (match.isEmpty()) return result;
        String chars = dictionary.get(match);
        for (int offset = 0; offset < chars.length();) {
            int codePoint = chars.codePointAt(offset);
            result.add(new Candidate(new String(Character.toChars(codePoint)), match));
            offset += Character.charCount(codePoint);
        }
        return result;
    }

    public void select(Candidate candidate) {
        // A stale candidate whose syllable no longer starts the composition is ignored.
        if (candidate == null || !composition.startsWith(candidate.syllable)) return;
        committed += candidate.text;
        composition = composition.substring(candidate.syllable.length());
    }

    public void space() {
        List<Candidate> candidates = candidates();
        // With no candidate, unmatched letters are flushed and a space added, within the
        // 80-character limit.
        if (!candidates.isEmpty()) select(candidates.get(0)); else input(" ");
    }
}
