/*
 * Downloads a script that is published next to an MD5 file. It first reads the digest at the given
 * URL, then fetches the same URL with ".md5" removed, and returns the text only if the hashes
 * match. Credentials in the URL's user info are removed from both request addresses and sent
 * instead as a Basic Authorization header. Both requests share one 25-second deadline.
 */
package com.galnelix.emby;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

public final class CheckedScript {
    /**
     * Script URL with credentials removed and the original query kept.
     */
    public final String base;
    public final String code;

    private CheckedScript(String code, String base) {
        this.code = code;
        this.base = base;
    }

    /**
     * Tests only the path, case-insensitively, so a query after ".js.md5" still matches; a
     * malformed URL gives false.
     */
    public static boolean matches(String url) {
        try {
            return new URL(url).getPath().toLowerCase(Locale.US).endsWith(".js.md5");
        } catch (Exception ignore) {
            return false;
        }
    }

    public static CheckedScript read(String location) throws Exception {
        URI source = new URI(location);
        // Reads as (neither http nor https) || no host.
        if (!"http".equalsIgnoreCase(source.getScheme()) &&
                !"https".equalsIgnoreCase(source.getScheme()) ||
                source.getHost() == null) {
            throw new IOException("请输入有效的脚本订阅地址");
        }
        String authority = source.getRawAuthority();
        // With no '@', lastIndexOf gives -1 and the whole authority is kept; "u:p@h:8" becomes
        // "h:8".
        int at = authority.lastIndexOf('@');
        String safeAuthority = authority.substring(at + 1);
        String common = source.getScheme() + "://" + safeAuthority;
        String path = source.getRawPath();
        String query = source.getRawQuery() == null ? "" : "?" + source.getRawQuery();
        // Uses the decoded user info, so "u:p" is sent as Basic with the Base64 of "u:p".
        String auth = source.getUserInfo() == null ? null :
                "Basic " + Base64.encodeToString(
                        source.getUserInfo().getBytes("UTF-8"), Base64.NO_WRAP);
        // One deadline covers both fetches; it is checked between reads, while connect and read
        // timeouts bound each blocking call.
        long deadline = System.nanoTime() + 25_000_000_000L;

        // The digest body is capped at 1024 bytes and trimmed so a trailing newline is accepted.
        String expectedMd5 = new String(
                fetch(common + path + query, auth, 1024, deadline), "UTF-8").trim();
        if (!expectedMd5.matches("(?i)[0-9a-f]{32}")) {
            throw new IOException("订阅没有返回有效的 MD5 摘要");
        }
        // Assumes the path ends in ".md5", as matches checks: "/a/s.js.md5" becomes "/a/s.js".
        String scriptPath = path.substring(0, path.length() - 4);
        String base = common + scriptPath + query;
        byte[] bytes = fetch(base, auth, 16 * 1024 * 1024, deadline);
        StringBuilder actual = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            actual.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        // Case-insensitive because the published digest may be uppercase.
        if (!expectedMd5.equalsIgnoreCase(actual.toString())) {
            throw new IOException("脚本校验不一致，请稍后重新导入");
        }
        String code = new String(bytes, "UTF-8");
        // Only scripts that are not CatPaw server bundles are capped at 2 MB.
        if ((!code.contains("catServerFactory") ||
                !code.contains("catDartServerPort")) && bytes.length > 2 * 1024 * 1024) {
            throw new IOException("独立脚本超过 2 MB");
        }
        return new CheckedScript(code, base);
    }

    private static byte[] fetch(
        String location,
        String authorization,
        int limit,
        long deadline
    ) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(location).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("User-Agent", "okhttp/3.15");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("脚本订阅读取失败（HTTP " + status + "）");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked after each chunk arrives, so a stalled read can still wait out the
                    // 10-second read timeout.
                    if (System.nanoTime() >= deadline ||
                            Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("脚本订阅读取超时");
                    }
                    // Checked before writing, so the limit is exact: with limit 1024, 1000 bytes
                    // held plus a 100-byte read throws.
                    if (out.size() + read > limit) {
                        throw new IOException("脚本订阅超过大小限制");
                    }
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
