package co.alvovio.ankasecure.sdk.meta;

import co.alvovio.ankasecure.sdk.model.CryptoPolicyInfo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.io.IOException;
import java.util.Base64;

/**
 * <p>Utility class for decoding and deserializing the {@code Crypto-Policy-Info} header.</p>
 *
 * <p>The header is expected to be a Base64URL-encoded JSON string containing cryptographic
 * policy metadata, such as the requested key algorithms, expiration warnings, and usage limits.
 * This class decodes the string and maps its fields to a {@link CryptoPolicyInfo} instance
 * using Jackson and snake_case field mapping.</p>
 *
 * <h2>Design Notes</h2>
 * <ul>
 *   <li><b>Final class / private constructor:</b> This is a stateless utility class and is not meant to be instantiated.</li>
 *   <li><b>Jackson Configuration:</b> Uses the SNAKE_CASE naming strategy for mapping between Java fields and JSON keys.</li>
 *   <li><b>Only serializes non-null fields:</b> Reduces noise when emitting JSON.</li>
 *   <li><b>IllegalArgumentException / IOException:</b> Thrown when the input is null, blank, not valid Base64URL, or malformed JSON.</li>
 * </ul>
 *
 * <h2>Thread-Safety</h2>
 * <p>This class is <b>fully thread-safe</b>. All methods are stateless and do not access shared mutable resources,
 * with the exception of a single {@code ObjectMapper} instance, which is itself thread-safe after configuration.</p>
 *
 * @see CryptoPolicyInfo
 */
public final class CryptoPolicyInfoDecoder {

    /**
     * The Jackson ObjectMapper instance configured for:
     * <ul>
     *   <li>SNAKE_CASE field naming</li>
     *   <li>Non-null JSON serialization</li>
     * </ul>
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Private constructor to prevent instantiation.
     */
    private CryptoPolicyInfoDecoder() {
    }

    /**
     * Decodes a Base64URL-encoded JSON string into a {@link CryptoPolicyInfo} instance.
     *
     * <p>The input should be the value of the {@code Crypto-Policy-Info} HTTP header
     * or a similar encoded metadata field. It must be a valid Base64URL-encoded JSON object.</p>
     *
     * @param base64UrlEncoded The Base64URL-encoded JSON string.
     * @return A {@link CryptoPolicyInfo} object populated with the decoded metadata.
     * @throws IllegalArgumentException If the input is {@code null}, blank, or not valid Base64URL.
     * @throws IOException              If JSON parsing fails due to invalid format.
     */
    public static CryptoPolicyInfo decode(String base64UrlEncoded) throws IOException, IllegalArgumentException {
        // isBlank also rejects whitespace-only values such as "   ".
        if (base64UrlEncoded == null || base64UrlEncoded.isBlank()) {
            throw new IllegalArgumentException("Crypto-Policy-Info header is empty");
        }

        // The URL decoder throws IllegalArgumentException on '+', '/' or other non-alphabet
        // characters and on malformed padding. Unpadded input is accepted.
        byte[] jsonBytes = Base64.getUrlDecoder().decode(base64UrlEncoded);
        // SNAKE_CASE maps a JSON key like "current_key_algorithm" to the currentKeyAlgorithm
        // property. Bytes are handed to Jackson directly, which detects the JSON encoding itself.
        return mapper.readValue(jsonBytes, CryptoPolicyInfo.class);
    }
}
