// Stand-in for the platform's outside web services, for local runs and tests: one HTTP call (request in, reply out).
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request to the stand-in: path parameters, headers, body, and the reply helpers. */
public final class Call {
    static final ObjectMapper JSON = new ObjectMapper();

    /** Thrown by a handler to answer with an error status and a short JSON body {"error": message}. */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final HttpExchange exchange;
    private final Map<String, String> params;
    private byte[] raw;
    private String body;
    int status;

    Call(HttpExchange exchange, Map<String, String> params) {
        this.exchange = exchange;
        this.params = params;
    }

    public String param(String name) {
        return params.get(name);
    }

    public long longParam(String name) {
        try {
            return Long.parseLong(params.get(name));
        } catch (NumberFormatException e) {
            throw new Fail(400, name + " must be a number");
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The value of the named cookie in the Cookie header, or null. */
    public String cookie(String name) {
        String all = header("Cookie");
        if (all == null) return null;
        for (String part : all.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    /** The bearer token of the Authorization header, or null. */
    public String bearer() {
        String auth = header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    /** The request body as bytes (read once). */
    public byte[] bytes() throws IOException {
        if (raw == null) raw = exchange.getRequestBody().readAllBytes();
        return raw;
    }

    public String body() throws IOException {
        if (body == null) body = new String(bytes(), StandardCharsets.UTF_8);
        return body;
    }

    /** The URL-decoded value of a query parameter, or null. */
    public String query(String name) {
        String q = exchange.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    public JsonNode json() throws IOException {
        try {
            return JSON.readTree(body());
        } catch (IOException e) {
            throw new Fail(400, "body is not JSON");
        }
    }

    /** A form body a=b&c=d, values taken as sent (not URL-decoded). */
    public Map<String, String> form() throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], kv[1]);
        }
        return form;
    }

    public void addHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    public void json(int status, Object value) throws IOException {
        send(status, "application/json", JSON.writeValueAsBytes(value));
    }

    public void text(int status, String contentType, String text) throws IOException {
        send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A reply without a body (HEAD, 201 with headers only); a Content-Length header set before is kept for HEAD. */
    public void empty(int status) throws IOException {
        this.status = status;
        exchange.sendResponseHeaders(status, -1);
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        this.status = status;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    /** A JSON object from key, value, key, value... in that order. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
