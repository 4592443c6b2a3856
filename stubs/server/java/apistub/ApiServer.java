// Stand-in for the app's own HTTP API server (tests only): serves the app details, the OpenVPN
// files and CA certificates, AUTH, SETLOG and the NALs document from a plain data directory,
// encrypting with the app's own site.ixmetec.dvpn.utils.Crypto.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import site.ixmetec.dvpn.utils.Crypto;

/**
 * Data directory: app.json (the GETAPPDETAILS document, server user/password/ip in plain text),
 * accounts.json (array of {user, pass, user_id, creation_date, ...}) and servers/&lt;serverid&gt;.ovpn
 * and .pem for every server listed in app.json. The files are read again on every request.
 * AUTH reads user and pass from a POST form body only, never from the query.
 */
public class ApiServer {
    public static final String API_PATH = "/api";
    public static final String NALS_PATH = "/nals";
    private static final String ACTION = "action=";
    private static final String[] ACCOUNT_KEYS = {"user_id", "creation_date", "creation_time",
            "first_login_date", "first_login_time", "exp_length_time", "credit", "group_id"};

    /** One SETLOG request: DVCID and the decoded BDTT text. */
    public static final class LogEntry {
        public final String deviceId;
        public final String message;

        LogEntry(String deviceId, String message) {
            this.deviceId = deviceId;
            this.message = message;
        }

        @Override
        public String toString() {
            return deviceId + ": " + message;
        }
    }

    private final File dataDir;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> statics = new CopyOnWriteArrayList<>();
    private final List<LogEntry> logs = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public ApiServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:PORT", no trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getApiUrl() {
        return getBaseUrl() + API_PATH;
    }

    public String getNalsUrl() {
        return getBaseUrl() + NALS_PATH;
    }

    /** The NALs document (also served at NALS_PATH): the value for SharedPreferences "NALs"/"data". */
    public String getNalsJson() {
        try {
            return new JSONObject().put("nal1", Crypto.EncryptThis(getApiUrl()))
                    .put("nal2", Crypto.EncryptThis(getApiUrl()))
                    .put("nalg", Crypto.EncryptThis(getNalsUrl())).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every request in arrival order: "/nals", "/api?action=GETAPPDETAILS", "/missing?action=...". */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The decrypted STATICS value of every GETFILEDETAILS request. */
    public List<String> getStatics() {
        return new ArrayList<>(statics);
    }

    public List<LogEntry> getLogs() {
        return new ArrayList<>(logs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = parseQuery(query);
            Map<String, String> form = "POST".equals(exchange.getRequestMethod())
                    ? parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("+", "%20"))
                    : Map.of();
            String action = params.get("action");
            requests.add(path + (action == null ? "" : "?" + ACTION + action));
            body = path.equals(NALS_PATH) ? getNalsJson()
                    : path.equals(API_PATH) && action != null ? answer(action, params, form) : null;
            if (body == null) {
                status = 404;
                body = "{\"STATUS\":\"NOT_FOUND\"}";
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"STATUS\":\"ERROR\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The response body for an API action, or null for an unknown action. */
    private String answer(String action, Map<String, String> params, Map<String, String> form) throws Exception {
        switch (action) {
            case "GETAPPDETAILS": {
                JSONObject app = new JSONObject(readText("app.json"));
                JSONArray servers = app.getJSONArray("freeservers");
                for (int i = 0; i < servers.length(); i++) {
                    for (String key : new String[]{"serverusername", "serverpassword", "serverip"}) {
                        servers.getJSONObject(i).put(key, Crypto.EncryptThis(servers.getJSONObject(i).getString(key)));
                    }
                }
                return app.toString();
            }
            case "GETFILEDETAILS": {
                String plain = params.get("STATICS") == null ? null : Crypto.DecryptThis(params.get("STATICS"));
                if (plain != null) {
                    statics.add(plain);
                }
                JSONArray servers = new JSONObject(readText("app.json")).getJSONArray("freeservers");
                JSONArray files = new JSONArray();
                for (int i = 0; i < servers.length(); i++) {
                    String id = servers.getJSONObject(i).getString("serverid");
                    files.put(new JSONObject().put("id", id)
                            .put("file", Crypto.EncryptThis(readText("servers/" + id + ".ovpn")))
                            .put("CertFile", Crypto.EncryptThis(readText("servers/" + id + ".pem"))));
                }
                return new JSONObject().put("Files", files).toString();
            }
            case "AUTH": {
                JSONArray accounts = new JSONArray(readText("accounts.json"));
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject account = accounts.getJSONObject(i);
                    if (account.getString("user").equals(form.get("user"))
                            && account.getString("pass").equals(form.get("pass"))) {
                        JSONObject reply = new JSONObject().put("STATUS", "SUCCESS");
                        for (String key : ACCOUNT_KEYS) {
                            reply.put(key, account.getString(key));
                        }
                        return reply.toString();
                    }
                }
                return "{\"STATUS\":\"FAILED\"}";
            }
            case "SETLOG":
                logs.add(new LogEntry(params.get("DVCID"), params.get("BDTT")));
                return "{\"STATUS\":\"SUCCESS\"}";
            default:
                return null;
        }
    }

    private String readText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Splits on '&' then the first '='; values are percent-decoded, '+' stays a '+'. */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            } else if (!pair.isEmpty()) {
                params.put(pair, "");
            }
        }
        return params;
    }
}
