// Stand-in for the app's cloud (its servers can't be reached from here): one small HTTP server on
// loopback that issues and checks tokens, keeps each user's messages (unread count), stores the
// posted auth and pairing info, serves the ads configs, the firmware check, the app lists, the web
// pages' home page and script, and the settings/help pages. Start it with
// `mvn -q compile exec:java -Dexec.mainClass=cloud.CloudStandIn` (port 8090, or
// `java -cp target/classes:<gson jar> cloud.CloudStandIn PORT`) and set the app's stage site to the
// url it prints.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every request goes through handle, which runs answer and turns any RuntimeException, such as a
 * body that is not JSON, into a 400 with no body. answer reads the query and body, finds the user
 * from the bearer token, and switches on the exact path to fill either a JSON object or an HTML or
 * script text, then sends it with its status, leaving out the body for HEAD. Tokens map to users
 * in memory only, so nothing lasts past stop. Opening the settings page marks every message read,
 * which brings the unread count that user info reports down to zero. The firmware check compares
 * dotted versions numerically, with a missing part taken as 0: "1.9" against "2.0" gives upgrade
 * true.
 */
public class CloudStandIn {
    /** The newest firmware version of every vendor ("*" for any vendor not listed). */
    private final Map<String, String> firmware = new HashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final JsonArray apps = new JsonArray();
    private final HttpServer server;

    static class User {
        final List<String[]> messages = new ArrayList<>(); // {text, "read" or "unread"}
        final JsonArray pairings = new JsonArray();
        JsonElement authInfo;
    }

