package co.alvovio.ankasecure.sdk.jose;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless converters between the Compact and General JSON
 * serialization formats of JOSE objects (RFC 7516 / RFC 7515).
 *
 * <p>Use the converters here when you need <b>General JSON</b>
 * &mdash; typically for JWE envelopes carrying multiple recipients,
 * or any caller that explicitly opted into the General format.
 */
public final class AnkaJoseUtil {

    /**
     * One mapper serves every call; Jackson mappers are thread-safe once configured, and none of
     * these methods reconfigure it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Reused for every parse so each JSON object comes back as a String-keyed map, including
     * nested objects.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private AnkaJoseUtil() {
        // Throwing here blocks instantiation even when the private constructor is reached by
        // reflection.
        throw new AssertionError("Stateless static-utility class");
    }

    /**
     * Convert a Compact JWE
     * (<code>Protected.EncryptedKey.IV.Ciphertext.Tag</code>) to its
     * General JSON form.
     *
     * <p>The returned JSON object has the shape:
     * <pre>{@code
     * {
     *   "protected":  "...",
     *   "recipients": [
     *     {"header": {"alg": "...", "kid": "..."}, "encrypted_key": "..."}
     *   ],
     *   "iv":         "...",
     *   "ciphertext": "...",
     *   "tag":        "..."
     * }
     * }</pre>
     *
     * @param compact Compact-serialized JWE string. Must have exactly
     *                five period-separated segments.
     * @return General JSON JWE string.
     *
     * @throws IllegalArgumentException if the input is null, empty,
     *         or does not have the expected five segments.
     */
    public static String compactJweToGeneral(String compact) {
        if (compact == null || compact.isEmpty()) {
            throw new IllegalArgumentException("Compact JWE is empty");
        }
        // The -1 limit keeps trailing empty segments, so "h.k.i.c." splits into 5 parts with an
        // empty tag. Without it the trailing empty is dropped and the count check sees 4. An empty
        // encrypted key ("h..i.c.t") still yields 5 parts and is accepted.
        String[] parts = compact.split("\\.", -1);
        if (parts.length != 5) {
            throw new IllegalArgumentException(
                "Compact JWE MUST have exactly 5 segments; got " + parts.length);
        }

        // Best-effort parse so we can surface alg + kid on the recipient
        // header. If the protected header isn't valid Base64-URL/JSON we
        // don't refuse; we just emit an empty header object.
        Map<String, Object> protectedHeader = decodeJsonSegment(parts[0]);

        // LinkedHashMap keeps insertion order, so the JSON keys come out in the order shown in the
        // method doc.
        Map<String, Object> root = new LinkedHashMap<>();
        // The protected segment is copied verbatim rather than re-encoded. JWE uses these exact
        // characters as additional authenticated data, so any change breaks decryption.
        root.put("protected", parts[0]);
        // Compact form always carries exactly one recipient, so the array always has one entry.
        root.put("recipients", java.util.List.of(buildRecipient(protectedHeader, parts[1])));
        root.put("iv",         parts[2]);
        root.put("ciphertext", parts[3]);
        root.put("tag",        parts[4]);
        return toJson(root);
    }

    /**
     * Convert a General JSON JWE back to its Compact form. The General
     * JSON must contain exactly one entry in {@code recipients}; multi-
     * recipient JWEs cannot be losslessly represented in Compact form
     * and are rejected per RFC 7516 &sect;7.1.
     *
     * @param general General JSON JWE string.
     * @return Compact-serialized JWE string.
     *
     * @throws IllegalArgumentException if the input is null, empty,
     *         not valid JSON, missing required General JSON fields,
     *         or contains more than one recipient.
     */
    public static String generalJweToCompact(String general) {
        if (general == null || general.isEmpty()) {
            throw new IllegalArgumentException("General JSON JWE is empty");
        }
        // Any parse failure becomes an IllegalArgumentException, as the method doc promises.
        Map<String, Object> root = parseJson(general);

        Object recipients = root.get("recipients");
        // Pattern matching also rejects a missing key, because null is never an instance of List.
        if (!(recipients instanceof java.util.List<?> list)) {
            throw new IllegalArgumentException(
                "General JSON JWE missing or malformed 'recipients' array");
        }
        // Zero recipients is rejected here as well, not only more than one.
        if (list.size() != 1) {
            throw new IllegalArgumentException(
                "Compact JWE requires exactly one recipient; got " + list.size()
                + " — multi-recipient General JSON cannot be represented in Compact "
                + "form per RFC 7516 §7.1");
        }
        Object first = list.get(0);
        if (!(first instanceof Map<?, ?> rec)) {
            throw new IllegalArgumentException("Recipient[0] is not a JSON object");
        }
        Object encryptedKey = rec.get("encrypted_key");
        if (!(encryptedKey instanceof String ek)) {
            throw new IllegalArgumentException(
                "Recipient[0].encrypted_key missing or not a string");
        }

        // Segment order is fixed by the Compact form: protected, encrypted_key, iv, ciphertext,
        // tag. Only these five values are carried over. The recipient "header" and any other
        // top-level members do not appear in the result.
        return joinSegments(
            requireStringField(root, "protected"),
            ek,
            requireStringField(root, "iv"),
            requireStringField(root, "ciphertext"),
            requireStringField(root, "tag")
        );
    }

