package co.alvovio.ankasecure.sdk.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.alvovio.ankasecure.sdk.model.CryptoPolicyInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class CryptoPolicyInfoDecoderTest {

    private static String header(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void decodesUnpaddedBase64UrlSnakeCaseJson() throws Exception {
        CryptoPolicyInfo info = CryptoPolicyInfoDecoder.decode(header(
                "{\"current_key_requested\":\"k1\",\"current_key_algorithm\":\"ML-KEM-768\","
                        + "\"current_key_exp_warn_days\":5,\"migration_mode\":true}"));

        assertEquals("k1", info.currentKeyRequested());
        assertEquals("ML-KEM-768", info.currentKeyAlgorithm());
        assertEquals(5, info.currentKeyExpWarnDays());
        assertEquals("", info.newKeyRequested());
        assertEquals(true, info.migrationMode());
    }

    @Test
    void rejectsAnUnknownKeyAndStandardBase64() {
        assertThrows(IOException.class,
                () -> CryptoPolicyInfoDecoder.decode(header("{\"current_key_requested\":\"k1\",\"other\":1}")));
        assertThrows(IllegalArgumentException.class, () -> CryptoPolicyInfoDecoder.decode("ab+/"));
    }
}
