/*
 * Wraps generated API clients behind one object that a command-line tool uses to authenticate,
 * call key, crypto and PKCS#7 endpoints, and stream files to and from the server. Construction
 * reads the server address, timeouts, proxy, TLS, logging and PQC settings from the given
 * Properties, builds one OkHttpClient with a chain of interceptors, and installs it in both the
 * ApiClient and the ClientSettings, so every API wrapper sends through it. The authentication
 * methods store the access token they obtain on the shared ApiClient, so later calls carry it.
 * Each streaming method derives a per-call client from the shared one and runs the request. It
 * waits for the multipart upload body to finish writing before the output file is committed
 * through a SidecarFileWriter, and on failure it aborts the writer and cancels the call.
 */
package unnamed;

import co.alvovio.ankasecure.sdk.exception.Http2RequiredException;
import co.alvovio.ankasecure.sdk.exception.StreamIntegrityException;
import co.alvovio.ankasecure.sdk.exception.StreamWriteFailedException;
import co.alvovio.ankasecure.sdk.internal.io.SidecarFileWriter;
import co.alvovio.ankasecure.sdk.internal.io.StreamVerdictView;
import co.alvovio.ankasecure.sdk.internal.util.WarningParser;
import co.alvovio.ankasecure.sdk.meta.HeaderMetaParser;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;
import co.alvovio.ankasecure.sdk.model.QualifiedTimestampInfo;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.security.SecretChars;
import co.alvovio.ankasecure.sdk.transport.PqcSessionManager;
import co.alvovio.ankasecure.sdk.transport.PqcTransportConfig;
import co.alvovio.ankasecure.sdk.transport.PqcTransportInterceptor;
import co.alvovio.ankasecure.sdk.util.CryptoRandomProvider;
import co.alvovio.secure.client.model.CryptoUtilityApi;
import co.alvovio.secure.client.model.DecryptJweRequest;
import co.alvovio.secure.client.model.DecryptResponse;
import co.alvovio.secure.client.model.DecryptVerifyRequest;
import co.alvovio.secure.client.model.DecryptVerifyResponse;
import co.alvovio.secure.client.model.EncryptJweResponse;
import co.alvovio.secure.client.model.EncryptRequest;
import co.alvovio.secure.client.model.EncryptStreamRequest;
import co.alvovio.secure.client.model.KeyPageResponse;
import co.alvovio.secure.client.model.KeySummaryResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;
import co.alvovio.secure.client.model.ReencryptJweRequest;
import co.alvovio.secure.client.model.ReencryptJweResponse;
import co.alvovio.secure.client.model.ResignDetachedJwsStreamRequest;
import co.alvovio.secure.client.model.ResignJwsRequest;
import co.alvovio.secure.client.model.ResignJwsResponse;
import co.alvovio.secure.client.model.SignEncryptRequest;
import co.alvovio.secure.client.model.SignEncryptResponse;
import co.alvovio.secure.client.model.SignJwsResponse;
import co.alvovio.secure.client.model.SignRequest;
import co.alvovio.secure.client.model.SignStreamRequest;
import co.alvovio.secure.client.model.SignatureUtilityApi;
import co.alvovio.secure.client.model.SupportedAlgorithm;
import co.alvovio.secure.client.model.VerifyDetachedJwsStreamRequest;
import co.alvovio.secure.client.model.VerifyJwsRequest;
import co.alvovio.secure.client.model.VerifySignatureResponse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Credentials;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin façade around the generated OpenAPI SDK that centralizes OkHttp configuration, OAuth bootstrapping, PQC transport wiring, and streaming helpers.
 */
public final class AnkaSecureOpenApiClient {
    /**
     * userLogger carries messages meant for the person running the tool (warnings, upload
     * progress); devLogger carries diagnostics such as request parameters and configuration
     * summaries.
     */
    private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");
    private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");

    /**
     * Used by validateEmail after the length check: a local part, one '@', a domain containing at
     * least one dot, and a final label of two or more letters, so a domain without a dot is
     * rejected.
     */
    private static final Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");
    /**
     * One or more letters, digits, underscores or hyphens, used by validateTenantId;
     * authenticateUser2 then also passes the value to UUID.fromString, so a value that passes this
     * pattern but is not in UUID form fails there with IllegalArgumentException.
     */
    private static final Pattern tenantIdPattern = Pattern.compile("^[a-zA-Z0-9_-]+$");
    /**
     * Finds the multipart boundary in a response {@code Content-Type}; the
     * captured value may still carry surrounding double-quotes.
     */
    private static final Pattern boundaryPattern = Pattern.compile(
            "boundary=(\"?[^\";]+\"?)", Pattern.CASE_INSENSITIVE);

    // Dependencies
    private final ResourceBundle messages;

    /**
     * Returns the same Properties instance the client reads, not a copy. Settings consumed during
     * construction are fixed once the OkHttpClient is built, but openapi.wireLogging and
     * openapi.duplexWriteCompletionMs are read again on every streaming call, so later changes to
     * those two take effect.
     */
    public Properties getConfig() {
        return config;
    }

    /**
     * Source of every setting; read during construction and again by buildStreamingClient and
     * resolveDuplexWriteTimeout.
     */
    private final Properties config;
    /**
     * Shared ApiClient holding the base path, the OkHttpClient and the bearer authentication;
     * every API wrapper except pqcApi is built on it, so a token applied here reaches all of them.
     */
    private final ApiClient apiClient;
    /**
     * Second client configuration, used only by pqcApi; it receives the same server variables,
     * base path and OkHttpClient instance as apiClient.
     */
    private final ClientSettings clientSettings;
    /**
     * Only controls whether the insecure-TLS warning banner is printed.
     */
    private final boolean quiet;
    // API instances
    private final TokenClient oAuthApi;
    private final SupportedAlgorithmsApi algorithmApi;
    private final KeyManagementApi keyManagementApi;
    private final CryptoApi cryptoApi;
    /**
     * Holder around apiClient whose getApiClient() supplies the client used by most streaming
     * wrappers and by parseVerifyResponse.
     */
    private final ApiClientHolder streamingApi;
    private final MigrationApi pkcs7Api;
    private final BaseApi utilityApi;
    /**
     * Built on clientSettings rather than apiClient, so it does not see the bearer token set
     * through apiClient.
     */
    private final PqcApi pqcApi;

    /**
     * Created in configureHttpClient only when PQC transport is enabled, otherwise it stays null;
     * the same instance is shared with the PQC interceptor and receives this client.
     */
    private PqcSessionManager pqcSessionManager;
    /**
     * Set from openapi.enableProgressBar while the HTTP client is built; when true every request
     * body is wrapped to report upload progress.
     */
    private boolean progressBarEnabled;
    /**
     * Set from openapi.enableTimingMetrics during construction and only reported through
     * isTimingMetricsEnabled.
     */
    private boolean timingMetricsEnabled;

    /**
     * Per-call event-listener factory (e.g., a timing collector).
     */
    private volatile EventListener.Factory eventListenerFactory;

    /**
     * Constructor without OAuth.
     */
    public AnkaSecureOpenApiClient(ResourceBundle messages, Properties config, boolean quiet) {
        // Both clients get the same user agent so requests from either wrapper identify the same
        // way.
        this.messages = messages;
        this.config = config;
        this.quiet = quiet;
        this.apiClient = ApiClientFactory.create();
        this.apiClient.setUserAgent("CryptoVault CLI 3.0.0");
        this.clientSettings = ClientSettingsFactory.create();
        this.clientSettings.setUserAgent("CryptoVault CLI 3.0.0");

        configureServerVariables();
        configureHttpClient();

        this.oAuthApi = new TokenClient(apiClient);
        this.algorithmApi = new SupportedAlgorithmsApi(apiClient);
        this.keyManagementApi = new KeyManagementApi(apiClient);
        this.cryptoApi = new CryptoApi(apiClient);
        this.streamingApi = new ApiClientHolder(apiClient);
        this.pkcs7Api = new MigrationApi(apiClient);
        this.utilityApi = new BaseApi(apiClient);
        // The PQC handshake API is the only wrapper built on clientSettings.
        this.pqcApi = new PqcApi(clientSettings);
    }

    /**
     * Manual token injection constructor.
     * Uses an existing JWT instead of username/password.
     */
    public AnkaSecureOpenApiClient(
            ResourceBundle bundle,
            Properties properties,
            String token
    ) {
        // Delegates with quiet=false, so the insecure-TLS banner is shown when that mode is
        // configured.
        this(bundle, properties, token, false);
    }

