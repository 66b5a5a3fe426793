package co.alvovio.ankasecure.sdk.internal.util;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;
import co.alvovio.ankasecure.sdk.exception.TokenRevokedException;
import co.alvovio.secure.client.model.ProblemDetails;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import unnamed.ApiException;

/**
 * Translates internal generated-client exceptions into public SDK exceptions.
 * <p>{@link #translate(String, Exception, Map)} takes the default
 * human-readable message as its first argument (used when no
 * {@link ProblemDetails} body is present). When the underlying
 * exception carries a JSON body deserialisable as {@code ProblemDetails},
 * the {@code detail} field overrides the message.
 * {@link #translateI18n(String, Exception, Map, Object...)} resolves the
 * default message from a resource bundle first.
 *
 * <p>If the underlying HTTP status is 401 (Unauthorized), a
 * {@link TokenRevokedException} is returned instead of the generic
 * {@link AnkaSecureSdkException}.
 *
 * @see AnkaSecureSdkException
 * @see ProblemDetails
 * @see TokenRevokedException
 */
public final class ExceptionTranslator {

    /** Resource bundle carrying exception messages. */
    private static final ResourceBundle bundle =
            ResourceBundle.getBundle("messages-sdk");

    private ExceptionTranslator() {
    }

    /**
     * Internationalised translation.
     *
     * @param messageKey bundle key for the default message
     * @param cause      the internal generated-client exception (must not be null)
     * @param context    structured key-value context (may be null)
     * @param args       format arguments
     * @return unchecked {@link AnkaSecureSdkException}
     */
    public static AnkaSecureSdkException translateI18n(String messageKey,
                                                       Exception cause,
                                                       Map<String, String> context,
                                                       Object... args) {
        // MessageFormat fills {0}, {1}... from args and treats single quotes in the bundle text as
        // escapes. A missing key throws MissingResourceException from getString.
        return translate(MessageFormat.format(bundle.getString(messageKey), args),
                cause, context);
    }

    /**
     * Translates the supplied cause into the appropriate public SDK exception,
     * honouring the JSON body if it participates in {@link ProblemDetails}.
     *
     * <p>If the cause indicates HTTP 401, returns a {@link TokenRevokedException}
     * instead of the generic {@link AnkaSecureSdkException}.
     *
     * @param humanMessage default user-facing message
     * @param cause        the internal generated-client exception (must not be null)
     * @param context      structured key-value context (may be null)
     * @return unchecked exception of the appropriate type
     */
    public static AnkaSecureSdkException translate(String humanMessage,
                                                    Exception cause,
                                                    Map<String, String> context) {
        Objects.requireNonNull(humanMessage, "humanMessage must not be null");
        Objects.requireNonNull(cause, "cause must not be null");

        // -1 marks a cause that carried no HTTP response, such as a local or transport failure.
        int status = cause instanceof ApiException ae ? ae.getCode() : -1;
        String body = cause instanceof ApiException ae2 ? ae2.getResponseBody() : null;
        Long retryAfterSeconds = cause instanceof ApiException ae3
                ? parseRetryAfter(ae3.getResponseHeaders())
                : null;

        // Map.copyOf gives an immutable snapshot, so later changes to the caller's map do not show
        // up in the exception. It rejects null keys or values with NullPointerException.
        Map<String, String> safe = context == null ? Map.of() : Map.copyOf(context);

        String resolved = extractProblemMessage(body);
        // A blank server message is ignored so the caller's default still reaches the user.
        String message = (resolved != null && !resolved.isBlank()) ? resolved : humanMessage;

        // Only 401 maps to TokenRevokedException; 403 and every other status use the generic type.
        if (status == 401) {
            return new TokenRevokedException(
                    message, status, body, cause, safe, errorCodeOf(cause), retryAfterSeconds);
        }
        return new AnkaSecureSdkException(message, status, body, cause, safe, errorCodeOf(cause),
                retryAfterSeconds);
    }

