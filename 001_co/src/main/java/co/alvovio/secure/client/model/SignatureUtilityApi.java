/*
 * Metadata for verifying a signature against a supplied public key. Four chaining setters each
 * store their argument and return this instance, and only kty and alg can be read back.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Metadata part of {@code POST /api/v3/interoperability/verify}: the verification key (type,
 * algorithm, Base64 public key) and the signature.
 */
public class SignatureUtilityApi {
  @SerializedName("kty")
  private String kty;

  @SerializedName("alg")
  private String alg;

  /**
   * Base64 text of the public key; this class neither decodes nor checks it.
   */
  @SerializedName("publicKey")
  private String publicKey;

  @SerializedName("signatureBase64")
  private String signatureBase64;

  public SignatureUtilityApi kty(String kty) {
    this.kty = kty;
    return this;
  }

  public String getKty() {
    return kty;
  }

  public SignatureUtilityApi alg(String alg) {
    this.alg = alg;
    return this;
  }

  public String getAlg() {
    return alg;
  }

  public SignatureUtilityApi publicKey(String publicKey) {
    this.publicKey = publicKey;
    return this;
  }

  public SignatureUtilityApi signatureBase64(String signatureBase64) {
    this.signatureBase64 = signatureBase64;
    return this;
  }
}
