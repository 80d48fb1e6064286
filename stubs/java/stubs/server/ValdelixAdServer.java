/*
 * STAND-IN for the ad server the jp.valdelix SDK talks to (outside this project). Listens at the
 * address src/main/resources/valdelix.properties names (api.base: 127.0.0.1 on this machine) and
 * answers:
 *  - ".../login" with format=json: the session as JSON (a new session id, the udid, and the
 *    advertised apps given to the constructor as "apps"); 400 with a JSON error without a udid;
 *  - ".../login" with rturl: 302 to the (decoded) return URL, as a page login does;
 *  - any other path: an HTML page naming the path and its query (app index, image server pages).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ValdelixAdServer {
    private final HttpServer server;
    private final String base;
    private final Map<String, String> apps;
    /** Requests so far: path and query. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** apps: advertised app id -> package name, listed in every session. */
    public ValdelixAdServer(Map<String, String> apps) throws IOException {
        Properties props = new Properties();
        try (InputStream in = ValdelixAdServer.class.getResourceAsStream("/valdelix.properties")) {
            props.load(in);
        }
        base = props.getProperty("api.base");
        URI uri = URI.create(base);
        this.apps = apps;
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return base + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (path.endsWith("/login") && params.containsKey("rturl")) {
            ex.getResponseHeaders().set("Location", params.get("rturl"));
            send(ex, 302, "text/plain", "");
        } else if (path.endsWith("/login") && !params.containsKey("udid")) {
            send(ex, 400, "application/json", "{\"error\":\"udid missing\"}");
        } else if (path.endsWith("/login")) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String> app : apps.entrySet()) {
                list.append(list.length() == 0 ? "" : ",")
                        .append("{\"id\":\"").append(app.getKey()).append("\",\"package\":\"").append(app.getValue()).append("\"}");
            }
            send(ex, 200, "application/json", "{\"session_id\":\"" + UUID.randomUUID() + "\",\"udid\":\""
                    + params.get("udid") + "\",\"apps\":[" + list + "]}");
        } else {
            send(ex, 200, "text/html", "<html><body><h1>" + path + "</h1><p>" + query + "</p></body></html>");
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
