package co.alvovio.secure.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The key checks shared by the nested models' {@code validateJsonElement}. */
final class JsonFields {
  private JsonFields() {
  }

  /**
   * Throws IllegalArgumentException unless {@code jsonElement} is an object whose keys are all in
   * {@code fields} and that holds a non-null value for every key in {@code required}.
   */
  static void check(JsonElement jsonElement, String model, Set<String> fields, Set<String> required) {
    if (jsonElement == null || !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected a JSON object for `%s` but got `%s`", model, jsonElement));
    }
    JsonObject jsonObj = jsonElement.getAsJsonObject();
    // check to see if the JSON string contains additional fields
    for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
      if (!fields.contains(entry.getKey())) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `%s` properties. JSON: %s", entry.getKey(), model, jsonElement));
      }
    }
    // check to make sure all required properties/fields are present in the JSON string
    for (String requiredField : required) {
      if (jsonObj.get(requiredField) == null || jsonObj.get(requiredField).isJsonNull()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement));
      }
    }
  }
}
