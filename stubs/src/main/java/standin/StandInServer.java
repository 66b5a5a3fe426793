// Stand-in for the platform server: entry point, HTTPS (ALPN h2 + HTTP/1.1) wiring and request routing.
package standin;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform server the SDK and the CLIs talk to. Usage:
 * <pre>
 * java -jar stubs/target/platform-standin.jar PORT [--client ID:SECRET[:TENANT]]... [--user EMAIL:PASSWORD[:TENANT]]...
 *      [--tenant UUID] [--key KID:ALG]... [--demo-keys] [--max-plaintext BYTES] [--advertised-max-plaintext BYTES]
 *      [--workload ID:PUBLIC-KEY-PEM[:TENANT]]... [--workloads FILE.properties] [--actor ID:PUBLIC-KEY-FILE[:TENANT]]...
 * </pre>
 * PORT 0 picks a free port. Prints {@code ankasecure.demo.kids=...} (with --demo-keys) and, once it serves,
 * {@code PORT=<port>} as the last start-up line.
 */
public final class StandInServer {

    static final String DEFAULT_TENANT = "11111111-1111-1111-1111-111111111111";

    /** One route: method, path pattern (on the raw, still percent-encoded path), handler, whether sign-in is needed. */
    private record Route(String method, Pattern path, Handler handler, boolean authenticated) {
    }

    @FunctionalInterface
    interface Handler {
        Http.Reply handle(Http.Req req, List<String> pathParams) throws Exception;
    }

    private final List<Route> routes = new ArrayList<>();
    final KeyVault vault = new KeyVault();
    final Tokens tokens = new Tokens();
    private final PqcTransport pqc = new PqcTransport();
    final KmApi km = new KmApi(this);
    /** Operations (last path segment, e.g. convert-pkcs7-to-jose) that no Capability Grant covers: answered 403. */
    final java.util.Set<String> denied = new java.util.HashSet<>();

    StandInServer(long maxPlaintext, long advertisedMaxPlaintext) {
        CatalogApi catalog = new CatalogApi(vault, advertisedMaxPlaintext);
        route("POST", "/api/v3/auth/token", (r, p) -> km.token(r), false);
        route("GET", "/\\.well-known/openid-configuration", (r, p) -> tokens.discovery(), false);
        route("POST", "/api/pqc-handshake/init", (r, p) -> pqc.handshake(r), false);
        route("GET", "/api/v3/crypto/limits", (r, p) -> catalog.limits(r), true);
        route("GET", "/api/v3/key-management/keys", (r, p) -> catalog.listKeys(r), true);
        route("GET", "/api/v3/key-management/keys/([^/]+)/metadata", (r, p) -> catalog.keyMetadata(r, p.get(0)), true);
        route("GET", "/api/v3/key-management/supported-algorithms", (r, p) -> catalog.supportedAlgorithms(r), true);
        Pkcs7 pkcs7 = new Pkcs7(vault);
        new StreamApi(vault, pkcs7).register(this);
        new CompactApi(vault, pkcs7, maxPlaintext).register(this);
    }

    void route(String method, String regex, Handler h, boolean authenticated) {
        routes.add(new Route(method, Pattern.compile(regex), h, authenticated));
    }

