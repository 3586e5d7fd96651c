package com.galnelix.marcomovie;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * A site on 127.0.0.1 for the tests: the test resources under /folder, with BASE_URL in them
 * replaced by the site's own address, and the pages that dynamic answers (null for none).
 */
final class TestSite {
    final HttpServer server;
    final String base;

    TestSite(String folder, Function<HttpExchange, byte[]> dynamic) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = dynamic.apply(exchange);
            if (body == null) {
                try (InputStream in = TestSite.class.getResourceAsStream("/" + folder + path)) {
                    if (in != null) body = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("BASE_URL", base)
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".json") ? "application/json"
                    : path.endsWith(".js") || path.endsWith(".mjs") || path.endsWith(".py") ? "text/plain; charset=utf-8"
                    : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }
}
