/*
 * Token response whose snake_case keys map onto camelCase fields through SerializedName; only the
 * access token has a getter.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response of {@code POST /api/v3/auth/token}.
 */
public class TokenResponse {
  @SerializedName("access_token")
  private String accessToken;

  @SerializedName("token_type")
  private String tokenType;

  @SerializedName("expires_in")
  private Long expiresIn;

  public String getAccessToken() {
    return accessToken;
  }
}
