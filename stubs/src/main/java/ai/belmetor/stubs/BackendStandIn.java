// Stand-in for the SDK backend, which can't be had here: an HTTPS server on 127.0.0.1:443, used by the tests and the start example.
package ai.belmetor.stubs;

import ai.belmetor.stubs.Exchange.Call;
import ai.belmetor.stubs.Exchange.Reply;
import ai.belmetor.stubs.Exchange.Route;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The stand-in's API for tests: start it, give it credentials and answers, read back what reached it.
 * The JVM must run with -Djdk.net.hosts.file=.../stubs/hosts; the certificate covers the names in that file.
 */
public final class BackendStandIn {
    /** A request that reached the stand-in, with the status it was answered. Header lookup ignores case. */
    public record RecordedRequest(String method, String path, String query, Map<String, String> headers, int status) {
        public String header(String name) {
            return headers.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    /** An envelope the stand-in accepted: its path, headers, items and the id it answered. */
    public record Envelope(String path, Map<String, String> headers, List<Item> items, String id) {
        public String header(String name) {
            return headers.get(name);
        }
    }

    /** One item of an envelope body. */
    public record Item(String type, String filename, byte[] content) {
        public String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    /** A legacy request body the stand-in accepted: JSON keys or form parts as fields, file parts as files. */
    public record Upload(String method, String path, Map<String, String> headers, Map<String, String> fields, List<Part> files) {
        public String header(String name) {
            return headers.get(name);
        }
    }

    /** One part of a multipart body. */
    public record Part(String name, String filename, String contentType, byte[] content) {
        public String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    // Robolectric loads this class once per sandbox class loader, but JDK classes are shared: the server is kept
    // JVM-wide in the system properties, and start() points it at the handler of the copy that calls it.
    private static final String SERVER_KEY = "ai.belmetor.stubs.server";
    private static final String HANDLER_KEY = "ai.belmetor.stubs.handler";
    private static final HttpHandler HANDLER = BackendStandIn::dispatch;
    private static final Map<String, Route> ROUTES = new HashMap<>();

    static {
        PhoenixEndpoints.register(ROUTES);
        LegacyEndpoints.register(ROUTES);
    }

    private static String appToken;
    private static byte[] secretKey;
    private static String features;
    private static Double phoenixEnabled;
    private static int rateLimitLeft;
    private static Reply rateLimitReply;
    private static final List<RecordedRequest> requests = new ArrayList<>();
    private static final List<Envelope> envelopes = new ArrayList<>();

    private BackendStandIn() {}

    /** Starts the server once per JVM and installs trust for its certificate; later calls only re-point it here. */
    public static void start() {
        synchronized (HttpsServer.class) {
            Properties props = System.getProperties();
            HttpsServer server = (HttpsServer) props.get(SERVER_KEY);
            if (server == null) {
                server = createServer();
                props.put(SERVER_KEY, server);
            }
            if (props.get(HANDLER_KEY) != HANDLER) {
                if (props.get(HANDLER_KEY) != null) server.removeContext("/");
                server.createContext("/", HANDLER);
                props.put(HANDLER_KEY, HANDLER);
            }
        }
    }

    /** Forgets credentials, configured answers, rate limits, envelopes and the request log. */
    public static synchronized void reset() {
        appToken = null;
        secretKey = null;
        features = null;
        phoenixEnabled = null;
        rateLimitLeft = 0;
        rateLimitReply = null;
        requests.clear();
        envelopes.clear();
        LegacyEndpoints.reset();
    }

    /** The app token and the 64-hex-character signing secret the SDK was built with. */
    public static synchronized void setCredentials(String token, String secret) {
        secretKey = Wire.hexKey(secret);
        appToken = token;
    }

    /** The configuration GET /api/sdk/v4/features serves (404 while null). */
    public static synchronized void setFeatures(String json) {
        features = json;
    }

    /** The probability GET /api/sdk/v4/phoenix_enabled answers (404 while null). */
    public static synchronized void setPhoenixEnabled(Double p) {
        phoenixEnabled = p;
    }

    /** The next {@code n} envelope POSTs get 429 with Retry-After and IBG-RETRY-POLICY (RETRY, DROP_ONE, DROP_MANY). */
    public static void rateLimitNext(int n, String policy, int retryAfterSeconds) {
        rateLimitNext(n, policy, retryAfterSeconds, null);
    }

    /** As above, plus an IBG-RATE-LIMITED digest header when {@code digest} is not null. */
    public static synchronized void rateLimitNext(int n, String policy, int retryAfterSeconds, String digest) {
        Reply reply = Reply.status(429).header("Retry-After", String.valueOf(retryAfterSeconds)).header("IBG-RETRY-POLICY", policy);
        if (digest != null) reply.header("IBG-RATE-LIMITED", digest);
        rateLimitLeft = n;
        rateLimitReply = reply;
    }

    /** The next {@code n} envelope POSTs get {@code status} (e.g. 503) with no body. */
    public static synchronized void failNext(int n, int status) {
        rateLimitLeft = n;
        rateLimitReply = Reply.status(status);
    }

    /** The envelopes accepted on {@code path} (e.g. "/api/sdk/v4/crashes"), oldest first. */
    public static synchronized List<Envelope> envelopes(String path) {
        return envelopes.stream().filter(e -> e.path().equals(path)).toList();
    }

    /** The configuration GET /api/sdk/v3/features serves (404 while null; ETag, 304 on If-None-Match, 412 on a missed If-Match). */
    public static void setLegacyFeatures(String json) {
        LegacyEndpoints.setFeatures(json);
    }

    /** The time GET /api/sdk/v3/first_seen answers (404 while null). */
    public static void setFirstSeen(Long firstSeen) {
        LegacyEndpoints.setFirstSeen(firstSeen);
    }

    /** The token GET /api/sdk/v3/mapped_token answers (404 while null); legacy requests may then carry it as their token. */
    public static void setMappedToken(String token) {
        LegacyEndpoints.setMappedToken(token);
    }

    /** The JSON object (key to string) GET /api/sdk/v3/users/attributes answers for {@code email} (404 for others). */
    public static void setUserAttributes(String email, String json) {
        LegacyEndpoints.setUserAttributes(email, json);
    }

    /** Serves {@code content} to a GET of {@code path} (on any of the SDK's host names), with no token. */
    public static void putAsset(String path, byte[] content) {
        LegacyEndpoints.putAsset(path, content);
    }

    /** The next {@code n} legacy requests get 429 with the body {"period": periodSeconds}. */
    public static void rateLimitLegacyNext(int n, int periodSeconds) {
        LegacyEndpoints.limitNext(n, periodSeconds);
    }

    /** The legacy bodies accepted on {@code path} (e.g. "/api/sdk/v3/migrate_uuid", "/sdklogs/upload"), oldest first. */
    public static List<Upload> legacyUploads(String path) {
        return LegacyEndpoints.uploads(path);
    }

    /** Every request that reached the stand-in, oldest first. */
    public static synchronized List<RecordedRequest> requests() {
        return List.copyOf(requests);
    }

    static synchronized boolean isAppToken(String token) {
        return appToken != null && appToken.equals(token);
    }

    static synchronized String signatureProblem(String authorization) {
        return Wire.signatureProblem(authorization, appToken, secretKey);
    }

    static synchronized String features() {
        return features;
    }

    static synchronized Double phoenixEnabled() {
        return phoenixEnabled;
    }

    /** The 429 (or failNext) reply while one is pending (counting it down), else null. */
    static synchronized Reply takeRateLimit() {
        if (rateLimitLeft <= 0) return null;
        rateLimitLeft--;
        Reply copy = Reply.status(rateLimitReply.status);
        copy.headers.putAll(rateLimitReply.headers);
        return copy;
    }

    static synchronized void keep(Envelope envelope) {
        envelopes.add(envelope);
    }

    private static synchronized void log(Call call, int status) {
        requests.add(new RecordedRequest(call.method, call.path, call.query, call.headers, status));
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        Call call = new Call(ex);
        Reply reply;
        try {
            call.readBody(ex);
            Route route = ROUTES.get(call.path);
            if (route == null) route = LegacyEndpoints.match(call.path);
            reply = route == null ? Reply.text(404, "no such endpoint: " + call.path) : route.handle(call);
        } catch (IllegalArgumentException e) {
            reply = Reply.text(400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "stand-in failure: " + e);
        }
        log(call, reply.status);
        reply.send(ex);
    }

    private static HttpsServer createServer() {
        try {
            List<String> hosts = new ArrayList<>();
            InetAddress address = readHosts(hosts);
            HeldCertificate root = new HeldCertificate.Builder()
                    .certificateAuthority(0)
                    .commonName("Belmetor backend stand-in CA")
                    .build();
            HeldCertificate.Builder leaf = new HeldCertificate.Builder().commonName(hosts.get(0)).signedBy(root);
            hosts.forEach(leaf::addSubjectAlternativeName);
            HandshakeCertificates serverCerts = new HandshakeCertificates.Builder()
                    .heldCertificate(leaf.build(), root.certificate())
                    .build();
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(address, 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverCerts.sslContext()));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            trust(root);
            // The dispatcher thread takes the daemon flag of the thread that starts the server, so the
            // stand-in never keeps a JVM alive.
            Thread starter = new Thread(server::start, "backend-stand-in-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start on port 443", e);
        }
    }

    /** Reads the names stubs/hosts maps to one loopback address (the one list of the SDK's host names) and returns it. */
    private static InetAddress readHosts(List<String> names) throws IOException {
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null) {
            throw new IllegalStateException("start the JVM with -Djdk.net.hosts.file=<repo>/stubs/hosts");
        }
        String address = null;
        for (String line : Files.readAllLines(Path.of(file))) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length > 1 && fields[0].startsWith("127.")) {
                address = fields[0];
                names.addAll(List.of(fields).subList(1, fields.length));
            }
        }
        if (names.isEmpty()) throw new IllegalStateException(file + " maps no name to a loopback address");
        return InetAddress.getByName(address);
    }

    /** Makes the JVM's defaults trust the stand-in's CA: the default SSLContext, HttpsURLConnection, and the default trust store. */
    private static void trust(HeldCertificate root) throws Exception {
        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(root.certificate())
                .build();
        SSLContext.setDefault(client.sslContext());
        // Builds the JDK's TLS tables now: under Robolectric, Conscrypt may head the providers later and can't build them.
        client.sslContext().createSSLEngine();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        // For clients that build their own trust managers from the default trust store (e.g. OkHttp).
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("belmetor-backend-stand-in", root.certificate());
        File file = File.createTempFile("backend-stand-in-trust", ".p12");
        file.deleteOnExit();
        char[] password = "stand-in".toCharArray();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
