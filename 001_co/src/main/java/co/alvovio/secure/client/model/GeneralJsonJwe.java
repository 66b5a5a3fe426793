package co.alvovio.secure.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * JWE in the General JSON serialization (RFC 7516, section 7.2.1): the protected header, one
 * entry per recipient ({@code header} with {@code alg}/{@code kid}, {@code encrypted_key}), IV, ciphertext
 * and tag, all Base64URL.
 */
public class GeneralJsonJwe {
  @SerializedName("protected")
  private String _protected;

  @SerializedName("recipients")
  private List<JsonObject> recipients;

  @SerializedName("iv")
  private String iv;

  @SerializedName("ciphertext")
  private String ciphertext;

  @SerializedName("tag")
  private String tag;

  /** JSON keys of GeneralJsonJwe; validateJsonElement rejects any other key. */
  public static final Set<String> openapiFields = Set.of("protected", "recipients", "iv", "ciphertext", "tag");
  /** JSON keys that must be present. */
  public static final Set<String> openapiRequiredFields = Set.of("protected", "recipients", "iv", "ciphertext", "tag");

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to GeneralJsonJwe
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    JsonFields.check(jsonElement, "GeneralJsonJwe", openapiFields, openapiRequiredFields);
  }
}
