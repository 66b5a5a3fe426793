package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to close an exchange context, with the reason for the audit trail.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CloseExchangeContextRequest extends AbstractOpenApiModel {
  @SerializedName("reason")
  @Nullable
  private String reason;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList("reason"));

  /**
   * Create an instance of CloseExchangeContextRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of CloseExchangeContextRequest
   */
  public static CloseExchangeContextRequest fromJson(String jsonString) {
    return fromJson(jsonString, CloseExchangeContextRequest.class);
  }
}
