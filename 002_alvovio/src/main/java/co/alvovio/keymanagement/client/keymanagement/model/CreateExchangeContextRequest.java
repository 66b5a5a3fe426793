package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to create an exchange context owned by the tenant.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CreateExchangeContextRequest extends AbstractOpenApiModel {
  @SerializedName("name")
  @Nullable
  private String name;

  @SerializedName("description")
  @Nullable
  private String description;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList("name", "description"));

  /**
   * Create an instance of CreateExchangeContextRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of CreateExchangeContextRequest
   */
  public static CreateExchangeContextRequest fromJson(String jsonString) {
    return fromJson(jsonString, CreateExchangeContextRequest.class);
  }
}
