/*
 * Tests fill answers before starting the program under test and read requests afterwards. The
 * handler appends to requests under that list's lock and reads answers without one. Every request
 * gets status 200 and a JSON body, "{}" when no answer is set for its path, so an unset path never
 * fails a call.
 */
package com.drarimex.apps;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** In-test HTTP server on a free loopback port: records each request and answers the JSON set for its path. */
class RecordingServer implements AutoCloseable {

    static class Request {
        String method;
        String uri;
        Headers headers;
        String body;
    }

    final List<Request> requests = new ArrayList<>();
    final Map<String, String> answers = new HashMap<>();
    private final HttpServer server;

    RecordingServer() throws IOException {
        // Port 0 lets the system pick a free port, which baseUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                // Reads until read returns -1 at end of stream, so a body longer than one buffer
                // is copied in pieces.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            request.body = new String(body.toByteArray(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(request);
            }
            // Answers are keyed by the path alone, so /api/suppliers/5?x=1 gets the answer set for
            // /api/suppliers/5.
            byte[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    List<Request> requests(String method, String path) {
        synchronized (requests) {
            // uri also holds the query, so everything after "?" is cut off before comparing with
            // path.
            return requests.stream().filter(r -> r.method.equals(method) && r.uri.split("\\?")[0].equals(path)).collect(Collectors.toList());
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
