package co.alvovio.ankasecure.sdk.auth;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;

import com.nimbusds.jwt.JWTParser;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AnkaSecureOpenApiClient;
import unnamed.ApiException;

/**
 * A token source that obtains its token from a credential and obtains a new one once the current
 * token is within {@link #RENEWAL_MARGIN} of its expiry. Each token is applied to the client by the
 * call that obtains it.
 */
final class RenewingTokenSource implements TokenSource {

    private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");

    /** Renewal margin before the expiry. */
    static final Duration RENEWAL_MARGIN = Duration.ofSeconds(60);

    /** Obtains a platform access token and applies it to the client. */
    @FunctionalInterface
    interface Minter {
        String mint() throws ApiException;
    }

    private final AnkaSecureOpenApiClient api;
    private final TokenSourceChain.Link link;
    private final Minter minter;
    private final ReentrantLock lock = new ReentrantLock();
    private String token;
    private Instant expiry;
    private boolean closed;

    RenewingTokenSource(AnkaSecureOpenApiClient api, TokenSourceChain.Link link, Minter minter) {
        this.api = Objects.requireNonNull(api, "api");
        this.link = Objects.requireNonNull(link, "link");
        this.minter = Objects.requireNonNull(minter, "minter");
    }

    @Override
    public String accessToken() throws AnkaSecureSdkException {
        lock.lock();
        try {
            if (closed) {
                throw new AnkaSecureSdkException("The token source is closed", 0, null, null, Map.of());
            }
            if (token == null || (expiry != null && !Instant.now().isBefore(expiry.minus(RENEWAL_MARGIN)))) {
                mint();
            }
            return token;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Instant currentTokenExpiry() {
        lock.lock();
        try {
            return expiry;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            if (!closed) {
                closed = true;
                token = null;
                api.clearAccessToken();
            }
        } finally {
            lock.unlock();
        }
    }

    private void mint() {
        String minted;
        try {
            minted = minter.mint();
        } catch (ApiException e) {
            throw ExceptionTranslator.translateI18n("authFailed", e, Map.of("credential", link.name()), e.getMessage());
        }
        token = minted;
        expiry = expiryOf(minted);
        devLogger.debug("Token obtained from the {} credential, expiring at {}", link, expiry);
    }

    /** The unverified {@code exp} claim, or null for a token that is not a JWT or has none. */
    private static Instant expiryOf(String token) {
        try {
            Date exp = JWTParser.parse(token).getJWTClaimsSet().getExpirationTime();
            return exp == null ? null : exp.toInstant();
        } catch (Exception e) {
            return null;
        }
    }
}
