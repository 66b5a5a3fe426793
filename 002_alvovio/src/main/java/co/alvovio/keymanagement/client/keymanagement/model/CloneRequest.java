package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to clone an exchange into a new draft, optionally under a new name.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CloneRequest extends AbstractOpenApiModel {
  @SerializedName("name")
  @Nullable
  private String name;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList("name"));

  /**
   * Create an instance of CloneRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of CloneRequest
   */
  public static CloneRequest fromJson(String jsonString) {
    return fromJson(jsonString, CloneRequest.class);
  }
}
