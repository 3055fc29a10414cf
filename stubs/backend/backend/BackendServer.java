// Stand-in for the app's REST backend, which can't be had here: an in-memory HTTP server (JDK
// HttpServer, 127.0.0.1, free port) serving the app's ApiService routes under /api/. Accounts come
// from seed.json (SHA-256 hashes; passwords founder123, admin123, alice123, bob123, carol123).
// Refusals are a status with a text/plain message. Reset codes and call pushes are kept for tests.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    private final Store db = new Store();
    private final Routes routes;
    private final HttpServer http;
    private final Gson gson = new Gson();

    private BackendServer() throws IOException {
        db.loadSeed(readSeed());
        routes = new Routes(db, this::baseUrl);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a fresh server (seed state only) on a free loopback port. */
    public static BackendServer start() {
        try {
            BackendServer server = new BackendServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value for the app's "linobot.api.url" setting. */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/"; }

    public void stop() { http.stop(0); }

    /** The last 6-digit code "sent" to this email by forgot-password, or null. */
    public synchronized String resetCodeFor(String email) { return db.resetCodes.get(email.toLowerCase(Locale.ROOT)); }

    /** The pushes the server would have sent to this user, oldest first: keys type, callerId, callerName. */
    public synchronized List<Map<String, String>> pushesFor(String userId) {
        return new ArrayList<>(db.pushes.getOrDefault(userId, List.of()));
    }

    /** The id of the account with this username (null if none). */
    public synchronized String userIdOf(String username) {
        Store.User u = db.byLogin(username);
        return u == null ? null : u.id;
    }

    /** A session token for this account, as a successful login would issue it. */
    public synchronized String tokenFor(String username) { return db.issueToken(db.byLogin(username)); }

    private static JsonObject readSeed() throws IOException {
        return JsonParser.parseString(Files.readString(Path.of("stubs/backend/backend/seed.json"))).getAsJsonObject();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/api/")) throw new Routes.Fail(404, "Route introuvable");
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String userId = auth != null && auth.startsWith("Bearer ") ? db.tokens.get(auth.substring(7)) : null;
                Routes.Req req = new Routes.Req(query, body, ex.getRequestHeaders().getFirst("Content-Type"), userId == null ? null : db.users.get(userId));
                Object reply = routes.dispatch(ex.getRequestMethod(), path.substring(5), req);
                if (reply instanceof Store.Upload file) {
                    type = file.type();
                    out = file.bytes();
                } else {
                    out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            status = e instanceof Routes.Fail f ? f.status : 400;
            type = "text/plain; charset=utf-8";
            out = (e instanceof Routes.Fail ? e.getMessage() : "Requête invalide: " + e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (var os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The named part of a multipart/form-data body (its bytes and Content-Type), or null. */
    static Store.Upload multipartPart(byte[] body, String contentType, String name) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return null;
        String boundary = "--" + b.group(1);
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes match
        int at = s.indexOf("name=\"" + name + "\"");
        if (at < 0) return null;
        int start = s.indexOf("\r\n\r\n", at) + 4, end = s.indexOf("\r\n" + boundary, start);
        Matcher t = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(s.substring(at, start));
        return new Store.Upload(t.find() ? t.group(1) : "application/octet-stream", Arrays.copyOfRange(body, start, end));
    }
}
