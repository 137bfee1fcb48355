/*
 * Stand-in for the game's API server: an HTTP server on 127.0.0.1 at a free port that answers
 * POST /api/v4/chat_messages and /api/v4/chat_messages/mark_seen with 200 when the request carries
 * the _evmelia_session cookie that it was given and a channel_id, and with an error status
 * otherwise. It keeps each request it received for the example and the tests to read.
 */
package com.evmelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServerStub {

    /** One request as the server received it. */
    public static class Request {
        public final String endpoint;
        public final Map<String, String> cookies;
        public final String userAgent;
        public final Map<String, String> form;
        public final int status;

        Request(String endpoint, Map<String, String> cookies, String userAgent,
                Map<String, String> form, int status) {
            this.endpoint = endpoint;
            this.cookies = cookies;
            this.userAgent = userAgent;
            this.form = form;
            this.status = status;
        }

        @Override
        public String toString() {
            return "POST " + endpoint + " cookies=" + cookies + " user-agent=" + userAgent
                    + " form=" + form + " -> " + status;
        }
    }

    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private final String session;
    private final HttpServer server;

    public ApiServerStub(String session) throws IOException {
        this.session = session;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v4/chat_messages", this::handle);
        server.start();
    }

    /** The base URL to store as the game does, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        if (!"POST".equals(exchange.getRequestMethod())
                || !(path.equals("/api/v4/chat_messages") || path.equals("/api/v4/chat_messages/mark_seen"))) {
            status = 404;
        } else {
            Map<String, String> cookies = parse(exchange.getRequestHeaders().getFirst("Cookie"), ";\\s*");
            Map<String, String> form = parse(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
            String channelId = form.get("channel_id");
            status = !session.equals(cookies.get("_evmelia_session")) ? 401
                    : channelId == null || channelId.isEmpty() ? 422 : 200;
            received.add(new Request(path.substring(1), cookies,
                    exchange.getRequestHeaders().getFirst("User-Agent"), form, status));
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split(separator)) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
