/*
 * Server stand-in, not the real server: a small REST server on the loopback address with the calls
 * that the replay client makes (login and logout, version and replay checks, scroll search, replay).
 * Every answer is computed from the request and the logs of a JSON data file (stubs/logs.json).
 *
 * Start: java -cp target/replay.jar stubs/ReplayServerStub.java <port> <data.json> [serverVersion] [user] [password]
 * (defaults: 5.1.0 admin admin). It serves any base path that holds /api, e.g. http://127.0.0.1:<port>/server.
 * It prints one line per replay request received.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvafen.njams.plugin.replay.cmd.util.VersionCompareUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class ReplayServerStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SESSION_COOKIE = "JSESSIONID";

    /** The lines printed for the replay requests received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** The durability that each scroll search and scroll-next call asked for, in order. */
    public final List<String> durabilities = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final JsonNode logs;
    private final String version;
    private final String user;
    private final String password;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Scroll> scrolls = new ConcurrentHashMap<>();

    /**
     * An open scroll search: the matching logs, the page size, the requested fields with their
     * dotted names as a tree of nested names, and the position.
     */
    private static final class Scroll {
        final List<JsonNode> hits;
        final int size;
        final JsonNode fields;
        final ObjectNode tree = MAPPER.createObjectNode();
        int position = 0;

        Scroll(List<JsonNode> hits, int size, JsonNode fields) {
            this.hits = hits;
            this.size = size;
            this.fields = fields;
            for (JsonNode field : fields) {
                ObjectNode branch = tree;
                String[] names = field.asText().split("\\.");
                for (int i = 0; i < names.length - 1; i++) {
                    branch = branch.has(names[i]) && branch.get(names[i]).isObject() ? (ObjectNode) branch.get(names[i]) : branch.putObject(names[i]);
                }
                branch.put(names[names.length - 1], true);
            }
        }
    }

    /** A failed call: the HTTP status and the error body's code and message. */
    private static final class StubError extends RuntimeException {
        final int status;
        final String code;

        StubError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ReplayServerStub <port> <data.json> [serverVersion] [user] [password]");
            System.exit(1);
        }
        ReplayServerStub stub = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? args[2] : "5.1.0",
                args.length > 3 ? args[3] : "admin", args.length > 4 ? args[4] : "admin");
        System.out.println("Server stand-in V" + stub.version + " listening on " + stub.url());
    }

    public static ReplayServerStub start(int port, Path data, String version, String user, String password) throws IOException {
        return new ReplayServerStub(port, MAPPER.readTree(data.toFile()), version, user, password);
    }

    private ReplayServerStub(int port, JsonNode logs, String version, String user, String password) throws IOException {
        this.logs = logs;
        this.version = version;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the client. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/server";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int api = path.indexOf("/api/");
        try {
            if (api < 0) {
                throw new StubError(404, "NOT_FOUND", "No API call: " + path);
            }
            Object answer = answer(exchange.getRequestMethod(), path.substring(api + 4), exchange, body(exchange));
            if (answer == null) {
                send(exchange, 204, null, null);
            } else if (answer instanceof String) {
                send(exchange, 200, "text/plain", (String) answer);
            } else {
                send(exchange, 200, "application/json", MAPPER.writeValueAsString(answer));
            }
        } catch (StubError e) {
            sendError(exchange, e.status, e.code, e.getMessage());
        } catch (RuntimeException | IOException e) {
            sendError(exchange, 500, "INTERNAL_ERROR", e.toString());
        }
    }

    private Object answer(String method, String call, HttpExchange exchange, JsonNode body) {
        String key = method + " " + call;
        if (key.equals("POST /usermanagement/authentication")) {
            return login(exchange, body);
        }
        if (key.equals("GET /public/version")) {
            return version;
        }
        if (key.equals("GET /public/featureStatus")) {
            return MAPPER.createObjectNode().put("rpl", "STARTED");
        }
        String session = session(exchange);
        if (session == null) {
            throw new StubError(401, "NOT_AUTHENTICATED", "Not logged in.");
        }
        if (key.equals("DELETE /usermanagement/authentication")) {
            sessions.remove(session);
            return MAPPER.createObjectNode();
        }
        String replayPath = VersionCompareUtility.compare(version, "5.1.0") >= 0 ? "/feature/replay" : "/plugin/replay";
        if (method.equals("GET") && call.startsWith(replayPath + "/cliversion/")) {
            String cliVersion = call.substring((replayPath + "/cliversion/").length());
            if (!cliVersion.matches("\\d+(\\.\\d+)*")) {
                throw new StubError(400, "INVALID_VERSION", "Invalid CLI version: " + cliVersion);
            }
            return MAPPER.createObjectNode().put("cliVersion", cliVersion);
        }
        if (key.equals("GET " + replayPath + "/plugininfo")) {
            return MAPPER.createObjectNode().put("name", "Replay").put("currentVersion", version).put("status", "STARTED");
        }
        if (key.equals("POST " + replayPath + "/multireplay")) {
            return replay(body);
        }
        if (key.equals("POST /search/scroll")) {
            durabilities.add(body.path("durability").asText());
            return search(body);
        }
        if (key.equals("POST /search/scroll/next")) {
            durabilities.add(body.path("durability").asText());
            return page(scroll(body), body);
        }
        if (key.equals("POST /search/scroll/delete")) {
            scrolls.remove(body.path("scrollId").asText());
            return MAPPER.createObjectNode();
        }
        throw new StubError(404, "NOT_FOUND", "Unknown call: " + key);
    }

    private Object login(HttpExchange exchange, JsonNode token) {
        if (!user.equals(token.path("username").asText()) || !password.equals(token.path("password").asText())) {
            throw new StubError(401, "LOGIN_FAILED", "Wrong user name or password.");
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return MAPPER.createObjectNode();
    }

    /** The session of the request's cookie, or null. Cookies may come as "$Version=1;NAME=value". */
    private String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split("[;,]")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private ArrayNode replay(JsonNode requests) {
        ArrayNode answers = MAPPER.createArrayNode();
        for (JsonNode request : requests) {
            String logId = request.path("logId").asText(null);
            String startData = request.path("startData").asText(null);
            String line = "replay request: logId=" + logId + " domainObject=" + request.path("domainObject").asText(null)
                    + " test=" + request.path("test").asBoolean() + " deepTrace=" + request.path("deepTrace").asBoolean()
                    + " startData=" + (startData == null ? null : StringUtils.abbreviate(startData.replaceAll("\\s*\n\\s*", " "), 80));
            received.add(line);
            System.out.println(line);
            boolean known = findLog(logId) != null || (startData != null && !startData.isBlank());
            answers.addObject().put("logId", logId).put("resultCode", known ? 0 : 404)
                    .put("resultMessage", known ? (request.path("test").asBoolean() ? "Test replay accepted." : "Replay started.")
                            : "Log ID not found: " + logId);
        }
        return answers;
    }

    private JsonNode findLog(String logId) {
        for (JsonNode log : logs) {
            if (log.path("logId").asText().equals(logId)) {
                return log;
            }
        }
        return null;
    }

    private Object search(JsonNode request) {
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode log : logs) {
            if (matches(log, request)) {
                hits.add(log);
            }
        }
        if (hits.isEmpty()) {
            return null;
        }
        String scrollId = UUID.randomUUID().toString();
        Scroll scroll = new Scroll(hits, request.path("size").asInt(0), request.path("fields"));
        scrolls.put(scrollId, scroll);
        return page(scroll, MAPPER.createObjectNode().put("scrollId", scrollId));
    }

    private Scroll scroll(JsonNode next) {
        Scroll scroll = scrolls.get(next.path("scrollId").asText());
        if (scroll == null) {
            throw new StubError(404, "SCROLL_NOT_FOUND", "Unknown scroll: " + next.path("scrollId").asText());
        }
        return scroll;
    }

    /** The next page of the scroll: at most its size of hits, each with its requested fields. */
    private ObjectNode page(Scroll scroll, JsonNode next) {
        ObjectNode result = MAPPER.createObjectNode().put("_scroll_id", next.path("scrollId").asText());
        ObjectNode hits = result.putObject("hits");
        hits.putObject("total").put("value", scroll.hits.size());
        ArrayNode page = hits.putArray("hits");
        int end = Math.min(scroll.hits.size(), scroll.position + scroll.size);
        for (JsonNode log : scroll.hits.subList(scroll.position, end)) {
            ObjectNode hit = page.addObject().put("_id", log.path("logId").asText());
            ObjectNode fields = MAPPER.createObjectNode();
            for (JsonNode field : scroll.fields) {
                List<JsonNode> values = values(log, field.asText());
                if (!values.isEmpty()) {
                    fields.putArray(field.asText()).addAll(values);
                }
            }
            if (!fields.isEmpty()) {
                hit.set("fields", fields);
                hit.set("_source", project(log, scroll.tree));
            }
        }
        scroll.position = end;
        return result;
    }

    /** The node's values under a dotted name; arrays on the way are reached into. */
    private static List<JsonNode> values(JsonNode node, String name) {
        List<JsonNode> values = new ArrayList<>();
        if (node.isArray()) {
            node.forEach(n -> values.addAll(values(n, name)));
        } else if (node.isObject()) {
            int dot = name.indexOf('.');
            JsonNode child = node.get(dot < 0 ? name : name.substring(0, dot));
            if (child != null && !child.isNull()) {
                if (dot >= 0) {
                    values.addAll(values(child, name.substring(dot + 1)));
                } else if (child.isArray()) {
                    child.forEach(values::add);
                } else {
                    values.add(child);
                }
            }
        }
        return values;
    }

    /** The node with only the names of the tree, in their nested form. */
    private static JsonNode project(JsonNode node, JsonNode tree) {
        if (node.isArray()) {
            ArrayNode array = MAPPER.createArrayNode();
            node.forEach(n -> array.add(project(n, tree)));
            return array;
        }
        ObjectNode object = MAPPER.createObjectNode();
        tree.properties().forEach(e -> {
            JsonNode child = node.get(e.getKey());
            if (child != null) {
                object.set(e.getKey(), e.getValue().isObject() ? project(child, e.getValue()) : child);
            }
        });
        return object;
    }

    private boolean matches(JsonNode log, JsonNode request) {
        String query = request.path("queryString").asText("").trim();
        for (String term : query.isEmpty() ? new String[0] : query.split("\\s+")) {
            if (!matchesTerm(log, term)) {
                return false;
            }
        }
        if (request.path("usePath").asBoolean()) {
            if (!"DO".equals(request.path("mainObjectType").asText())) {
                throw new StubError(400, "UNSUPPORTED_PATH", "The stand-in searches DO paths only.");
            }
            if (!log.path("path").asText().startsWith(request.path("path").asText())) {
                return false;
            }
        }
        if (request.path("useTimestamps").asBoolean()) {
            ZoneId zone;
            try {
                zone = ZoneId.of(request.path("timezone").asText("UTC"));
            } catch (RuntimeException e) {
                throw new StubError(400, "INVALID_TIMEZONE", "Invalid timezone: " + request.path("timezone").asText());
            }
            if (!inRange(log, request.path("from"), zone, true) || !inRange(log, request.path("to"), zone, false)) {
                return false;
            }
        }
        if (request.path("useStatus").asBoolean()) {
            int status = log.path("status").asInt();
            if (!(status == 1 && request.path("success").asBoolean() || status == 2 && request.path("warning").asBoolean()
                    || status == 3 && request.path("error").asBoolean())) {
                return false;
            }
        }
        if (request.path("useFollowUpStatus").asBoolean()) {
            int followUp = log.path("followUpStatus").asInt();
            return followUp == 1 && request.path("followUpOpen").asBoolean() || followUp == 2 && request.path("followUpComplete").asBoolean();
        }
        return true;
    }

    /** A bound holds {field, timestamp}: the log's field, an instant, against the local timestamp read in the zone. */
    private static boolean inRange(JsonNode log, JsonNode bound, ZoneId zone, boolean from) {
        if (bound.isMissingNode() || bound.isNull()) {
            return true;
        }
        Instant limit = LocalDateTime.parse(bound.path("timestamp").asText()).atZone(zone).toInstant();
        Instant value = Instant.parse(log.path(bound.path("field").asText()).asText());
        return from ? !value.isBefore(limit) : !value.isAfter(limit);
    }

    /** field:value is equality, field:>n, >=, <, <= compare numbers; a bare term is contained in a top-level value. */
    private static boolean matchesTerm(JsonNode log, String term) {
        int colon = term.indexOf(':');
        if (colon < 0) {
            for (JsonNode v : log) {
                if (v.asText().toLowerCase().contains(term.toLowerCase())) {
                    return true;
                }
            }
            return false;
        }
        String value = term.substring(colon + 1);
        String op = value.startsWith(">=") || value.startsWith("<=") ? value.substring(0, 2)
                : value.startsWith(">") || value.startsWith("<") ? value.substring(0, 1) : "";
        for (JsonNode v : values(log, term.substring(0, colon).equals("_id") ? "logId" : term.substring(0, colon))) {
            if (op.isEmpty()) {
                if (v.asText().equals(value)) {
                    return true;
                }
                continue;
            }
            double limit;
            try {
                limit = Double.parseDouble(value.substring(op.length()));
            } catch (NumberFormatException e) {
                throw new StubError(400, "INVALID_QUERY", "Not a number in query term: " + term);
            }
            double n = v.asDouble();
            if (v.isNumber() && (op.equals(">") ? n > limit : op.equals(">=") ? n >= limit : op.equals("<") ? n < limit : n <= limit)) {
                return true;
            }
        }
        return false;
    }

    /** The request's JSON body, or an empty object. */
    private static JsonNode body(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        try {
            return bytes.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(bytes);
        } catch (IOException e) {
            throw new StubError(400, "INVALID_JSON", "The body is no JSON: " + e.getMessage());
        }
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        ObjectNode error = MAPPER.createObjectNode().put("requestId", UUID.randomUUID().toString().substring(0, 8))
                .put("errorCode", code).put("message", message);
        send(exchange, status, "application/json", MAPPER.writeValueAsString(error));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
