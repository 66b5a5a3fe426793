package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;
import co.alvovio.ankasecure.sdk.exception.TokenRevokedException;
import unnamed.ApiException;
import co.alvovio.secure.client.model.ProblemDetails;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Stream;

/**
 * Maps raw failures from the HTTP layer into sanitized {@link AnkaSecureSdkException}
 * with stable {@link SdkErrorCode} values.
 * <p>
 * Behavior:
 * - Error messages are sanitized:
 *   - If ProblemDetails JSON contains a "detail" field, it is used.
 *   - Otherwise a top-level "message" string is used when present.
 *   - If neither is available, the given human message is used.
 * - Status code is extracted from ApiException when available.
 * - Error code is classified to a stable SdkErrorCode.
 * - Cause chain is preserved for stack traces.
 * - Breadcrumbs are copied to prevent mutation issues.
 */
public final class ExceptionTranslator {
    private ExceptionTranslator() {}

    // Preload messages once
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages-sdk");

    /** RFC 7807 type values the gateway emits for stateful-key failures;
     *  matched verbatim against the server-emitted {@code type} string. */
    static final String STATEFUL_KEY_EXHAUSTED_TYPE =
            "https://docs.alvovio.co/errors/stateful-key-exhausted";
    static final String STATEFUL_KEY_BUSY_TYPE =
            "https://docs.alvovio.co/errors/stateful-key-busy";

    /** Translation using a message bundle entry formatted with {@code args}. */
    public static AnkaSecureSdkException translateI18n(String key,
                                                       Exception cause,
                                                       Map<String, String> ctx,
                                                       Object... args) {
        // MissingResourceException is thrown for an unknown key. MessageFormat treats single
        // quotes in the pattern as escapes, so a literal apostrophe must be written twice.
        String pattern = BUNDLE.getString(key);
        String message = MessageFormat.format(pattern, args);
        return translate(message, cause, ctx);
    }

    /**
     * Main translation entry point.
     *
     * @param humanMessage human-readable message (used as fallback when server detail not available)
     * @param cause underlying exception (typically ApiException)
     * @param ctx contextual metadata (breadcrumbs, operation info, etc.)
     * @return sanitized AnkaSecureSdkException with stable error code
     */
    public static AnkaSecureSdkException translate(String humanMessage,
                                                   Exception cause,
                                                   Map<String, String> ctx) {
        Objects.requireNonNull(humanMessage, "humanMessage must not be null");
        Objects.requireNonNull(cause, "cause must not be null");

        // -1 stands for "no HTTP status" when the cause is not an ApiException.
        int code = (cause instanceof ApiException ae) ? ae.getCode() : -1;
        String body = (cause instanceof ApiException ae) ? ae.getResponseBody() : null;

        // Extract Retry-After (delta-seconds, capped at 3600) from the response
        // headers. Null when the header is absent or malformed.
        Long retryAfterSeconds =
                (cause instanceof ApiException ae) ? parseRetryAfterSeconds(ae.getResponseHeaders()) : null;

        // The copy detaches the exception from later changes to the caller's map. Map.copyOf
        // throws NullPointerException on a null key or value.
        Map<String, String> safeCtx = (ctx == null) ? Map.of() : Map.copyOf(ctx);

        // Sanitize problem details (RFC 7807 {title, detail})
        String serverDetail = InertText.inert(extractDetailFromProblemDetails(body), InertText.SERVER_MESSAGE_LIMIT);
        // inert turns a null detail into "", so a missing server detail falls back to
        // humanMessage. The human message is bounded and filtered the same way.
        String finalMessage =
                InertText.inert(serverDetail.isBlank() ? humanMessage : serverDetail, InertText.SERVER_MESSAGE_LIMIT);

        // A 401 gets the TokenRevokedException subtype; the error code is still classified from
        // the cause.
        if (code == 401) {
            return new TokenRevokedException(finalMessage, code, body, cause, safeCtx, classify(cause), retryAfterSeconds);
        }

        return new AnkaSecureSdkException(finalMessage, code, body, cause, safeCtx, classify(cause), retryAfterSeconds);
    }

    /**
     * Parses an HTTP {@code Retry-After} header as an integer-seconds delta only.
     * The HTTP-date form is not supported.
     *
     * <p>The value is capped at {@value #RETRY_AFTER_MAX_SECONDS} (1 hour) so a
     * hostile or buggy response such as {@code Retry-After: 4294967295} cannot
     * stall a caller that honors the value. Over-cap and over-{@code long}
     * values are clamped, not rejected.
     *
     * @return delta-seconds capped at 1 hour, or {@code null} if absent or malformed
     */
    private static final long RETRY_AFTER_MAX_SECONDS = 3_600L;

