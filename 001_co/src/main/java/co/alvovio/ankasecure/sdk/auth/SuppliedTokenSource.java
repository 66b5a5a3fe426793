package co.alvovio.ankasecure.sdk.auth;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import unnamed.AnkaSecureOpenApiClient;

/**
 * A fixed access token obtained elsewhere (for example by a password or client-credentials login).
 * It is never renewed; its expiry is read from the token by the facade.
 */
public final class SuppliedTokenSource implements TokenSource {

    private final AnkaSecureOpenApiClient api;
    private volatile String token;

    public SuppliedTokenSource(AnkaSecureOpenApiClient api, String accessToken) {
        this.api = Objects.requireNonNull(api, "api");
        this.token = Objects.requireNonNull(accessToken, "accessToken");
    }

    @Override
    public String accessToken() throws AnkaSecureSdkException {
        String current = token;
        if (current == null) {
            throw new AnkaSecureSdkException("The token source is closed", 0, null, null, Map.of());
        }
        return current;
    }

    /** Unknown here: the facade reads the {@code exp} claim of the token instead. */
    @Override
    public Instant currentTokenExpiry() {
        return null;
    }

    @Override
    public void close() {
        if (token != null) {
            token = null;
            api.clearAccessToken();
        }
    }
}
