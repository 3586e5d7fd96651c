// Stand-in for jlibtorrent's SettingsPack (no native libtorrent): keeps the values; the local session reads what it can honour.
package com.frostwire.jlibtorrent;

import java.util.HashMap;
import java.util.Map;

public final class SettingsPack {
    private final Map<Integer, Integer> integers = new HashMap<>();
    private final Map<Integer, Boolean> booleans = new HashMap<>();
    /**
     * These four values and every boolean setting are kept but never read, so they change nothing
     * here, whereas jlibtorrent writes them into the libtorrent settings.
     */
    private int connectionsLimit = 200;
    private int activeDownloads = 3;
    private int activeSeeds = 5;
    private int uploadRateLimit;

    public SettingsPack() {}

    public SettingsPack connectionsLimit(int value) { connectionsLimit = value; return this; }

    public SettingsPack activeDownloads(int value) { activeDownloads = value; return this; }

    public SettingsPack activeSeeds(int value) { activeSeeds = value; return this; }

    public SettingsPack uploadRateLimit(int value) { uploadRateLimit = value; return this; }

    public SettingsPack setBoolean(int name, boolean value) { booleans.put(name, value); return this; }

    public SettingsPack setInteger(int name, int value) { integers.put(name, value); return this; }

    int integer(int name, int fallback) {
        Integer value = integers.get(name);
        return value != null ? value : fallback;
    }
}
