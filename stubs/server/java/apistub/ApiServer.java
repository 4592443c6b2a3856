// Stand-in for the app's own HTTP API server (tests only): serves the app details, the OpenVPN
// files and CA certificates, AUTH, SETLOG and the NALs document from a plain data directory,
// encrypting with the app's own site.ixmetec.dvpn.utils.Crypto.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import site.ixmetec.dvpn.utils.Crypto;

/**
 * Data directory: app.json (the GETAPPDETAILS document, server user/password/ip in plain text),
 * accounts.json (array of {user, pass, user_id, creation_date, ...}) and servers/&lt;serverid&gt;.ovpn
 * and .pem for every server listed in app.json. The files are read again on every request.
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
        Map<String, Object> nals = new LinkedHashMap<>();
        nals.put("nal1", Crypto.EncryptThis(getApiUrl()));
        nals.put("nal2", Crypto.EncryptThis(getApiUrl()));
        nals.put("nalg", Crypto.EncryptThis(getNalsUrl()));
        return Json.write(nals);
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
            String action = params.get("action");
            requests.add(path + (action == null ? "" : "?" + ACTION + action));
            body = path.equals(NALS_PATH) ? getNalsJson()
                    : path.equals(API_PATH) && action != null ? answer(action, params) : null;
            if (body == null) {
                status = 404;
                body = "{\"STATUS\":\"NOT_FOUND\"}";
            }
        } catch (Exception e) {
            status = 500;
            body = Json.write(Map.of("STATUS", "ERROR", "error", String.valueOf(e)));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The response body for an API action, or null for an unknown action. */
    @SuppressWarnings("unchecked")
    private String answer(String action, Map<String, String> params) throws IOException {
        switch (action) {
            case "GETAPPDETAILS": {
                Map<String, Object> app = (Map<String, Object>) readJson("app.json");
                for (Object s : (List<Object>) app.get("freeservers")) {
                    Map<String, Object> server = (Map<String, Object>) s;
                    for (String key : new String[]{"serverusername", "serverpassword", "serverip"}) {
                        server.put(key, Crypto.EncryptThis(String.valueOf(server.get(key))));
                    }
                }
                return Json.write(app);
            }
            case "GETFILEDETAILS": {
                String plain = params.get("STATICS") == null ? null : Crypto.DecryptThis(params.get("STATICS"));
                if (plain != null) {
                    statics.add(plain);
                }
                Map<String, Object> app = (Map<String, Object>) readJson("app.json");
                List<Object> files = new ArrayList<>();
                for (Object s : (List<Object>) app.get("freeservers")) {
                    String id = String.valueOf(((Map<String, Object>) s).get("serverid"));
                    Map<String, Object> file = new LinkedHashMap<>();
                    file.put("id", id);
                    file.put("file", Crypto.EncryptThis(readText("servers/" + id + ".ovpn")));
                    file.put("CertFile", Crypto.EncryptThis(readText("servers/" + id + ".pem")));
                    files.add(file);
                }
                return Json.write(Map.of("Files", files));
            }
            case "AUTH": {
                for (Object a : (List<Object>) readJson("accounts.json")) {
                    Map<String, Object> account = (Map<String, Object>) a;
                    if (String.valueOf(account.get("user")).equals(params.get("user"))
                            && String.valueOf(account.get("pass")).equals(params.get("pass"))) {
                        Map<String, Object> reply = new LinkedHashMap<>();
                        reply.put("STATUS", "SUCCESS");
                        for (String key : ACCOUNT_KEYS) {
                            if (account.containsKey(key)) {
                                reply.put(key, String.valueOf(account.get(key)));
                            }
                        }
                        return Json.write(reply);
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

    private Object readJson(String name) throws IOException {
        return Json.parse(readText(name));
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
                params.put(pair.substring(0, eq), percentDecode(pair.substring(eq + 1)));
            } else if (!pair.isEmpty()) {
                params.put(pair, "");
            }
        }
        return params;
    }

    static String percentDecode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
                out.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte b) {
        return Character.digit((char) b, 16);
    }

    /** Runs the stub on a free port: java apistub.ApiServer DATA_DIR */
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        server.start();
        System.out.println("API " + server.getApiUrl());
        System.out.println("NALs " + server.getNalsJson());
    }
}
