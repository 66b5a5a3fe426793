package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to activate a ready exchange at the version read.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ActivateRequest extends AbstractOpenApiModel {
  @SerializedName("version")
  @Nullable
  private Integer version;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList("version"));

  /**
   * Create an instance of ActivateRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of ActivateRequest
   */
  public static ActivateRequest fromJson(String jsonString) {
    return fromJson(jsonString, ActivateRequest.class);
  }
}