    /** Routes one buffered request; every failure becomes problem+json. */
    Http.Reply dispatch(Http.Req req) {
        try {
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.path().matcher(req.path());
                if (!m.matches()) continue;
                pathKnown = true;
                if (!r.method().equals(req.method())) continue;
                Http.Req effective = req;
                if (r.authenticated()) {
                    String[] who = tokens.authenticate(req.header("Authorization"));
                    effective = req.as(who[0], who[1]);
                    String op = req.path().substring(req.path().lastIndexOf('/') + 1);
                    if (denied.contains(op)) {
                        throw new Http.ApiError(403, "Forbidden",
                                "Operation denied by Capability Grant resolver: no Capability Grant covers " + op);
                    }
                }
                List<String> params = new ArrayList<>();
                for (int i = 1; i <= m.groupCount(); i++) {
                    params.add(URLDecoder.decode(m.group(i).replace("+", "%2B"), StandardCharsets.UTF_8));
                }
                return r.handler().handle(effective, params);
            }
            throw pathKnown ? new Http.ApiError(405, "Method not allowed", req.method() + " is not allowed here")
                    : Http.notFound("no endpoint " + req.method() + " " + req.path());
        } catch (Http.ApiError e) {
            return e.toReply(req.path());
        } catch (Exception e) {
            e.printStackTrace();
            return new Http.ApiError(500, "Internal error", String.valueOf(e.getMessage())).toReply(req.path());
        }
    }

    /** Jetty adapter: buffers the request, unwraps PQC transport, dispatches, wraps and writes the reply. */
    private final class JettyHandler extends org.eclipse.jetty.server.Handler.Abstract {
        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            Map<String, String> headers = new LinkedHashMap<>();
            for (HttpField f : request.getHeaders()) {
                headers.merge(f.getName().toLowerCase(), f.getValue(), (a, b) -> a + "," + b);
            }
            headers.putIfAbsent("host", request.getHttpURI().getAuthority()); // HTTP/2 sends :authority instead
            Map<String, List<String>> query = new LinkedHashMap<>();
            Fields fields = Request.extractQueryParameters(request, StandardCharsets.UTF_8);
            for (Fields.Field f : fields) query.put(f.getName(), f.getValues());
            byte[] body;
            try (InputStream in = Content.Source.asInputStream(request)) {
                body = in.readAllBytes();
            }
            Http.Req req = new Http.Req(request.getMethod(), request.getHttpURI().getPath(), query, headers, body,
                    null, null);
            Http.Reply reply = pqc.isWrapped(req) ? pqc.wrapped(req, StandInServer.this::dispatch) : dispatch(req);
            response.setStatus(reply.status());
            if (reply.contentType() != null) response.getHeaders().put("Content-Type", reply.contentType());
            reply.headers().forEach((k, v) -> response.getHeaders().put(k, v));
            response.write(true, ByteBuffer.wrap(reply.body()), callback);
            return true;
        }
    }

    /** Starts Jetty on 127.0.0.1:port with TLS, ALPN h2 and HTTP/1.1; returns the bound port. */
    int start(int port) throws Exception {
        Server server = new Server();
        HttpConfiguration cfg = new HttpConfiguration();
        cfg.setUriCompliance(UriCompliance.UNSAFE);
        cfg.setSendServerVersion(false);
        SecureRequestCustomizer src = new SecureRequestCustomizer();
        src.setSniHostCheck(false);
        cfg.addCustomizer(src);
        HttpConnectionFactory h1 = new HttpConnectionFactory(cfg);
        HTTP2ServerConnectionFactory h2 = new HTTP2ServerConnectionFactory(cfg);
        ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
        alpn.setDefaultProtocol(h1.getProtocol());
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(SelfSignedTls.keyStore());
        ssl.setKeyStorePassword(SelfSignedTls.PASSWORD);
        ssl.setCipherComparator(HTTP2Cipher.COMPARATOR);
        ssl.setSniRequired(false);
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, alpn.getProtocol()),
                alpn, h2, h1);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        connector.setIdleTimeout(300_000);
        server.addConnector(connector);
        server.setHandler(new JettyHandler());
        server.start();
        int bound = connector.getLocalPort();
        tokens.issuer("https://localhost:" + bound);
        return bound;
    }

    /** The demo playground: one key per algorithm the SDK examples use, plus the fixed kids they require. */
    static final String[][] DEMO_KEYS = {
            {"demo-ml-kem-512", "ML-KEM-512"}, {"demo-ml-kem-768", "ML-KEM-768"},
            {"demo-ml-kem-1024", "ML-KEM-1024"}, {"demo-rsa-2048", "RSA-2048"},
            {"demo-aes-gcm-256", "AES-GCM-256"}, {"demo-ml-dsa-65", "ML-DSA-65"},
            {"demo-ml-dsa-87", "ML-DSA-87"}, {"demo-hqc-128", "HQC-128"},
            {"demo-slh-dsa-sha2-128s", "SLH-DSA-SHA2-128S"}, {"demo-xmss", "XMSS"},
            {"cli-reencrypt2-source", "RSA-3072"}, {"cli-reencrypt2-target", "ML-KEM-768"},
            {"cli-reencrypt3-source", "ML-KEM-768"}, {"cli-reencrypt3-target", "ML-KEM-1024"},
            {"cli-resign2-source", "RSA-3072"}, {"cli-resign2-target", "ML-DSA-87"},
            {"cli-resign3-source", "ML-DSA-65"}, {"cli-resign3-target", "SLH-DSA-SHA2-128S"},
            {"demo-composite-kem", "ML-KEM-768+X25519"}, {"demo-composite-sig", "MLDSA65-ECDSA-P384-SHA384"}};

    /** Kid of the RSA key that holds the recipient private key of the examples' PKCS#7 sample. */
    static final String PKCS7_RECIPIENT = "demo-pkcs7-recipient";

    /** Stores the examples' PKCS#7 sample recipient (a fixed demo RSA-2048 key shipped with the stand-in). */
    void addPkcs7Recipient(String tenant) throws Exception {
        String pem;
        try (InputStream in = StandInServer.class.getResourceAsStream("/demo-pkcs7-recipient.pem")) {
            pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        byte[] der = java.util.Base64.getMimeDecoder().decode(pem.replaceAll("(?m)^#.*$|-----[A-Z ]+-----", ""));
        var kf = java.security.KeyFactory.getInstance("RSA");
        var priv = (java.security.interfaces.RSAPrivateCrtKey) kf.generatePrivate(
                new java.security.spec.PKCS8EncodedKeySpec(der));
        var pub = kf.generatePublic(new java.security.spec.RSAPublicKeySpec(priv.getModulus(), priv.getPublicExponent()));
        vault.keys(tenant).put(PKCS7_RECIPIENT, new KeyVault.StoredKey(tenant, PKCS7_RECIPIENT,
                Algorithms.find("RSA-2048"), new Algorithms.KeyParts(null, new java.security.KeyPair(pub, priv), null)));
    }

    /** Generates the {kid, algorithm} keys in parallel (key generation dominates start-up time). */
    void createKeys(String tenant, List<String[]> keys) throws Exception {
        try (var pool = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()))) {
            List<java.util.concurrent.Future<?>> jobs = new ArrayList<>();
            for (String[] k : keys) {
                Algorithms.Spec spec = Algorithms.find(k.length > 1 ? k[1] : null);
                if (spec == null) throw new IllegalArgumentException("key " + String.join(":", k) + ": unknown algorithm");
                jobs.add(pool.submit(() -> vault.create(tenant, k[0], spec)));
            }
            for (var j : jobs) j.get();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args[0].startsWith("-")) {
            System.err.println("usage: PORT [--client ID:SECRET[:TENANT]]... [--user EMAIL:PASSWORD[:TENANT]]..."
                    + " [--tenant UUID] [--key KID:ALG]... [--demo-keys] [--deny OPERATION]... [--max-plaintext BYTES]"
                    + " [--advertised-max-plaintext BYTES]"
                    + " [--workload ID:PUBLIC-KEY-PEM[:TENANT]]... [--workloads FILE] [--actor ID:PUBLIC-KEY-FILE[:TENANT]]...");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String tenant = DEFAULT_TENANT;
        long max = 4_000_000;
        Long advertised = null;
        boolean demo = false;
        List<String> denied = new ArrayList<>();
        List<String[]> clients = new ArrayList<>();
        List<String[]> users = new ArrayList<>();
        List<String[]> keys = new ArrayList<>();
        List<String[]> workloads = new ArrayList<>();
        List<String[]> actors = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--client" -> clients.add(args[++i].split(":", 3));
                case "--user" -> users.add(args[++i].split(":", 3));
                case "--tenant" -> tenant = args[++i];
                case "--key" -> keys.add(args[++i].split(":", 2));
                case "--max-plaintext" -> max = Long.parseLong(args[++i]);
                case "--advertised-max-plaintext" -> advertised = Long.parseLong(args[++i]);
                case "--demo-keys" -> demo = true;
                case "--deny" -> denied.add(args[++i]);
                case "--workload", "--workloads" -> workloads.add(new String[]{args[i], args[++i]});
                case "--actor" -> actors.add(args[++i].split(":", 3));
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer s = new StandInServer(max, advertised == null ? max : advertised);
        for (String[] c : clients) s.tokens.addClient(c[0], c[1], c.length > 2 ? c[2] : tenant);
        for (String[] u : users) s.tokens.addUser(u[0], u[1], u.length > 2 ? u[2] : tenant);
        for (String[] a : actors) s.tokens.addActor(a[0], java.nio.file.Path.of(a[1]), a.length > 2 ? a[2] : tenant);
        s.km.options(workloads, tenant);
        s.denied.addAll(denied);
        if (demo) keys.addAll(List.of(DEMO_KEYS));
        s.createKeys(tenant, keys);
        if (demo) {
            s.addPkcs7Recipient(tenant);
            System.out.println("ankasecure.demo.kids="
                    + String.join(",", java.util.Arrays.stream(DEMO_KEYS).map(k -> k[0]).toList()));
            System.out.println("pkcs7.decryptionKid=" + PKCS7_RECIPIENT);
        }
        int bound = s.start(port);
        System.out.println("Stand-in platform server on https://localhost:" + bound + " (tenant " + tenant + ")");
        System.out.println("PORT=" + bound);
        System.out.flush();
    }
}
