/*
 * One supported-algorithm entry, filled by Gson and exposed through getters only. Three nested
 * enums type compositeMode, status and category, and each carries UNKNOWN_DEFAULT_OPEN_API as a
 * spare constant. Unlike the string timestamps elsewhere in this package, sunsetDate is a
 * LocalDate, so reading it relies on the Gson instance knowing how to build that type from the
 * JSON value.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDate;
import java.util.List;

/**
 * One entry of {@code GET /api/v3/key-management/supported-algorithms}.
 */
public class SupportedAlgorithm {
  @SerializedName("kty")
  private String kty;

  @SerializedName("compositeMode")
  private CompositeModeEnum compositeMode;

  @SerializedName("alg")
  private String alg;

  @SerializedName("keyOps")
  private List<String> keyOps;

  @SerializedName("status")
  private StatusEnum status;

  @SerializedName("sunsetDate")
  private LocalDate sunsetDate;

  @SerializedName("advisory")
  private String advisory;

  /**
   * A boxed Integer, null when the entry omits securityLevel.
   */
  @SerializedName("securityLevel")
  private Integer securityLevel;

  @SerializedName("standards")
  private List<String> standards;

  @SerializedName("category")
  private CategoryEnum category;

  public String getKty() {
    return kty;
  }

  public CompositeModeEnum getCompositeMode() {
    return compositeMode;
  }

  public String getAlg() {
    return alg;
  }

  public List<String> getKeyOps() {
    return keyOps;
  }

  public StatusEnum getStatus() {
    return status;
  }

  public LocalDate getSunsetDate() {
    return sunsetDate;
  }

  public String getAdvisory() {
    return advisory;
  }

  public Integer getSecurityLevel() {
    return securityLevel;
  }

  public List<String> getStandards() {
    return standards;
  }

  public CategoryEnum getCategory() {
    return category;
  }

  /** How a composite algorithm combines its components. */
  public enum CompositeModeEnum {
    /**
     * Same constants as KeySummaryResponse.CompositeModeEnum, but a separate type, so values must
     * be mapped by name between the two, not assigned directly.
     */
    COMPOSITE_KEM_COMBINE, COMPOSITE_SIGNATURE, UNKNOWN_DEFAULT_OPEN_API
  }

  /** Recommendation status of the algorithm. */
  public enum StatusEnum {
    RECOMMENDED, LEGACY, EXPERIMENTAL, UNKNOWN_DEFAULT_OPEN_API
  }

  /** Algorithm family. */
  public enum CategoryEnum {
    CLASSICAL, POST_QUANTUM, HYBRID, UNKNOWN_DEFAULT_OPEN_API
  }
}
