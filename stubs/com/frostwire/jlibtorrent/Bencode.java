// Stand-in helper: a small bencode reader for the local-folder torrent stand-in (no native libtorrent).
package com.frostwire.jlibtorrent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads one bencoded value; remembers where the top-level "info" value lies so its SHA-1 can be taken. */
final class Bencode {
    private static final int MAX_DEPTH = 64;
    private final byte[] data;
    private int pos;
    private int depth;
    int infoStart = -1;
    int infoEnd = -1;

    Bencode(byte[] data) { this.data = data; }

    Object read() throws IOException {
        if (++depth > MAX_DEPTH) throw new IOException("bencode nested too deeply");
        try {
            int type = peek();
            if (type == 'i') {
                pos++;
                return number('e');
            }
            if (type == 'l') {
                pos++;
                List<Object> list = new ArrayList<>();
                while (peek() != 'e') list.add(read());
                pos++;
                return list;
            }
            if (type == 'd') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<>();
                while (peek() != 'e') {
                    String key = new String(string(), StandardCharsets.ISO_8859_1);
                    int start = pos;
                    Object value = read();
                    if (depth == 1 && key.equals("info")) {
                        infoStart = start;
                        infoEnd = pos;
                    }
                    map.put(key, value);
                }
                pos++;
                return map;
            }
            if (type >= '0' && type <= '9') return string();
            throw new IOException("invalid bencode at " + pos);
        } finally {
            depth--;
        }
    }

    private int peek() throws IOException {
        if (pos >= data.length) throw new IOException("truncated bencode");
        return data[pos];
    }

    private long number(char end) throws IOException {
        int start = pos;
        while (peek() != end) pos++;
        String text = new String(data, start, pos - start, StandardCharsets.US_ASCII);
        pos++;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException invalid) {
            throw new IOException("invalid bencode number: " + text);
        }
    }

    private byte[] string() throws IOException {
        long length = number(':');
        if (length < 0 || length > data.length - pos) throw new IOException("invalid bencode string length");
        byte[] result = Arrays.copyOfRange(data, pos, pos + (int) length);
        pos += (int) length;
        return result;
    }
}
