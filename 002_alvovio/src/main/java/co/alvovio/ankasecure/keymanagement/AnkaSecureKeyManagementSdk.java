package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;
import co.alvovio.keymanagement.client.auth.api.TokenManagementApi;
import co.alvovio.keymanagement.client.auth.invoker.ApiClient;

import com.nimbusds.jwt.JWTParser;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the AnkaSecure Key Management Java SDK.
 *
 * <p>Configuration comes from a {@link Properties}:
 *
 * <pre>
 * kmsdk.scheme=https
 * kmsdk.host=km.customer.example
 * kmsdk.port=443                        (default after the scheme: 443 for https, 80 for http)
 * kmsdk.connectTimeoutMs=10000
 * kmsdk.readTimeoutMs=30000
 * kmsdk.writeTimeoutMs=30000
 * kmsdk.tls.insecure=false              (WARNING: true disables certificate verification)
 * kmsdk.auth.issuer=https://auth.vendor.example
 * </pre>
 *
 * <p><b>Correlation.</b> When a supplier is set via
 * {@link #withCorrelationIdSupplier(Supplier)}, every HTTP request carries its
 * value in the {@code X-Request-ID} header.
 *
 * <p><b>Example:</b>
 * <pre>{@code
 * AnkaSecureKeyManagementSdk sdk = new AnkaSecureKeyManagementSdk(config);
 * try (AuthenticatedKeyManagementSdk live = sdk.authenticateWorkload(credential)) {
 *     KeyResponse key = live.keys().create(request);
 * }
 * }</pre>
 *
 * @see AuthenticatedKeyManagementSdk
 */
public class AnkaSecureKeyManagementSdk {

    private static final Logger log = LoggerFactory.getLogger(AnkaSecureKeyManagementSdk.class);

    /** Configuration keys. */
    private static final String KEY_SCHEME = "kmsdk.scheme";

    private static final String KEY_HOST = "kmsdk.host";
    private static final String KEY_PORT = "kmsdk.port";
    private static final String KEY_CONNECT_TIMEOUT_MS = "kmsdk.connectTimeoutMs";
    private static final String KEY_READ_TIMEOUT_MS = "kmsdk.readTimeoutMs";
    private static final String KEY_WRITE_TIMEOUT_MS = "kmsdk.writeTimeoutMs";
    private static final String KEY_TLS_INSECURE = "kmsdk.tls.insecure";
    private static final String KEY_AUTH_ISSUER = "kmsdk.auth.issuer";

    /** Permitted scheme values. */
    private static final String HTTPS = "https";

    private static final String HTTP = "http";

    /** Issuer used when the configuration names none. */
    private static final String DEFAULT_AUTH_ISSUER = "https://auth.vendor.example";

    private final String basePath;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int writeTimeoutMs;
    private final boolean insecureTls;
    private final String authIssuer;

    /** Optional correlation-ID supplier (null => no X-Request-ID header is added). */
    private volatile Supplier<String> correlationIdSupplier;

    /**
     * Creates an SDK instance from a {@link Properties}, using the default
     * port, timeouts and issuer unless the configuration overrides them. Only
     * the origin ({@value KEY_SCHEME} and {@value KEY_HOST}) is mandatory.
     *
     * @param config the SDK configuration properties
     * @throws NullPointerException if {@code config} is null
     * @throws KeyManagementSdkException if the origin is incomplete or
     *         malformed, or a numeric setting is invalid
     */
    public AnkaSecureKeyManagementSdk(Properties config) {
        Objects.requireNonNull(config, "config");

        String scheme = present(config.getProperty(KEY_SCHEME));
        String host = present(config.getProperty(KEY_HOST));
        // Both absent origin keys are collected before failing, so a single exception names them
        // all, e.g. "kmsdk.scheme is required; kmsdk.host is required".
        List<String> missing = new ArrayList<>();
        if (scheme == null) {
            missing.add(KEY_SCHEME + " is required");
        }
        if (host == null) {
            missing.add(KEY_HOST + " is required");
        }
        if (!missing.isEmpty()) {
            throw new KeyManagementSdkException(
                    "The Key Management SDK configuration names no origin: " + String.join("; ", missing), null);
        }

        // Locale.ROOT keeps the lowercase mapping independent of the default locale. "HTTPS" and
        // "Http" are accepted and normalised.
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!HTTPS.equals(scheme) && !HTTP.equals(scheme)) {
            throw new KeyManagementSdkException(KEY_SCHEME + " must be " + HTTPS + " or " + HTTP, null);
        }
        int port = number(config, KEY_PORT, HTTPS.equals(scheme) ? 443 : 80, 1, 65535);
        this.basePath = scheme + "://" + host + ":" + port;

        // Timeouts accept 0 up to Integer.MAX_VALUE. A negative or non-integer value fails
        // construction; it does not fall back to the default.
        this.connectTimeoutMs = number(config, KEY_CONNECT_TIMEOUT_MS, 10000, 0, Integer.MAX_VALUE);
        this.readTimeoutMs = number(config, KEY_READ_TIMEOUT_MS, 30000, 0, Integer.MAX_VALUE);
        this.writeTimeoutMs = number(config, KEY_WRITE_TIMEOUT_MS, 30000, 0, Integer.MAX_VALUE);

        // Only "true", in any case, turns verification off. Values such as "yes" or "1" parse as
        // false.
        this.insecureTls = Boolean.parseBoolean(config.getProperty(KEY_TLS_INSECURE, "false"));
        // Only an absent key falls back to the default issuer. A value that is present is trimmed
        // and used as given.
        this.authIssuer = config.getProperty(KEY_AUTH_ISSUER, DEFAULT_AUTH_ISSUER).trim();

        if (insecureTls) {
            log.warn("TLS certificate verification is DISABLED ({}=true). This trust-all mode is insecure and "
                    + "must only be used for development against self-signed endpoints.", KEY_TLS_INSECURE);
        }
    }

    /**
     * Supplies a correlation identifier, sent as the {@code X-Request-ID}
     * header on each outgoing request. Applies to clients created by later
     * calls to {@link #authenticateWorkload(WorkloadCredential)}.
     *
     * @param supplier supplies the correlation id for each outgoing request;
     *        may return null or blank to send no header for that request
     * @return this instance
     */
    public AnkaSecureKeyManagementSdk withCorrelationIdSupplier(Supplier<String> supplier) {
        // volatile so that authenticateWorkload on another thread sees the latest supplier.
        // Clients that already exist keep the supplier they captured when they were built. Null
        // drops the header for clients built later.
        this.correlationIdSupplier = supplier;
        return this;
    }

    /**
     * Authenticates a backend workload and returns a live operation handle.
     * The issued token names the tenant: an ordinary tenant credential yields a
     * tenant-bound handle, while a token issued for the root tenant yields a
     * handle with no tenant binding.
     *
     * @param credential the caller's workload credential
     * @return a live operation handle for the issued token's tenant
     */
    public AuthenticatedKeyManagementSdk authenticateWorkload(WorkloadCredential credential) {
        Objects.requireNonNull(credential, "credential");
        // Only the workload id is logged; never key or token material.
        log.debug("authenticateWorkload() workloadId={}", credential.workloadId());

        // Load the assertion key before contacting the server.
        if (credential.kind() == WorkloadCredential.Kind.PRIVATE_KEY_JWT) {
            credential.assertionKey(false);
        }

        // One auth client serves both discovery and token management, so both share the redirect,
        // TLS, timeout and correlation settings.
        ApiClient authClient = newAuthApiClient();
        WorkloadAuthorizationServer authorizationServer =
                WorkloadAuthorizationServer.discover(authClient, authIssuer, URI.create(basePath), insecureTls);
        // The same signer goes to the token source and to the DPoP interceptor, so token requests
        // and API requests are proven by one signer.
        DpopProofSigner proofs = DpopProofSigner.withEphemeralKey();
        WorkloadTokenSource tokens = new WorkloadTokenSource(
                credential, authorizationServer, proofs, new TokenManagementApi(authClient));
        // The token is obtained here, eagerly. An authentication or tenant-claim failure is
        // therefore thrown from this call rather than from the first operation.
        try {
            UUID tenant = issuedTenant(tokens.accessToken());
            // A root-tenant token maps to null, which leaves every operation group of the handle
            // unset.
            UUID boundTenant = ROOT_TENANT_ID.equals(tenant) ? null : tenant;
            co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient client =
                    newWorkloadApiClient(tokens, proofs);
            log.debug("authenticateWorkload() succeeded for workloadId={}", credential.workloadId());
            return new AuthenticatedKeyManagementSdk(tokens, client, boundTenant);
        } catch (RuntimeException exception) {
            tokens.close();
            throw exception;
        }
    }

    /** Claim naming the tenant an access token is issued for. */
    private static final String TENANT_CLAIM = "tenantId";

    /** The root tenant; a token issued for it yields no tenant binding. */
    private static final UUID ROOT_TENANT_ID =
            UUID.fromString("00000000-0000-0000-0000-000000000001");

    /**
     * Reads the tenant an issued access token names; a token that names no
     * tenant, or no valid one, fails.
     */
    private static UUID issuedTenant(String accessToken) {
        try {
            // This parse reads claims only; it does not check the signature.
            String claim = JWTParser.parse(accessToken)
                    .getJWTClaimsSet().getStringClaim(TENANT_CLAIM);
            if (claim == null) {
                throw new KeyManagementSdkException("The issued token names no tenant", null);
            }
            return UUID.fromString(claim);
        } catch (ParseException | IllegalArgumentException exception) {
            throw new KeyManagementSdkException("The issued token names no valid tenant", null);
        }
    }

    /** Bootstrap client for {@code TokenManagementApi}, with redirects disabled. */
    private ApiClient newAuthApiClient() {
        ApiClient client = new ApiClient();
        client.setBasePath(basePath);
        client.setConnectTimeout(connectTimeoutMs);
        client.setReadTimeout(readTimeoutMs);
        client.setWriteTimeout(writeTimeoutMs);
        client.setVerifyingSsl(!insecureTls);

        // Plain and HTTP/HTTPS redirects are both off. A 3xx response reaches the caller as is
        // instead of being followed to another location.
        OkHttpClient base = client.getHttpClient().newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        client.setHttpClient(withCorrelationInterceptor(base));
        return client;
    }

    /**
     * Client for the key-management API: redirects disabled, no static bearer
     * token, and the quorum-approval and DPoP request interceptors added.
     */
    private co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient newWorkloadApiClient(
            WorkloadTokenSource tokens, DpopProofSigner proofs) {
        co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient client =
                new co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient();
        client.setBasePath(basePath);
        client.setConnectTimeout(connectTimeoutMs);
        client.setReadTimeout(readTimeoutMs);
        client.setWriteTimeout(writeTimeoutMs);
        client.setVerifyingSsl(!insecureTls);
        // The cast selects the String overload. Null leaves no static bearer token, so
        // authorization is left to the interceptors added below.
        client.setBearerToken((String) null);

        OkHttpClient base = client.getHttpClient().newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        // Application interceptors (correlation, then quorum) run once per call. The DPoP network
        // interceptor runs once per network attempt, so every attempt passes through it.
        OkHttpClient httpClient = withCorrelationInterceptor(base).newBuilder()
                .addInterceptor(new QuorumApprovalInterceptor())
                .addNetworkInterceptor(new DpopRequestInterceptor(tokens, proofs))
                .build();
        client.setHttpClient(httpClient);
        return client;
    }

    /** Adds the X-Request-ID interceptor when a correlation-ID supplier is set. */
    private OkHttpClient withCorrelationInterceptor(OkHttpClient base) {
        // Read once into a local so that the null check and the interceptor use the same supplier
        // even if another thread replaces it.
        Supplier<String> supplier = correlationIdSupplier;
        if (supplier == null) {
            return base;
        }
        return base.newBuilder().addInterceptor(new CorrelationIdInterceptor(supplier)).build();
    }

    private static String present(String value) {
        return (value == null || value.isBlank()) ? null : value.trim();
    }

    /**
     * An absent or blank key gives the default. Bounds are inclusive: for the port, "0" and
     * "65536" fail, and " 8443 " is trimmed to 8443.
     */
    private static int number(Properties config, String key, int defaultValue, int min, int max) {
        String raw = present(config.getProperty(key));
        if (raw == null) {
            return defaultValue;
        }
        int value;
        try {
            value = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            throw new KeyManagementSdkException(key + " is not a number", null);
        }
        if (value < min || value > max) {
            throw new KeyManagementSdkException(key + " must be between " + min + " and " + max, null);
        }
        return value;
    }
}
