/*
 * Sign request built by four chaining setters, each storing its argument and returning this
 * instance; kid is the only field that can be read back.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request of {@code POST /api/v3/crypto/sign}.
 */
public class SignRequest {
  @SerializedName("kid")
  private String kid;

  /** Data to sign, standard Base64. */
  @SerializedName("data")
  private String data;

  /**
   * A boxed Long, so an unset value stays null rather than 0.
   */
  @SerializedName("validityDays")
  private Long validityDays;

  @SerializedName("serialization")
  private SerializationEnum serialization;

  public SignRequest kid(String kid) {
    this.kid = kid;
    return this;
  }

  public String getKid() {
    return kid;
  }

  public SignRequest data(String data) {
    this.data = data;
    return this;
  }

  public SignRequest validityDays(Long validityDays) {
    this.validityDays = validityDays;
    return this;
  }

  public SignRequest serialization(SerializationEnum serialization) {
    this.serialization = serialization;
    return this;
  }

  /** JWS serialization of the output. */
  public enum SerializationEnum {
    /**
     * Chooses between compact and General JSON output, matching the two forms noted on
     * SignJwsResponse.jwsToken.
     */
    COMPACT, JSON
  }
}
