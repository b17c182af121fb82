/*
 * Runs a JDK HttpServer on a free loopback port with one handler for every path. The handler looks
 * the path up in files: a hit is served, from the Range offset when ranges is on; a miss turns the
 * path's digits into the status code. In truncated mode the body is streamed chunked and the
 * exchange is aborted. Tests fill files, flip the flags, build addresses with url, and close it
 * through try-with-resources.
 */
package com.obvovel.gcs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server for the tests: serves the bytes put under a path (from the offset of a
 * "Range: bytes=N-" request, with 206, unless ranges is off); any other path "/NNN" answers with status NNN.
 */
public final class TestServer implements AutoCloseable {
    /**
     * Concurrent because the test thread fills it while server threads read it.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Header of the latest request, or null when it sent none; each request overwrites it.
     */
    volatile String lastRange;
    volatile boolean ranges = true;
    /** Set: a file's answer is sent in chunks and broken off after its bytes, so the read fails. */
    volatile boolean truncated;
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            // With no file under the path, "/504" gives status 504 and an empty body.
            int status = body == null ? Integer.parseInt(path.substring(1)) : 200;
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            if (body != null && lastRange != null && ranges) {
                // Dropping every non-digit turns "bytes=5000-" into 5000. For the 20000-byte pack
                // this sends the last 15000 bytes with status 206.
                body = Arrays.copyOfRange(body, Integer.parseInt(lastRange.replaceAll("\\D", "")), body.length);
                status = 206;
            }
            if (body == null) body = new byte[0];
            // For HttpServer a length of -1 means no body and 0 means chunked; any other value is
            // the exact body length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : truncated ? 0 : body.length);
            if (truncated) {
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
                // The exception leaves the handler before the body stream is closed, so the
                // chunked answer never gets its closing chunk.
                throw new IOException("broken off");
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Zero delay: exchanges still in progress are not waited for.
        server.stop(0);
    }
}
