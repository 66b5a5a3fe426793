package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.QuorumApprovalPendingException;
import co.alvovio.ankasecure.keymanagement.model.QuorumRequestReceipt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Turns the Admin API's "held for quorum approval" answer into a
 * {@link QuorumApprovalPendingException}, so no held change is ever read as done.
 *
 * <p>The answer is a {@code 202 Accepted} whose {@code Location} names the quorum request
 * ({@code .../quorum-requests/{id}}), with the quorum request as its JSON body. Any other
 * answer passes through unchanged.
 */
final class QuorumApprovalInterceptor implements Interceptor {

    static final String QUORUM_REQUESTS = "/quorum-requests/";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        String location = response.header("Location");
        if (response.code() != 202 || location == null || !location.contains(QUORUM_REQUESTS)) {
            return response;
        }
        JsonObject request;
        try (ResponseBody body = response.body()) {
            request = object(body == null ? null : body.string());
        }
        String id = string(request, "id");
        if (id == null) {
            // The Location ends with the quorum request's id.
            id = location.substring(location.lastIndexOf('/') + 1);
        }
        String operation = string(request, "operation");
        if (operation == null) {
            operation = chain.request().method() + " " + chain.request().url().encodedPath();
        }
        throw new QuorumApprovalPendingException(new QuorumRequestReceipt(id, operation,
                string(request, "target"), string(request, "status"), number(request, "requiredApprovals"),
                number(request, "approvals"), instant(string(request, "expiresAt")), location));
    }

    private static JsonObject object(String text) {
        try {
            JsonElement parsed = text == null || text.isBlank() ? null : JsonParser.parseString(text);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException notJson) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject json, String member) {
        JsonElement value = json.get(member);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static int number(JsonObject json, String member) {
        JsonElement value = json.get(member);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsInt() : 0;
    }

    private static OffsetDateTime instant(String text) {
        try {
            return text == null ? null : OffsetDateTime.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
