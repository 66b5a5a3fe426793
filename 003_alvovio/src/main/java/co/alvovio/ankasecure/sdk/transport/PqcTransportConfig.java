package co.alvovio.ankasecure.sdk.transport;

import co.alvovio.ankasecure.core.registry.AsymmetricAlgorithmRegistry;

import java.time.Duration;
import java.util.List;
import java.util.Properties;

/**
 * Configuration for PQC transport mode. All fields are immutable.
 */
public final class PqcTransportConfig {

    public static final String KEY_ENABLED = "pqc.transport.enabled";
    public static final String KEY_HANDSHAKE_ENDPOINT = "pqc.handshake.endpoint";
    public static final String KEY_SESSION_TTL = "pqc.session.ttl.seconds";
    public static final String KEY_KEM_ALGORITHM = "pqc.kem.algorithm";

    /** Default KEM algorithm when none is explicitly configured. */
    public static final String DEFAULT_KEM_ALGORITHM = "ML-KEM-768";

    private final boolean enabled;
    private final String handshakeEndpoint;
    private final Duration sessionTtl;
    private final String kemAlgorithm;

    public PqcTransportConfig(Properties props) {
        // Only a case-insensitive "true" enables transport; any other value leaves it disabled.
        this.enabled = Boolean.parseBoolean(props.getProperty(KEY_ENABLED, "false"));
        this.handshakeEndpoint = props.getProperty(
            KEY_HANDSHAKE_ENDPOINT,
            "/api/pqc-handshake/init");

        // A non-numeric value throws NumberFormatException from the constructor. Zero or a
        // negative value makes every session already expired, so each getSession performs a
        // handshake.
        long ttl = Long.parseLong(props.getProperty(KEY_SESSION_TTL,"600"));
        this.sessionTtl = Duration.ofSeconds(ttl);

        // Resolve the KEM algorithm through the registry to its canonical name.
        // When PQC transport is disabled the configured value is kept as-is, so an
        // invalid value does not block startup.
        final String configuredKem = props.getProperty(KEY_KEM_ALGORITHM, DEFAULT_KEM_ALGORITHM);
        this.kemAlgorithm = enabled ? resolveKemAlgorithm(configuredKem) : configuredKem;
    }

    /**
     * Resolves {@code configuredName} (falling back to {@link #DEFAULT_KEM_ALGORITHM} when {@code
     * null}) through {@link AsymmetricAlgorithmRegistry}, returning the canonical algorithm
     * name.
     */
    public static String resolveKemAlgorithm(final String configuredName) {
        // A null name falls back to the default before the lookup, so callers need not check for
        // null.
        return AsymmetricAlgorithmRegistry.findSpec(
                        configuredName == null ? DEFAULT_KEM_ALGORITHM : configuredName)
                .name();
    }

    /**
     * Returns the names of the KEM algorithms the registry supports.
     */
    public static List<String> supportedKemAlgorithms() {
        return AsymmetricAlgorithmRegistry.supportedKems();
    }

    /** Returns the KEM algorithm name (registry-normalized when transport is enabled). */
    public String getKemAlgorithm() {
        return kemAlgorithm;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getHandshakeEndpoint() {
        return handshakeEndpoint;
    }

    public Duration getSessionTtl() {
        return sessionTtl;
    }
}
