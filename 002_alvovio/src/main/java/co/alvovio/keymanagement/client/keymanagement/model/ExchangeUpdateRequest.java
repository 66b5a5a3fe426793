package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * Request to change a draft exchange at the version read.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ExchangeUpdateRequest extends AbstractOpenApiModel {
  @SerializedName("version")
  @Nullable
  private Integer version;

  @SerializedName("name")
  @Nullable
  private String name;

  @SerializedName("description")
  @Nullable
  private String description;

  @SerializedName("relationship")
  @Nullable
  private String relationship;

  @SerializedName("originApplicationId")
  @Nullable
  private UUID originApplicationId;

  @SerializedName("destinationApplicationId")
  @Nullable
  private UUID destinationApplicationId;

  @SerializedName("counterparty")
  @Nullable
  private String counterparty;

  /** The JSON names of the members this model declares. */
  public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(
      "version", "name", "description", "relationship", "originApplicationId",
      "destinationApplicationId", "counterparty"));

  /**
   * Create an instance of ExchangeUpdateRequest given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of ExchangeUpdateRequest
   */
  public static ExchangeUpdateRequest fromJson(String jsonString) {
    return fromJson(jsonString, ExchangeUpdateRequest.class);
  }
}
