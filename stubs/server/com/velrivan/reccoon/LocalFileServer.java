/*
 * Stand-in for the model hosts (the fixed https URLs in TranscriptStore and ModelRepository),
 * which cannot be reached here: a small HTTP file server on 127.0.0.1 that serves the files of a
 * folder, where https://HOST/PATH is HOST/PATH. It honours "Range: bytes=N-" with 206, unless told
 * to ignore it, and can cut every body short (a whole response, shorter than the file). route()
 * sends the code's https URLs to it.
 */
package com.velrivan.reccoon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class LocalFileServer implements AutoCloseable {
    /** The port that routed https URLs go to; a property, as test sandboxes load classes anew. */
    private static final String PORT = "reccoon.test.server.port";

    public final File root;
    public volatile boolean ignoreRange;
    /** When not negative, every body ends after this many bytes. */
    public volatile long cutAfter = -1;
    private final HttpServer server;

    public LocalFileServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Sends every https URL opened from now on to this server. */
    public LocalFileServer route() {
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT),
                            "/" + url.getHost() + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyRouted) {
            // The JVM takes one factory; the one set earlier reads the port above.
        }
        return this;
    }

    public File file(String url) {
        return new File(root, url.replaceFirst("^https://", ""));
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range != null && !ignoreRange
                ? Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
        long length = file.length() - from;
        long limit = cutAfter >= 0 ? Math.min(cutAfter, length) : length;
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, limit);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            for (long sent = 0; sent < limit; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, limit - sent));
                if (n < 0) break;
                out.write(buffer, 0, n);
                sent += n;
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
