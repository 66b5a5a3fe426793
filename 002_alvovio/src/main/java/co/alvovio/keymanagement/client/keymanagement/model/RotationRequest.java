package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to rotate a key to a new material version; every member is optional.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class RotationRequest extends AbstractOpenApiModel {
  @SerializedName("algorithm")
  @Nullable
  private String algorithm;

  @SerializedName("reason")
  @Nullable
  private String reason;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList("algorithm", "reason"));

  /**
   * Create an instance of RotationRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of RotationRequest
   */
  public static RotationRequest fromJson(String jsonString) {
    return fromJson(jsonString, RotationRequest.class);
  }
}
