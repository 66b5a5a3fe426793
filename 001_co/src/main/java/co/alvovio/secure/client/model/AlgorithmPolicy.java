package co.alvovio.secure.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Algorithm restrictions of a PKCS#7 conversion. The service defines no properties for it yet,
 * so only an empty object is valid.
 */
public class AlgorithmPolicy {
  /** JSON keys of AlgorithmPolicy; validateJsonElement rejects any other key. */
  public static final Set<String> openapiFields = Set.of();
  /** JSON keys that must be present. */
  public static final Set<String> openapiRequiredFields = Set.of();

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to AlgorithmPolicy
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    if (jsonElement == null || !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for `AlgorithmPolicy` but got `%s`", jsonElement));
    }
    JsonObject jsonObj = jsonElement.getAsJsonObject();
    // check to see if the JSON string contains additional fields
    for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
      if (!openapiFields.contains(entry.getKey())) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `AlgorithmPolicy` properties. JSON: %s", entry.getKey(), jsonElement));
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
