// Stand-in for jlibtorrent's Priority (no native libtorrent); values follow libtorrent's 0 (skip) .. 7 (top).
package com.frostwire.jlibtorrent;

import java.util.Arrays;

public enum Priority {
    IGNORE(0), NORMAL(4), SEVEN(7);

    final int value;

    Priority(int value) { this.value = value; }

    public static Priority[] array(Priority value, int size) {
        Priority[] result = new Priority[size];
        Arrays.fill(result, value);
        return result;
    }
}
