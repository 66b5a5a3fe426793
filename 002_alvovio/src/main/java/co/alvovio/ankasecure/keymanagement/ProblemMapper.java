package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;
import co.alvovio.ankasecure.keymanagement.security.TerminalSafe;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps a refusal from the Admin API to the one failure type the SDK throws, keeping the information that identifies it.
 *
 * <p>A refusal body is read as RFC&nbsp;9457 Problem Details ({@code type}, {@code title}, {@code status},
 * {@code detail}, {@code instance}) when it is one; every part that is present is kept. A body that does not parse to a
 * JSON object is treated as absent rather than as an error, so that failure reporting can never throw.
 *
 * <p>The message is rendered from the loaded fields through {@link TerminalSafe} rather than pasted from the body.
 */
final class ProblemMapper {

    /** The Problem Details members that name the problem rather than extend it. */
    private static final Set<String> STANDARD_MEMBERS = Set.of("type", "title", "status", "detail", "instance");
    /** The member the API nests additional facts under. */
    private static final String EXTENSIONS = "extensions";
    /**
     * HTTP header names are case-insensitive, so this name is compared with equalsIgnoreCase
     * rather than looked up directly.
     */
    private static final String RETRY_AFTER = "Retry-After";

    private ProblemMapper() {}

    /** Maps an operation's failure to the refusal it was given. */
    static KeyManagementSdkException refused(String operation, ApiException e) {
        var status = e.getCode();
        // A code of 0 carries no HTTP status, so it is reported as unreachable and the body and
        // headers are not read.
        if (status == 0) {
            return new KeyManagementSdkException(operation + " failed: the Admin API is unreachable", e);
        }
        // The message starts as, for example, "Key rotation failed (HTTP 409)", and the refusal's
        // own sentence is appended after a colon.
        var message = new StringBuilder(operation).append(" failed (HTTP ").append(status).append(')');
        if (isRedirect(status)) {
            // Redirects are never followed.
            message.append(": the Admin API answered with a redirect, which this SDK does not follow");
            // Only the status is kept. The body is not read, extensions stay an empty map, and no
            // Retry-After delay is reported.
            return new KeyManagementSdkException(
                    message.toString(),
                    status,
                    e,
                    null,
                    null,
                    null,
                    null,
                    Map.of(),
                    null,
                    null);
        }
        var body = jsonObject(e.getResponseBody());
        String type = null;
        String title = null;
        String detail = null;
        String instance = null;
        // This is an empty map rather than null, so the exception always carries a map even when
        // the body is absent.
        Map<String, Object> extensions = Map.of();
        if (body != null) {
            type = string(body, "type");
            title = string(body, "title");
            detail = string(body, "detail");
            instance = string(body, "instance");
            extensions = extensions(body);
        }
        // Detail is preferred because it describes this occurrence. Title is the fallback. With
        // neither, the message ends at the status.
        var sentence = detail != null ? detail : title;
        if (sentence != null) {
            message.append(": ").append(TerminalSafe.text(sentence));
        }
        return new KeyManagementSdkException(
                message.toString(), status, e, type, title, detail, instance, extensions, null,
                retryAfter(e.getResponseHeaders()));
    }

    /**
     * The extension members the problem carries: the entries nested under {@code extensions}, plus any top-level member
     * that is neither a standard Problem Details member nor that container, each with its JSON type preserved.
     */
    private static Map<String, Object> extensions(JsonObject body) {
        // Insertion order keeps the members in the order the body sent them.
        Map<String, Object> out = new LinkedHashMap<>();
        for (var member : body.entrySet()) {
            // An "extensions" member that is not an object is not unpacked. Because it is not a
            // standard member, it is kept under its own name by the branch below.
            if (EXTENSIONS.equals(member.getKey()) && member.getValue().isJsonObject()) {
                for (var nested : member.getValue().getAsJsonObject().entrySet()) {
                    // A name that appears both nested and at top level is written twice, so the
                    // member later in the body wins.
                    out.put(nested.getKey(), value(nested.getValue()));
                }
            } else if (!STANDARD_MEMBERS.contains(member.getKey())) {
                out.put(member.getKey(), value(member.getValue()));
            }
        }
        return out;
    }

    /**
     * The value a JSON member carries, as the JSON type it was sent with — a boolean, a number, a string, {@code null},
     * an array or an object — rather than its serialisation.
     */
    private static Object value(JsonElement element) {
        // A JSON null becomes a Java null, so the returned maps and lists may hold null values.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            var primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                // The number exactly as it was sent, not re-parsed into double.
                return primitive.getAsNumber();
            }
            // Only a string primitive is left at this point.
            return primitive.getAsString();
        }
        if (element.isJsonArray()) {
            var array = element.getAsJsonArray();
            // Unmodifiable, to match the object branch.
            List<Object> list = new ArrayList<>(array.size());
            for (var item : array) {
                list.add(value(item));
            }
            return Collections.unmodifiableList(list);
        }
        // Anything that is not null, a primitive or an array is a JSON object.
        Map<String, Object> map = new LinkedHashMap<>();
        for (var member : element.getAsJsonObject().entrySet()) {
            map.put(member.getKey(), value(member.getValue()));
        }
        // Unmodifiable, so a caller cannot mutate a published member.
        return Collections.unmodifiableMap(map);
    }

    /** The body parsed as a JSON object, or {@code null} when there is no body or it is not a JSON object. */
    private static JsonObject jsonObject(String body) {
        // An empty or whitespace body is never handed to the parser.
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
     * A non-string primitive is rendered as text, so "status": 404 gives "404". Objects, arrays
     * and JSON null give null.
     */
    private static String string(JsonObject json, String member) {
        var value = json.get(member);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** Whether the status is a redirect, which the caller stops on rather than follows; every 3xx is refused. */
    private static boolean isRedirect(int status) {
        // Covers the whole 300–399 range, including 304.
        return status >= 300 && status < 400;
    }

    /**
     * The delay a {@code Retry-After} header asks for, in whole seconds, when one is present and is a non-negative count of
     * them. An HTTP-date cannot be turned into a delay here, so it is refused rather than guessed at — a value that is not
     * a delay is never reported as one.
     */
    private static Duration retryAfter(Map<String, List<String>> headers) {
        if (headers == null) {
            return null;
        }
        for (var entry : headers.entrySet()) {
            // Only the first value of the first matching header is used.
            if (RETRY_AFTER.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                try {
                    // Surrounding whitespace is ignored, so " 120 " gives two minutes. A value
                    // outside the long range also throws NumberFormatException and is therefore
                    // refused.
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
