package co.alvovio.secure.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;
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
    JsonFields.check(jsonElement, "GeneralJsonJws", openapiFields, openapiRequiredFields);
  }
}