    /**
     * Convert a Compact JWS
     * (<code>Protected.Payload.Signature</code>) to its General JSON
     * form. The Compact token must have exactly three segments.
     *
     * <p>The returned JSON object has the shape:
     * <pre>{@code
     * {
     *   "payload":    "...",
     *   "signatures": [
     *     {"protected": "...", "signature": "..."}
     *   ]
     * }
     * }</pre>
     *
     * @param compact Compact-serialized JWS string. Must have exactly
     *                three period-separated segments.
     * @return General JSON JWS string.
     *
     * @throws IllegalArgumentException if the input is null, empty,
     *         or does not have exactly three segments (e.g. a five-
     *         segment Compact JWE was passed by mistake).
     */
    public static String compactJwsToGeneral(String compact) {
        if (compact == null || compact.isEmpty()) {
            throw new IllegalArgumentException("Compact JWS is empty");
        }
        // Same -1 split as the JWE path, so an empty payload ("h..s") still counts as 3 segments.
        String[] parts = compact.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException(
                "Compact JWS MUST have exactly 3 segments; got " + parts.length);
        }

        // In General JSON the protected header belongs to each signature entry, not to the top
        // level.
        Map<String, Object> sig = new LinkedHashMap<>();
        sig.put("protected", parts[0]);
        sig.put("signature", parts[2]);

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("payload",    parts[1]);
        root.put("signatures", java.util.List.of(sig));
        return toJson(root);
    }

    /**
     * Convert a General JSON JWS back to its Compact form. The General
     * JSON must contain exactly one entry in {@code signatures}; multi-
     * signer JWSs cannot be losslessly represented in Compact form per
     * RFC 7515 &sect;7.1.
     *
     * @param general General JSON JWS string.
     * @return Compact-serialized JWS string.
     *
     * @throws IllegalArgumentException if the input is null, empty,
     *         not valid JSON, missing required General JSON fields,
     *         or contains more than one signature.
     */
    public static String generalJwsToCompact(String general) {
        if (general == null || general.isEmpty()) {
            throw new IllegalArgumentException("General JSON JWS is empty");
        }
        Map<String, Object> root = parseJson(general);

        Object signatures = root.get("signatures");
        if (!(signatures instanceof java.util.List<?> list)) {
            throw new IllegalArgumentException(
                "General JSON JWS missing or malformed 'signatures' array");
        }
        if (list.size() != 1) {
            throw new IllegalArgumentException(
                "Compact JWS requires exactly one signature; got " + list.size()
                + " — multi-signature General JSON cannot be represented in Compact "
                + "form per RFC 7515 §7.1");
        }
        Object first = list.get(0);
        if (!(first instanceof Map<?, ?> sigEntry)) {
            throw new IllegalArgumentException("signatures[0] is not a JSON object");
        }
        Object protectedHeader = sigEntry.get("protected");
        Object signature       = sigEntry.get("signature");
        // Both values must be JSON strings; a missing key, a number or an object all fail this
        // check.
        if (!(protectedHeader instanceof String ph) || !(signature instanceof String sig)) {
            throw new IllegalArgumentException(
                "signatures[0] missing 'protected' or 'signature'");
        }
        Object payload = root.get("payload");
        if (!(payload instanceof String pl)) {
            throw new IllegalArgumentException("General JSON JWS missing 'payload'");
        }
        // Compact JWS order is protected.payload.signature.
        return joinSegments(ph, pl, sig);
    }

    // ==== helpers ==========================================================

    /** Decode a Compact-segment as a JSON map; returns empty on any error. */
    private static Map<String, Object> decodeJsonSegment(String segment) {
        // Any failure yields an empty map: bad Base64URL, JSON that is not an object, or a parse
        // error. The caller then emits an empty recipient header instead of failing.
        try {
            // Padding is removed first, so a segment carrying any number of trailing '=' still
            // decodes.
            byte[] decoded = Base64.getUrlDecoder().decode(stripPadding(segment));
            String json    = new String(decoded, StandardCharsets.UTF_8);
            return MAPPER.readValue(json, MAP_TYPE);
        } catch (Exception ignored) {
            return new LinkedHashMap<>();
        }
    }

    private static Map<String, Object> buildRecipient(Map<String, Object> protectedHeader,
                                                      String encryptedKey) {
        Map<String, Object> hdr = new LinkedHashMap<>();
        // Only alg and kid are copied, with values kept as parsed (not forced to String). When
        // neither key is present the header is an empty object.
        if (protectedHeader.containsKey("alg")) hdr.put("alg", protectedHeader.get("alg"));
        if (protectedHeader.containsKey("kid")) hdr.put("kid", protectedHeader.get("kid"));

        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("header", hdr);
        rec.put("encrypted_key", encryptedKey);
        return rec;
    }

    /** Strip trailing '=' padding before Base64URL decoding. */
    private static String stripPadding(String b64) {
        int end = b64.length();
        // For example "eyJ9==" becomes "eyJ9". A string made only of '=' becomes empty.
        while (end > 0 && b64.charAt(end - 1) == '=') {
            end--;
        }
        return b64.substring(0, end);
    }

    private static String requireStringField(Map<String, Object> root, String key) {
        // A missing key and a non-string value, such as a number or null, both fail the instanceof
        // check.
        Object v = root.get(key);
        if (!(v instanceof String s)) {
            throw new IllegalArgumentException(
                "General JSON JOSE missing '" + key + "' field");
        }
        return s;
    }

    private static String joinSegments(String... segments) {
        return String.join(".", segments);
    }

    private static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            // Serialising a built-in Map structure should never fail.
            throw new IllegalStateException("Jackson serialization failure", e);
        }
    }

    /**
     * Top-level JSON that is not an object, such as an array, fails here because of MAP_TYPE.
     * Jackson's message is appended to help diagnosis.
     */
    private static Map<String, Object> parseJson(String json) {
        try {
            return MAPPER.readValue(json, MAP_TYPE);
        } catch (Exception e) {
            throw new IllegalArgumentException("Input is not valid JSON: " + e.getMessage());
        }
    }
}
