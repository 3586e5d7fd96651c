/*
 * Tracks one IME editing session over a PinyinKeyboardModel. open takes the model's snapshot and
 * query as a baseline. update mirrors the editor's text, composing span and caret, and writes text
 * into the model only once no composition is pending and the content changed. close restores the
 * baseline when the content never changed. It keeps the session with a fresh baseline when the
 * caret is not at the end, and clears it otherwise.
 */
package com.galnelix.marcomovie;

final class TvSearchImeState {
    PinyinKeyboardModel.Snapshot before; String text; int start = -1; int end = -1; int selection;
    boolean changed; boolean contentChanged;

    void open(PinyinKeyboardModel model) {
        // A stale baseline is dropped when the keyboard changed elsewhere and no composition is
        // pending.
        if (before != null && !composing()
                && !sameKeyboard(before, model.snapshot())) {
            clear();
        }
        if (before != null) return;
        before = model.snapshot(); text = model.query(); selection = text.length();
    }

    /**
     * A composing span counts only when it is non-empty and lies inside text; start 2 with end 2
     * does not count.
     */
    boolean composing() { return start >= 0 && end > start && end <= text.length(); }

    void update(String value, int s, int e, int cursor, PinyinKeyboardModel model) {
        if (before == null) open(model);
        int caret = Math.max(0, Math.min(value.length(), cursor));
        boolean old = composing();
        if (!value.equals(text)) contentChanged = true;
        if (!value.equals(text) || start != s || end != e || selection != caret) {
            changed = true;
        }
        text = value; start = s; end = e; selection = caret;
        // When a composition ends, the content counts as changed even if the text is unchanged, so
        // the finished text is written to the model.
        if (old && !composing()) contentChanged = true;
        if (!composing() && contentChanged) model.set(value);
    }

    void close(PinyinKeyboardModel model) {
        if (before == null || composing()) return;
        if (!contentChanged) model.restore(before);
        // With the caret before the end, a new baseline is taken and the session stays open.
        if (selection != text.length()) {
            before = model.snapshot(); contentChanged = false; changed = false;
        } else {
            clear();
        }
    }

    static boolean sameKeyboard(PinyinKeyboardModel.Snapshot left,
            PinyinKeyboardModel.Snapshot right) {
        return left != null && right != null && left.mode == right.mode
                && left.committed.equals(right.committed)
                && left.composition.equals(right.composition);
    }

    boolean keyboardChanged(PinyinKeyboardModel model) {
        return !sameKeyboard(before, model.snapshot());
    }

    void commit(PinyinKeyboardModel model) {
        if (text != null) model.set(text);
        clear();
    }

    void clear() {
        before = null;
        text = null;
        start = end = -1;
        selection = 0;
        contentChanged = changed = false;
    }

    TvSearchImeState copy() {
        TvSearchImeState copy = new TvSearchImeState();
        copy.before = before;
        copy.text = text;
        copy.start = start;
        copy.end = end;
        copy.selection = selection;
        copy.changed = changed;
        copy.contentChanged = contentChanged;
        return copy;
    }
}
