/*
 * Stand-in for the game's backend at https://updates.example/UDS/update_hd.php, which can't be had
 * here: a plain HTTP server on 127.0.0.1 (a free port) that tests and the start launcher run
 * in-process. It speaks what the ad system's Connection and Request speak: JSON POSTs signed with
 * the Content-Hash header (SHA-1 of key + body), answered signed the same way, by the body's "cm":
 * "ss" (the refresh: its clock as Stamp, Refresh, and the keys the run gives under "ss"), "err", "save",
 * "DLC" (the files under the folder's dlc/), "invite", "fp", "pl" and "appsWall" (the list the run
 * gives under "appsWall"). Plain GETs get files from the folder the run gives.
 * In the keys file "$URL" stands for the server's own address, and a string "b64:text" is sent as
 * the Base64 of text.
 */
package example.updates;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    private static final String TAG = "Backend stand-in";

    private final HttpServer server;
    private final String key;
    private final File folder;
    private final String url;
    private final JSONObject keys;
    private long clockOffset = 0;

    private final Map<String, List<JSONObject>> requests = new HashMap<>();
    private final Map<String, JSONObject> saves = new HashMap<>();
    private final Map<String, Set<String>> invites = new HashMap<>();
    private final Map<String, String> progress = new HashMap<>();

    public Backend(String key, File keysFile, File folder) throws IOException {
        this.key = key;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();

        String text = new String(Files.readAllBytes(keysFile.toPath()), StandardCharsets.UTF_8).replace("$URL", url);
        Matcher encoded = Pattern.compile("\"b64:([^\"]*)\"").matcher(text);
        StringBuffer keysText = new StringBuffer();
        while (encoded.find())
            encoded.appendReplacement(keysText, "\"" + Base64.getEncoder().encodeToString(encoded.group(1).getBytes(StandardCharsets.UTF_8)) + "\"");
        encoded.appendTail(keysText);
        try {
            keys = new JSONObject(keysText.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }

        server.createContext("/", this::handle);
        server.start();
        Log.d(TAG, "serving " + folder + " on " + url);
    }

    // The address the client posts to (the setting adsystem.backend.url).
    public String getUrl() {
        return url + "/UDS/update_hd.php";
    }

    public void stop() {
        server.stop(0);
    }

    // The server's clock in seconds, which the "ss" answer gives as Stamp.
    public synchronized long clock() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public synchronized void moveClock(long seconds) {
        clockOffset += seconds;
    }

    // The signed requests it has had with this "cm", oldest first.
    public synchronized List<JSONObject> requests(String cm) {
        List<JSONObject> list = requests.get(cm);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    // The save it keeps for a uid (save, sid, did, t), or null.
    public synchronized JSONObject save(String uid) {
        return saves.get(uid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("GET"))
                sendFile(exchange);
            else
                send(exchange, 200, answer(exchange).toString());
        } catch (Exception e) {
            Log.e(TAG, "request failed: " + e);
            send(exchange, 500, "");
        } finally {
            exchange.close();
        }
    }

    private Object answer(HttpExchange exchange) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!hash(key + body, "SHA-1").equals(exchange.getRequestHeaders().getFirst("Content-Hash"))) {
            Log.w(TAG, "refused a request with a wrong Content-Hash");
            return new JSONObject().put("status", "fail");
        }
        JSONObject request = new JSONObject(body);
        String cm = request.optString("cm");
        Log.d(TAG, "answering \"" + cm + "\"");
        synchronized (this) {
            List<JSONObject> list = requests.get(cm);
            if (list == null)
                requests.put(cm, list = new ArrayList<>());
            list.add(request);
            switch (cm) {
                case "ss": return refresh(request);
                case "save": return saving(request);
                case "DLC": return dlcList();
                case "invite": return invite(request);
                case "fp": return friendsProgress(request.optJSONArray("fbtarget"));
                case "pl": return challengers(request.optString("fbid"));
                case "appsWall": return keys.optJSONArray("appsWall") != null ? keys.optJSONArray("appsWall") : new JSONArray();
                default: return new JSONObject().put("status", "OK");
            }
        }
    }

    private JSONObject refresh(JSONObject request) throws JSONException {
        // a player's progress comes with the refresh, under his id
        if (request.opt("fbid") instanceof String && request.has("progress"))
            progress.put(request.getString("fbid"), request.getString("progress"));
        JSONObject ss = keys.optJSONObject("ss");
        JSONObject answer = ss == null ? new JSONObject() : new JSONObject(ss.toString());
        // the next refresh in seconds, unless the run gives it
        if (!answer.has("Refresh"))
            answer.put("Refresh", 60);
        return answer.put("Stamp", clock());
    }

    // An empty save logs in; a write with an older sid than the kept one is a conflict, unless it asks to overwrite ("conflict").
    private JSONObject saving(JSONObject request) throws Exception {
        String uid = request.getString("uid");
        String save = request.optString("save");
        JSONObject kept = saves.get(uid);
        JSONObject answer = new JSONObject().put("status", "fail");
        if (save.isEmpty() ? kept != null : kept != null && !request.has("conflict") && request.optInt("sid", -1) < kept.getInt("sid"))
            return answer.put("sid", kept.getInt("sid")).put("save", kept.getString("save")).put("did", kept.optString("did")).put("t", kept.getLong("t"));
        answer = new JSONObject().put("status", "OK").put("t", clock());
        if (save.isEmpty())
            return answer.put("sid", 0);
        kept = new JSONObject().put("save", save).put("sid", kept == null ? 1 : kept.getInt("sid") + 1).put("did", request.optString("did")).put("t", clock());
        saves.put(uid, kept);
        return answer.put("sid", kept.getInt("sid"));
    }

    private JSONObject dlcList() throws Exception {
        JSONObject files = new JSONObject();
        Path dlc = new File(folder, "dlc").toPath();
        if (Files.isDirectory(dlc)) {
            try (Stream<Path> paths = Files.walk(dlc)) {
                for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                    byte[] data = Files.readAllBytes(path);
                    files.put(path.getFileName().toString(), new JSONObject()
                            .put("h", hash(data, "MD5"))
                            .put("p", folder.toPath().relativize(path.getParent()).toString())
                            .put("s", (data.length + 999) / 1000));
                }
            }
        }
        JSONObject ss = keys.optJSONObject("ss");
        return new JSONObject().put("dataResponce", 1).put("DLCV", ss == null ? null : ss.opt("DLCV")).put("Files", files);
    }

    private JSONObject invite(JSONObject request) throws JSONException {
        String from = request.getString("fbid");
        JSONArray targets = request.getJSONArray("fbtarget");
        Set<String> invited = invites.get(from);
        if (invited == null)
            invites.put(from, invited = new HashSet<>());
        JSONObject status = new JSONObject();
        for (int i = 0; i < targets.length(); ++i) {
            String target = targets.getString(i);
            // "duplicate": this player invited him before; "invited": another one did
            status.put(target, target.equals(from) ? "self" : !invited.add(target) ? "duplicate" : challengers(target).length() > 1 ? "invited" : "ok");
        }
        return new JSONObject().put("Status", status);
    }

    private JSONObject friendsProgress(JSONArray ids) throws JSONException {
        JSONObject answer = new JSONObject();
        for (int i = 0; ids != null && i < ids.length(); ++i)
            if (progress.containsKey(ids.getString(i)))
                answer.put(ids.getString(i), progress.get(ids.getString(i)));
        return answer;
    }

    // The players who invited this one.
    private JSONArray challengers(String id) {
        JSONArray answer = new JSONArray();
        for (Map.Entry<String, Set<String>> entry : invites.entrySet())
            if (entry.getValue().contains(id))
                answer.put(entry.getKey());
        return answer;
    }

    private void sendFile(HttpExchange exchange) throws IOException {
        Path path = new File(folder, exchange.getRequestURI().getPath()).toPath();
        if (!Files.isRegularFile(path)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(path);
        // a "Range: bytes=N-" request resumes a download
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    private void send(HttpExchange exchange, int code, String answer) throws IOException {
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Content-Hash", hash(key + answer, "SHA-1"));
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String hash(String text, String algorithm) {
        return hash(text.getBytes(StandardCharsets.UTF_8), algorithm);
    }

    private static String hash(byte[] data, String algorithm) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
