package co.alvovio.secure.client.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Set;

/**
 * Verification result of one signature of a JWS.
 */
public class SignatureResult {
  @SerializedName("kid")
  private String kid;

  @SerializedName("algorithm")
  private String algorithm;

  @SerializedName("materialVersion")
  private Integer materialVersion;

  @SerializedName("verified")
  private Boolean verified;

  public String getKid() {
    return kid;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public Integer getMaterialVersion() {
    return materialVersion;
  }

  public Boolean getVerified() {
    return verified;
  }

  /** JSON keys of SignatureResult; validateJsonElement rejects any other key. */
  public static final Set<String> openapiFields = Set.of("kid", "algorithm", "materialVersion", "verified");
  /** JSON keys that must be present. */
  public static final Set<String> openapiRequiredFields = Set.of("verified");

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to SignatureResult
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    JsonFields.check(jsonElement, "SignatureResult", openapiFields, openapiRequiredFields);
  }
}
