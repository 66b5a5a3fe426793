/*
 * One page of the key listing, deserialized by Gson. The content field holds the page's entries as
 * KeySummaryResponse objects, and the other fields place that page within the whole result set.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of {@code GET /api/v3/key-management/keys}.
 */
public class KeyPageResponse {
  @SerializedName("content")
  private List<KeySummaryResponse> content;

  @SerializedName("totalElements")
  private Long totalElements;

  @SerializedName("totalPages")
  private Integer totalPages;

  /** Zero-based page index. */
  @SerializedName("number")
  private Integer number;

  public List<KeySummaryResponse> getContent() {
    return content;
  }

  public Long getTotalElements() {
    return totalElements;
  }

  public Integer getTotalPages() {
    return totalPages;
  }

  /**
   * With totalPages at 3, the valid page numbers are 0, 1 and 2.
   */
  public Integer getNumber() {
    return number;
  }
}
