/*
 * Checks RenewingTokenSource's reuse rule. It mints a token through the given supplier, keeps it
 * while its expiry lies far away, mints again on each call once the expiry falls inside the
 * renewal margin, and refuses to give tokens once closed.
 */
package co.alvovio.ankasecure.sdk.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import java.time.Instant;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import unnamed.AnkaSecureOpenApiClient;

class RenewingTokenSourceTest {

    private static String jwtExpiringIn(long seconds) {
        return new PlainJWT(new JWTClaimsSet.Builder()
                .expirationTime(Date.from(Instant.now().plusSeconds(seconds))).build()).serialize();
    }

    private static AnkaSecureOpenApiClient client() {
        return new AnkaSecureOpenApiClient(ResourceBundle.getBundle("messages-sdk"), new Properties(), true);
    }

    @Test
    void tokenIsRenewedOnlyWithinTheMarginOfItsExpiry() {
        AtomicInteger mints = new AtomicInteger();
        // A token that lives for an hour is minted once and then reused, so two calls leave the
        // counter at 1.
        RenewingTokenSource fresh = new RenewingTokenSource(client(), TokenSourceChain.Link.EXTERNAL_TOKEN_FILE,
                () -> { mints.incrementAndGet(); return jwtExpiringIn(3600); });
        fresh.accessToken();
        fresh.accessToken();
        assertEquals(1, mints.get());

        RenewingTokenSource expiring = new RenewingTokenSource(client(), TokenSourceChain.Link.EXTERNAL_TOKEN_FILE,
                () -> { mints.incrementAndGet(); return jwtExpiringIn(30); });
        // A token 30 seconds from expiry is already inside the margin, so each of the two calls
        // mints again, raising the counter from 1 to 3.
        expiring.accessToken();
        expiring.accessToken();
        assertEquals(3, mints.get());

        expiring.close();
        // After close, accessToken throws an AnkaSecureSdkException instead of minting.
        assertThrows(AnkaSecureSdkException.class, expiring::accessToken);
    }
}
