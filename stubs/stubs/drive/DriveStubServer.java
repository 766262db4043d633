// A small working replacement for the Google Drive v3 server, written from DriveServiceHelper's
// calls: files.list (q, spaces), files.create (folders, and files by resumable upload), files.get
// (metadata or alt=media) and files.delete. It keeps what it is sent in memory, on loopback.
package stubs.drive;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Keeps Drive v3 files in memory: folder creates and finished resumable uploads go through add,
 * listing filters by space and by matches, and GET or DELETE on an id reads or drops a file's
 * metadata and bytes. Unlike Google Drive, it takes any Bearer token, keeps nothing after stop,
 * and answers 404 for anything else.
 */
public class DriveStubServer {
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");
    private static final Pattern EQUALS = Pattern.compile("(\\w+) = '?([^']*)'?");
    private final Gson gson = new Gson();
    private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> uploads = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> contents = new HashMap<>();
    private final HttpServer server;

    private DriveStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts the server on the port (0 for any free one). */
    public static DriveStubServer start(int port) throws IOException {
        return new DriveStubServer(port);
    }

    /** The root URL to give the Drive client, e.g. as the drive.root.url property. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) {
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                int i = pair.indexOf('=');
                query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        byte[] body = read(in);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String id = path.startsWith("/drive/v3/files/") ? path.substring("/drive/v3/files/".length()) : null;

        if (auth == null || !auth.startsWith("Bearer ")) {
            send(ex, 401, null);
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            // All matches come back in one response with no nextPageToken, and the fields
            // parameter is ignored so full stored metadata is sent, whereas Google Drive pages
            // list results and returns only the fields asked for.
            List<String> spaces = Arrays.asList(query.getOrDefault("spaces", "drive").split(","));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> file : files.values()) {
                if (spaces.contains(((List<?>) file.get("spaces")).get(0)) && matches(file, query.get("q"))) found.add(file);
            }
            send(ex, 200, Collections.singletonMap("files", found));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            send(ex, 200, add(metadata(body), new ByteArrayOutputStream()));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            Map<String, Object> file = metadata(body);
            if (!file.containsKey("mimeType")) file.put("mimeType", ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
            uploads.put((String) file.get("id"), file);
            contents.put((String) file.get("id"), new ByteArrayOutputStream());
            ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
                    + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + file.get("id"));
            send(ex, 200, null);
        } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
            ByteArrayOutputStream content = contents.get(query.get("upload_id"));
            content.write(body);
            String total = ex.getRequestHeaders().getFirst("Content-Range").replaceAll(".*/", "");
            if (total.equals("*") || content.size() < Long.parseLong(total)) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (content.size() - 1));
                send(ex, 308, null);
            } else {
                send(ex, 200, add(uploads.remove(query.get("upload_id")), content));
            }
        } else if (id != null && files.containsKey(id) && method.equals("GET")) {
            if ("media".equals(query.get("alt"))) {
                byte[] data = contents.get(id).toByteArray();
                ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                ex.getResponseBody().write(data);
            } else {
                send(ex, 200, files.get(id));
            }
        } else if (id != null && files.containsKey(id) && method.equals("DELETE")) {
            // Only this entry goes; files naming it as parent stay listed, whereas Google Drive
            // also deletes a folder's descendants.
            files.remove(id);
            contents.remove(id);
            send(ex, 204, null);
        } else {
            send(ex, 404, null);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> metadata(byte[] body) throws IOException {
        Map<String, Object> file = new LinkedHashMap<>(gson.fromJson(new String(body, "UTF-8"), Map.class));
        file.put("id", UUID.randomUUID().toString().replace("-", ""));
        if (!file.containsKey("parents")) file.put("parents", Collections.singletonList("root"));
        return file;
    }

    /** Stores a finished file: its creation time, size, and space (that of its parent). */
    private Map<String, Object> add(Map<String, Object> file, ByteArrayOutputStream content) {
        String parent = (String) ((List<?>) file.get("parents")).get(0);
        boolean appData = parent.equals("appDataFolder") || files.containsKey(parent)
                && ((List<?>) files.get(parent).get("spaces")).contains("appDataFolder");
        file.put("spaces", Collections.singletonList(appData ? "appDataFolder" : "drive"));
        file.put("createdTime", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        file.put("trashed", false);
        if (!file.get("mimeType").equals("application/vnd.google-apps.folder")) file.put("size", String.valueOf(content.size()));
        files.put((String) file.get("id"), file);
        contents.put((String) file.get("id"), content);
        return file;
    }

    /** The query terms DriveServiceHelper sends, joined by "and": '<id>' in parents, field = 'value'. */
    private static boolean matches(Map<String, Object> file, String q) {
        // Only the two term forms above are understood; contains, or, not and other operators make
        // the file fail, though Google Drive's query language accepts them.
        if (q == null) return true;
        for (String term : q.split(" and ")) {
            Matcher in = IN_PARENTS.matcher(term.trim());
            Matcher eq = EQUALS.matcher(term.trim());
            if (in.matches() ? !((List<?>) file.get("parents")).contains(in.group(1))
                    : !eq.matches() || !eq.group(2).equals(String.valueOf(file.get(eq.group(1))))) return false;
        }
        return true;
    }

    private void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] data = json == null ? new byte[0] : gson.toJson(json).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