    /**
     * Parses the {@code Retry-After} response header (case-insensitive lookup)
     * into a non-negative seconds value. Supports only the decimal-seconds form;
     * any other form returns {@code null}.
     */
    private static Long parseRetryAfter(Map<String, List<String>> headers) {
        if (headers == null) {
            return null;
        }
        // The first header whose name matches case-insensitively decides the result; later
        // duplicates are never examined.
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() == null || !"Retry-After".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            List<String> vals = e.getValue();
            if (vals == null || vals.isEmpty() || vals.get(0) == null) {
                return null;
            }
            try {
                // Only the first value counts. "120" gives 120, while "-5", "1.5" or an HTTP-date
                // give null.
                long s = Long.parseLong(vals.get(0).trim());
                return s >= 0 ? s : null;
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        return null;
    }

    /**
     * Derives the structured {@link SdkErrorCode} from the underlying cause
     * chain. Order of precedence:
     * <ol>
     *   <li>Any {@link SocketTimeoutException} in the cause chain -> {@code TIMEOUT}</li>
     *   <li>Otherwise, any {@link IOException} in the cause chain -> {@code IO}</li>
     *   <li>Otherwise, an {@link ApiException} with HTTP status >= 400 -> {@code HTTP}</li>
     *   <li>Otherwise -> {@code UNKNOWN}</li>
     * </ol>
     */
    private static SdkErrorCode errorCodeOf(Exception cause) {
        // SocketTimeoutException is itself an IOException, so this check must stay before the IO
        // check, or timeouts would be reported as IO.
        if (hasCause(cause, SocketTimeoutException.class)) {
            return SdkErrorCode.TIMEOUT;
        }
        if (hasCause(cause, IOException.class)) {
            return SdkErrorCode.IO;
        }
        // Checked on the cause itself only, not on the chain.
        if (cause instanceof ApiException ae && ae.getCode() >= 400) {
            return SdkErrorCode.HTTP;
        }
        return SdkErrorCode.UNKNOWN;
    }

    /**
     * Returns the {@code detail} field of an RFC-7807 JSON document handled
     * by the generated {@link ProblemDetails} POJO, or else the first
     * {@code "message"} string value. Returns {@code null} if the body is
     * missing or neither value can be found.
     */
    private static String extractProblemMessage(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            ProblemDetails pd = ProblemDetails.fromJson(body);
            String detail = pd.getDetail();
            if (detail != null && !detail.isBlank()) {
                return detail;
            }
        } catch (Exception ignored) {
            // Body is not JSON or is not RFC-7807; fall through.
        }
        try {
            // Lightweight textual fallback for shapes the POJO cannot absorb.
            // Pulls the first "message" value without binding a custom record.
            if (!body.contains("\"message\"")) {
                return null;
            }
            // Textual fallback example: {"error":{"message":"quota exceeded"}} yields "quota
            // exceeded". The value is returned as written, without JSON unescaping.
            int idx = body.indexOf(":", body.indexOf("\"message\""));
            // indexOf returns -1 when no colon follows the key, and this check catches it.
            if (idx <= 0) {
                return null;
            }
            int start = idx + 1;
            while (start < body.length() && Character.isWhitespace(body.charAt(start))) {
                start++;
            }
            int end = body.indexOf("\"", start + 1);
            // Rejects a missing opening or closing quote, e.g. when the message value is a number.
            if (start >= body.length() || body.charAt(start) != '"' || end <= start) {
                return null;
            }
            String msg = body.substring(start + 1, end);
            return msg.isBlank() ? null : msg;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean hasCause(Throwable t, Class<? extends Throwable> type) {
        // Walks cause, cause.getCause(), ... until null. Subclasses of type match because
        // isAssignableFrom is used.
        return Stream.iterate(t, Objects::nonNull, Throwable::getCause)
                .anyMatch(cur -> type.isAssignableFrom(cur.getClass()));
    }
}
