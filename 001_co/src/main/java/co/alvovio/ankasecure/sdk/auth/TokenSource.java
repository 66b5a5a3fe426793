package co.alvovio.ankasecure.sdk.auth;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;

import java.time.Instant;

/**
 * Supplies the access token an authenticated SDK presents, renewing it where the credential
 * allows. A source also keeps the bearer token of the client it was opened for current.
 */
public interface TokenSource extends AutoCloseable {

    /**
     * The current access token, obtaining or renewing one first when needed.
     *
     * @throws AnkaSecureSdkException when no token can be had (also after {@link #close()})
     */
    String accessToken() throws AnkaSecureSdkException;

    /** Expiry of the token last handed out, or null when unknown. */
    Instant currentTokenExpiry();

    /** Forgets the token and clears it from the client. Repeated calls do nothing. */
    @Override
    void close();
}