    /**
     * Manual token injection constructor with quiet mode.
     *
     * @param quiet when true, suppresses the insecure-TLS warning
     */
    public AnkaSecureOpenApiClient(ResourceBundle messages, Properties config, String token, boolean quiet) {
        // Same setup sequence as the OAuth-free constructor, with the supplied token applied once
        // the HTTP client exists.
        this.messages = messages;
        this.config = config;
        this.quiet = quiet;

        this.apiClient = ApiClientFactory.create();
        this.apiClient.setUserAgent("CryptoVault CLI 3.0.0");
        this.clientSettings = ClientSettingsFactory.create();
        this.clientSettings.setUserAgent("CryptoVault CLI 3.0.0");

        configureServerVariables();
        configureHttpClient();
        // The token is stored on apiClient before the wrappers are created, so the first call from
        // any wrapper built on apiClient already carries it; it is not checked or refreshed here.
        applyBearerToken(token);

        this.oAuthApi = new TokenClient(apiClient);
        this.algorithmApi = new SupportedAlgorithmsApi(apiClient);
        this.keyManagementApi = new KeyManagementApi(apiClient);
        this.cryptoApi = new CryptoApi(apiClient);
        this.streamingApi = new ApiClientHolder(apiClient);
        this.pkcs7Api = new MigrationApi(apiClient);
        this.utilityApi = new BaseApi(apiClient);
        this.pqcApi = new PqcApi(clientSettings);

        devLogger.info("AnkaSecureOpenApiClient initialized with manually injected token.");
    }

    /**
     * Centralized logic to apply scheme/host/port into both clients.
     * Falls back to codegen defaults if not found or incomplete.
     */
    private void configureServerVariables() {
        // All three settings must be non-blank; if any is missing the server index and variables
        // are left as generated, although configureHttpClient still sets a base path afterwards
        // from its own fallbacks.
        String scheme = config.getProperty("openapi.scheme");
        String host = config.getProperty("openapi.host");
        String port = config.getProperty("openapi.port");

        if (isBlankValue(scheme) || isBlankValue(host) || isBlankValue(port)) {
            devLogger.info("No valid scheme/host/port found or incomplete. Using defaults from codegen.");
            return;
        }

        // Index 0 selects the first server entry, whose templated scheme, host and port are
        // replaced by the configured values.
        apiClient.setServerIndex(0);
        Map<String, String> variables = new HashMap<>();
        variables.put("scheme", scheme);
        variables.put("host", host);
        variables.put("port", port);
        apiClient.setServerVariables(variables);
        apiClient.setBasePath(host);

        clientSettings.setServerIndex(0);
        // The second client gets its own copy of the map, so later changes to one client's
        // variables do not alter the other's.
        clientSettings.setServerVariables(new HashMap<>(variables));
        clientSettings.setBasePath(host);

        userLogger.debug("Server variables => scheme={}, host={}, port={}", scheme, host, port);
        devLogger.info("Server variables => scheme={}, host={}, port={}", scheme, host, port);
    }

    /**
     * Configure OkHttp with timeouts, optional TLS bypass, optional debug logging, and optional progress bar/timing metrics.
     */
    private void configureHttpClient() {
        // Timeouts default to 10 s connect and 30 s read and write; a missing, blank or
        // unparseable value falls back, so "abc" gives 10000 ms while " 15000 " gives 15000 ms.
        int connectTimeout = parseIntOrDefault(config.getProperty("openapi.connectTimeoutMs"), 10_000);
        int readTimeout = parseIntOrDefault(config.getProperty("openapi.readTimeoutMs"), 30_000);
        int writeTimeout = parseIntOrDefault(config.getProperty("openapi.writeTimeoutMs"), 30_000);
        // Boolean.parseBoolean treats any value other than a case-insensitive "true", including a
        // missing one, as false.
        boolean debugging = Boolean.parseBoolean(config.getProperty("openapi.debugging", "false"));
        boolean insecureTls = Boolean.parseBoolean(config.getProperty("openapi.insecureSkipTlsVerify", "false"));
        this.progressBarEnabled = Boolean.parseBoolean(config.getProperty("openapi.enableProgressBar", "false"));
        this.timingMetricsEnabled = Boolean.parseBoolean(config.getProperty("openapi.enableTimingMetrics", "false"));

        // ── Proxy settings (optional) ────────────────────────────────────
        String proxyHost = config.getProperty("openapi.proxyHost");
        // Proxy settings are all optional; a proxy is installed only when both host and port are
        // present, and credentials only when both user and password are present.
        String proxyPort = config.getProperty("openapi.proxyPort");
        String proxyUser = config.getProperty("openapi.proxyUser");
        String proxyPass = config.getProperty("openapi.proxyPassword");
        // Negotiate HTTP/2 by default; duplex upload bodies require it.
        boolean h2Enabled = parseBooleanOrDefault(config.getProperty("okhttp.http2.enabled"), true);

        // With HTTP/2 on, the protocol list keeps HTTP/1.1 as a fallback, which OkHttp requires
        // whenever HTTP_2 is listed; with it off only HTTP/1.1 is offered and duplex uploads are
        // refused by Http2RequiredGuard.
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .protocols(h2Enabled
                        ? List.of(Protocol.HTTP_2, Protocol.HTTP_1_1)
                        : List.of(Protocol.HTTP_1_1));

        // ── Proxy wiring ─────────────────────────────────────────────────
        if (!isBlankValue(proxyHost) && !isBlankValue(proxyPort)) {
            // A non-numeric port raises NumberFormatException, which is caught below, so the
            // client is built without any proxy instead of failing.
            try {
                int port = Integer.parseInt(proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
                httpBuilder.proxy(proxy);

                // Optional auth
                if (!isBlankValue(proxyUser) && !isBlankValue(proxyPass)) {
                    // Called when the proxy answers with an authentication challenge; the retried
                    // request carries Basic credentials built from the configured user and
                    // password.
                    httpBuilder.proxyAuthenticator((route, response) ->
                            response.request().newBuilder()
                                    .header("Proxy-Authorization", Credentials.basic(proxyUser, proxyPass))
                                    .build());
                }

                // The user name is logged, the password is not.
                userLogger.debug("Configured proxy ⇒ host={}, port={}, user={}", proxyHost, proxyPort, proxyUser);
            } catch (NumberFormatException e) {
                userLogger.warn("Invalid proxy port: '{}'", proxyPort);
                devLogger.trace("Invalid proxy port: '{}'", proxyPort, e);
            }
        }

        // ── Insecure TLS (dev) ───────────────────────────────────────────
        if (insecureTls) {
            // Builds a TLS context whose trust manager accepts every certificate and a hostname
            // verifier that accepts every name, seeded from CryptoRandomProvider. If any step
            // throws, the error is logged at trace level and the builder keeps its default
            // certificate and hostname checks.
            try {
                X509TrustManager trustAll = new TrustAllCertificates();
                TrustManager[] trustManagers = new TrustManager[]{trustAll};
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, CryptoRandomProvider.get());

                httpBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                        .hostnameVerifier((h, s) -> true);

                // The banner goes to the user logger unless quiet mode was requested.
                if (!quiet) {
                    userLogger.warn("********************************************************");
                    userLogger.warn("* insecureSkipTlsVerify=true  ->  Trusting ALL certificates!");
                    userLogger.warn("********************************************************");
                }
            } catch (Exception e) {
                devLogger.trace("Error enabling insecure TLS: {}", e.getMessage(), e);
            }
        }

        // ── Optional progress bar ────────────────────────────────────────
        if (this.progressBarEnabled) {
            // Registered as a network interceptor, so each network attempt wraps the body in a
            // fresh ProgressRequestBody with its own counters.
            httpBuilder.addNetworkInterceptor(new ProgressInterceptor());
            devLogger.debug("Enabled progress bar for streaming uploads.");
        }

        // ── Normalize the multipart Content-Type boundary ────────────────
        // Rewrites an outgoing "multipart/mixed;boundary=<b>" header into
        // "multipart/mixed; boundary=<b>".
        httpBuilder.addNetworkInterceptor(new ContentTypeBoundaryFixer());

        // ── Duplex uploads require HTTP/2 ────────────────────────────────
        // Fails fast when a duplex request body is sent while HTTP/2 is disabled
        // or the connection's protocol is not h2 / h2c.
        httpBuilder.addNetworkInterceptor(new Http2RequiredGuard(h2Enabled));

        // ── Multipart request: strip the explicit Content-Type ───────────
        // A multipart body carries its own Content-Type (with the boundary), so
        // any header set on the request is removed.
        httpBuilder.addInterceptor(new MultipartContentTypeStripper());

        // ── Optional PQC transport ───────────────────────────────────────
        PqcTransportConfig pqcConfig = new PqcTransportConfig(config);
        // PQC transport is enabled by PqcTransportConfig reading the same Properties; when
        // disabled no session manager exists and no PQC interceptor is added.
        if (pqcConfig.isEnabled()) {
            // The KEM name is read here only for the log line below, defaulting to ML-KEM-768.
            String pqcAlgorithm = config.getProperty("pqc.kem.algorithm", "ML-KEM-768");
            // The session manager is shared with the interceptor so both work on the same PQC
            // session state.
            this.pqcSessionManager = new PqcSessionManager(this, pqcConfig);
            httpBuilder.addInterceptor(new PqcTransportInterceptor(pqcConfig, pqcSessionManager));
            devLogger.info("PQC transport interceptor enabled with KEM='{}'", pqcAlgorithm);
        }

        // ── Dev-only request/response logging ─────────────────────────────
        if (debugging) {
            // SECURITY: Only log HEADERS so request bodies carrying credentials stay out of the logs
            httpBuilder.addInterceptor(redactingCredentials(
                    new HttpLoggingInterceptor(msg -> devLogger.debug("[HTTP] {}", msg))
                            .setLevel(HttpLoggingInterceptor.Level.HEADERS)
            ));
            // The logger is set to HEADERS level and its Authorization and Proxy-Authorization
            // values are redacted by redactingCredentials.
            devLogger.warn("HTTP debugging enabled - logging HEADERS only (not BODY to protect credentials)");
        }

        // Application interceptors run in the order added: multipart Content-Type stripper, PQC
        // transport when enabled, then header logging when enabled. Network interceptors
        // (progress, boundary rewrite, HTTP/2 guard) run later, once per network attempt. The
        // single built instance is installed in both clients.
        OkHttpClient okHttp = httpBuilder.build();
        apiClient.setHttpClient(okHttp);
        clientSettings.setHttpClient(okHttp);

        String basePath = config.getProperty("openapi.scheme", "https") + "://" +
                config.getProperty("openapi.host", "api.server.example") + ":" +
                config.getProperty("openapi.port", "443");
        apiClient.setBasePath(basePath);
        clientSettings.setBasePath(basePath);

        // The summary log includes the resolved base path so a wrong host or port shows up in
        // debug output.
        devLogger.debug("OkHttpClient ⇒ connect={}ms, read={}ms, write={}ms, debug={}, basePath={}",
                connectTimeout, readTimeout, writeTimeout, debugging, basePath);
    }

