/*
 * Stand-in for the app's API servers (geo-api, its staging host and the facility API), which
 * can't be had here: see README. It answers on 127.0.0.1:443 over HTTPS from its data file
 * (stubs/api-data.json), stores what it is sent and computes each answer from the request.
 */
package stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private static final String STARTED = "stub.api.started";
    /** How far around a posted point the geofence answer looks for POIs, in metres. */
    private static final double GEOFENCE_SEARCH_RADIUS = 5000;
    /** The area within which the client may keep a geofence answer, in metres. */
    private static final double GEOFENCE_VALID_RADIUS = 500;

    private static final Pattern STATE = Pattern.compile("/v1/notification/state/([^/]+)/([^/]+)/([^/]+)/(on|off|status)");
    private static final Pattern STATE_LIST = Pattern.compile("/v1/notification/state/([^/]+)/list");
    private static final Pattern HISTORY = Pattern.compile("/v1/notification/history/([^/]+)/(-?\\d+)/select");
    private static final Pattern WIFI_AROUND = Pattern.compile("/v1/wifi/all/all/([-0-9.]+)/([-0-9.]+)/(\\d+)/searchwifi");
    private static final Pattern WIFI_GEO_ID = Pattern.compile("/v1/wifi/([^/]+)/searchwifi/geo_id");
    private static final Pattern IMAGE = Pattern.compile("/api/facility/image/([A-Za-z0-9-]+)\\.png");
    /** What the server was sent of one kind for one terminal, for the tests and the start command. */
    private static final Pattern RECEIVED = Pattern.compile("/_stub/received/([a-z]+)/([^/]+)");

    private final JSONObject data;
    /** What clients sent, by kind, then by terminal id. */
    private final Map<String, Map<String, JSONArray>> received = new HashMap<>();
    private final Map<String, JSONObject> notificationStates = new LinkedHashMap<>();

    private ApiServer(JSONObject data) {
        this.data = data;
    }

    /** Starts the server once per JVM (tests and the start command share it). */
    public static synchronized void ensureStarted() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        try {
            String dataFile = System.getProperty("stub.data", "stubs/api-data.json");
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
            new ApiServer(data).start(Integer.getInteger("stub.port", 443));
            System.setProperty(STARTED, "true");
        } catch (Exception e) {
            throw new IllegalStateException("API server stand-in did not start", e);
        }
    }

    private void start(int port) throws Exception {
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-api.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Object answer;
            Matcher image = IMAGE.matcher(path);
            Matcher received = RECEIVED.matcher(path);
            if (received.matches()) {
                synchronized (this) {
                    body = stored(received.group(1), received.group(2)).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (image.matches()) {
                body = placeholderImage(image.group(1));
                type = "image/png";
            } else {
                if (path.startsWith("/api/facility/")) {
                    answer = facilityApi(path, query);
                } else {
                    if (exchange.getRequestHeaders().getFirst("X-GeoonToken") == null) {
                        throw new HttpError(401, "X-GeoonToken missing");
                    }
                    JSONObject json = request.trim().isEmpty() ? new JSONObject() : new JSONObject(request);
                    answer = geoApi(exchange.getRequestMethod(), host, path, json);
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            body = error(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            body = error(e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error(e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object geoApi(String method, String host, String path, JSONObject json) throws Exception {
        // The staging host serves the same API under /behavior/.
        String prefix = path.startsWith("/behavior/") ? "/behavior" : "";
        String p = path.substring(prefix.length());
        requirePost(method, p);
        if (p.equals("/v1/config/android")) {
            return config("https://" + host.replaceFirst(":443$", "") + prefix + "/", json);
        } else if (p.equals("/v1/geolocation")) {
            String tid = json.getString("terminalid");
            JSONArray locations = json.getJSONArray("location");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject l = locations.getJSONObject(i);
                // Each sample needs all three fields; a missing one answers 400.
                l.getDouble("lat");
                l.getDouble("lng");
                l.getDouble("time");
                store("location", tid, l);
            }
            return ok().put("stored", locations.length()).put("total", stored("location", tid).length());
        } else if (p.equals("/v1/geofence")) {
            return geofence(json);
        } else if (p.equals("/v1/profile")) {
            store("profile", json.getString("terminal_id"), json);
            return ok();
        } else if (p.equals("/v1/checkin")) {
            String tid = json.getString("terminal_id");
            if (findFacility(json.getString("group_code"), json.getString("facility_code")) == null) {
                throw new HttpError(404, "no such facility");
            }
            json.getString("ssid"); // required, though it may be empty
            store("checkin", tid, json);
            return ok().put("checkins", stored("checkin", tid).length());
        } else if (p.equals("/v1/devicetoken")) {
            if (json.getString("device_token").isEmpty()) {
                throw new HttpError(400, "device_token empty");
            }
            store("devicetoken", json.getString("terminal_id"), json);
            return ok();
        }
        Matcher m;
        if ((m = STATE.matcher(p)).matches()) {
            String key = m.group(1) + "/" + m.group(2) + "/" + m.group(3);
            if (!m.group(4).equals("status")) {
                notificationStates.put(key, new JSONObject()
                        .put("terminal_id", m.group(1)).put("group_code", m.group(2))
                        .put("facility_code", m.group(3)).put("state", m.group(4).equals("on") ? 1 : 0)
                        .put("update_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                return ok();
            }
            JSONObject state = notificationStates.get(key);
            return state != null ? state : new JSONObject().put("terminal_id", m.group(1)).put("group_code", m.group(2))
                    .put("facility_code", m.group(3)).put("state", 0).put("update_date", "");
        } else if ((m = STATE_LIST.matcher(p)).matches()) {
            JSONArray list = new JSONArray();
            for (JSONObject state : notificationStates.values()) {
                if (state.getString("terminal_id").equals(m.group(1))) {
                    list.put(state);
                }
            }
            return list;
        } else if ((m = HISTORY.matcher(p)).matches()) {
            long since = Long.parseLong(m.group(2));
            JSONArray all = data.getJSONArray("notifications");
            JSONArray list = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject n = all.getJSONObject(i);
                String to = n.getString("terminal_id");
                if (n.getLong("push_id") > since && (to.equals("all") || to.equals(m.group(1)))) {
                    list.put(n);
                }
            }
            return list;
        } else if ((m = WIFI_AROUND.matcher(p)).matches()) {
            json.getString("terminal_id");
            double lat = Double.parseDouble(m.group(1));
            double lng = Double.parseDouble(m.group(2));
            double radius = Double.parseDouble(m.group(3));
            JSONArray list = new JSONArray();
            for (JSONObject wifi : wifiEntries()) {
                if (distance(lat, lng, wifi.getDouble("lat"), wifi.getDouble("lng")) <= radius) {
                    list.put(wifi);
                }
            }
            return list;
        } else if ((m = WIFI_GEO_ID.matcher(p)).matches()) {
            String geoId = URLDecoder.decode(m.group(1), "UTF-8");
            JSONArray list = new JSONArray();
            for (JSONObject wifi : wifiEntries()) {
                if (wifi.getString("geo_id").equals(geoId)) {
                    list.put(wifi);
                }
            }
            return list;
        }
        throw new HttpError(404, "no such endpoint: " + path);
    }

    /** Only the by-geo_id Wi-Fi search is a GET; everything else is posted. */
    private static void requirePost(String method, String path) throws HttpError {
        boolean get = WIFI_GEO_ID.matcher(path).matches();
        if (!method.equals(get ? "GET" : "POST")) {
            throw new HttpError(405, method + " not allowed on " + path);
        }
    }

    private JSONObject config(String base, JSONObject json) throws Exception {
        json.getString("terminalid");
        json.getString("app_id");
        JSONObject api = new JSONObject()
                .put("geolocation", base + "v1/geolocation")
                .put("geofence", base + "v1/geofence")
                .put("profile", base + "v1/profile")
                .put("devicetoken", base + "v1/devicetoken")
                .put("checkin", base + "v1/checkin")
                .put("notification_state", base + "v1/notification/state/")
                .put("notification_history", base + "v1/notification/history/")
                .put("wifi", base + "v1/wifi/");
        return new JSONObject().put("api", api).put("category_master", data.getJSONArray("category_master"));
    }

    /** The POIs around the posted point, and a hash of that answer so the client can keep its copy. */
    private JSONObject geofence(JSONObject json) throws Exception {
        String tid = json.getString("terminalid");
        JSONArray trace = json.getJSONArray("trace");
        for (int i = 0; i < trace.length(); i++) {
            store("trace", tid, new JSONObject().put("geo_id", trace.getString(i)));
        }
        JSONObject location = json.getJSONObject("location");
        double lat = location.getDouble("lat");
        double lng = location.getDouble("lng");
        JSONArray pois = data.getJSONArray("pois");
        JSONArray near = new JSONArray();
        for (int i = 0; i < pois.length(); i++) {
            JSONObject geo = pois.getJSONObject(i).getJSONObject("geo");
            if (distance(lat, lng, geo.getDouble("lat"), geo.getDouble("lng")) <= GEOFENCE_SEARCH_RADIUS) {
                near.put(pois.getJSONObject(i));
            }
        }
        String hash = sha1(near.toString());
        JSONObject valid = new JSONObject().put("hash", hash).put("eq", hash.equals(json.optString("hash")) ? "1" : "0")
                .put("lat", lat).put("lng", lng).put("radius", GEOFENCE_VALID_RADIUS);
        return new JSONObject().put("valid", valid).put("locations", near);
    }

    private JSONObject facilityApi(String path, String query) throws Exception {
        if (query == null || !query.matches("(.*&)?secret_key=[^&]+(&.*)?")) {
            throw new HttpError(403, "secret_key missing");
        }
        if (path.equals("/api/facility/version.php")) {
            return new JSONObject().put("facilityListVersion", sha1(data.getJSONArray("facilities").toString()).substring(0, 12));
        } else if (path.equals("/api/facility/list.php")) {
            JSONArray list = new JSONArray();
            JSONArray facilities = data.getJSONArray("facilities");
            for (int i = 0; i < facilities.length(); i++) {
                JSONObject f = facilities.getJSONObject(i);
                String code = f.getString("section_id") + "-" + f.getString("id");
                JSONObject out = new JSONObject().put("section_id", f.getString("section_id")).put("id", f.getString("id"))
                        .put("lang_default", f.getString("lang_default")).put("lang", f.getJSONObject("lang"));
                JSONArray wifi = f.getJSONArray("wifi");
                for (int n = 1; n <= 5; n++) {
                    out.put("facility_ssid" + n, n <= wifi.length() ? wifi.getJSONObject(n - 1).getString("ssid") : JSONObject.NULL);
                }
                for (int n = 1; n <= 3; n++) {
                    out.put("image" + n + "_file_name", n <= f.getInt("images")
                            ? "https://facility-api.example/api/facility/image/" + code + "-" + n + ".png" : JSONObject.NULL);
                }
                list.put(out);
            }
            return new JSONObject().put("facilityList", list);
        }
        throw new HttpError(404, "no such endpoint: " + path);
    }

    /** One entry for each Wi-Fi network of each facility, as the Wi-Fi search answers them. */
    private List<JSONObject> wifiEntries() throws JSONException {
        List<JSONObject> entries = new ArrayList<>();
        JSONArray facilities = data.getJSONArray("facilities");
        for (int i = 0; i < facilities.length(); i++) {
            JSONObject f = facilities.getJSONObject(i);
            String name = f.getJSONObject("lang").getJSONObject(f.getString("lang_default")).getString("facility_name");
            JSONArray wifi = f.getJSONArray("wifi");
            for (int n = 0; n < wifi.length(); n++) {
                JSONObject w = wifi.getJSONObject(n);
                entries.add(new JSONObject().put("wifi_id", w.getString("wifi_id")).put("ssid", w.getString("ssid"))
                        .put("password", w.getString("password")).put("facility_name", name)
                        .put("splash_url", f.getString("splash_url")).put("group_code", f.getString("section_id"))
                        .put("facility_code", f.getString("id")).put("geo_id", f.getString("geo_id"))
                        .put("lat", f.getDouble("lat")).put("lng", f.getDouble("lng")));
            }
        }
        return entries;
    }

    private JSONObject findFacility(String groupCode, String facilityCode) throws JSONException {
        JSONArray facilities = data.getJSONArray("facilities");
        for (int i = 0; i < facilities.length(); i++) {
            JSONObject f = facilities.getJSONObject(i);
            if (f.getString("section_id").equals(groupCode) && f.getString("id").equals(facilityCode)) {
                return f;
            }
        }
        return null;
    }

    private void store(String kind, String terminalId, JSONObject value) {
        received.computeIfAbsent(kind, k -> new HashMap<>()).computeIfAbsent(terminalId, k -> new JSONArray()).put(value);
    }

    private JSONArray stored(String kind, String terminalId) {
        return received.getOrDefault(kind, new HashMap<>()).getOrDefault(terminalId, new JSONArray());
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "ok");
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(String.valueOf(message)) + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String sha1(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** A solid image whose colour follows its name, so each facility picture tells apart. */
    private static byte[] placeholderImage(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
