package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Request to import one key from its PEM-encoded material.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class KeyImportRequest extends AbstractOpenApiModel {
  @SerializedName("kid")
  @Nullable
  private String kid;

  @SerializedName("algorithm")
  @Nullable
  private String algorithm;

  @SerializedName("kty")
  @Nullable
  private String kty;

  @SerializedName("purpose")
  @Nullable
  private String purpose;

  @SerializedName("keyOps")
  @Nullable
  private List<String> keyOps;

  @SerializedName("exportable")
  @Nullable
  private Boolean exportable;

  @SerializedName("privateKeyPem")
  @Nullable
  private String privateKeyPem;

  @SerializedName("publicKeyPem")
  @Nullable
  private String publicKeyPem;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(
      "kid", "algorithm", "kty", "purpose", "keyOps", "exportable", "privateKeyPem",
      "publicKeyPem"));

  /**
   * Create an instance of KeyImportRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of KeyImportRequest
   */
  public static KeyImportRequest fromJson(String jsonString) {
    return fromJson(jsonString, KeyImportRequest.class);
  }
}