    /**
     * Client for the whole-stream operations: derived from the base client, with
     * a wire logger when the operator opts in via {@code openapi.wireLogging}
     * and the optional per-call event listener (e.g., a timing collector) attached.
     */
    OkHttpClient buildStreamingClient() {
        // newBuilder starts from the shared client's settings and interceptors, so timeouts,
        // proxy, TLS and PQC wiring carry over; only the wire logger and event-listener factory
        // are added per call.
        OkHttpClient.Builder builder = apiClient.getHttpClient().newBuilder();
        // Read on each call, so wire logging can be switched through the Properties without
        // rebuilding the base client; the wire logger is appended after the inherited application
        // interceptors.
        if (Boolean.parseBoolean(config.getProperty("openapi.wireLogging", "false"))) {
            builder.addInterceptor(createWireLogger());
        }
        // The volatile field is read once into a local, so the null check and the use see the same
        // value.
        EventListener.Factory factory = this.eventListenerFactory;
        if (factory != null) {
            builder.eventListenerFactory(factory);
        }
        return builder.build();
    }

    /**
     * Trust-all X509TrustManager, used only when insecureSkipTlsVerify is set.
     */
    private static final class TrustAllCertificates implements X509TrustManager {
        /**
         * Accepts any client chain without checks.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // No-op - trust all client certificates in insecure mode
        }

        /**
         * Accepts any server chain without checks, which is what disables certificate validation
         * in insecure mode.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // No-op - trust all server certificates in insecure mode
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array means no issuer list is advertised.
            return new X509Certificate[0];
        }
    }

    /**
     * Request guard for duplex request bodies: refuses them when HTTP/2 is
     * disabled by configuration, and when the connection's protocol is not
     * HTTP/2 (h2 or h2c). Other requests pass through unchanged.
     */
    static final class Http2RequiredGuard implements Interceptor {
        /**
         * Mirrors okhttp.http2.enabled; when false every duplex body is refused before the
         * protocol is looked at.
         */
        private final boolean http2Enabled;

        Http2RequiredGuard(boolean http2Enabled) {
            this.http2Enabled = http2Enabled;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            RequestBody body = request.body();
            // Only duplex bodies are checked; requests without a body or with an ordinary body go
            // straight through.
            if (body != null && body.isDuplex()) {
                // HTTP/2 is turned off: the duplex exchange cannot run, so refuse up front.
                if (!http2Enabled) {
                    throw Http2RequiredException.disabledByConfiguration();
                }
                Connection connection = chain.connection();
                // Runs as a network interceptor, so a connection is normally available; a null
                // connection is reported as an unknown protocol rather than letting the request
                // proceed.
                Protocol protocol = connection == null ? null : connection.protocol();
                // Only h2 over TLS or prior-knowledge h2c qualifies; an HTTP/1.1 connection throws
                // with the protocol's name, for example "http/1.1".
                if (protocol != Protocol.HTTP_2 && protocol != Protocol.H2_PRIOR_KNOWLEDGE) {
                    throw new Http2RequiredException(protocol == null ? "an unknown protocol" : protocol.toString());
                }
                return chain.proceed(request);
            }
            return chain.proceed(request);
        }
    }

