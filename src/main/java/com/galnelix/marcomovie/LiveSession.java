/*
 * Holds one catalog's channels flattened across groups, the current channel index (-1 when unset)
 * and the digits typed for number entry. Channels without streams are dropped, so every kept
 * channel has at least one stream.
 */
package com.galnelix.marcomovie;

import java.util.ArrayList;
import java.util.List;

final class LiveSession {
    final LiveCatalog.Source source;
    final List<LiveCatalog.Channel> channels = new ArrayList<>();
    int index = -1;
    String digits = "";

    LiveSession(LiveCatalog.Source source, LiveCatalog.Catalog catalog) {
        this.source = source;
        for (LiveCatalog.Group group : catalog.groups) {
            for (LiveCatalog.Channel channel : group.channels) {
                if (!channel.streams.isEmpty()) channels.add(channel);
            }
        }
    }

    static LiveSession forChannel(LiveCatalog.Source source, LiveCatalog.Catalog catalog,
        LiveCatalog.Channel channel) {
        if (source == null || catalog == null || channel == null)
            throw new IllegalArgumentException("直播目录已失效");
        LiveSession session = new LiveSession(source, catalog);
        session.index = session.channels.indexOf(channel);
        if (session.index < 0)
            throw new IllegalArgumentException("频道不在当前直播目录中");
        return session;
    }

    /**
     * Wraps around both ends: index 0, delta -1, 5 channels gives ((-1 % 5) + 5) % 5 = 4. With no
     * current index, a negative delta picks the last channel and any other delta the first.
     */
    int step(int delta) {
        if (channels.isEmpty()) return -1;
        if (index < 0) return delta < 0 ? channels.size() - 1 : 0;
        int count = channels.size();
        return ((index + delta) % count + count) % count;
    }

    boolean digit(int value) {
        if (value < 0 || value > 9) return false;
        // Entry is capped at the digit count of the channel total; with 120 channels, a fourth
        // digit starts a new number.
        int width = Integer.toString(Math.max(1, channels.size())).length();
        if (digits.length() >= width) digits = "";
        digits += value;
        return true;
    }

    int selectedNumber() {
        try {
            int number = Integer.parseInt(digits);
            // Converts a 1-based number to a 0-based index; empty digits, zero or numbers past the
            // channel count give -1.
            return number > 0 && number <= channels.size() ? number - 1 : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    void clear() {
        digits = "";
    }
}
