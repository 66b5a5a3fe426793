/*
 * Error body in RFC 7807 form, parsed from raw JSON text by fromJson; only the detail text is
 * exposed through a getter.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

import unnamed.GsonProvider;

/**
 * RFC 7807 problem details of an error response.
 */
public class ProblemDetails {
  @SerializedName("type")
  private String type;

  @SerializedName("title")
  private String title;

  @SerializedName("status")
  private Integer status;

  @SerializedName("detail")
  private String detail;

  @SerializedName("instance")
  private String instance;

  public String getDetail() {
    return detail;
  }

  /**
   * Parses with the shared Gson instance from GsonProvider.getGson() instead of building a new
   * Gson.
   */
  public static ProblemDetails fromJson(String jsonString) {
    return GsonProvider.getGson().fromJson(jsonString, ProblemDetails.class);
  }
}
