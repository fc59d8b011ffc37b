// Stands in for the app's back office, which can't be had: the settings array, element data,
// images and KML files, elements by id, comments, access requests, the REST records under
// RainbowAPI.API_BASE_URL (base URL + "/api") and the stats endpoints. It serves what lies in its
// data folder (text files with {{BASE}} replaced by its own base URL) and stores what the app sends
// (in memory, or in a folder given at start), answering later requests from what it stored.
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackOffice {

    public static final int DEFAULT_PORT = 8765;
    public static final String API_PATH = "/api";

    private final HttpServer server;
    private final File data;
    private final File store;
    private final JSONObject state;
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

    /** port 0 takes a free port; store null keeps what the app sends in memory only. */
    public BackOffice(int port, File data, File store) throws IOException, JSONException {
        this.data = data;
        this.store = store;
        File saved = store == null ? null : new File(store, "state.json");
        state = saved != null && saved.isFile() ? new JSONObject(text(Files.readAllBytes(saved.toPath()))) : new JSONObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backoffice"); t.setDaemon(true); return t; }));
    }

    public BackOffice start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    public String getBaseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** args: [port] [data folder] [store folder] */
    public static void main(String[] args) throws Exception {
        BackOffice b = new BackOffice(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                new File(args.length > 1 ? args[1] : "stubs/backoffice/data"), args.length > 2 ? new File(args[2]) : null).start();
        System.out.println("Back office on " + b.getBaseUrl() + " (REST: " + b.getBaseUrl() + API_PATH + ")");
        Thread.sleep(Long.MAX_VALUE);
    }

    // ---------------------------------------------------------------- dispatch

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (path.startsWith(API_PATH + "/")) r = rest(method, path.substring(API_PATH.length() + 1).split("/"), body, ex.getRequestHeaders().getFirst("Content-Type"));
                else if (path.equals("/push.php") || path.equals("/elements")) r = elementById(q.get("elemID"));
                else if (path.equals("/requestcode.php")) r = accessRequest(q);
                else if (path.equals("/comments.php")) r = method.equals("POST") ? addComment(q.get("elemID"), q.get("userId"), form(text(body)).get("POST_COMMENT_TEXT")) : comments(q.get("elemID"));
                else if (path.startsWith("/stats/")) r = stats(path.substring(7), q);
                else r = file(path);
            }
        } catch (Exception e) {
            r = new Reply(500, "application/json; charset=utf-8", ("{\"error\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(r.body);
        out.close();
    }

    // ---------------------------------------------------------------- data folder

    private Reply file(String path) throws Exception {
        byte[] bytes = uploads.get(path);
        File f = new File(store != null && path.startsWith("/uploads/") ? store : data, path);
        if (f.isDirectory()) f = new File(f, "index.html");
        if (!f.isFile()) f = new File(data, path.replaceAll("-x[0-9]+-y[0-9]+", "")); // sized image names
        if (path.contains("..") || bytes == null && !f.isFile()) return json(404, new JSONObject().put("error", "Fichier introuvable : " + path));
        if (bytes == null) bytes = Files.readAllBytes(f.toPath());
        String name = f.getName().toLowerCase();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".kmz") ? "application/vnd.google-earth.kmz"
                : name.endsWith(".kml") ? "application/vnd.google-earth.kml+xml; charset=utf-8" : name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        if (type.contains("charset")) bytes = text(bytes).replace("{{BASE}}", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
        return new Reply(200, type, bytes);
    }

    private Object dataJson(String name) throws Exception {
        File f = new File(data, name);
        if (!f.isFile()) return null;
        String t = text(Files.readAllBytes(f.toPath())).replace("{{BASE}}", getBaseUrl()).trim();
        return t.startsWith("[") ? new JSONArray(t) : new JSONObject(t);
    }

    /** Looks through every element JSON of the data folder for the element with this id. */
    private JSONObject findElement(String id, File dir) throws Exception {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            JSONObject found = null;
            if (files[i].isDirectory()) found = findElement(id, files[i]);
            else if (files[i].getName().endsWith(".json") && !dir.equals(data))
                found = findIn(dataJson(data.toURI().relativize(files[i].toURI()).getPath()), id);
            if (found != null) return found;
        }
        return null;
    }

    private static JSONObject findIn(Object o, String id) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            if (j.has("type") && id.equals(j.optString("id", null))) return j;
            for (java.util.Iterator<String> k = j.keys(); k.hasNext(); ) {
                JSONObject found = findIn(j.opt(k.next()), id);
                if (found != null) return found;
            }
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                JSONObject found = findIn(((JSONArray) o).opt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Reply elementById(String id) throws Exception {
        JSONObject element = id == null ? null : findElement(id, data);
        if (element == null) return json(404, new JSONObject().put("status", "ERROR").put("error_msg", "Élément introuvable : " + id));
        return json(200, new JSONObject().put("status", "OK").put("value", element));
    }

    // ---------------------------------------------------------------- what the app sends

    private JSONObject table(String name) throws JSONException {
        JSONObject t = state.optJSONObject(name);
        if (t == null) state.put(name, t = new JSONObject());
        return t;
    }

    private int nextId() throws JSONException {
        int id = state.optInt("nextId", 1);
        state.put("nextId", id + 1);
        return id;
    }

    private void save() throws Exception {
        if (store != null) {
            store.mkdirs();
            // Written beside, then moved, so a reader never sees a half-written state
            File written = new File(store, "state.json.new");
            Files.write(written.toPath(), state.toString(2).getBytes(StandardCharsets.UTF_8));
            Files.move(written.toPath(), new File(store, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private Reply accessRequest(Map<String, String> q) throws Exception {
        if (q.get("email") == null || q.get("email").isEmpty()) return json(400, new JSONObject().put("error", "Adresse e-mail manquante"));
        int id = nextId();
        table("requests").put(String.valueOf(id), new JSONObject().put("email", q.get("email")).put("message", q.get("message"))
                .put("token", q.get("token")).put("date", System.currentTimeMillis() / 1000));
        save();
        return json(200, new JSONObject().put("status", "OK").put("value", String.valueOf(id)));
    }

    private Reply comments(String elemID) throws Exception {
        JSONArray list = new JSONArray();
        Object seeded = dataJson("comments.json");
        JSONArray given = seeded instanceof JSONObject ? ((JSONObject) seeded).optJSONArray(String.valueOf(elemID)) : null;
        JSONArray stored = table("comments").optJSONArray(String.valueOf(elemID));
        for (int i = 0; given != null && i < given.length(); i++) list.put(given.get(i));
        for (int i = 0; stored != null && i < stored.length(); i++) list.put(stored.get(i));
        return json(200, new JSONObject().put("status", "OK").put("value", list));
    }

    private Reply addComment(String elemID, String userId, String text) throws Exception {
        if (elemID == null || findElement(elemID, data) == null) return json(404, new JSONObject().put("status", "ERROR").put("error_msg", "Élément introuvable : " + elemID));
        if (text == null || text.trim().isEmpty()) return json(200, new JSONObject().put("status", "ERROR").put("error_msg", "Commentaire vide"));
        JSONObject user = table("users").optJSONObject(String.valueOf(userId));
        String pseudo = user != null && !user.optString("firstname").isEmpty() ? user.optString("firstname") : "Utilisateur " + userId;
        int id = nextId();
        JSONArray list = table("comments").optJSONArray(elemID);
        if (list == null) table("comments").put(elemID, list = new JSONArray());
        list.put(new JSONObject().put("id", id).put("date", System.currentTimeMillis() / 1000).put("texte", text)
                .put("utilisateur", String.valueOf(userId)).put("pseudo", pseudo).put("type", 0));
        save();
        return json(200, new JSONObject().put("status", "OK").put("value", String.valueOf(id)));
    }

    private Reply stats(String file, Map<String, String> q) throws Exception {
        if (!file.equals("ApplicationManagement.php") && !file.equals("UtilisateurManagement.php") && !file.equals("SessionManagement.php"))
            return json(404, new JSONObject().put("error_msg", "Service inconnu : " + file));
        int id = nextId(); // new user id (newUser), session id (addSession), or the id of the recorded event
        table("stats").put(String.valueOf(id), new JSONObject(q).put("file", file).put("date", System.currentTimeMillis() / 1000));
        save();
        return json(200, new JSONObject().put("statut", "OK").put("value", id));
    }

    /** /users, /pushs, /locations, /elements: {"user": {...}} in and out. */
    private Reply rest(String method, String[] p, byte[] body, String contentType) throws Exception {
        if (!p[0].matches("users|pushs|locations|elements")) return json(404, new JSONObject().put("error", "Ressource inconnue : " + p[0]));
        String type = p[0].substring(0, p[0].length() - 1);
        JSONObject records = table(p[0]);
        if (p.length == 1 && method.equals("POST")) {
            JSONObject record = new JSONObject(text(body)).getJSONObject(type);
            JSONObject known = type.equals("user") ? userWithEmail(record.optString("email")) : null;
            if (known == null) {
                record.put("id", nextId());
                if (type.equals("user")) record.put("status", 1).remove("password"); // waits for approval
                records.put(record.getString("id"), known = record);
            }
            return wrap(type, known);
        }
        JSONObject record = p.length > 1 ? records.optJSONObject(p[1]) : null;
        if (record == null) return json(404, new JSONObject().put("error", "Introuvable : /" + p[0] + (p.length > 1 ? "/" + p[1] : "")));
        if (p.length == 2 && method.equals("GET")) return wrap(type, record);
        if (p.length == 2 && method.equals("PUT")) {
            JSONObject sent = new JSONObject(text(body)).getJSONObject(type);
            for (java.util.Iterator<String> k = sent.keys(); k.hasNext(); ) {
                String key = k.next();
                if (!key.matches("id|status|password")) record.put(key, sent.get(key)); // these the back office decides
            }
            return wrap(type, record);
        }
        if (p.length == 2 && method.equals("DELETE")) {
            records.remove(p[1]);
            save();
            return json(200, new JSONObject());
        }
        if (p.length == 3 && type.equals("user") && p[2].equals("resetPassword") && method.equals("PUT")) {
            if (record.optInt("status") == 2) { // an accepted user gets a new password by mail (kept in "mails")
                String password = new BigInteger(40, new SecureRandom()).toString(36);
                record.put("password", md5(password));
                table("mails").put(String.valueOf(nextId()), new JSONObject().put("to", record.optString("email")).put("text", "Votre nouveau mot de passe : " + password));
                System.out.println("Back office: new password for " + record.optString("email") + ": " + password);
            }
            return wrap(type, record);
        }
        if (p.length == 4 && type.equals("element") && p[2].equals("uploads") && p[3].equals("file") && method.equals("POST")) {
            String name = upload(body, contentType, "/uploads/" + p[1] + "/");
            if (name == null) return json(400, new JSONObject().put("error", "Partie « file » manquante"));
            record.put("icon", getBaseUrl() + name);
            return wrap(type, record);
        }
        return json(405, new JSONObject().put("error", method + " non pris en charge"));
    }

    private JSONObject userWithEmail(String email) throws JSONException {
        JSONObject users = table("users");
        for (java.util.Iterator<String> k = users.keys(); k.hasNext(); ) {
            JSONObject u = users.getJSONObject(k.next());
            if (!email.isEmpty() && u.optString("email").equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    /** Applies the data folder's approvals.json ([{"email":…,"password":…}]) to a waiting user. */
    private void approve(JSONObject user) throws Exception {
        Object approvals = dataJson("approvals.json");
        for (int i = 0; user.optInt("status") == 1 && approvals instanceof JSONArray && i < ((JSONArray) approvals).length(); i++) {
            JSONObject a = ((JSONArray) approvals).getJSONObject(i);
            if (a.optString("email").equalsIgnoreCase(user.optString("email")))
                user.put("status", 2).put("password", md5(a.getString("password")));
        }
    }

    private Reply wrap(String type, JSONObject record) throws Exception {
        if (type.equals("user")) approve(record);
        save();
        return json(200, new JSONObject().put(type, record));
    }

    /** Stores the multipart part named "file"; returns its path, or null when there is none. */
    private String upload(byte[] body, String contentType, String folder) throws Exception {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return null;
        byte[] boundary = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, boundary, 0); start >= 0; ) {
            int next = indexOf(body, boundary, start + boundary.length);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("name=\"file\"") && file.find()) {
                byte[] content = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                String path = folder + new File(file.group(1)).getName().replaceAll("[^A-Za-z0-9._-]", "_");
                uploads.put(path, content);
                if (store != null) {
                    new File(store, folder).mkdirs();
                    Files.write(new File(store, path).toPath(), content);
                }
                return path;
            }
            start = next;
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static Reply json(int status, JSONObject o) {
        return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String text(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
