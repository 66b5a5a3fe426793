package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to archive a revoked key, with the reason for the audit trail.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ArchiveKeyRequest extends AbstractOpenApiModel {
  @SerializedName("reason")
  @Nullable
  private String reason;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList("reason"));

  /**
   * Create an instance of ArchiveKeyRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of ArchiveKeyRequest
   */
  public static ArchiveKeyRequest fromJson(String jsonString) {
    return fromJson(jsonString, ArchiveKeyRequest.class);
  }
}
