// Stand-in for the SDK backend (used by the tests and the start example): the phoenix (v4) endpoints.
package ai.belmetor.stubs;

import ai.belmetor.stubs.Exchange.Call;
import ai.belmetor.stubs.Exchange.Reply;
import ai.belmetor.stubs.Exchange.Route;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

final class PhoenixEndpoints {
    private PhoenixEndpoints() {}

    static void register(Map<String, Route> routes) {
        routes.put("/api/sdk/v4/phoenix_enabled", PhoenixEndpoints::phoenixEnabled);
        routes.put("/api/sdk/v4/features", PhoenixEndpoints::features);
        // Envelope endpoints, each with the prefix of the IBG-TYPE values (EnvelopeType) it takes.
        routes.put("/api/sdk/v4/bugs", envelopes("bug"));
        routes.put("/api/sdk/v4/crashes", envelopes("crash"));
        routes.put("/api/sdk/v4/streaming", envelopes("block"));
        routes.put("/api/sdk/v4/session_end", envelopes("session-end"));
    }

    /** `{"enabled": p}` for the app token the test gave; 404 while no p is set. Unsigned, as the SDK sends it. */
    private static Reply phoenixEnabled(Call call) {
        if (!call.method.equals("GET")) return Reply.status(405);
        if (!BackendStandIn.isAppToken(call.param("application_token"))) return Reply.text(401, "unknown application_token");
        Double p = BackendStandIn.phoenixEnabled();
        return p == null ? Reply.status(404) : Reply.json(200, "{\"enabled\":" + p + "}");
    }

    /** The configuration the test set, with its ETag; 304 when If-None-Match names that ETag; 404 while none is set. */
    private static Reply features(Call call) {
        if (!call.method.equals("GET")) return Reply.status(405);
        String problem = BackendStandIn.signatureProblem(call.header("Authorization"));
        if (problem != null) return Reply.text(401, problem);
        if (!BackendStandIn.isAppToken(call.param("application_token"))) return Reply.text(401, "unknown application_token");
        String features = BackendStandIn.features();
        if (features == null) return Reply.status(404);
        String etag = Wire.etag(features);
        if (Wire.noneMatchHits(call.header("If-None-Match"), etag)) return Reply.status(304).header("ETag", etag);
        return Reply.json(200, features).header("ETag", etag);
    }

    /** Signed envelope POST: 401 on a bad signature, 429 while a test rate-limits, else keeps the items and answers {"id"}. */
    private static Route envelopes(String typePrefix) {
        return call -> {
            if (!call.method.equals("POST")) return Reply.status(405);
            String problem = BackendStandIn.signatureProblem(call.header("Authorization"));
            if (problem != null) return Reply.text(401, problem);
            Reply limited = BackendStandIn.takeRateLimit();
            if (limited != null) return limited;
            String type = call.header("IBG-TYPE");
            if (type == null || !type.startsWith(typePrefix)) {
                return Reply.text(400, "IBG-TYPE " + type + " is not posted to " + call.path);
            }
            List<BackendStandIn.Item> items = Wire.parseItems(call.body);
            if (items.isEmpty()) return Reply.text(400, "envelope without items");
            String subTypes = call.header("IBG-SUB-TYPES");
            String itemTypes = items.stream().map(BackendStandIn.Item::type).collect(Collectors.joining(","));
            if (subTypes != null && !subTypes.equals(itemTypes)) {
                return Reply.text(400, "IBG-SUB-TYPES " + subTypes + " does not list the items " + itemTypes);
            }
            String id = UUID.randomUUID().toString();
            BackendStandIn.keep(new BackendStandIn.Envelope(call.path, call.headers, items, id));
            return Reply.json(200, "{\"id\":\"" + id + "\"}");
        };
    }
}
