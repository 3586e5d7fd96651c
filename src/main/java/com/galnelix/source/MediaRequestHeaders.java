/*
 * Filters request headers for a media fetch so that credential headers go only to a target with
 * the same protocol, host and effective port as the source URL, while other headers are always
 * copied in their original order.
 */
package com.galnelix.source;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Keeps credential headers only when the target shares the source's protocol, host and port. */
public final class MediaRequestHeaders {
    private MediaRequestHeaders() {}

    public static Map<String, String> forTarget(Map<String, String> headers, String sourceUrl, String targetUrl) {
        boolean sameOrigin = false;
        try {
            // An unparsable URL throws before sameOrigin is set, so it stays false and credentials
            // are dropped.
            URL source = new URL(sourceUrl);
            URL target = new URL(targetUrl);
            sameOrigin = source.getProtocol().equalsIgnoreCase(target.getProtocol())
                    && source.getHost().equalsIgnoreCase(target.getHost()) && port(source) == port(target);
        } catch (Exception ignored) {}
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (headers == null) return out;
        for (Map.Entry<String, String> item : headers.entrySet()) {
            // Names are matched case-insensitively, but the original key and value are copied.
            String name = item.getKey().toLowerCase(Locale.US);
            boolean credential = name.equals("authorization") || name.equals("proxy-authorization")
                    || name.equals("cookie") || name.equals("cookie2") || name.equals("x-api-key")
                    || name.equals("x-emby-token") || name.equals("x-plex-token");
            if (sameOrigin || !credential) out.put(item.getKey(), item.getValue());
        }
        return out;
    }

    private static int port(URL url) {
        return url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
    }
}
