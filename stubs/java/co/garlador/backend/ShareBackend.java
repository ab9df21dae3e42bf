// Stand-in for the game's share server, which the SDK reaches at the API URL given to
// Garlador.init. This plain replacement is an HTTP server on 127.0.0.1 at a port chosen when it
// starts. It keeps in memory the shares, media files and events it is sent, answers with the
// shares asked for, and serves the share behaviors it was given:
//   POST /shares          a share's JSON; kept under its "id" (or "shareId"), answered with it
//   GET  /shares?ids=a,b  a JSON array of the kept shares with those ids
//   PUT  /media/NAME      the bytes of a share's media file
//   POST /events          an event's JSON
//   GET  /behaviors       the behaviors' JSON
package co.garlador.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ShareBackend {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final HttpServer server;
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private String behaviors = "[]";

    public ShareBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String method = exchange.getRequestMethod();
                    byte[] body = read(exchange.getRequestBody());
                    String answer = answer(method, exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), body);
                    send(exchange, answer == null ? 404 : 200, answer == null ? "Not found" : answer);
                } catch (RuntimeException e) {
                    send(exchange, 400, String.valueOf(e));
                }
            }
        });
        server.start();
    }

    private synchronized String answer(String method, String path, String query, byte[] body) {
        if (method.equals("POST") && path.equals("/shares")) {
            JsonObject share = JsonParser.parseString(new String(body, UTF8)).getAsJsonObject();
            shares.put((share.has("id") ? share.get("id") : share.get("shareId")).getAsString(), share);
            return share.toString();
        } else if (method.equals("GET") && path.equals("/shares")) {
            List<JsonElement> found = new ArrayList<>();
            for (String id : (query == null ? "" : query.replaceFirst("^ids=", "")).split(",")) {
                if (shares.containsKey(id)) {
                    found.add(shares.get(id));
                }
            }
            return found.toString();
        } else if (method.equals("PUT") && path.startsWith("/media/")) {
            media.put(path.substring("/media/".length()), body);
            return "{}";
        } else if (method.equals("POST") && path.equals("/events")) {
            events.add(JsonParser.parseString(new String(body, UTF8)).getAsJsonObject().toString());
            return "{}";
        } else if (method.equals("GET") && path.equals("/behaviors")) {
            return behaviors;
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The API URL to give the SDK.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The behaviors' JSON served from now on, as an admin of the game would set them.
     */
    public synchronized void setBehaviors(String json) {
        behaviors = json;
    }

    public synchronized List<String> getShares() {
        List<String> list = new ArrayList<>();
        for (JsonObject share : shares.values()) {
            list.add(share.toString());
        }
        return list;
    }

    public synchronized byte[] getMedia(String name) {
        return media.get(name);
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
