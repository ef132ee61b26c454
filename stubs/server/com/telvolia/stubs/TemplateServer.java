// Stand-in for the template server, which cannot be had here: a small working
// replacement that serves accounts and templates from a JSON data file.
// Not part of the app.
package com.telvolia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class TemplateServer {
    private final HttpServer server;
    private final JsonArray accounts, templates;

    private TemplateServer(int port, JsonObject data) throws IOException {
        accounts = data.has("accounts") ? data.getAsJsonArray("accounts") : new JsonArray();
        templates = data.has("templates") ? data.getAsJsonArray("templates") : new JsonArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static TemplateServer start(int port, Path dataFile) throws IOException {
        return new TemplateServer(port, JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            JsonObject account = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            String path = ex.getRequestURI().getPath();
            if (account == null) {
                send(ex, 401, message("unauthorized"));
            } else if (!"GET".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "GET");
                send(ex, 405, message("method not allowed"));
            } else if (path.equals("/esl/v1/accounts/login")) {
                JsonObject copy = account.deepCopy();
                copy.remove("password");
                send(ex, 200, object("account", copy));
            } else if (path.equals("/esl/v1/templates") || path.equals("/esl/v1/templates/")) {
                templates(ex, query(ex.getRequestURI().getRawQuery()));
            } else {
                send(ex, 404, message("not found"));
            }
        } finally {
            ex.close();
        }
    }

    private void templates(HttpExchange ex, Map<String, String> q) throws IOException {
        int pageSize = number(q.get("pageSize"), 20), no = number(q.get("no"), 1);
        if (pageSize < 1 || no < 1) {
            send(ex, 400, message("bad request"));
            return;
        }
        String panelType = q.get("panelType");
        long skip = (long) (no - 1) * pageSize;
        JsonArray page = new JsonArray();
        int total = 0;
        for (JsonElement t : templates) {
            if (panelType != null && !panelType.equals(string(t.getAsJsonObject(), "value"))) continue;
            if (total >= skip && total < skip + pageSize) page.add(object("content", t));
            total++;
        }
        JsonObject body = object("templates", page);
        body.addProperty("total", total);
        send(ex, 200, body);
    }

    private JsonObject authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        for (JsonElement a : accounts) {
            JsonObject o = a.getAsJsonObject();
            if (colon >= 0 && pair.substring(0, colon).equals(string(o, "username"))
                    && pair.substring(colon + 1).equals(string(o, "password"))) return o;
        }
        return null;
    }

    private static int number(String text, int fallback) {
        try { return text == null ? fallback : Integer.parseInt(text.trim()); }
        catch (NumberFormatException e) { return -1; } // caller turns -1 into 400
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonObject message(String text) { return object("message", new JsonPrimitive(text)); }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        TemplateServer ts = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("template server on http://127.0.0.1:" + ts.port());
    }
}
