/*
 * Checks HeaderMetaParser.toDualMeta, which decodes the Crypto-Policy-Info response header into an
 * AnalysisDiff holding a before and an after meta. The header is snake_case JSON in Base64url. The
 * policy helper encodes it the way the parser expects: UTF-8 bytes, URL-safe alphabet, no padding.
 */
package co.alvovio.ankasecure.sdk.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.sdk.model.warning.KeyExpirationWarning;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import okhttp3.Headers;

import org.junit.jupiter.api.Test;

import unnamed.AnalysisDiff;

class HeaderMetaParserTest {

    private static Headers policy(String json) {
        return Headers.of("Crypto-Policy-Info",
                Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void dualMetaComesFromTheBase64UrlSnakeCaseHeader() {
        // The current_* members fill before() and the new_* members fill after(). For example,
        // current_key_exp_warn_days 5 yields KeyExpirationWarning(5) and new_key_usage_warn 3
        // yields UsageLimitWarning(3).
        AnalysisDiff diff = HeaderMetaParser.toDualMeta(policy(
                "{\"current_key_requested\":\"old\",\"current_key_algorithm\":\"ML-KEM-768\",\"current_key_exp_warn_days\":5,"
                        + "\"new_key_requested\":\"new\",\"new_key_algorithm\":\"ML-KEM-1024\",\"new_key_usage_warn\":3,"
                        + "\"migration_mode\":true}"));

        assertEquals("old", diff.before().keyRequested());
        assertEquals("ML-KEM-768", diff.before().algorithmUsed());
        assertEquals(List.of(new KeyExpirationWarning(5)), diff.before().getWarnings());
        assertEquals("ML-KEM-1024", diff.after().algorithmUsed());
        assertEquals(List.of(new UsageLimitWarning(3)), diff.after().getWarnings());
        assertTrue(diff.changed());
    }

    @Test
    void anUnknownKeyOrStandardBase64GivesTheDefaults() {
        // One unrecognised member ("other") discards the whole header, even the valid
        // current_key_requested. The result is the defaults: keyRequested "", warnings null,
        // changed false.
        AnalysisDiff unknownKey = HeaderMetaParser.toDualMeta(policy("{\"current_key_requested\":\"k1\",\"other\":1}"));
        // '+' and '/' belong to the standard Base64 alphabet, not the URL-safe one, so decoding
        // fails. toDualMeta then returns the same defaults instead of throwing.
        AnalysisDiff badBase64 = HeaderMetaParser.toDualMeta(Headers.of("Crypto-Policy-Info", "ab+/"));

        for (AnalysisDiff diff : List.of(unknownKey, badBase64)) {
            assertEquals("", diff.before().keyRequested());
            assertNull(diff.before().getWarnings());
            assertFalse(diff.changed());
        }
    }
}
