/*
 * Request body for verifying a General JSON JWS; Gson writes the token under the key jwsToken.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request of {@code POST /api/v3/crypto/verify}.
 */
public class VerifyJwsRequest {
  @SerializedName("jwsToken")
  private GeneralJsonJws jwsToken;

  public VerifyJwsRequest jwsToken(GeneralJsonJws jwsToken) {
    this.jwsToken = jwsToken;
    // Returns this so setters can be chained.
    return this;
  }
}
