/*
 * Checks how ExceptionTranslator.translate turns an ApiException (status, response headers, raw
 * body) into an AnkaSecureSdkException, with "fallback" as the default message. The tests cover
 * four cases: a 401 problem body, a capped Retry-After with an OAuth-style body, a problem type
 * that has its own error code, and a "message" member that is not a string.
 */
package co.alvovio.ankasecure.sdk.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;
import co.alvovio.ankasecure.sdk.exception.TokenRevokedException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import unnamed.ApiException;

class ExceptionTranslatorTest {

    /**
     * Builds the exception in the shape the generated client produces for an HTTP error: message
     * "HTTP <code>", the status, the response headers and the raw body. The third argument of
     * translate is left as an empty map.
     */
    private static AnkaSecureSdkException translate(int code, Map<String, List<String>> headers, String body) {
        return ExceptionTranslator.translate("fallback", new ApiException("HTTP " + code, code, headers, body), Map.of());
    }

    @Test
    void unauthorizedBecomesTokenRevokedWithTheProblemDetail() {
        AnkaSecureSdkException e = translate(401, Map.of(),
                "{\"type\":\"about:blank\",\"status\":401,\"detail\":\"token revoked\"}");

        assertInstanceOf(TokenRevokedException.class, e);
        // The problem "detail" becomes the message instead of the fallback, and the 401 status is
        // kept.
        assertEquals("token revoked", e.getMessage());
        assertEquals(401, e.getHttpStatus());
    }

    @Test
    void retryAfterIsCappedAndOAuthBodiesAreNotShown() {
        AnkaSecureSdkException e = translate(413, Map.of("retry-after", List.of("90000")),
                "{\"error\":\"invalid_grant\",\"message\":\"secret echo\"}");

        // The header asks for 90000 seconds, which is expected to come back capped at 3600.
        assertEquals(3600L, e.getRetryAfterSeconds());
        // The body has an OAuth "error" member, so even its "message" text is withheld and the
        // fallback is used.
        assertEquals("fallback", e.getMessage());
        assertEquals(SdkErrorCode.HTTP, e.getErrorCode());
    }

    @Test
    void statefulKeyProblemTypeHasItsOwnCode() {
        AnkaSecureSdkException e = translate(409, Map.of(),
                "{\"type\":\"https://docs.alvovio.co/errors/stateful-key-exhausted\",\"detail\":\"no signatures left\"}");

        // The problem "type" URI, not the status, selects this error code.
        assertEquals(SdkErrorCode.STATEFUL_KEY_EXHAUSTED, e.getErrorCode());
    }

    @Test
    void aMessageThatIsNotAStringIsNotShown() {
        // The value 42 is a JSON number, so it is not used as the message text.
        AnkaSecureSdkException e = translate(500, Map.of(), "{\"message\":42,\"path\":\"/api/v3/crypto/encrypt\"}");

        assertEquals("fallback", e.getMessage());
    }
}
