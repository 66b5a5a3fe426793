/*
 * Reads the PQC transport settings once from a Properties object into immutable fields, using a
 * default for any key that is missing. PqcSessionManager reads the TTL, and the interceptor reads
 * the enabled flag and the handshake path.
 */
package co.alvovio.ankasecure.sdk.transport;

import java.time.Duration;
import java.util.Properties;

/**
 * Configuration for PQC transport wrapping.
 */
public final class PqcTransportConfig {

    public static final String KEY_ENABLED = "pqc.transport.enabled";
    public static final String KEY_HANDSHAKE_ENDPOINT = "pqc.handshake.endpoint";
    public static final String KEY_SESSION_TTL = "pqc.session.ttl.seconds";

    private final boolean enabled;
    private final String handshakeEndpoint;
    private final Duration sessionTtl;

    public PqcTransportConfig(Properties properties) {
        // Any value other than a case-insensitive "true" leaves the transport disabled.
        this.enabled = Boolean.parseBoolean(properties.getProperty(KEY_ENABLED, "false"));
        this.handshakeEndpoint = properties.getProperty(KEY_HANDSHAKE_ENDPOINT,
                "/api/pqc-handshake/init");
        // A non-numeric value throws NumberFormatException here. The default of 600 seconds gives
        // ten-minute sessions.
        this.sessionTtl = Duration.ofSeconds(
                Long.parseLong(properties.getProperty(KEY_SESSION_TTL, "600")));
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
