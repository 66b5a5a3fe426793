/*
 * Checks that AuthenticatedSdk counts its token as expired before the JWT's own expiry.
 * withTokenExpiringIn builds an unsigned PlainJWT whose only claim is an expiry the given number
 * of seconds from now. It wraps that token in an SDK, and the test then reads
 * isTokenExpiredLocally.
 */
package co.alvovio.ankasecure.sdk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import java.time.Instant;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import unnamed.AnkaSecureOpenApiClient;

class AuthenticatedSdkTokenTest {

    private static AuthenticatedSdk withTokenExpiringIn(long seconds) {
        String jwt = new PlainJWT(new JWTClaimsSet.Builder()
                .expirationTime(Date.from(Instant.now().plusSeconds(seconds))).build()).serialize();
        ResourceBundle messages = ResourceBundle.getBundle("messages-sdk");
        // The client gets empty Properties, because only the token handed in is under test here.
        return new AuthenticatedSdk(jwt, new AnkaSecureOpenApiClient(messages, new Properties(), true), messages);
    }

    @Test
    void tokenCountsAsExpiredSixtySecondsEarly() {
        // The test name gives a sixty-second margin. With 120 seconds left the token lies outside
        // it and counts as valid; with 30 seconds left it lies inside and counts as expired, so
        // the two calls bracket the margin.
        assertFalse(withTokenExpiringIn(120).isTokenExpiredLocally());
        assertTrue(withTokenExpiringIn(30).isTokenExpiredLocally());
    }
}
