/*
 * Serves the app's HTTP calls from in-memory maps filled from the seed file. Every request is
 * handled inside the synchronized route method, and any exception thrown there is answered with
 * status 400. Map tiles and relay verification need no login. Every other path needs a token from
 * the norrorix_auth cookie or a Bearer header that names a seeded user, and a tenant header or
 * cookie, if sent, must match that user's tenant. A relay register call stores a fresh challenge
 * as issued, a verify with the matching id and proof moves that proof to confirmed, and a revoke
 * naming the proof drops it from either map.
 */
package de.norrorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the NorroRix server API and the push relay hub, which can't be had here. It
 * listens on a loopback port chosen at start, keeps its state in memory (seeded from
 * stubs/server-seed.json) and prints one line for each change of that state.
 */
public final class NorroRixServerStub {
    private final HttpServer server;
    private final Map<String, JSONObject> usersByToken = new HashMap<>();
    private final Map<String, JSONObject> vehicles = new HashMap<>();
    private final JSONObject relayStation;
    private final Map<String, String> responses = new HashMap<>();
    private final Map<String, String> fcmTokens = new HashMap<>();
    /** Challenge id to proof, for issued challenges not yet confirmed. */
    private final Map<String, String> issued = new HashMap<>();
    /** Confirmed proofs, each the revoke secret of one binding. */
    private final Map<String, String> confirmed = new HashMap<>();
    private String[] lastChallenge;
    private int tilesServed;

