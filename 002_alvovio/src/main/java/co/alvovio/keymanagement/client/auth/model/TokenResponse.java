package co.alvovio.keymanagement.client.auth.model;

import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

/**
 * The token endpoint's answer: the access token, its type and its lifetime in seconds.
 */
public class TokenResponse {
  /**
   * The token type. A value without a constant here reads as null.
   */
  public enum TokenTypeEnum {
    @SerializedName("DPoP")
    DPO_P
  }

  @SerializedName("access_token")
  @Nullable
  private String accessToken;

  @SerializedName("token_type")
  @Nullable
  private TokenTypeEnum tokenType;

  @SerializedName("expires_in")
  @Nullable
  private Long expiresIn;

  @Nullable
  public String getAccessToken() {
    return accessToken;
  }

  @Nullable
  public TokenTypeEnum getTokenType() {
    return tokenType;
  }

  @Nullable
  public Long getExpiresIn() {
    return expiresIn;
  }
}
