// Stand-in for the SDK backend (used by the tests and the start example): one request as a route sees it, and its reply.
package ai.belmetor.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

final class Exchange {
    private Exchange() {}

    /** Handles the requests to one path. */
    interface Route {
        Reply handle(Call call) throws IOException;
    }

    /** A received request; the body is already gunzipped when it came with Content-Encoding gzip. */
    static final class Call {
        final String method;
        final String path;
        final String query;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> headers;
        byte[] body = new byte[0];

        Call(HttpExchange ex) {
            method = ex.getRequestMethod();
            // The request target as sent: URI.getPath() would read a "//api/..." path as host "api".
            String target = ex.getRequestURI().toString();
            int q = target.indexOf('?');
            path = q < 0 ? target : target.substring(0, q);
            query = q < 0 ? null : target.substring(q + 1);
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ex.getRequestHeaders().forEach((name, values) -> h.put(name, String.join(",", values)));
            headers = Collections.unmodifiableMap(h);
        }

        /** Reads the body; a gzip body that does not gunzip, or another encoding, is a bad request. */
        void readBody(HttpExchange ex) throws IOException {
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = in.readAllBytes();
            }
            String encoding = header("Content-Encoding");
            if (encoding == null || encoding.equalsIgnoreCase("identity")) {
                body = raw;
            } else if (encoding.equalsIgnoreCase("gzip")) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                    body = in.readAllBytes();
                } catch (IOException e) {
                    throw new IllegalArgumentException("body is not valid gzip: " + e.getMessage());
                }
            } else {
                throw new IllegalArgumentException("unsupported Content-Encoding " + encoding);
            }
        }

        String header(String name) {
            return headers.get(name);
        }

        String param(String name) {
            return params.get(name);
        }
    }

    /** Status, headers and body sent back. */
    static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Reply(int status, String contentType, String body) {
            this(status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
            if (body != null) headers.put("Content-Type", contentType);
        }

        static Reply status(int status) {
            return new Reply(status, null, (byte[]) null);
        }

        static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json);
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void send(HttpExchange ex) throws IOException {
            headers.forEach((name, value) -> ex.getResponseHeaders().put(name, List.of(value)));
            boolean empty = body.length == 0 || status == 304 || status == 204;
            ex.sendResponseHeaders(status, empty ? -1 : body.length);
            if (!empty) ex.getResponseBody().write(body);
            ex.close();
        }
    }
}
