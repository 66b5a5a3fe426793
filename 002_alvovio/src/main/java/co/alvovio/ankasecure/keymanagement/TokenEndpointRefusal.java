package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;
import co.alvovio.ankasecure.keymanagement.security.TerminalSafe;
import co.alvovio.keymanagement.client.auth.invoker.ApiException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Maps every refusal the Auth API's token endpoint returns to the one failure type the SDK throws, without discarding the
 * reason the endpoint stated.
 *
 * <p>The token endpoint answers in RFC&nbsp;6749 shape ({@code {"error":"invalid_grant", …}}), so its body is read for an
 * OAuth {@code error} as well as for Problem Details members. A body that cannot be read is treated as absent rather than
 * as an error of its own, so that failure reporting can never throw.
 */
final class TokenEndpointRefusal {

    private static final String RETRY_AFTER = "Retry-After";

    private TokenEndpointRefusal() {}

    /** Maps an operation's failure to the refusal it was given. */
    static KeyManagementSdkException refused(String operation, ApiException e) {
        // Code 0 means there is no HTTP status, so the body and headers are not read.
        var status = e.getCode();
        if (status == 0) {
            return new KeyManagementSdkException(operation + " failed: the Auth API is unreachable", e);
        }
        // The body is not read, no OAuth error or Retry-After is reported, and the problem fields
        // stay null.
        if (status >= 300 && status < 400) {
            // Redirects are not followed; the failure names only the status.
            return new KeyManagementSdkException(operation + " failed (HTTP " + status + ")", status, e,
                    null, null, null, null, null);
        }
        // All four stay null when the body is absent, unparseable or not a JSON object.
        String oauthError = null;
        String problemType = null;
        String problemTitle = null;
        String problemDetail = null;
        var body = jsonObject(e.getResponseBody());
        if (body != null) {
            // The OAuth "error" is read alongside the Problem Details members, because a body may
            // carry either or both.
            oauthError = string(body, "error");
            problemType = string(body, "type");
            problemTitle = string(body, "title");
            problemDetail = string(body, "detail");
        }
        // The endpoint's stated code, rendered from the loaded field rather than pasted from the body.
        var message = operation + " failed (HTTP " + status
                + (oauthError != null ? ", " + TerminalSafe.text(oauthError) : "") + ")";
        // Only the OAuth code reaches the message, for example "Token request failed (HTTP 400,
        // invalid_grant)". Title and detail are kept on the exception but not printed.
        return new KeyManagementSdkException(message, status, e,
                problemType, problemTitle, problemDetail, oauthError, retryAfter(e.getResponseHeaders()));
    }

    /**
     * The same parsing rules as in ProblemMapper apply: a blank body, malformed text or a
     * non-object all give null.
     */
    private static JsonObject jsonObject(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            var parsed = JsonParser.parseString(body);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    /**
     * A non-string primitive is rendered as text. An object, an array or JSON null gives null.
     */
    private static String string(JsonObject json, String member) {
        var value = json.get(member);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** As {@code ProblemMapper.retryAfter}: whole seconds when the header is such a count, refused otherwise. */
    private static Duration retryAfter(Map<String, List<String>> headers) {
        // The header name is matched case-insensitively, and only the first value counts. A date,
        // a negative count or an unparseable value gives null.
        if (headers == null) {
            return null;
        }
        for (var entry : headers.entrySet()) {
            if (RETRY_AFTER.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                try {
                    var seconds = Long.parseLong(entry.getValue().get(0).trim());
                    return seconds >= 0 ? Duration.ofSeconds(seconds) : null;
                } catch (NumberFormatException httpDate) {
                    return null;
                }
            }
        }
        return null;
    }
}
