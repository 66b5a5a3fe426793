package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Request to suspend an internal crypto use case, with the reason for the audit trail.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class SuspendInternalCryptoUseCaseRequest extends AbstractOpenApiModel {
  @SerializedName("reason")
  @Nullable
  private String reason;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList("reason"));

  /**
   * Create an instance of SuspendInternalCryptoUseCaseRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of SuspendInternalCryptoUseCaseRequest
   */
  public static SuspendInternalCryptoUseCaseRequest fromJson(String jsonString) {
    return fromJson(jsonString, SuspendInternalCryptoUseCaseRequest.class);
  }
}
