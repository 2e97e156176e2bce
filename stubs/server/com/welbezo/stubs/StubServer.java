/*
 * Runs an HTTP server on the loopback address that reads one JSON data file when constructed and
 * passes every request to handle, which records it, prints it when printing is on, and routes it.
 * A POST to /oauth/client with the data file's client_id and client_secret gets a random UUID
 * token, which is added to a shared concurrent set. Any other path must start with API_PATH, or it
 * gets 404, and must carry an "Authorization: Bearer" header with a token from that set, or it
 * gets 401. Authorized requests go to api, which serves uuids, tags and beacons/contents from the
 * data file and parses or checks the bodies posted to metrics, realtime, logs and beacon info. A
 * body that is not valid JSON, or not the JSON shape the code reads, is answered with 400.
 * received returns the recorded requests whose path contains a given part, and the server keeps
 * running until stop is called.
 */
package com.welbezo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN: a small working replacement for the SDK's web server, which can't be reached here.
 * It listens on 127.0.0.1 and serves what the SDK calls:
 * <ul>
 * <li>POST /oauth/client: a bearer token for the client id and secret of its data file; 401 else.</li>
 * <li>Under /api/v2.1.2/, only with a token it issued (401 else): GET uuids, GET tags and
 * GET beacons/contents?beacons[i][uuid|major|minor]=… from the data file; POST metrics, realtime,
 * logs and beacons/{sysid}/info are recorded, printed and answered in the shape the SDK reads.</li>
 * </ul>
 * Start it alone with: mvn -q test-compile exec:java@server [-Dserver.port=8080]
 */
public class StubServer {

    public static final String API_PATH = "/api/v2.1.2/";

    /**
     * One request the server answered: its method, path (with query) and body.
     */
    public static class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final HttpServer mServer;
    private final JsonObject mData;
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final List<Received> mReceived = new CopyOnWriteArrayList<Received>();
    private volatile boolean mPrint = false;

    public StubServer(int port, File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            mData = JsonParser.parseReader(reader).getAsJsonObject();
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        StubServer server = new StubServer(port, data);
        server.setPrintRequests(true);
        System.out.println("Stub server listening on " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void setPrintRequests(boolean print) {
        mPrint = print;
    }

    /**
     * @return what was posted to paths that contain the given part, oldest first
     */
    public List<Received> received(String pathPart) {
        List<Received> result = new ArrayList<Received>();
        for (Received received : mReceived) {
            if (received.path.contains(pathPart)) {
                result.add(received);
            }
        }
        return result;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = readBody(exchange.getRequestBody());
        Received received = new Received(method, exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()), body);
        if (mPrint) {
            System.out.println("[stub server] " + received);
        }
        try {
            if (path.equals("/oauth/client") && method.equals("POST")) {
                token(exchange, body);
            } else if (!path.startsWith(API_PATH)) {
                send(exchange, 404, error("not found"));
            } else if (!mTokens.contains(bearer(exchange))) {
                send(exchange, 401, error("invalid_token"));
            } else {
                api(exchange, method, path.substring(API_PATH.length()), body);
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            send(exchange, 400, error("malformed body: " + e.getMessage()));
        } finally {
            // Recorded once answered, so a caller that saw it may stop the server.
            mReceived.add(received);
        }
    }

    private void token(HttpExchange exchange, String body) throws IOException {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        if (request.has("client_id") && request.get("client_id").equals(mData.get("client_id"))
                && request.has("client_secret") && request.get("client_secret").equals(mData.get("client_secret"))) {
            String token = UUID.randomUUID().toString();
            mTokens.add(token);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "bearer");
            send(exchange, 200, answer);
        } else {
            send(exchange, 401, error("invalid_client"));
        }
    }

    private void api(HttpExchange exchange, String method, String resource, String body) throws IOException {
        if (method.equals("GET") && resource.equals("uuids")) {
            JsonArray uuids = new JsonArray();
            for (JsonElement uuid : mData.getAsJsonArray("uuids")) {
                JsonObject item = new JsonObject();
                item.add("uuid", uuid);
                uuids.add(item);
            }
            send(exchange, 200, wrap("uuids", uuids));
        } else if (method.equals("GET") && resource.equals("tags")) {
            send(exchange, 200, wrap("tags", mData.get("tags")));
        } else if (method.equals("GET") && resource.equals("beacons/contents")) {
            send(exchange, 200, wrap("beacons", contents(exchange.getRequestURI().getRawQuery())));
        } else if (method.equals("POST") && resource.equals("metrics")) {
            send(exchange, 200, wrap(metricsKind(body), result("recorded")));
        } else if (method.equals("POST") && resource.equals("realtime")) {
            JsonParser.parseString(body);
            send(exchange, 200, wrap("timings", result("recorded")));
        } else if (method.equals("POST") && resource.equals("logs")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/form-data") && body.contains("name=\"logFile\"");
            JsonObject answer = result(multipart ? "log received" : "no logFile part");
            answer.addProperty("result", multipart);
            send(exchange, multipart ? 200 : 400, answer);
        } else if (method.equals("POST") && resource.matches("beacons/[^/]+/info")) {
            JsonParser.parseString(body);
            send(exchange, 200, result("recorded"));
        } else {
            send(exchange, 404, error("not found"));
        }
    }

    /**
     * The answer's envelope follows what the posted body holds.
     */
    private static String metricsKind(String body) {
        JsonObject posted = JsonParser.parseString(body).getAsJsonObject();
        for (String kind : new String[]{"couponMetrics", "eventLog", "timings"}) {
            if (posted.has(kind)) {
                return kind;
            }
        }
        return "userMetrics";
    }

    /**
     * The data file's entries for the beacons the query names, in the order it names them.
     */
    private JsonArray contents(String rawQuery) throws IOException {
        TreeMap<Integer, JsonObject> requested = new TreeMap<Integer, JsonObject>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                String key = URLDecoder.decode(keyValue[0], "UTF-8");
                if (keyValue.length < 2 || !key.matches("beacons\\[\\d+\\]\\[\\w+\\]")) {
                    continue;
                }
                int index = Integer.parseInt(key.substring(8, key.indexOf(']')));
                String field = key.substring(key.lastIndexOf('[') + 1, key.length() - 1);
                if (!requested.containsKey(index)) {
                    requested.put(index, new JsonObject());
                }
                requested.get(index).addProperty(field, URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        JsonArray result = new JsonArray();
        for (JsonObject wanted : requested.values()) {
            for (JsonElement element : mData.getAsJsonArray("beacons")) {
                JsonObject beacon = element.getAsJsonObject().getAsJsonObject("beacon");
                if (wanted.has("uuid") && wanted.get("uuid").getAsString().equalsIgnoreCase(beacon.get("uuid").getAsString())
                        && wanted.has("major") && wanted.get("major").getAsString().equals(beacon.get("major").getAsString())
                        && wanted.has("minor") && wanted.get("minor").getAsString().equals(beacon.get("minor").getAsString())) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    private static String bearer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static JsonObject result(String msg) {
        JsonObject object = new JsonObject();
        object.addProperty("result", true);
        object.addProperty("msg", msg);
        return object;
    }

    private static JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        return object;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
