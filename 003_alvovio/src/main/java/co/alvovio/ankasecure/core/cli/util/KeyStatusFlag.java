package co.alvovio.ankasecure.core.cli.util;

import co.alvovio.secure.client.model.KeySummaryResponse;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import picocli.CommandLine;

/**
 * Validation and display mapping for the key {@code --status} filter, derived from the
 * {@code KeySummaryResponse.StatusEnum} values.
 *
 * <p>Two concerns live here because they must agree: a picocli {@link Converter} rejects a
 * wrong {@code --status} value locally, and {@link #resolveForDisplay} resolves a row's
 * status without ever throwing.
 */
public final class KeyStatusFlag {

    /** Maximum length of a status token; longer values are rejected without lookup. */
    static final int MAX_VALUE_LENGTH = 64;

    /**
     * Every accepted token, by API value and by enum constant name, mapped case-insensitively
     * to its canonical API value.
     */
    private static final Map<String, String> ACCEPTED;

    /** The tokens in enum order, for help text and rejection messages. */
    private static final Set<String> PUBLISHED_TOKENS;

    static {
        // CASE_INSENSITIVE_ORDER makes lookups ignore case, so the API value and the constant name
        // each match in any case and map to the API value.
        Map<String, String> accepted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> published = new LinkedHashSet<>();
        for (KeySummaryResponse.StatusEnum constant : KeySummaryResponse.StatusEnum.values()) {
            // The synthetic UNKNOWN_DEFAULT_OPEN_API entry is not an accepted --status value.
            if (constant == KeySummaryResponse.StatusEnum.UNKNOWN_DEFAULT_OPEN_API) {
                continue;
            }
            accepted.put(constant.getValue(), constant.getValue());
            accepted.put(constant.name(), constant.getValue());
            published.add(constant.getValue());
        }
        // Both views are unmodifiable because they are handed out directly by publishedTokens and
        // Candidates.
        ACCEPTED = Collections.unmodifiableMap(accepted);
        PUBLISHED_TOKENS = Collections.unmodifiableSet(published);
    }

    private KeyStatusFlag() {
    }

    /** The token vocabulary in enum order. */
    public static Set<String> publishedTokens() {
        return PUBLISHED_TOKENS;
    }

    /** The published tokens in enum order, as a list. */
    public static List<String> publishedTokenList() {
        return List.copyOf(PUBLISHED_TOKENS);
    }

    /**
     * Normalizes a raw {@code --status} value to the canonical API token for the SDK, or
     * {@code null} when the flag is absent.
     *
     * @throws IllegalArgumentException when the value is non-null, non-blank, and not a
     *                                  recognized key status (also mapped to a usage error by the
     *                                  {@link Converter})
     */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        // The same cap is applied in resolveForDisplay, so the two paths agree on which tokens
        // exist.
        if (trimmed.length() > MAX_VALUE_LENGTH) {
            throw new IllegalArgumentException("Invalid key status: a status is at most 64 characters. "
                    + "Accepted values: " + String.join(", ", PUBLISHED_TOKENS));
        }
        String token = ACCEPTED.get(trimmed);
        if (token == null) {
            throw new IllegalArgumentException("Invalid key status. Accepted values: "
                    + String.join(", ", PUBLISHED_TOKENS));
        }
        return token;
    }

    /**
     * Resolves a row's status for <em>display</em>, never throwing.
     *
     * @return the canonical constant, or empty when the status is blank, too long, or
     *         unrecognized
     */
    public static Optional<KeySummaryResponse.StatusEnum> resolveForDisplay(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String trimmed = raw.trim();
        if (trimmed.length() > MAX_VALUE_LENGTH) {
            return Optional.empty();
        }
        String token = ACCEPTED.get(trimmed);
        if (token == null) {
            return Optional.empty();
        }
        // The token comes from ACCEPTED, which holds only the API values of real constants, so
        // fromValue receives a known value.
        return Optional.of(KeySummaryResponse.StatusEnum.fromValue(token));
    }

    /** Whether the status resolves to {@code ACTIVE}. */
    public static boolean isActive(String status) {
        // Null, blank, overlong and unrecognized statuses are all reported as not active.
        return resolveForDisplay(status).orElse(null) == KeySummaryResponse.StatusEnum.ACTIVE;
    }

    /** picocli converter: validates {@code --status} and fails fast with a usage error. */
    public static final class Converter implements CommandLine.ITypeConverter<String> {
        @Override
        public String convert(String value) {
            try {
                // A blank value converts to null, meaning no status filter.
                return normalize(value);
            } catch (IllegalArgumentException e) {
                throw new CommandLine.TypeConversionException(e.getMessage());
            }
        }
    }

    /** Completion candidates for {@code --status}: the published tokens. */
    public static final class Candidates implements Iterable<String> {
        @Override
        public Iterator<String> iterator() {
            // The iterator is over the unmodifiable set, so remove is not supported.
            return PUBLISHED_TOKENS.iterator();
        }
    }
}