    public CloudStandIn(int port) throws IOException {
        firmware.put("*", "2.0");
        apps.add(app("com.example.videos", "Videos", "1.0"));
        apps.add(app("com.example.music", "Music", "1.0"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("cloud stand-in at " + cloud.getUrl());
    }

    private static JsonObject app(String pkg, String name, String version) {
        JsonObject app = new JsonObject();
        app.addProperty("package_name", pkg);
        app.addProperty("app_name", name);
        app.addProperty("version", version);
        app.addProperty("icon_link", "");
        app.addProperty("display_link", "");
        app.addProperty("help_link", "");
        return app;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return q;
    }

    /** A JSON body, or a url-encoded form read into a JSON object. */
    private static JsonElement parseBody(HttpExchange ex, String body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("form-urlencoded")) {
            return JsonParser.parseString(body);
        }
        JsonObject form = new JsonObject();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private User bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? users.get(auth.substring(7)) : null;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (RuntimeException e) { // a body that is not JSON
            ex.sendResponseHeaders(400, -1);
            ex.close();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject json = new JsonObject();
        int status = 200;
        String type = "application/json";
        String text = null;
        User user = bearer(ex);

        switch (path) {
            case "/api/token": {
                String token = UUID.randomUUID().toString();
                User created = new User();
                created.messages.add(new String[] {"Welcome! Your notifications show here.", "unread"});
                users.put(token, created);
                json.addProperty("status", true);
                json.addProperty("ezmira_token", token);
                break;
            }
            case "/api/user/info":
                if (user == null) {
                    status = 401;
                    json.addProperty("status", false);
                } else {
                    json.addProperty("status", true);
                    json.addProperty("unread", user.messages.stream().filter(m -> m[1].equals("unread")).count());
                }
                break;
            case "/api/auth/info": {
                // A post's bearer is the push service's id token; its body carries the app's token.
                // A get (with the app's token as bearer) reads back what was posted.
                JsonElement info = body.isEmpty() ? null : parseBody(ex, body);
                User owner = method.equals("GET") ? user : null;
                if (info != null && info.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : info.getAsJsonObject().entrySet()) {
                        if (e.getValue().isJsonPrimitive() && users.containsKey(e.getValue().getAsString())) {
                            owner = users.get(e.getValue().getAsString());
                        }
                    }
                }
                if (method.equals("POST") && owner != null) {
                    owner.authInfo = info;
                }
                json.addProperty("status", owner != null);
                if (owner != null && method.equals("GET")) {
                    json.add("auth_info", owner.authInfo);
                }
                status = owner != null ? 200 : 401;
                break;
            }
            case "/api/pairing/info":
                if (user == null) {
                    status = 401;
                    json.addProperty("status", false);
                } else if (method.equals("POST")) {
                    JsonElement pairing = parseBody(ex, body);
                    user.pairings.add(pairing);
                    user.messages.add(new String[] {"A receiver was paired: " + pairing, "unread"});
                    json.addProperty("status", true);
                } else {
                    json.addProperty("status", true);
                    json.add("pairings", user.pairings);
                }
                break;
            case "/api/ads/config":
                // Ads wait a week after the first launch; the config enables them everywhere.
                json.addProperty("enabled", true);
                json.addProperty("days", 7);
                break;
            case "/api/ads/unit":
                json.addProperty("advendor", "admob");
                json.addProperty("adunitid", "ca-app-pub-0000000000000000/0000000000");
                json.addProperty("display", 8);
                break;
            case "/api/firmware/check": {
                String version = q.get("firmware_version");
                String latest = firmware.getOrDefault(q.get("ota_vendor"), firmware.get("*"));
                if (version == null) {
                    status = 400;
                } else {
                    json.addProperty("upgrade", compareVersions(version, latest) < 0);
                    json.addProperty("latest_version", latest);
                }
                break;
            }
            case "/api/apps":
            case "/api/apps/dlna":
                json.add("1", apps);
                break;
            case "/":
                status = 302;
                ex.getResponseHeaders().set("Location", "/web/home.html");
                break;
            case "/web/home.html":
                type = "text/html; charset=utf-8";
                text = page("Home", "<p><a href=\"/pages/tutorial.html\">Tutorial</a></p>"
                        + "<p><a href=\"/pages/faq.html\">FAQ</a></p>");
                break;
            case "/web/aiur.js":
                type = "application/javascript";
                // The page script (newer than the app's own): the media detector. A played video is
                // handed to the app (onplay), which asks back for the page's media (getMedia).
                text = "/* AM_JAVASCRIPT_VERSION: 1.0.0; */\n"
                        + "window.AIUR = { start: function () {\n"
                        + "  var videos = Array.prototype.filter.call(document.querySelectorAll('video'),"
                        + " function (v) { return v.currentSrc || v.src; });\n"
                        + "  appBridge.registerHandler('getMedia', function (data, respond) {\n"
                        + "    var srcs = videos.map(function (v) { return v.currentSrc || v.src; });\n"
                        + "    respond(JSON.stringify({ start_index: Math.max(0, srcs.indexOf(JSON.parse(data).src)),"
                        + " playlist: srcs.map(function (src, i) { return { src: src, page: location.href,"
                        + " title: document.title, image: videos[i].poster || '', type: 'video', index: i }; }) }));\n"
                        + "  });\n"
                        + "  videos.forEach(function (v) { if (v.dataset.aiur) return; v.dataset.aiur = '1';"
                        + " v.addEventListener('play', function () {"
                        + " appBridge.callHandler('onplay', { src: v.currentSrc || v.src }); }); });\n"
                        + "} };\n";
                break;
            case "/pages/settings": {
                User owner = users.get(q.getOrDefault("auth_id", ""));
                type = "text/html; charset=utf-8";
                if (owner == null) {
                    status = 401;
                    text = page("Notifications", "<p>Not signed in.</p>");
                } else {
                    StringBuilder list = new StringBuilder("<ul>");
                    for (String[] m : owner.messages) {
                        list.append("<li>").append(m[0].replace("<", "&lt;")).append("</li>");
                        m[1] = "read";
                    }
                    text = page("Notifications", list.append("</ul>").toString());
                }
                break;
            }
            case "/pages/tutorial.html":
            case "/pages/faq.html":
            case "/pages/chromecast-mirror.html":
            case "/pages/analytics.html": {
                String name = path.substring(7, path.length() - 5);
                type = "text/html; charset=utf-8";
                text = page(name.substring(0, 1).toUpperCase() + name.substring(1).replace('-', ' '),
                        "<p>This page explains " + name.replace('-', ' ') + ".</p>");
                break;
            }
            default:
                status = 404;
                json.addProperty("status", false);
        }
        byte[] out = (text != null ? text : json.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = method.equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) {
                os.write(out);
            }
        }
    }
}
