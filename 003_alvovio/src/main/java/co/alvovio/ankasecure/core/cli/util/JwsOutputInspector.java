package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.ankasecure.sdk.model.QualifiedTimestampInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Human-facing inspection of a signature artifact this CLI produced or read. Operates on
 * the value as an opaque string and never decodes its payload.
 *
 * <p>The label scheme is fixed vocabulary ({@code compact} → "Compact JWS (RFC 7515)",
 * {@code json} → "JWS-JSON (JAdES-capable)").
 */
public final class JwsOutputInspector {

    private JwsOutputInspector() {
    }

    /** The serialization shape detected from the string. */
    public enum Form {
        /** Dotted JWS Compact Serialization (RFC 7515). */
        COMPACT,
        /** JSON serialization (a value starting with an opening brace). */
        JSON,
        /** Not a recognizable JWS. */
        UNKNOWN
    }

    /**
     * Classifies the serialization shape from the opaque string without decoding
     * it. A compact JWS has exactly two dots and no whitespace; a value starting with
     * an opening brace (after trimming) is the JSON form.
     *
     * @param jws the JWS string; {@code null} or blank yields {@link Form#UNKNOWN}
     * @return the detected {@link Form}
     */
    public static Form detect(String jws) {
        if (jws == null) {
            return Form.UNKNOWN;
        }
        // Outer whitespace is ignored; interior whitespace still disqualifies a compact JWS.
        String trimmed = jws.trim();
        if (trimmed.isEmpty()) {
            return Form.UNKNOWN;
        }
        // The brace is tested before the whitespace and dot checks, so any value opening with a
        // brace is JSON regardless of its content. Nothing is parsed.
        if (trimmed.charAt(0) == '{') {
            return Form.JSON;
        }
        // "a.b.c" is COMPACT, as is "a..b" (empty segments are not checked). "a.b" and "a b.c.d"
        // are UNKNOWN.
        if (containsWhitespace(trimmed) || dotCount(trimmed) != 2) {
            return Form.UNKNOWN;
        }
        return Form.COMPACT;
    }

    /**
     * The human label for the string's serialization shape.
     *
     * @param jws the JWS string; {@code null}/blank yields {@code unknown}
     * @return {@code "Compact JWS (RFC 7515)"}, {@code "JWS-JSON (JAdES-capable)"}, or
     *         {@code unknown}
     */
    public static String describe(String jws) {
        return label(detect(jws));
    }

    /**
     * Describes a candidate signature artifact by sniffing its content, not its file
     * extension.
     *
     * @param artifact the file to inspect
     * @return {@code "Compact JWS (RFC 7515)"}, {@code "JWS-JSON (JAdES-capable)"}, or
     *         {@code unknown} when the file is missing, unreadable, or not a recognizable JWS
     */
    public static String describeFile(Path artifact) {
        if (artifact == null) {
            return label(Form.UNKNOWN);
        }
        try {
            // A missing path or a directory yields "unknown" before any read is attempted.
            if (!Files.isRegularFile(artifact)) {
                return label(Form.UNKNOWN);
            }
            // Only the first 4096 bytes are decoded for shape detection.
            byte[] bytes = Files.readAllBytes(artifact);
            // The whole file is still read. Cutting at 4096 bytes may split a multi-byte
            // character, which UTF-8 decoding replaces rather than rejects.
            String head = new String(bytes, 0, Math.min(bytes.length, 4096), StandardCharsets.UTF_8);
            return describe(head);
        } catch (Exception notReadable) {
            return label(Form.UNKNOWN);
        }
    }

    /**
     * Renders the qualified-timestamp evidence as a one-line summary: the
     * {@link QualifiedTimestampInfo#getTrustStatus() trust status} and, when present, the
     * {@link QualifiedTimestampInfo#getGenTime() generation time}.
     *
     * <p>When no trust status was returned, the line reads {@code Qualified timestamp: PRESENT}.
     *
     * @param qt the qualified timestamp info; {@code null} or absent yields {@code null}
     * @return the one-line timestamp summary, or {@code null} when no timestamp is present
     */
    public static String qualifiedTimestampSummary(QualifiedTimestampInfo qt) {
        if (qt == null || !qt.isPresent()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("Qualified timestamp: ");
        // Without a trust status, only the presence of the timestamp is stated.
        sb.append(qt.getTrustStatus() != null ? qt.getTrustStatus() : "PRESENT");
        // A blank generation time is omitted, giving "Qualified timestamp: <status>" with no
        // parenthesis.
        if (qt.getGenTime() != null && !qt.getGenTime().isBlank()) {
            sb.append(" (generated ").append(qt.getGenTime()).append(')');
        }
        return sb.toString();
    }

    private static String label(Form form) {
        return switch (form) {
            case COMPACT -> "Compact JWS (RFC 7515)";
            case JSON -> "JWS-JSON (JAdES-capable)";
            case UNKNOWN -> "unknown";
        };
    }

    /**
     * Whether the string contains any whitespace — a compact JWS has none, so its presence
     * disqualifies the value even when the dot count matches.
     */
    private static boolean containsWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Counts the {@code .} separators, interpreting the string as opaque characters. */
    private static long dotCount(String s) {
        // count() returns a long, so the comparison with 2 is done in long.
        return s.chars().filter(c -> c == '.').count();
    }
}
