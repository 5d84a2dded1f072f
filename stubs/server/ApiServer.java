// Stand-in for the alarm service's REST API, which can't be had here. It answers only the requests
// the app makes, computing them from data.json (kept in memory; changes are not written back).
// Run: java -cp <gson.jar> stubs/server/ApiServer.java PORT [DATA.json]

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ApiServer {
    private static final int CONFIRMED = 2, DECLINED = 3; // AlarmNotificationStatus numbers
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private static final List<String> ENDPOINTS = List.of("GET User/GetUser", "GET Synchronization/GetAdmList", "GET Alarm/GetAlarmList",
            "GET Alarm/GetAlarmedPersonList", "GET Terminal/GetSisPosList", "POST Alarm/Status", "POST Terminal/RegisterGcmId");
    private static JsonObject data;
    private static byte[] tile;

    /** Answers the request with this HTTP status. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/server/data.json");
        if (args.length < 2 && !Files.exists(file)) {
            file = Path.of(System.getProperty("jdk.launcher.sourcefile", "ApiServer.java")).resolveSibling("data.json");
        }
        data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();

        // The WMS tile: one plain light-green square.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(0xC8E6C9));
        g.fillRect(0, 0, 256, 256);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        tile = png.toByteArray();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + "/ (data: " + file + ")");
    }

    private static synchronized void handle(HttpExchange ex) {
        int code;
        try {
            Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw != null ? raw.split("&") : new String[0]) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            code = "GetMap".equalsIgnoreCase(q.get("REQUEST")) ? send(ex, 200, "image/png", tile) : route(ex, q);
        } catch (Fail f) {
            code = send(ex, f.code, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            code = send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
    }

    private static int route(HttpExchange ex, Map<String, String> q) throws Exception {
        // Paths are matched by their last two segments, whatever API path comes before them.
        String endpoint = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().replaceAll(".*?([^/]+/[^/]+)/?$", "$1");
        if (!ENDPOINTS.contains(endpoint)) {
            throw new Fail(404);
        }
        JsonObject user = authorize(ex.getRequestHeaders().getFirst("JWT"));
        long now = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        switch (endpoint) {
            case "GET User/GetUser": {
                JsonObject u = copy(user, "passwordHash", "gcmId", "notificationConfig");
                JsonObject unit = find("units", "id", user.get("bsisOuId").getAsString());
                u.add("bsisOuName", unit.get("name"));
                u.add("bsisOuLatitude", unit.get("latitude"));
                u.add("bsisOuLongitude", unit.get("longitude"));
                return json(ex, u);
            }
            case "GET Synchronization/GetAdmList": {
                Date after = q.containsKey("lastModified") ? DATE_FORMAT.parse(q.get("lastModified")) : null;
                for (JsonElement adm : data.getAsJsonArray("adm")) {
                    if (after == null || DATE_FORMAT.parse(adm.getAsJsonObject().get("modified").getAsString()).after(after)) {
                        out.add(adm);
                    }
                }
                return json(ex, out);
            }
            case "GET Alarm/GetAlarmList": {
                List<JsonObject> alarms = new ArrayList<>();
                for (JsonElement a : data.getAsJsonArray("alarms")) {
                    if (a.getAsJsonObject().get("ouId").getAsString().equals(q.get("ouId"))) {
                        alarms.add(a.getAsJsonObject());
                    }
                }
                alarms.sort(Comparator.comparingDouble(a -> a.get("acquiredMinutesAgo").getAsDouble()));
                int offset = Math.min(Integer.parseInt(q.getOrDefault("offset", "0")), alarms.size());
                int end = Math.min(offset + Integer.parseInt(q.getOrDefault("count", "" + alarms.size())), alarms.size());
                for (JsonObject a : alarms.subList(offset, end)) {
                    JsonObject o = copy(a, "people", "acquiredMinutesAgo", "validMinutes", "statusBy");
                    long acquired = now - (long) (a.get("acquiredMinutesAgo").getAsDouble() * 60000);
                    o.addProperty("aquired", DATE_FORMAT.format(new Date(acquired)));
                    o.addProperty("modified", DATE_FORMAT.format(new Date(acquired)));
                    o.addProperty("expiration", DATE_FORMAT.format(new Date(acquired + a.get("validMinutes").getAsLong() * 60000)));
                    // The status this caller last reported for the alarm, if any.
                    if (a.has("statusBy") && a.getAsJsonObject("statusBy").has(q.getOrDefault("bsisId", ""))) {
                        o.add("status", a.getAsJsonObject("statusBy").get(q.get("bsisId")));
                    }
                    counters(a).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                    out.add(o);
                }
                return json(ex, out);
            }
            case "GET Alarm/GetAlarmedPersonList": {
                for (JsonElement e : find("alarms", "id", q.get("alarmId")).getAsJsonArray("people")) {
                    JsonObject p = e.getAsJsonObject(), o = copy(p, "driverCatC", "firstAid", "acquiredMinutesAgo", "acquiredAt");
                    if (p.has("acquiredAt") || p.has("acquiredMinutesAgo")) {
                        long at = p.has("acquiredAt") ? p.get("acquiredAt").getAsLong() : now - (long) (p.get("acquiredMinutesAgo").getAsDouble() * 60000);
                        o.addProperty("aquired", DATE_FORMAT.format(new Date(at)));
                    }
                    out.add(o);
                }
                return json(ex, out);
            }
            case "GET Terminal/GetSisPosList": {
                double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
                for (JsonElement e : data.getAsJsonArray("positions")) {
                    JsonObject p = e.getAsJsonObject();
                    if (distance(lat, lon, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble()) <= Double.parseDouble(q.get("distance"))
                            && (!q.containsKey("kind") || p.get("bsisKind").getAsString().equals(q.get("kind")))) {
                        JsonObject o = copy(p, "minutesAgo", "bsisOuId");
                        o.addProperty("gpsTime", DATE_FORMAT.format(new Date(now - (long) (p.get("minutesAgo").getAsDouble() * 60000))));
                        o.add("bsisOuName", find("units", "id", p.get("bsisOuId").getAsString()).get("name"));
                        out.add(o);
                    }
                }
                return json(ex, out);
            }
            case "POST Alarm/Status": {
                JsonObject alarm = find("alarms", "id", q.get("alarmId"));
                int status = Integer.parseInt(q.get("status"));
                if (!alarm.has("statusBy")) {
                    alarm.add("statusBy", new JsonObject());
                }
                alarm.getAsJsonObject("statusBy").addProperty(q.get("bsisId"), status);
                // If the caller is one of the alarm's people, that entry takes the new status.
                for (JsonElement e : alarm.getAsJsonArray("people")) {
                    JsonObject p = e.getAsJsonObject();
                    if (p.get("bsisId").getAsString().equals(q.get("bsisId"))) {
                        p.addProperty("status", status);
                        p.addProperty("acquiredAt", now);
                        if (q.containsKey("latitude") && q.containsKey("longitude")) {
                            p.addProperty("latitude", Double.parseDouble(q.get("latitude")));
                            p.addProperty("longitude", Double.parseDouble(q.get("longitude")));
                        }
                    }
                }
                return json(ex, counters(alarm));
            }
            default: { // POST Terminal/RegisterGcmId
                user.addProperty("gcmId", q.get("gcmId"));
                user.addProperty("notificationConfig", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                return send(ex, 204, null, null);
            }
        }
    }

    /** Checks the JWT header: HS256 signed with the user's password hash, made within 5 minutes of now. */
    private static JsonObject authorize(String jwt) {
        JsonObject user;
        long iat;
        try {
            String[] parts = jwt.split("\\.");
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            user = find("users", "login", payload.get("login").getAsString());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(user.get("passwordHash").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(parts[2]))) {
                throw new Fail(401);
            }
            iat = payload.get("iat").getAsLong();
        } catch (Exception e) {
            throw new Fail(401);
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - iat) > 300) {
            throw new Fail(412);
        }
        return user;
    }

    /** The seven counters from the alarm's people: all alerted, then by status, then roles among the confirmed. */
    private static JsonObject counters(JsonObject alarm) {
        int notified = 0, confirmed = 0, declined = 0, commanders = 0, drivers = 0, driversCatC = 0, firstAid = 0;
        for (JsonElement e : alarm.getAsJsonArray("people")) {
            JsonObject p = e.getAsJsonObject();
            int status = p.has("status") ? p.get("status").getAsInt() : 0;
            notified++;
            declined += status == DECLINED ? 1 : 0;
            if (status == CONFIRMED) {
                confirmed++;
                commanders += flag(p, "commander");
                drivers += flag(p, "driver");
                driversCatC += flag(p, "driverCatC");
                firstAid += flag(p, "firstAid");
            }
        }
        return new Gson().toJsonTree(Map.of("notified", notified, "confirmed", confirmed, "declined", declined, "commanders", commanders,
                "drivers", drivers, "driversCatC", driversCatC, "firstAid", firstAid)).getAsJsonObject();
    }

    private static int flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean() ? 1 : 0;
    }

    /** The entry of the data array whose key has this value (compared as text), else 404. */
    private static JsonObject find(String array, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(array)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        throw new Fail(404);
    }

    private static JsonObject copy(JsonObject o, String... drop) {
        JsonObject out = o.deepCopy();
        for (String key : drop) {
            out.remove(key);
        }
        return out;
    }

    /** Great-circle (haversine) distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    private static int json(HttpExchange ex, JsonElement body) {
        return send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int code, String contentType, byte[] body) {
        try {
            if (contentType != null) {
                ex.getResponseHeaders().set("Content-Type", contentType);
            }
            ex.sendResponseHeaders(code, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
        } catch (Exception e) {
            System.out.println("Sending failed: " + e);
        } finally {
            ex.close();
        }
        return code;
    }
}
