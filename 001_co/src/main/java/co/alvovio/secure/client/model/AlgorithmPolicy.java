package co.alvovio.secure.client.model;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.Set;

/**
 * Algorithm restrictions of a PKCS#7 conversion. This client sets no restriction, so it declares
 * no properties and accepts only an empty object.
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
    JsonFields.check(jsonElement, "AlgorithmPolicy", openapiFields, openapiRequiredFields);
  }
}
