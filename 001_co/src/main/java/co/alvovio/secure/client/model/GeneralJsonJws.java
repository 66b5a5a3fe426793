package co.alvovio.secure.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * JWS in the General JSON serialization (RFC 7515, section 7.2.1): the Base64URL payload and one
 * entry per signature ({@code protected}, {@code signature}).
 */
public class GeneralJsonJws {
  @SerializedName("payload")
  private String payload;

  @SerializedName("signatures")
  private List<JsonObject> signatures;

  /** JSON keys of GeneralJsonJws; validateJsonElement rejects any other key. */
  public static final Set<String> openapiFields = Set.of("payload", "signatures");
  /** JSON keys that must be present. */
  public static final Set<String> openapiRequiredFields = Set.of("payload", "signatures");

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to GeneralJsonJws
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    if (jsonElement == null || !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for `GeneralJsonJws` but got `%s`", jsonElement));
    }
    JsonObject jsonObj = jsonElement.getAsJsonObject();
    // check to see if the JSON string contains additional fields
    for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
      if (!openapiFields.contains(entry.getKey())) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `GeneralJsonJws` properties. JSON: %s", entry.getKey(), jsonElement));
      }
    }
    // check to make sure all required properties/fields are present in the JSON string
    for (String requiredField : openapiRequiredFields) {
      if (jsonObj.get(requiredField) == null || jsonObj.get(requiredField).isJsonNull()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement));
      }
    }
  }
}
