// Stand-in for the SDK backend (used by the tests and the start example): the legacy (v3) endpoints, the SDK log upload and assets.
package ai.belmetor.stubs;

import ai.belmetor.stubs.Exchange.Call;
import ai.belmetor.stubs.Exchange.Reply;
import ai.belmetor.stubs.Exchange.Route;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class LegacyEndpoints {
    private LegacyEndpoints() {}

    static final String V3 = "/api/sdk/v3";
    private static final Pattern SESSION_UPLOAD = Pattern.compile(V3 + "/sessions/[^/]+/(logs|screenshots)");

    private static String features;
    private static Long firstSeen;
    private static String mappedToken;
    private static final Map<String, String> userAttributes = new HashMap<>();
    private static final Map<String, byte[]> assets = new HashMap<>();
    private static int limitLeft;
    private static int limitPeriod;
    private static final List<BackendStandIn.Upload> uploads = new ArrayList<>();

    static void register(Map<String, Route> routes) {
        routes.put(V3 + "/features", get(LegacyEndpoints::features));
        routes.put(V3 + "/first_seen", get(LegacyEndpoints::firstSeen));
        routes.put(V3 + "/mapped_token", get(call -> {
            String token = state(() -> mappedToken);
            return token == null ? Reply.status(404) : Reply.json(200, "{\"token\":\"" + token + "\"}");
        }));
        routes.put(V3 + "/users/attributes", get(call -> {
            String json = state(() -> userAttributes.get(call.param("email")));
            return json == null ? Reply.status(404) : Reply.json(200, json);
        }));
        routes.put(V3 + "/migrate_uuid", keep("PUT", "old_uuid", "new_uuid"));
        routes.put(V3 + "/push_token", keep("POST", "push_token"));
        routes.put(V3 + "/sessions", keep("POST", "sessions"));
        routes.put("/sdklogs/upload", LegacyEndpoints::sdkLogs);
    }

    /** Routes the paths with a variable part: session uploads and the assets a test put; null for any other. */
    static Route match(String path) {
        if (SESSION_UPLOAD.matcher(path).matches()) return keep("POST", "file");
        byte[] asset = state(() -> assets.get(path));
        if (asset == null) return null;
        return call -> call.method.equals("GET") ? new Reply(200, "application/octet-stream", asset) : Reply.status(405);
    }

    /** The configuration the test set, with its ETag: 304 when If-None-Match names it, 412 when If-Match does not. */
    private static Reply features(Call call) {
        String json = state(() -> features);
        if (json == null) return Reply.status(404);
        String etag = Wire.etag(json);
        String ifMatch = call.header("If-Match");
        if (ifMatch != null && !Wire.noneMatchHits(ifMatch, etag)) return Reply.status(412);
        if (Wire.noneMatchHits(call.header("If-None-Match"), etag)) return Reply.status(304).header("ETag", etag);
        return Reply.json(200, json).header("ETag", etag);
    }

    /** `{"first_seen": t}` for the app version in the app-version header; 404 while no t is set. */
    private static Reply firstSeen(Call call) {
        if (call.header("app-version") == null) return Reply.text(400, "no app-version header");
        Long t = state(() -> firstSeen);
        return t == null ? Reply.status(404) : Reply.json(200, "{\"first_seen\":" + t + "}");
    }

    /** Multipart upload of an SDK log file: both token parts and Basic base64(email:uuid) authorization. */
    private static Reply sdkLogs(Call call) {
        if (!call.method.equals("POST")) return Reply.status(405);
        BackendStandIn.Upload upload = upload(call);
        if (!BackendStandIn.isAppToken(upload.fields().get("app_token"))) return Reply.text(401, "unknown app_token");
        Reply refused = refusal(upload, "log_file");
        if (refused != null) return refused;
        String auth = call.header("Authorization");
        String decoded = null;
        try {
            if (auth != null && auth.startsWith("Basic ")) decoded = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            // not Base64: refused below
        }
        if (decoded == null || !decoded.contains(":")) return Reply.text(401, "Authorization is not Basic base64(email:uuid)");
        return accept(upload);
    }

    /** A GET that carries the app token (or the mapped one) in its query. */
    private static Route get(Route route) {
        return call -> {
            if (!call.method.equals("GET")) return Reply.status(405);
            if (!isToken(call.param("application_token"))) return Reply.text(401, "unknown application_token");
            Reply limited = takeLimit();
            return limited != null ? limited : route.handle(call);
        };
    }

    /** A JSON or multipart request that is kept for the test when it carries the token and the named fields. */
    private static Route keep(String method, String... required) {
        return call -> {
            if (!call.method.equals(method)) return Reply.status(405);
            BackendStandIn.Upload upload = upload(call);
            Reply refused = refusal(upload, required);
            return refused != null ? refused : accept(upload);
        };
    }

    private static Reply refusal(BackendStandIn.Upload upload, String... required) {
        if (!isToken(upload.fields().get("application_token"))) return Reply.text(401, "unknown application_token");
        Reply limited = takeLimit();
        if (limited != null) return limited;
        for (String name : required) {
            if (upload.fields().get(name) == null && upload.files().stream().noneMatch(p -> p.name().equals(name))) {
                return Reply.text(400, "no " + name + " in the request");
            }
        }
        return null;
    }

    private static Reply accept(BackendStandIn.Upload upload) {
        synchronized (LegacyEndpoints.class) {
            uploads.add(upload);
        }
        return Reply.json(200, "{\"status\":\"ok\"}");
    }

    /** The body as fields (JSON keys or form parts) and files (multipart parts with a file name). */
    private static BackendStandIn.Upload upload(Call call) {
        Map<String, String> fields = new LinkedHashMap<>();
        List<BackendStandIn.Part> files = new ArrayList<>();
        String type = call.header("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            for (BackendStandIn.Part part : Wire.parseMultipart(type, call.body)) {
                if (part.filename() != null) files.add(part);
                else fields.put(part.name(), part.text());
            }
        } else if (type != null && type.startsWith("application/json")) {
            Wire.parseFlatJson(new String(call.body, StandardCharsets.UTF_8))
                    .forEach((k, v) -> fields.put(k, v == null ? null : v.toString()));
        } else if (call.body.length > 0) {
            throw new IllegalArgumentException("body of Content-Type " + type + " is neither JSON nor multipart");
        }
        return new BackendStandIn.Upload(call.method, call.path, call.headers, fields, files);
    }

    private static synchronized boolean isToken(String token) {
        return BackendStandIn.isAppToken(token) || (mappedToken != null && mappedToken.equals(token));
    }

    private static synchronized Reply takeLimit() {
        if (limitLeft <= 0) return null;
        limitLeft--;
        return Reply.json(429, "{\"period\":" + limitPeriod + "}");
    }

    private static synchronized <T> T state(java.util.function.Supplier<T> read) {
        return read.get();
    }

    static synchronized void reset() {
        features = null;
        firstSeen = null;
        mappedToken = null;
        userAttributes.clear();
        assets.clear();
        limitLeft = 0;
        uploads.clear();
    }

    static synchronized void setFeatures(String json) {
        features = json;
    }

    static synchronized void setFirstSeen(Long t) {
        firstSeen = t;
    }

    static synchronized void setMappedToken(String token) {
        mappedToken = token;
    }

    static synchronized void setUserAttributes(String email, String json) {
        userAttributes.put(email, json);
    }

    static synchronized void putAsset(String path, byte[] content) {
        assets.put(path, content.clone());
    }

    static synchronized void limitNext(int n, int periodSeconds) {
        limitLeft = n;
        limitPeriod = periodSeconds;
    }

    static synchronized List<BackendStandIn.Upload> uploads(String path) {
        return uploads.stream().filter(u -> u.path().equals(path)).toList();
    }
}
