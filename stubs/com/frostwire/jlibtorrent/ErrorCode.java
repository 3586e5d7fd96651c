// Stand-in for jlibtorrent's ErrorCode (no native libtorrent).
package com.frostwire.jlibtorrent;

public final class ErrorCode {
    private final int value;
    private final String message;

    ErrorCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int value() { return value; }

    public String message() { return message; }
}
