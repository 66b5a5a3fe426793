package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * JSON Merge Patch of a key's metadata: a member set to null removes it.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class AdminKeyMergePatchRequest extends AbstractOpenApiModel {
  @SerializedName("description")
  @Nullable
  private String description;

  @SerializedName("keyOps")
  @Nullable
  private List<String> keyOps;

  @SerializedName("exportable")
  @Nullable
  private Boolean exportable;

  @SerializedName("restricted")
  @Nullable
  private Boolean restricted;

  @SerializedName("expiresAt")
  @Nullable
  private String expiresAt;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(
      "description", "keyOps", "exportable", "restricted", "expiresAt"));

  /**
   * Create an instance of AdminKeyMergePatchRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of AdminKeyMergePatchRequest
   */
  public static AdminKeyMergePatchRequest fromJson(String jsonString) {
    return fromJson(jsonString, AdminKeyMergePatchRequest.class);
  }
}
