/*
 * STAND-IN for the RUM back end (the monitoring service the SDK reports to), on this machine
 * (127.0.0.1, a free port). Point the SDK at it with the system property rum.host = url().
 * - POST <any>/rum/config with a JSON body naming project and app_key: 200 {"code":0,"data":<the
 *   config file given>}; 200 {"code":1002,...} (no data) when that file is missing; 400
 *   {"code":1001,...} when project or app_key is missing.
 * - POST <any>/rum/upload, multipart form with project, app_key, data_type and a file part: stored
 *   in `uploads` (fields and file bytes), 200 {"code":0}; a bad upload gets 400 with
 *   {"code":1101,...} (a field missing) or {"code":1102,...} (an empty file).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RumServer {
    /** One stored upload: its form fields, the file part's name and bytes. */
    public static class Upload {
        public final Map<String, String> fields = new HashMap<>();
        public String fileName;
        public byte[] file;
        public String path;
    }

    private final HttpServer server;
    private final File configFile;
    public final List<String> configRequests = Collections.synchronizedList(new ArrayList<String>());
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    public RumServer(File configFile) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (path.endsWith("/rum/config")) {
                JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
                configRequests.add(path + " " + req);
                if (req.optString("project").isEmpty() || req.optString("app_key").isEmpty()) {
                    status = 400;
                    answer.put("code", 1001).put("msg", "project and app_key are required");
                } else if (!configFile.exists()) {
                    answer.put("code", 1002).put("msg", "no config for this project");
                } else {
                    String text = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
                    answer.put("code", 0).put("data", new JSONObject(text));
                }
            } else if (path.endsWith("/rum/upload")) {
                Upload up = parseForm(ex.getRequestHeaders().getFirst("Content-Type"), body);
                up.path = path;
                String missing = null;
                for (String f : new String[]{"project", "app_key", "data_type"}) {
                    if (!up.fields.containsKey(f) || up.fields.get(f).isEmpty()) missing = f;
                }
                if (up.file == null) missing = "file";
                if (missing != null) {
                    status = 400;
                    answer.put("code", 1101).put("msg", "missing " + missing);
                } else if (up.file.length == 0) {
                    status = 400;
                    answer.put("code", 1102).put("msg", "empty file");
                } else {
                    uploads.add(up);
                    answer.put("code", 0);
                }
            } else {
                status = 404;
                answer.put("code", 404).put("msg", "no such path");
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject(Collections.singletonMap("msg", "bad request: " + e));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        in.transferTo(bos);
        return bos.toByteArray();
    }

    /** multipart/form-data: bytes kept one to one through ISO-8859-1. */
    private static Upload parseForm(String contentType, byte[] body) {
        Upload up = new Upload();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) return up;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(bm.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (file.find()) {
                up.fileName = file.group(1);
                up.file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                up.fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return up;
    }
}
