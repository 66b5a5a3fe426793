/*
 * Metadata for a streamed PKCS#7-to-JOSE conversion, set through two chaining setters that store
 * their argument and return this instance.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Metadata part of {@code POST /api/v3/migration/stream/convert-pkcs7-to-jose}.
 */
public class Pkcs7ConversionStreamRequest {
  @SerializedName("decryptionKid")
  private String decryptionKid;

  @SerializedName("targetFormat")
  private TargetFormatEnum targetFormat;

  public Pkcs7ConversionStreamRequest decryptionKid(String decryptionKid) {
    this.decryptionKid = decryptionKid;
    return this;
  }

  public Pkcs7ConversionStreamRequest targetFormat(TargetFormatEnum targetFormat) {
    this.targetFormat = targetFormat;
    return this;
  }

  public TargetFormatEnum getTargetFormat() {
    return targetFormat;
  }

  /** JOSE output format. */
  public enum TargetFormatEnum {
    /**
     * The chosen constant is the value sent; leaving targetFormat unset keeps the field null.
     */
    AUTO, JWS, JWE, JWE_JWS_NESTED
  }
}