    /**
     * Rewrites a request's {@code "multipart/mixed;boundary=<b>"} Content-Type
     * into {@code "multipart/mixed; boundary=<b>"}.
     */
    private static final class ContentTypeBoundaryFixer implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String ct = request.header("Content-Type");
            // The match is case-sensitive and needs no space after the semicolon:
            // "multipart/mixed;boundary=abc" becomes "multipart/mixed; boundary=abc", while a
            // header that already has the space, or another multipart subtype, is left as it is.
            if (ct != null && ct.startsWith("multipart/mixed;boundary=")) {
                // Insert the space after the ';' separator, first occurrence only.
                String fixed = ct.replaceFirst(";boundary=", "; boundary=");
                // header() replaces the existing value instead of adding a second Content-Type
                // header.
                request = request.newBuilder().header("Content-Type", fixed).build();
            }
            return chain.proceed(request);
        }
    }

    /**
     * Interceptor that displays progress bar for streaming uploads.
     */
    static final class ProgressInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            RequestBody original = request.body();

            // Requests without a body, such as GETs, are not wrapped.
            if (original == null) {
                return chain.proceed(request);
            }

            RequestBody progressBody = new ProgressRequestBody(original);
            // Rebuilding with the same method and the wrapping body keeps everything else about
            // the request unchanged.
            Request newRequest = request.newBuilder()
                    .method(request.method(), progressBody)
                    .build();

            return chain.proceed(newRequest);
        }
    }

    /**
     * Removes the explicit {@code Content-Type} header from a request carrying a
     * {@link MultipartBody}, so the body's own type is used.
     */
    private static final class MultipartContentTypeStripper implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Removing the header makes OkHttp derive Content-Type from the body, whose type
            // carries the boundary actually written; only bodies of type MultipartBody are
            // affected.
            if (request.body() instanceof MultipartBody) {
                request = request.newBuilder().removeHeader("Content-Type").build();
            }
            return chain.proceed(request);
        }
    }

    /**
     * RequestBody wrapper that tracks upload progress.
     *
     * <p><b>Thread Safety:</b> Uses {@link AtomicLong} and {@link AtomicBoolean}
     * for safe concurrent access during multipart uploads.</p>
     */
    static final class ProgressRequestBody extends RequestBody {
        /**
         * lastReportTime starts at zero, so the first write always produces a progress line;
         * bytesSent counts bytes passed to the underlying sink; completed guarantees one
         * completion line per instance.
         */
        private final RequestBody delegate;
        private volatile long lastReportTime = 0;
        private final AtomicLong bytesSent = new AtomicLong();
        private final AtomicBoolean completed = new AtomicBoolean();

        ProgressRequestBody(RequestBody delegate) {
            this.delegate = delegate;
        }

        @Override
        public MediaType contentType() {
            // Content type, length, duplex and one-shot flags are forwarded so the wrapper does
            // not change how OkHttp treats the body.
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public boolean isDuplex() {
            // Forwarding the duplex flag matters because Http2RequiredGuard runs after this
            // wrapper is installed and decides on isDuplex().
            return delegate.isDuplex();
        }

        @Override
        public boolean isOneShot() {
            return delegate.isOneShot();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // contentLength() of -1 means unknown; that value, like 0, selects the byte-count-only
            // messages in reportProgress and reportCompletion.
            final long totalBytes = contentLength();
            // Track bytes and check completion when sink closes
            BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Bytes are added to the counter only after the underlying write has returned
                    // without throwing.
                    super.write(source, byteCount);
                    bytesSent.addAndGet(byteCount);
                    reportProgress(totalBytes);
                }

                @Override
                public void close() throws IOException {
                    // Closing the sink also reports completion; this is the only completion path
                    // for duplex bodies, which may keep writing after writeTo returns.
                    super.close();
                    reportCompletion(totalBytes);
                }
            });
            // For a non-duplex body the write completes within this call.
            delegate.writeTo(countingSink);
            // A duplex body reports completion only when its sink is closed.
            if (!delegate.isDuplex()) {
                // The flush pushes whatever is still in the counting buffer through the forwarding
                // sink, so those bytes are both sent and counted before completion is reported;
                // the sink is not closed, leaving the outer sink to OkHttp.
                countingSink.flush();
                reportCompletion(totalBytes);
            }
        }

        private void reportProgress(long totalBytes) {
            long now = System.currentTimeMillis();
            // Writes within 500 ms of the last report are skipped, giving at most about two lines
            // per second.
            if (now - lastReportTime < 500) return; // Throttle to 2 updates/sec
            lastReportTime = now;

            if (totalBytes > 0) {
                // Integer percentage of the known total, for example 512 of 2048 bytes gives 25.
                int percent = (int) (bytesSent.get() * 100 / totalBytes);
                userLogger.info("\rUploading... {}% ({}/{} bytes)", percent, bytesSent, totalBytes);
            } else {
                userLogger.info("\rUploading... {} bytes sent (total unknown)", bytesSent);
            }
        }

        private void reportCompletion(long totalBytes) {
            // compareAndSet lets only the first caller through, so close() plus the non-duplex
            // path still print one line.
            if (!completed.compareAndSet(false, true)) return; // Only report once

            // A known total not reached is reported as incomplete, for example 600 of 1000 bytes;
            // an unknown total always reports plain completion.
            if (totalBytes > 0 && bytesSent.get() < totalBytes) {
                userLogger.warn("\rUpload INCOMPLETE: {}/{} bytes sent\n", bytesSent, totalBytes);
            } else if (totalBytes > 0) {
                userLogger.info("\rUpload complete. 100% ({}/{} bytes)\n", bytesSent, totalBytes);
            } else {
                userLogger.info("\rUpload complete. {} bytes sent (total unknown)\n", bytesSent);
            }
        }
    }

    // ====================================================================================================
    // AUTHENTICATION
    // ====================================================================================================

    /**
     * Perform application-level OAuth authentication (client_credentials).
     */
    public String authenticateApplication2(String clientId, SecretChars clientSecret) throws ApiException {
        // Both inputs are checked before any network call; the client id must also be a UUID
        // string, otherwise UUID.fromString throws IllegalArgumentException rather than
        // ApiException.
        validateClientId(clientId);
        validateClientSecret(clientSecret);

        devLogger.debug("authenticateApplication() => clientId={}", clientId);
        // The generated token API takes the secret as a String, so the characters are copied out
        // of SecretChars for this call.
        String secretValue = new String(clientSecret.chars());
        try {
            // client_credentials grant: the client id goes in the fifth argument and the secret in
            // the sixth; user name, password and tenant stay null.
            var token = oAuthApi.createToken2(
                    "client_credentials",
                    null, null,
                    null,
                    UUID.fromString(clientId),
                    secretValue,
                    null, null, null, null, null, null, null, null
            );
            // The token is stored on apiClient for later calls and also returned so the caller can
            // keep it.
            String accessToken = token.getAccessToken();
            applyBearerToken(accessToken);

            devLogger.debug("Application authentication successful, token applied");
            return accessToken;
        } finally {
            secretValue = null;
        }
    }

    /**
     * Perform user-level OAuth authentication (password grant).
     */
    public String authenticateUser2(String username, SecretChars password, String tenantId) throws ApiException {
        // The username must be an email address, the password non-empty and at most 256
        // characters, and the tenant id must match the pattern and also parse as a UUID below.
        validateEmail(username);
        validatePassword(password);
        validateTenantId(tenantId);

        devLogger.debug("authenticateUser() => username={}", username);
        // The password is copied out of SecretChars because the generated API accepts only a
        // String.
        String passwordValue = new String(password.chars());
        try {
            // Password grant: user name, password and tenant UUID fill the second to fourth
            // arguments; client credentials are not sent.
            var token = oAuthApi.createToken2(
                    "password",
                    username,
                    passwordValue,
                    UUID.fromString(tenantId),
                    null,
                    null,
                    null, null, null, null, null, null, null, null
            );
            String accessToken = token.getAccessToken();
            applyBearerToken(accessToken);

            devLogger.debug("User authentication successful, token applied");
            return accessToken;
        } finally {
            passwordValue = null;
        }
    }

    /**
     * RFC 8693 token exchange of an external subject token (a JWT) for a platform access token.
     */
    public String exchangeToken(String subjectToken, String clientId, String tenantId) throws ApiException {
        // Unlike the other grants, inputs are not validated here: a null tenant or client id is
        // sent as absent, and a non-UUID value throws IllegalArgumentException from
        // UUID.fromString.
        devLogger.debug("exchangeToken() => clientId={}, tenantId={}", clientId, tenantId);
        // The subject token goes in the ninth argument with its token type, the JWT URN, in the
        // tenth.
        var token = oAuthApi.createToken2(
                "urn:ietf:params:oauth:grant-type:token-exchange",
                null, null,
                tenantId == null ? null : UUID.fromString(tenantId),
                clientId == null ? null : UUID.fromString(clientId),
                null, null, null,
                subjectToken,
                java.net.URI.create("urn:ietf:params:oauth:token-type:jwt"),
                null, null, null, null
        );
        String accessToken = token.getAccessToken();
        applyBearerToken(accessToken);

        devLogger.debug("Token exchange successful, token applied");
        return accessToken;
    }

    /**
     * Clear access token.
     */
    public void clearAccessToken() {
        // Clears the token only when bearer authentication is a BearerAuth instance; otherwise
        // nothing is changed.
        Authentication auth = apiClient.getAuthentication("bearerAuth");
        if (auth instanceof BearerAuth) {
            BearerAuth bearerAuth = (BearerAuth) auth;
            bearerAuth.clearBearerToken();
        }
    }

    // ====================================================================================================
    // HELPER METHODS
    // ====================================================================================================

    private void applyBearerToken(String accessToken) {
        // When the configured scheme is a BearerAuth the token is stored there; otherwise it
        // becomes a default Authorization header sent on every apiClient request.
        if (apiClient.getAuthentication("bearerAuth") instanceof BearerAuth bearerAuth) {
            bearerAuth.setBearerToken(accessToken);
        } else {
            // Fallback if type differs; still ensures header exists
            apiClient.addDefaultHeader("Authorization", "Bearer " + accessToken);
        }
        devLogger.debug("Bearer token applied to ApiClient");
    }

    private boolean isBlankValue(String value) {
        // Whitespace-only strings count as blank, so a property set to spaces behaves as unset.
        return value == null || value.isBlank();
    }

    /**
     * Surrounding whitespace is trimmed before parsing; " 15000 " gives 15000, while "15s" or ""
     * gives the default.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parse a boolean with a default for absent/blank values. Absence keeps the
     * supplied default rather than flipping a default-on feature off, and an
     * explicit value such as {@code "TRUE"} still parses case-insensitively.
     */
    private static boolean parseBooleanOrDefault(String value, boolean defaultValue) {
        // Examples: null with default true gives true, " TRUE " gives true, and "no" gives false.
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * Query the server's maximum plaintext payload size with a raw
     * {@link OkHttpClient} call, sending the current Bearer token when set.
     *
     * @return the server's maximum plaintext payload size, in bytes
     * @throws IOException when the request fails or the response lacks a
     *     positive {@code maxPlaintextBytes}
     */
    public long fetchCryptoLimitMaxPlaintextBytes() throws IOException {
        // The limit is fetched with a hand-built GET on apiClient's base path and OkHttpClient
        // rather than a generated API method.
        String base = apiClient.getBasePath();
        String path = "/api/v3/crypto/limits";

        Request.Builder builder = new Request.Builder()
                .url(base + path)
                .get();
        // The raw call does not go through ApiClient's authentication step, so the bearer token is
        // copied onto the request here when one is set and non-blank.
        Authentication bearerAuth = apiClient.getAuthentication("bearerAuth");
        if (bearerAuth instanceof BearerAuth) {
            String token = ((BearerAuth) bearerAuth).getBearerToken();
            if (token != null && !token.isBlank()) {
                builder.header("Authorization", "Bearer " + token);
            }
        }
        // try-with-resources closes the response on every path, including the thrown IOExceptions.
        try (Response response = apiClient.getHttpClient().newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(
                        "crypto payload-limit discovery returned HTTP " + response.code());
            }
            ResponseBody responseBody = response.body();
            // string() reads the whole body into memory; a missing or blank body becomes an
            // IOException.
            String json = responseBody != null ? responseBody.string() : null;
            if (json == null || json.isBlank()) {
                throw new IOException("crypto payload-limit discovery returned an empty body");
            }
            apiClient.getJson();
            // Gson returns null for a JSON body of null, which is then handled as a missing field.
            JsonObject body = GsonProvider.getGson().fromJson(json, JsonObject.class);
            JsonElement field = body != null ? body.get("maxPlaintextBytes") : null;
            if (field == null || field.isJsonNull()) {
                throw new IOException("crypto payload-limit discovery: missing maxPlaintextBytes");
            }
            // A value that is not numeric makes getAsLong throw a runtime exception rather than
            // IOException.
            long maxPlaintextBytes = field.getAsLong();
            // Zero and negative limits are rejected, so a returned value is always at least 1.
            if (maxPlaintextBytes <= 0) {
                throw new IOException("crypto payload-limit discovery: non-positive maxPlaintextBytes");
            }
            devLogger.debug("Discovered server maxPlaintextBytes={}", maxPlaintextBytes);
            return maxPlaintextBytes;
        }
    }

    /**
     * Whether timing metrics are enabled ({@code openapi.enableTimingMetrics}).
     */
    public boolean isTimingMetricsEnabled() {
        return timingMetricsEnabled;
    }

    private void validateEmail(String email) throws ApiException {
        // Checks run in order: blank, then length over 256, then the pattern, so an overlong value
        // gets the length message even if it is also malformed.
        if (email == null || email.trim().isEmpty()) {
            throw new ApiException("Email cannot be null or empty");
        }
        if (email.length() > 256) {
            throw new ApiException("Email exceeds maximum length of 256");
        }
        if (!emailPattern.matcher(email).matches()) {
            throw new ApiException("Invalid email format");
        }
    }

    private void validatePassword(SecretChars password) throws ApiException {
        if (password == null) {
            throw new ApiException("Password cannot be null");
        }
        // Length comes from SecretChars, so the accepted range is 1 to 256 characters; the content
        // itself is not inspected.
        if (password.length() < 1) {
            throw new ApiException("Password cannot be empty");
        }
        if (password.length() > 256) {
            throw new ApiException("Password exceeds maximum length of 256");
        }
    }

    private void validateClientId(String clientId) throws ApiException {
        // Blank and over-256 values are rejected; UUID form is checked later by UUID.fromString in
        // authenticateApplication2.
        if (clientId == null || clientId.trim().isEmpty()) {
            throw new ApiException("Client ID cannot be null or empty");
        }
        if (clientId.length() > 256) {
            throw new ApiException("Client ID exceeds maximum length of 256");
        }
    }

    private void validateClientSecret(SecretChars clientSecret) throws ApiException {
        // Accepts 1 to 512 characters; unlike the other checks there is no trim, so a secret of
        // only spaces passes.
        if (clientSecret == null || clientSecret.length() == 0) {
            throw new ApiException("Client secret cannot be null or empty");
        }
        if (clientSecret.length() > 512) {
            throw new ApiException("Client secret exceeds maximum length of 512");
        }
    }

    private void validateTenantId(String tenantId) throws ApiException {
        // Blank values and values longer than 128 characters are rejected before the character-set
        // check.
        if (tenantId == null || tenantId.trim().isEmpty()) {
            throw new ApiException("Tenant ID cannot be null or empty");
        }
        if (tenantId.length() > 128) {
            throw new ApiException("Tenant ID exceeds maximum length of 128");
        }
        if (!tenantIdPattern.matcher(tenantId).matches()) {
            throw new ApiException("Tenant ID contains invalid characters. Only alphanumeric, underscore, and hyphen are allowed");
        }
    }

    // --------- Key Management

    public KeyPageResponse listKeys(
            String origin, Boolean restricted, String kty,
            String status, Integer page, Integer size) throws ApiException {
        // Every filter and paging argument is passed to the generated API unchanged, nulls
        // included.
        devLogger.debug("listKeys(origin={}, restricted={}, kty={}, status={}, page={}, size={}) => calling GET /api/key-management/keys",
                origin, restricted, kty, status, page, size);
        return keyManagementApi.listKeys(origin, restricted, kty, status, page, size);
    }

    public KeySummaryResponse getKeyMetadata(String kid) throws ApiException {
        devLogger.debug("getKeyMetadata() => kid={}", kid);
        return keyManagementApi.getKeyMetadata(kid);
    }

    public Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest pkcs7Analysis) throws ApiException {
        // Only the decryption key id is logged, not the PKCS#7 content.
        devLogger.debug("analyzePkcs7() => decryptKid={}", pkcs7Analysis.getDecryptionKid());
        return pkcs7Api.analyzePkcs73(pkcs7Analysis);
    }

    public Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest pkcs7Migration) throws ApiException {
        devLogger.debug("convertPkcs7ToJose() => decryptKid={}, targetFormat={}",
                pkcs7Migration.getDecryptionKid(), pkcs7Migration.getTargetFormat());
        return pkcs7Api.convertPkcs7ToJose3(pkcs7Migration);
    }

    /**
     * Same call pattern as the verify streams: build the generated request, re-run it on a
     * per-call streaming client, and accept the result only after the upload body finished
     * writing.
     */
    public Pkcs7AnalysisResponse analyzePkcs7StreamWithStreaming(File p7mFile)
            throws ApiException, IOException {
        devLogger.debug("analyzePkcs7StreamWithStreaming() => file={}, size={} MB",
                p7mFile.getName(), p7mFile.length() / (1024.0 * 1024.0));

        OkHttpClient streamingClient = buildStreamingClient();
        // The generated stream API builds the request from the PKCS#7 API's client, while the call
        // itself runs on streamingClient.
        Pkcs7AnalysisStreamApi api = new Pkcs7AnalysisStreamApi(pkcs7Api.getApiClient());

        Call call = streamingClient.newCall(api.analyzePkcs7(p7mFile, new Pkcs7AnalysisStreamRequest()).request());
        // upload is null when the request body is not a MultipartStreamBody; then the wait,
        // failure check and cancel below all do nothing.
        MultipartStreamBody upload = getUploadBody(call);
        // Registered before execute so an upload failure cancels the exchange even while the
        // response is still being awaited.
        cancelOnUploadFailure(call, upload);
        // settled turns true only after the upload completed; otherwise the finally block cancels
        // the call to stop a still-running upload.
        boolean settled = false;
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                // The error body is read in full and attached to the ApiException together with
                // status and headers.
                String errorBody = response.body() != null ? response.body().string() : null;
                throw new ApiException("HTTP " + response.code() + " in analyzePkcs7StreamWithStreaming: "
                        + response.message(), response.code(), response.headers().toMultimap(), errorBody);
            }
            String jsonResponse = response.body().string();

            apiClient.getJson();
            Pkcs7AnalysisResponse analysis = GsonProvider.getGson().fromJson(jsonResponse, Pkcs7AnalysisResponse.class);
            // The response may arrive before a streamed upload has finished writing; waiting here
            // means a result is returned only when the request body was fully sent.
            awaitUploadCompletion(call, upload, streamingClient, "analyzePkcs7StreamWithStreaming");
            settled = true; // upload settled
            return analysis;
        } catch (IOException io) {
            // When the upload itself failed, a StreamWriteFailedException with the upload's cause
            // is thrown instead of the I/O error.
            checkUploadFailure(upload, "analyzePkcs7StreamWithStreaming");
            throw io;
        } finally {
            if (!settled && upload != null) {
                call.cancel();
            }
        }
    }

    public void convertPkcs7ToJoseStreamWithStreaming(Pkcs7ConversionStreamRequest request, File p7mFile, Path outputFile, OverwritePolicy overwritePolicy)
            throws ApiException, IOException {
        devLogger.debug("convertPkcs7ToJoseStreamWithStreaming() => file={}, size={} MB, targetFormat={}",
                p7mFile.getName(), p7mFile.length() / (1024.0 * 1024.0),
                request.getTargetFormat());

        OkHttpClient streamingClient = buildStreamingClient();
        Pkcs7ConversionStreamApi api = new Pkcs7ConversionStreamApi(pkcs7Api.getApiClient());

        // Plain (non-verdict) streaming to the output file; the response headers returned by the
        // helper are not used.
        streamToSidecarHeaders(api.convertPkcs7ToJose(request, p7mFile), outputFile, "convertPkcs7ToJoseStream",
                streamingClient, false, overwritePolicy);
    }

    /**
     * List supported algorithms with optional filtering.
     */
    public List<SupportedAlgorithm> getSupportedAlgorithms(
            String category, String status,
            Integer minLevel, Integer maxLevel,
            Set<String> keyOps, Set<String> standards,
            Set<String> kty, Set<String> algParam, Set<String> compositeMode) throws ApiException {
        devLogger.debug("getSupportedAlgorithms() => calling with filters: category={}, status={}, minLevel={}, maxLevel={}, keyOps={}, standards={}, kty={}, alg={}",
                category, status, minLevel, maxLevel, keyOps, standards, kty, algParam);

        // All filters are passed through; compositeMode is sent but not included in the debug line
        // above.
        return algorithmApi.listSupportedAlgorithms(
                category, status, minLevel, maxLevel, keyOps, standards, kty, algParam, compositeMode);
    }

    // ====================================================================================================
    // JWE ENCRYPTION / DECRYPTION
    // ====================================================================================================

    /**
     * Encrypt data with a stored key.
     */
    public EncryptJweResponse encrypt2(EncryptRequest req) throws ApiException {
        devLogger.debug("encrypt() => kid={}", req.getKid());
        // Passes the request through unchanged to the generated crypto API; the other single-shot
        // JWE and JWS methods below follow the same pattern.
        return cryptoApi.encryptData2(req);
    }

    /**
     * Decrypt a JWE.
     */
    public DecryptResponse decrypt2(DecryptJweRequest dec) throws ApiException {
        devLogger.debug("decrypt() -> kid(header)={}", dec.getJweToken());
        return cryptoApi.decryptData2(dec);
    }

    // ====================================================================================================
    // JWS SIGNING / VERIFICATION
    // ====================================================================================================

    public SignJwsResponse signData2(SignRequest signData) throws ApiException {
        devLogger.debug("signData() => kid={}", signData.getKid());
        // Only the key id is logged, not the payload.
        return cryptoApi.signData3(signData);
    }

    public VerifySignatureResponse verifyJws2(VerifyJwsRequest verifyData) throws ApiException {
        devLogger.debug("verifyJws()");
        return cryptoApi.verifySignature2(verifyData);
    }

    // ====================================================================================================
    // REENCRYPT / RESIGN
    // ====================================================================================================

    /**
     * Re-encrypt a JWE to a new key.
     */
    public ReencryptJweResponse reencryptData2(ReencryptJweRequest req) throws ApiException {
        devLogger.debug("reencryptData() -> newKid={}", req.getNewKid());
        // Single request with the new key id; the server chooses how the old key is resolved.
        return cryptoApi.reencryptData3(req);
    }

    public ResignJwsResponse resignData2(ResignJwsRequest req) throws ApiException {
        devLogger.debug("resignData() => newKid={}", req.getNewKid());
        return cryptoApi.resignData3(req);
    }

    // ====================================================================================================
    // SIGN THEN ENCRYPT / DECRYPT THEN VERIFY
    // ====================================================================================================

    public SignEncryptResponse signThenEncrypt2(SignEncryptRequest req) throws ApiException {
        devLogger.debug("signThenEncrypt() => signKid={}, encryptKid={}", req.getSignKid(), req.getEncryptKid());
        // Both key ids are logged so a failing sign-then-encrypt can be traced to the right pair.
        return cryptoApi.signThenEncrypt3(req);
    }

    public DecryptVerifyResponse decryptThenVerify2(DecryptVerifyRequest req) throws ApiException {
        devLogger.debug("decryptThenVerify()");
        return cryptoApi.decryptThenVerify3(req);
    }

    // ====================================================================================================
    // STREAMING OPERATIONS
    // ====================================================================================================

    /**
     * Encrypt files using streaming endpoint. Metadata from the response headers.
     */
    public CryptoFinding encryptFileStream(
            EncryptStreamRequest req,
            Path sourceFile,
            Path outputFile,
            OverwritePolicy overwritePolicy
    ) throws ApiException, IOException {
        // A new streaming client is built for every operation, so wire logging and the listener
        // factory reflect the current settings.
        OkHttpClient streamingClient = buildStreamingClient();
        EncryptStreamApi api = new EncryptStreamApi(streamingApi.getApiClient());
        // Encryption output is copied as plain content; the response headers are turned into one
        // CryptoFinding.
        return toSingleMeta(
                streamToSidecarHeaders(api.encrypt(req, sourceFile.toFile()), outputFile, "encryptFileStream", streamingClient, false, overwritePolicy));
    }

    /**
     * Decrypt files using streaming endpoint. Metadata from the response headers.
     */
    public CryptoFinding decryptFileStream(
            String jweToken,
            Path sourceFile,
            Path outputFile,
            OverwritePolicy overwritePolicy
    ) throws ApiException, IOException {
        OkHttpClient streamingClient = buildStreamingClient();
        DecryptStreamApi api = new DecryptStreamApi(streamingApi.getApiClient());
        // Decryption reads the response as multipart with a trailing verdict; only the headers are
        // kept, while the verdict handling stays inside the writer.
        return toSingleMeta(streamToSidecarHeaders(api.decrypt(jweToken, sourceFile.toFile()), outputFile, "decryptFileStream", streamingClient, true, overwritePolicy));
    }

    /**
     * Decrypt and re-encrypt a JWE, streaming the new JWE to {@code outputFile}; returns the
     * old/new key information parsed from the response headers.
     */
    public AnalysisDiff reencryptFileStream(String jweToken, String decryptionKid, String newKid,
                                            Path sourceFile, Path outputFile, OverwritePolicy overwritePolicy) throws ApiException, IOException {
        OkHttpClient streamingClient = buildStreamingClient();
        ReencryptStreamApi api = new ReencryptStreamApi(streamingApi.getApiClient());
        // The generated call takes newKid, decryptionKid and jweToken, in a different order from
        // this method's parameters; the headers describe both keys and become an AnalysisDiff.
        return toDualMeta(streamToSidecarHeaders(api.createReencryptCall(newKid, decryptionKid, jweToken, sourceFile.toFile()), outputFile, "reencryptFileStream", streamingClient, true, overwritePolicy));
    }

    /**
     * Sign then encrypt files using streaming endpoint. Returns a single-record view.
     */
    public CryptoFinding signThenEncryptFileStream(
            String signKid,
            String encryptKid,
            Path sourceFile,
            Path outputFile,
            OverwritePolicy overwritePolicy
    ) throws ApiException, IOException {
        OkHttpClient streamingClient = buildStreamingClient();
        SignEncryptStreamApi api = new SignEncryptStreamApi(streamingApi.getApiClient());

        // Sign-then-encrypt output is plain content with single-record metadata in the headers.
        return toSingleMeta(
                streamToSidecarHeaders(api.createSignEncryptCall(signKid, encryptKid, sourceFile.toFile()), outputFile, "signThenEncryptFileStream", streamingClient, false, overwritePolicy));
    }

    /**
     * Decrypt and verify files using streaming endpoint. Returns the header metadata and the trailing verdict view.
     */
    public VerdictResult decryptThenVerifyFileStream(
            String jweToken,
            Path sourceFile,
            Path outputFile,
            OverwritePolicy overwritePolicy
    ) throws ApiException, IOException {
        OkHttpClient streamingClient = buildStreamingClient();
        DecryptVerifyStreamApi api = new DecryptVerifyStreamApi(streamingApi.getApiClient());
        // Uses streamToSidecar directly rather than the headers-only helper, so the trailing
        // verdict view is returned with the header metadata.
        StreamResult result =
                streamToSidecar(api.decryptVerify(jweToken, sourceFile.toFile()), outputFile, "decryptThenVerifyFileStream", streamingClient, true, overwritePolicy);
        return new VerdictResult(toSingleMeta(result.headers()), result.view());
    }

    /**
     * Sign files using streaming endpoint. Metadata from headers.
     */
    public CryptoFinding signFileStream(
            SignStreamRequest req,
            Path sourceFile,
            Path outputFile,
            OverwritePolicy overwritePolicy
    ) throws ApiException, IOException {
        OkHttpClient streamingClient = buildStreamingClient();
        SignStreamApi api = new SignStreamApi(streamingApi.getApiClient());

        // The signature output is plain content; key and algorithm metadata come from the headers.
        return toSingleMeta(
                streamToSidecarHeaders(api.createSignCall(req, sourceFile.toFile()), outputFile, "signFileStream", streamingClient, false, overwritePolicy));
    }

    /**
     * Verify a detached JWS signature with streaming endpoint.
     */
    public VerifySignatureResult verifyFileStream(
            VerifyDetachedJwsStreamRequest req,
            Path sourceFile
    ) throws ApiException, IOException {
        OkHttpClient streamingClient = buildStreamingClient();
        VerifyDetachedJwsApi api = new VerifyDetachedJwsApi(streamingApi.getApiClient());

        // Verification writes no output file; the JSON response is parsed once the upload has
        // finished.
        Call call = streamingClient.newCall(api.createVerifyCall(req, sourceFile.toFile()).request());
        MultipartStreamBody upload = getUploadBody(call);
        cancelOnUploadFailure(call, upload);
        boolean settled = false;
        try (Response response = call.execute()) {
            // parseVerifyResponse throws ApiException for a non-2xx status before the upload wait,
            // and the finally block then cancels any running upload.
            VerifySignatureResult result = parseVerifyResponse(response, "verifyFileStream");
            awaitUploadCompletion(call, upload, streamingClient, "verifyFileStream");
            settled = true;
            return result;
        } catch (IOException io) {
            checkUploadFailure(upload, "verifyFileStream");
            throw io;
        } finally {
            if (!settled && upload != null) {
                call.cancel();
            }
        }
    }

    /**
     * Resign a detached JWS signature with streaming endpoint. Returns old/new key info from headers.
     */
    public AnalysisDiff resignFileStream(
            ResignDetachedJwsStreamRequest req,
            Path sourceFile,
            Path outputFile,
            OverwritePolicy overwritePolicy
    ) throws ApiException, IOException {
        OkHttpClient streamingClient = buildStreamingClient();
        ResignDetachedJwsApi api = new ResignDetachedJwsApi(streamingApi.getApiClient());

        // The resign response carries a trailing verdict and dual metadata describing the old and
        // new signing keys.
        return toDualMeta(
                streamToSidecarHeaders(api.createResignCall(req, sourceFile.toFile()), outputFile, "resignFileStream", streamingClient, true, overwritePolicy));
    }

    // ====================================================================================================
    // INTEROPERABILITY - ENCRYPT WITH PUBLIC KEY / VERIFY WITH EMBEDDED KEY
    // ====================================================================================================

    /**
     * Encrypt a file stream using an arbitrary public JWK supplied in the request body.
     */
    public CryptoFinding encryptUtilityStream(
            CryptoUtilityApi api,
            Path sourceFile,
            Path outputFile,
            OverwritePolicy overwritePolicy
    ) throws ApiException, IOException {
        OkHttpClient streamingClient = buildStreamingClient();
        // The request is built from the utility API's client and the encryption key comes in the
        // request model; the operation label used in errors is encryptFilePublicKeyStream.
        InteroperabilityEncryptApi encryptApi = new InteroperabilityEncryptApi(utilityApi.getApiClient());

        return toSingleMeta(
                streamToSidecarHeaders(encryptApi.encrypt(api, sourceFile.toFile()), outputFile, "encryptFilePublicKeyStream", streamingClient, false, overwritePolicy));
    }

    /**
     * Verify a detached JWS signature using a public JWK embedded in the request body.
     */
    public VerifySignatureResult verifySignatureUtilityStream(
            SignatureUtilityApi api,
            Path detachedJwsFile
    ) throws ApiException, IOException {
        OkHttpClient streamingClient = buildStreamingClient();
        VerifyInteroperabilityApi verifyApi = new VerifyInteroperabilityApi(utilityApi.getApiClient());

        // Same verify pattern as verifyFileStream, with the public key carried in the request
        // model instead of a stored key id.
        Call call = streamingClient.newCall(verifyApi.createVerifyInteroperabilityCall(api, detachedJwsFile.toFile()).request());
        MultipartStreamBody upload = getUploadBody(call);
        cancelOnUploadFailure(call, upload);

        boolean settled = false;
        try (Response response = call.execute()) {
            VerifySignatureResult result = parseVerifyResponse(response, "verifySignatureUtilityStream");
            awaitUploadCompletion(call, upload, streamingClient, "verifySignatureUtilityStream");
            settled = true;
            return result;
        } catch (IOException io) {
            checkUploadFailure(upload, "verifySignatureUtilityStream");
            throw io;
        } finally {
            if (!settled && upload != null) {
                call.cancel();
            }
        }
    }

    // ====================================================================================================
    // PQC HANDSHAKE
    // ====================================================================================================

    /**
     * Perform the REST PQC handshake.
     *
     * @param base64ClientPublicKey Base64-encoded client public key.
     * @param kemAlgorithm          KEM algorithm token.
     * @return response containing the server public key + sessionId.
     */
    public PqcHandshakeResponse performHandshake(String base64ClientPublicKey, String kemAlgorithm) throws ApiException {
        PqcHandshakeRequest request = new PqcHandshakeRequest();
        // The request carries the Base64 public key and the KEM name exactly as given.
        request.setClientPublicKeyBase64(base64ClientPublicKey);
        request.setAlgorithm(kemAlgorithm);

        // Only the key's length is logged, not the key.
        devLogger.debug("initializePqcHandshake() => pubKey length={}", base64ClientPublicKey.length());
        try {
            // Sent through pqcApi, which uses clientSettings and therefore the same OkHttpClient
            // as the other calls.
            PqcHandshakeResponse response = pqcApi.initializeHandshake(request);
            devLogger.debug("initializePqcHandshake() => sessionId={}", response.getSessionId());
            return response;
        } catch (PqcHandshakeException e) {
            // Re-throw as ApiException with preserved status/body
            throw new ApiException(e.getMessage(), e, e.getCode(), e.getResponseHeaders(), e.getResponseBody());
        }
    }

    // ====================================================================================================
    // HELPER METHODS – INTERNAL
    // ====================================================================================================

    /**
     * Stream the response body to {@code outputFile} and return the response headers.
     */
    private Headers streamToSidecarHeaders(Call call, Path outputFile, String operation,
                                           OkHttpClient streamingClient, boolean trailingVerdict,
                                           OverwritePolicy overwritePolicy)
            throws ApiException, IOException {
        // Discards the verdict view and returns only the headers, for callers that need metadata
        // alone.
        return streamToSidecar(call, outputFile, operation, streamingClient, trailingVerdict, overwritePolicy).headers();
    }

    /**
     * Stream a whole-stream operation to {@code outputFile} through a
     * {@link SidecarFileWriter}.
     *
     * <p>The request is re-issued on {@code streamingClient}. The writer's
     * pre-commit gate waits for the upload body to finish writing. With
     * {@code trailingVerdict} the response is read as a multipart stream with a
     * trailing verdict; otherwise it is copied as plain content. On failure the
     * writer is aborted and, for a traced upload, the call is cancelled.
     */
    private StreamResult streamToSidecar(Call call, Path outputFile, String operation,
                                         OkHttpClient streamingClient, boolean trailingVerdict,
                                         OverwritePolicy overwritePolicy)
            throws ApiException, IOException {
        // Output is written through the writer's own file handling, and the overwrite policy is
        // checked when the writer opens.
        devLogger.debug("{} ⇒ streaming to sidecar for '{}'", operation, outputFile);

        // writer stays null until open succeeds, so the finally block aborts only a writer that
        // was actually opened.
        SidecarFileWriter writer = null;
        boolean success = false;

        // The exchange runs as a new call on the streaming client.
        Call dupCall = streamingClient.newCall(call.request());
        // The new call reuses the original Request object, so its body is the same
        // MultipartStreamBody instance the original call would have sent; the original call is
        // never executed.
        MultipartStreamBody upload = getUploadBody(dupCall);
        try {
            // Failures to open the output surface as IOException and are converted to ApiException
            // below.
            writer = SidecarFileWriter.open(outputFile, overwritePolicy);
            // Copy captured by the gate lambda.
            MultipartStreamBody capturedUpload = upload;
            // The output is committed only after the upload has finished writing.
            writer.withPreCommitGate(() -> awaitUploadCompletion(dupCall, capturedUpload, streamingClient, operation));
            // Registered after the gate and before execute, so an upload failure at any point
            // cancels the exchange.
            cancelOnUploadFailure(dupCall, upload);
            try (Response resp = dupCall.execute()) {
                // A non-2xx status becomes an ApiException carrying status, headers and error
                // body; the writer is then aborted in the finally block, so nothing is committed.
                if (!resp.isSuccessful()) {
                    String errorBody = resp.body() != null ? resp.body().string() : null;
                    throw new ApiException(
                            "HTTP " + resp.code() + " in " + operation + ": " + resp.message(),
                            resp.code(), resp.headers().toMultimap(), errorBody
                    );
                }
                // view stays null for plain operations and is set only when the verdict-framed
                // reader is used.
                StreamVerdictView view = null;
                try (InputStream body = resp.body().byteStream()) {
                    if (trailingVerdict) {
                        // The boundary is taken from the response's Content-Type before reading; a
                        // missing boundary throws StreamIntegrityException and no output is
                        // committed.
                        view = writer.completeVerdictFramed(body, extractMultipartBoundary(resp.header("Content-Type"), operation));
                    } else {
                        writer.completePlain(body);
                    }
                }
                // success is set only after the writer's complete method has returned; any
                // exception before this point leaves it false.
                success = true;
                return new StreamResult(resp.headers(), view);
            }
        } catch (StreamIntegrityException e) {
            // Propagate integrity failures untouched.
            throw e;
        } catch (IOException e) {
            // A failed upload explains the I/O error better; surface it first.
            checkUploadFailure(upload, operation);
            // Other I/O errors become an ApiException naming the operation, after a failed upload
            // has had the chance to be reported instead.
            throw new ApiException("I/O error in " + operation + ": " + e.getMessage());
        } finally {
            // On any failure, whether HTTP error, integrity failure, upload failure or I/O error,
            // the partially written output is aborted, and a call with a traced upload is
            // cancelled so its body stops writing.
            if (writer != null && !success)
                writer.abort();
            if (!success && upload != null)
                dupCall.cancel();
        }
    }

    /**
     * Bound, in milliseconds, for waiting on a request body to finish writing:
     * {@code openapi.duplexWriteCompletionMs} when it is a positive number,
     * otherwise the client's write timeout, at least 120 seconds.
     */
    private long resolveDuplexWriteTimeout(OkHttpClient streamingClient) {
        // A positive configured value wins: "5000" gives 5000 ms. Zero, negative, blank or
        // unparseable values use the fallback, which is the larger of the write timeout and 120000
        // ms; a 30000 ms write timeout gives 120000, a 300000 ms one gives 300000.
        String configured = config.getProperty("openapi.duplexWriteCompletionMs");
        if (configured != null && !configured.isBlank()) {
            try {
                long parsed = Long.parseLong(configured.trim());
                if (parsed > 0) {
                    return parsed;
                }
            } catch (NumberFormatException ignored) {
                devLogger.warn("Ignoring unparseable openapi.duplexWriteCompletionMs; using the default bound");
            }
        }
        // An OkHttp write timeout of 0 means no timeout, which also yields the 120-second floor
        // here.
        return Math.max(streamingClient.writeTimeoutMillis(), 120_000L);
    }

    /** The call's request body when it is a {@link MultipartStreamBody}, else null. */
    static MultipartStreamBody getUploadBody(Call call) {
        // Only MultipartStreamBody uploads are tracked; any other body, or no body, yields null
        // and turns off the upload wait and cancel logic.
        return (call.request().body() instanceof MultipartStreamBody mpb) ? mpb : null;
    }

    /**
     * Wait, within the configured bound, for the upload body to finish writing.
     * Any failure, timeout or interruption cancels the call and throws a
     * {@link StreamWriteFailedException}. No-op for calls with no traced upload.
     */
    void awaitUploadCompletion(Call call, MultipartStreamBody upload, OkHttpClient streamingClient, String op) {
        // Returns at once when there is no traced upload; otherwise it blocks the calling thread
        // until the completion future settles or the bound expires.
        if (upload == null) {
            return;
        }
        long bound = resolveDuplexWriteTimeout(streamingClient);
        try {
            // A normal completion returns without a value; the three outcomes below all cancel the
            // call before throwing, so the exchange is torn down.
            upload.getCompletion().get(bound, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Cancel the unfinished call and keep the underlying cause.
            call.cancel();
            // The future's cause is unwrapped from ExecutionException so the thrown exception
            // carries the original write error.
            throw new StreamWriteFailedException(
                    "The request body was not fully written in " + op
                            + "; nothing was committed",
                    e.getCause() != null ? e.getCause() : e);
        } catch (TimeoutException e) {
            // A timeout is treated as an incomplete upload, and nothing is committed.
            call.cancel();
            throw new StreamWriteFailedException(
                    "The request body did not finish writing within the write timeout in " + op
                            + "; nothing was committed", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before cancelling so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            call.cancel();
            throw new StreamWriteFailedException(
                    "Interrupted while waiting for the request body to finish writing in " + op, e);
        }
    }

    /**
     * If the upload body has already failed writing, rethrow its cause as a
     * {@link StreamWriteFailedException}.
     */
    static void checkUploadFailure(MultipartStreamBody upload, String operation) {
        // Non-blocking check: returns unless the upload future has already completed
        // exceptionally.
        if (upload == null || !upload.getCompletion().isCompletedExceptionally()) {
            return;
        }
        try {
            // join rethrows the stored failure wrapped in CompletionException, from which the
            // original cause is taken.
            upload.getCompletion().join();
        } catch (CompletionException e) {
            Throwable cause = (e.getCause() != null) ? e.getCause() : e;
            throw new StreamWriteFailedException(
                    "The request body was not fully written in " + operation
                            + "; nothing was committed", cause);
        }
    }

    /**
     * Cancel the call as soon as its upload body fails writing. A successful
     * upload leaves the call untouched.
     */
    private static void cancelOnUploadFailure(Call call, MultipartStreamBody upload) {
        // Calls without a traced upload get no callback.
        if (upload == null) {
            return;
        }
        // The callback runs on the thread that completes the future, or immediately if it is
        // already complete; a successful completion leaves the call running.
        upload.getCompletion().whenComplete((done, error) -> {
            if (error != null) {
                call.cancel();
            }
        });
    }

    /**
     * Extract the multipart boundary from the response Content-Type, unquoting a
     * double-quoted value and trimming whitespace. Fail-closed: a missing or empty
     * boundary throws a {@link StreamIntegrityException}.
     */
    static String extractMultipartBoundary(String contentType, String op) {
        // Examples: multipart/mixed; boundary=xyz; charset=utf-8 gives xyz, and boundary="abc 1"
        // gives abc 1. A null header, no boundary parameter, or a value that is empty after
        // unquoting and trimming, such as " ", throws.
        if (contentType != null) {
            Matcher m = boundaryPattern.matcher(contentType);
            if (m.find()) {
                // Group 1 may still include the quotes; the match is case-insensitive, so
                // Boundary= is also found.
                String b = m.group(1);
                if (b != null && !b.isEmpty()) {
                    // Strip surrounding double-quotes, if any.
                    if (b.length() >= 2 && b.charAt(0) == '"' && b.charAt(b.length() - 1) == '"') {
                        // Quotes are removed only when they enclose the whole value, so a value
                        // with a quote on one side only keeps it.
                        b = b.substring(1, b.length() - 1);
                    }
                    String token = b.trim();
                    // An empty-after-trim token is rejected below.
                    if (!token.isEmpty()) {
                        return token;
                    }
                }
            }
        }
        // Reported as an absent verdict because without a boundary the trailing verdict part
        // cannot be located in the body.
        throw new StreamIntegrityException(
                "End-of-stream integrity verdict was not received; the output was discarded (fail-closed)",
                null, "ABSENT", "missing multipart boundary in " + op + " response", null, null);
    }

    /** The response headers plus the trailing multipart verdict view (null when none was read). */
    private record StreamResult(Headers headers, StreamVerdictView view) {}

    /**
     * Build a {@link CryptoFinding} from the headers of a single-result streaming op.
     */
    private CryptoFinding toSingleMeta(Headers h) {
        // Metadata is read from the response headers only.
        return HeaderMetaParser.toSingleMeta(h);
    }

    /**
     * Build a {@link AnalysisDiff} from the headers of a dual-side streaming op.
     */
    private AnalysisDiff toDualMeta(Headers h) {
        // Same header parsing, producing separate old and new key information.
        return HeaderMetaParser.toDualMeta(h);
    }

    /**
     * Parse the JSON response of a streamed detached-JWS verify into a
     * {@link VerifySignatureResult}.
     */
    private VerifySignatureResult parseVerifyResponse(Response response, String operation)
            throws ApiException, IOException {
        // A non-2xx status becomes an ApiException carrying the error body, status code and
        // headers.
        if (!response.isSuccessful()) {
            String errorBody = response.body() != null ? response.body().string() : null;
            Map<String, List<String>> headers = response.headers().toMultimap();
            throw new ApiException(
                    "HTTP " + response.code() + " in " + operation + ": " + response.message(),
                    response.code(), headers, errorBody
            );
        }
        // try-with-resources closes the body after it has been read in full.
        try (ResponseBody body = response.body()) {
            if (body == null) {
                throw new ApiException("Null response body in " + operation);
            }
            String json = body.string();
            streamingApi.getApiClient().getJson();
            // The JSON is mapped onto the generated response model with the shared Gson instance
            // before being copied into the SDK result type.
            VerifySignatureResponse serverResponse = GsonProvider.getGson().fromJson(json, VerifySignatureResponse.class);

            VerifySignatureResult result = new VerifySignatureResult();
            // Only an explicit true counts as valid; a missing or null field gives false.
            result.setValid(Boolean.TRUE.equals(serverResponse.getValid()));
            result.setKeyRequested(serverResponse.getKeyRequested());
            result.setMaterialVersion(serverResponse.getMaterialVersion());
            result.setAlgorithmUsed(serverResponse.getAlgorithmUsed());
            // Each raw warning goes through WarningParser; a missing warnings list stays null
            // rather than becoming empty.
            result.setWarnings(
                    serverResponse.getWarnings() != null
                            ? serverResponse.getWarnings().stream()
                            .map(WarningParser::parse)
                            .collect(Collectors.toList())
                            : null);
            // The qualified-timestamp section is converted through QualifiedTimestampInfo.from.
            result.setQualifiedTimestamp(
                    QualifiedTimestampInfo.from(serverResponse.getQualifiedTimestamp()));
            result.setSignatureResults(serverResponse.getSignatureResults());
            return result;
        }
    }

    private HttpLoggingInterceptor createWireLogger() {
        // HEADERS level means request and response bodies are never logged, and credential headers
        // are redacted.
        return redactingCredentials(new HttpLoggingInterceptor(msg -> devLogger.debug("[wire] {}", msg))
                .setLevel(HttpLoggingInterceptor.Level.HEADERS));
    }

    /** Logged headers show the bearer token and proxy credentials as redacted. */
    private static HttpLoggingInterceptor redactingCredentials(HttpLoggingInterceptor logger) {
        // Both headers are redacted because they carry the bearer token and the proxy's Basic
        // credentials.
        logger.redactHeader("Authorization");
        logger.redactHeader("Proxy-Authorization");
        return logger;
    }
}