    private NorroRixServerStub(JSONObject seed) throws Exception {
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            usersByToken.put(users.getJSONObject(i).getString("token"), users.getJSONObject(i));
        }
        JSONArray seededVehicles = seed.getJSONArray("vehicles");
        for (int i = 0; i < seededVehicles.length(); i++) {
            vehicles.put(seededVehicles.getJSONObject(i).getString("id"), seededVehicles.getJSONObject(i));
        }
        relayStation = seed.optJSONObject("relayStation");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                send(exchange, 400, "{\"error\":\"bad request\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static NorroRixServerStub start() throws Exception {
        Path seed = Paths.get("stubs", "server-seed.json");
        return new NorroRixServerStub(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String response(String user, String missionId) {
        return responses.get(user + "/" + missionId);
    }

    public synchronized String fcmToken(String user) {
        return fcmTokens.get(user);
    }

    /** The id and proof of the last challenge, as the relay would push them to the device. */
    public synchronized String[] lastChallenge() {
        return lastChallenge;
    }

    public synchronized boolean isConfirmed(String proof) {
        return confirmed.containsKey(proof);
    }

    public synchronized JSONObject vehicle(String id) {
        return vehicles.get(id);
    }

    public synchronized int tilesServed() {
        return tilesServed;
    }

    private synchronized void route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(method) && path.startsWith("/api/map/tiles/")) {
            serveTile(exchange, path.substring("/api/map/tiles/".length()));
            return;
        }
        if ("/api/internal/push/verify".equals(path) && "POST".equals(method)) {
            verify(exchange, body(exchange));
            return;
        }
        JSONObject user = authenticate(exchange);
        if (user == null) {
            send(exchange, 401, new JSONObject().put("error", "unauthorized"));
            return;
        }
        String name = user.getString("name");
        if ("/api/personnel/me/mission-response".equals(path) && "POST".equals(method)) {
            JSONObject body = body(exchange);
            String status = body.getString("missionStatus");
            if (!"komme".equals(status) && !"komme_nicht".equals(status)) throw new IllegalArgumentException("missionStatus");
            responses.put(name + "/" + body.getString("missionId"), status);
            System.out.println("[server stub] mission-response " + name + " " + body.getString("missionId") + " " + status);
            send(exchange, 200, new JSONObject().put("ok", true));
        } else if ("/api/push/subscribe".equals(path) && "POST".equals(method)) {
            fcmTokens.put(name, body(exchange).getString("fcmToken"));
            System.out.println("[server stub] push token stored for " + name);
            JSONObject answer = new JSONObject().put("ok", true);
            if (relayStation != null) {
                answer.put("pushRelay", new JSONObject(relayStation.toString()).put("hubUrl", url()));
            }
            send(exchange, 200, answer);
        } else if ("/api/push/relay".equals(path) && "POST".equals(method)) {
            JSONObject body = body(exchange);
            if (!"register".equals(body.getString("action")) || !body.getString("token").equals(fcmTokens.get(name))) {
                throw new IllegalArgumentException("unknown token");
            }
            if (body.optBoolean("renew", true)) {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                String proof = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
                lastChallenge = new String[] {UUID.randomUUID().toString(), proof};
                issued.put(lastChallenge[0], proof);
                System.out.println("[server stub] relay challenge for " + name + ": id=" + lastChallenge[0] + " proof=" + proof);
            }
            send(exchange, 200, new JSONObject().put("ok", true));
        } else if ("/api/tablet".equals(path)) {
            tablet(exchange, user, method);
        } else {
            send(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    private void verify(HttpExchange exchange, JSONObject body) throws Exception {
        if ("revoke".equals(body.optString("action"))) {
            String secret = body.getString("secret");
            boolean known = confirmed.remove(secret) != null || issued.values().remove(secret);
            if (known) System.out.println("[server stub] relay proof revoked");
            send(exchange, known ? 200 : 404, new JSONObject().put("ok", known));
            return;
        }
        String id = body.getString("id");
        boolean matches = body.getString("proof").equals(issued.get(id));
        if (matches) {
            confirmed.put(issued.remove(id), id);
            System.out.println("[server stub] relay challenge " + id + " confirmed");
        }
        send(exchange, matches ? 200 : 403, new JSONObject().put("ok", matches));
    }

    private void tablet(HttpExchange exchange, JSONObject user, String method) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        String vehicleId = user.optString("vehicleId", null);
        JSONObject body = "POST".equals(method) ? body(exchange) : null;
        if (query != null && query.startsWith("vehicleId=")) {
            vehicleId = URLDecoder.decode(query.substring("vehicleId=".length()), "UTF-8");
        } else if (body != null && body.has("vehicleId")) {
            vehicleId = body.getString("vehicleId");
        }
        JSONObject vehicle = vehicleId == null ? null : vehicles.get(vehicleId);
        if (vehicle == null) {
            send(exchange, 404, new JSONObject().put("error", "unknown vehicle"));
            return;
        }
        JSONObject mission = vehicle.optJSONObject("activeMission");
        if ("POST".equals(method)) {
            int status = body.getInt("status");
            if (status < 1 || status > 9) throw new IllegalArgumentException("status");
            vehicle.put("status", status);
            JSONObject location = body.optJSONObject("location");
            if (location != null) vehicle.put("location", new JSONArray().put(location.getDouble("lat")).put(location.getDouble("lng")));
            System.out.println("[server stub] vehicle " + vehicleId + " status " + status + (location == null ? "" : " at " + vehicle.get("location")));
            send(exchange, 200, new JSONObject().put("ok", true).put("activeMission", mission == null ? JSONObject.NULL : mission));
        } else {
            send(exchange, 200, new JSONObject()
                    .put("status", vehicle.getInt("status"))
                    .put("vehicleId", vehicleId)
                    .put("section", new JSONObject().put("stationLocation", vehicle.getJSONArray("station")))
                    .put("activeMission", mission == null ? JSONObject.NULL : mission));
        }
    }

    private JSONObject authenticate(HttpExchange exchange) throws Exception {
        Map<String, String> cookies = new HashMap<>();
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2) cookies.put(pair[0], pair[1]);
            }
        }
        String token = cookies.get("norrorix_auth");
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null && bearer != null && bearer.startsWith("Bearer ")) token = bearer.substring(7);
        JSONObject user = token == null ? null : usersByToken.get(token);
        String tenant = exchange.getRequestHeaders().getFirst("X-NorroRix-Tenant");
        if (tenant == null) tenant = cookies.get("norrorix_tenant");
        if (user == null || (tenant != null && !tenant.equals(user.getString("tenant")))) return null;
        return user;
    }

    private void serveTile(HttpExchange exchange, String tile) throws IOException {
        String[] parts = tile.replaceAll("\\.png$", "").split("/");
        int z = Integer.parseInt(parts[0]), x = Integer.parseInt(parts[1]), y = Integer.parseInt(parts[2]);
        if (parts.length != 3 || z < 0 || z > 19 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
            throw new IllegalArgumentException("tile out of range");
        }
        tilesServed++;
        byte[] png = png(256, (x + y) % 2 == 0 ? 0xE5E7EB : 0xD1D5DB);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        exchange.getResponseBody().write(png);
    }

    /** A valid square PNG of one colour. */
    private static byte[] png(int size, int rgb) throws IOException {
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int at = row * (1 + size * 3) + 1 + col * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, (byte) (size >> 8), (byte) size, 0, 0, (byte) (size >> 8), (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long value = crc.getValue();
        out.write(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, json.toString());
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
