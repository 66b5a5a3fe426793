package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Metadata part of {@code POST /api/v3/crypto/stream/verify}: the detached JWS to check against the
 * uploaded data.
 */
public class VerifyDetachedJwsStreamRequest {
  @SerializedName("detachedJws")
  private String detachedJws;

  public VerifyDetachedJwsStreamRequest detachedJws(String detachedJws) {
    this.detachedJws = detachedJws;
    return this;
  }

  public String getDetachedJws() {
    return detachedJws;
  }
}
