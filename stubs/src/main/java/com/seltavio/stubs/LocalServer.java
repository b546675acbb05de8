// Stands in for the HTTP servers the app calls: the error-report server TrackerLog posts to and the
// recommend/update config server recommend.ConfigFetcher reads. It listens on 127.0.0.1, keeps the
// raw body of every POST as sent (nothing is decoded) and answers every GET with the config it is given.
package com.seltavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LocalServer {
    private final HttpServer server;
    private final List<byte[]> posts = new ArrayList<>();
    private volatile String config = "";

    /** Port 0 takes any free port. */
    public LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = read(exchange.getRequestBody());
                boolean post = "POST".equals(exchange.getRequestMethod());
                byte[] answer = post ? new byte[0] : config.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
                // Kept once answered, so a caller that waits for it has its answer too.
                if (post) {
                    synchronized (posts) {
                        posts.add(body);
                    }
                }
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setConfig(String json) {
        config = json;
    }

    /** The raw bodies posted so far, oldest first. */
    public List<byte[]> getPosts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