    private static Long parseRetryAfterSeconds(Map<String, List<String>> responseHeaders) {
        if (responseHeaders == null) return null;
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            // Header names are compared case-insensitively. Only the first matching entry and its
            // first value are read.
            if (entry.getKey() != null && "Retry-After".equalsIgnoreCase(entry.getKey())) {
                List<String> values = entry.getValue();
                if (values == null || values.isEmpty() || values.get(0) == null) return null;
                String value = values.get(0).trim();
                // All digits => an over-long delta overflows long, so clamp it to the cap
                // instead of failing parse (an over-cap intent to back off counts as "parsed").
                // A malformed header (non-digit) still yields null.
                if (value.isEmpty() || !value.chars().allMatch(c -> c >= '0' && c <= '9')) return null;
                try {
                    // "120" gives 120, "90000" gives 3600, and "99999999999999999999" overflows
                    // long and also gives 3600. "-5", "12s" or an HTTP-date fail the digit check
                    // and give null.
                    return Math.min(Long.parseLong(value), RETRY_AFTER_MAX_SECONDS);
                } catch (NumberFormatException tooLargeForLong) {
                    return RETRY_AFTER_MAX_SECONDS;
                }
            }
        }
        return null;
    }

    /**
     * Classifies a Throwable into an SdkErrorCode.
     * <p>
     * Classification rules:
     * - Timeout: found anywhere in the cause chain
     * - IO: found anywhere in the cause chain
     * - HTTP error (4xx, 5xx): ApiException with status >= 400, mapped by problem type when known
     * - Unknown: all others
     *
     * @param ex throwable to classify
     * @return appropriate SdkErrorCode
     */
    public static SdkErrorCode classify(Throwable ex) {
        // This check must stay first: SocketTimeoutException is an IOException, so checking IO
        // first would never yield TIMEOUT.
        if (hasCause(ex, SocketTimeoutException.class)) return SdkErrorCode.TIMEOUT;
        if (hasCause(ex, IOException.class)) return SdkErrorCode.IO;
        // An ApiException below 400 falls through to UNKNOWN. A body with no known problem type
        // maps to HTTP.
        if (ex instanceof ApiException api && api.getCode() >= 400) {
            return PROBLEM_TYPE_CODES.getOrDefault(problemType(api.getResponseBody()),
                    SdkErrorCode.HTTP);
        }
        return SdkErrorCode.UNKNOWN;
    }

    /**
     * RFC 7807 problem-type URIs for stateful-key failures, mapped onto dedicated
     * codes so callers branch without parsing the message or matching URIs.
     */
    private static final Map<String, SdkErrorCode> PROBLEM_TYPE_CODES = Map.of(
            STATEFUL_KEY_EXHAUSTED_TYPE, SdkErrorCode.STATEFUL_KEY_EXHAUSTED,
            STATEFUL_KEY_BUSY_TYPE, SdkErrorCode.STATEFUL_KEY_BUSY
    );

    /**
     * Every miss returns "" rather than null, because a Map.of lookup rejects a null key.
     */
    private static String problemType(String body) {
        if (body == null || body.isBlank()) return "";
        try {
            var root = JsonParser.parseString(body);
            if (!root.isJsonObject()) return "";
            var t = root.getAsJsonObject().get("type");
            if (t == null || !t.isJsonPrimitive() || !t.getAsJsonPrimitive().isString()) return "";
            return t.getAsString();
        } catch (JsonParseException e) {
            return "";
        }
    }

    /**
     * Returns whether the body matches the OAuth token-endpoint shape ({@code {"error": ...}});
     * callers must not surface such bodies (they may echo bearer tokens / authz codes).
     */
    private static boolean isTokenEndpointError(String body) {
        // body is non-null here; the only caller has already rejected null or blank bodies.
        try {
            var root = JsonParser.parseString(body);
            if (!root.isJsonObject()) return false;
            var err = root.getAsJsonObject().get("error");
            return err != null && err.isJsonPrimitive() && err.getAsJsonPrimitive().isString();
        } catch (JsonParseException e) {
            return false;
        }
    }

    /**
     * Extracts {@code detail} from RFC 7807 ProblemDetails, falling back to a
     * top-level {@code "message"} string. Otherwise returns {@code null} so
     * callers fall back to the generic message.
     */
    private static String extractDetailFromProblemDetails(String jsonBody) {
        if (jsonBody == null || jsonBody.isBlank()) return null;
        // Checked before both the detail and the "message" paths, so neither can surface a
        // token-endpoint body.
        if (isTokenEndpointError(jsonBody)) return null; // never surface token-endpoint bodies
        try {
            // Any parse failure or blank detail falls through to the raw "message" scan below.
            ProblemDetails problemDetails = ProblemDetails.fromJson(jsonBody);
            String detail = problemDetails.getDetail();
            if (detail != null && !detail.isBlank()) return detail;
        } catch (Exception ignored) { /* fall through */ }
        try {
            // This is a plain text scan, not a JSON parse. It takes the string value that follows
            // the first colon after "message". {"message":"Key not found"} gives Key not found.
            if (!jsonBody.contains("\"message\"")) return null;
            int messageStart = jsonBody.indexOf("\"message\"");
            int colonIdx = jsonBody.indexOf(":", messageStart);
            if (colonIdx <= 0) return null;
            int quoteStart = colonIdx + 1;
            while (quoteStart < jsonBody.length() && Character.isWhitespace(jsonBody.charAt(quoteStart))) quoteStart++;
            int quoteEnd = jsonBody.indexOf("\"", quoteStart + 1);
            // Rejects a value that is not a string, such as a number, and a missing closing quote.
            if (quoteStart >= jsonBody.length() || jsonBody.charAt(quoteStart) != '"' || quoteEnd <= quoteStart) return null;
            String message = jsonBody.substring(quoteStart + 1, quoteEnd);
            if (message.isBlank()) return null;
            return message;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean hasCause(Throwable t, Class<? extends Throwable> type) {
        // Walks the cause chain until getCause() returns null. Subclasses match too.
        return Stream.iterate(t, Objects::nonNull, Throwable::getCause)
                .anyMatch(cause -> type.isAssignableFrom(cause.getClass()));
    }
}
