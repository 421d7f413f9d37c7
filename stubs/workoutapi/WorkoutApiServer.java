// Stand-in for the remote workout API that ActivityDataExportHelper talks to, which cannot be
// reached here: a local HTTP server under /v7.0 that issues tokens for authorization codes, stores
// the workouts posted with a token and lists them again. Everything it answers comes from what was
// posted to it. Run it alone with the port as the only argument.
package workoutapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutApiServer {

    /** The helper posts "2026-12-15T14:00:00.000000+0800"; the fraction is optional. */
    private static final DateTimeFormatter POSTED_START = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd'T'HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .appendPattern("xx")
            .toFormatter();
    /** Starts are answered as "yyyy-MM-dd'T'HH:mm:ssZ", the form the helper parses. */
    private static final DateTimeFormatter ANSWERED_START = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxx");
    /** started_after and started_before are UTC "yyyy-MM-dd HH:mm:ss". */
    private static final DateTimeFormatter QUERY_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final Map<String, String> usersByCode = new HashMap<>();
    private final Map<String, String> usersByToken = new HashMap<>();
    private final Map<String, List<JSONObject>> workoutsByUser = new HashMap<>();

    private WorkoutApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v7.0/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at port, or at any free port if port is 0. */
    public static WorkoutApiServer start(int port) throws IOException {
        WorkoutApiServer api = new WorkoutApiServer(port);
        api.server.start();
        return api;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WorkoutApiServer api = start(Integer.parseInt(args[0]));
        System.out.println("Workout API stand-in at http://127.0.0.1:" + api.getPort() + "/v7.0");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (route.equals("POST /v7.0/oauth2/access_token/")) {
                accessToken(exchange);
                return;
            }
            if (!route.equals("POST /v7.0/workout/") && !route.equals("GET /v7.0/workout/")) {
                send(exchange, 404, error("not_found"));
                return;
            }
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String user = header == null || !header.startsWith("Bearer ") ? null
                    : usersByToken.get(header.substring("Bearer ".length()));
            if (user == null) {
                send(exchange, 401, error("invalid_token"));
            } else if (exchange.getRequestMethod().equals("POST")) {
                addWorkout(exchange, user);
            } else {
                listWorkouts(exchange, user);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /** A code always stands for the same user; every exchange issues a new token. */
    private void accessToken(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code = form.get("code");
        // Any non-empty code is accepted and no client credentials or redirect URI are checked,
        // whereas an OAuth 2.0 token endpoint only honours codes it issued itself to an
        // authenticated client.
        if (!"authorization_code".equals(form.get("grant_type")) || code == null || code.isEmpty()) {
            send(exchange, 400, error("invalid_grant"));
            return;
        }
        String user = usersByCode.computeIfAbsent(code, c -> String.valueOf(usersByCode.size() + 1));
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, user);
        send(exchange, 200, new JSONObject().put("access_token", token).put("user_id", user));
    }

    private void addWorkout(HttpExchange exchange, String user) throws IOException, JSONException {
        JSONObject workout = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        OffsetDateTime start = OffsetDateTime.parse(workout.getString("start_datetime"), POSTED_START);
        workout.put("start_datetime", ANSWERED_START.format(start));
        workoutsByUser.computeIfAbsent(user, u -> new ArrayList<>()).add(workout);
        send(exchange, 201, workout);
    }

    /** Each filter that the query leaves out does not filter. */
    private void listWorkouts(HttpExchange exchange, String user) throws IOException, JSONException {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String activityType = query.get("activity_type");
        Instant after = query.containsKey("started_after") ? utc(query.get("started_after")) : Instant.MIN;
        Instant before = query.containsKey("started_before") ? utc(query.get("started_before")) : Instant.MAX;
        JSONArray workouts = new JSONArray();
        for (JSONObject workout : workoutsByUser.getOrDefault(user, List.of())) {
            Instant start = OffsetDateTime.parse(workout.getString("start_datetime"), ANSWERED_START).toInstant();
            if ((activityType == null || activityType.equals(workout.optString("activity_type")))
                    && !start.isBefore(after) && !start.isAfter(before)) {
                workouts.put(workout);
            }
        }
        send(exchange, 200, new JSONObject().put("_embedded", new JSONObject().put("workouts", workouts)));
    }

    private static Instant utc(String time) {
        return LocalDateTime.parse(time, QUERY_TIME).toInstant(ZoneOffset.UTC);
    }

    /** Decodes "a=1&b=2" (a form body or a raw query); null gives no pairs. */
    private static Map<String, String> decode(String pairs) {
        Map<String, String> map = new HashMap<>();
        if (pairs != null && !pairs.isEmpty()) {
            for (String pair : pairs.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
