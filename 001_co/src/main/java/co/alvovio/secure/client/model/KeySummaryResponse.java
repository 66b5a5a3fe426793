/*
 * Describes one key as read from the key listing and metadata responses; Gson fills every field by
 * its annotated JSON key, and the class exposes getters only. Timestamps stay unparsed strings,
 * and usage counters are boxed Integers, so an absent value is null rather than zero. Three nested
 * enums type the compositeMode, origin and status keys. StatusEnum also adds a name-based lookup,
 * fromValue, which falls back to UNKNOWN_DEFAULT_OPEN_API for text that matches no constant.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Metadata of one key, as listed by {@code GET /api/v3/key-management/keys} and returned by
 * {@code GET /api/v3/key-management/keys/{kid}/metadata}. Timestamps are ISO-8601 with offset.
 */
public class KeySummaryResponse {
  @SerializedName("kid")
  private String kid;

  @SerializedName("uuid")
  private String uuid;

  @SerializedName("kty")
  private String kty;

  @SerializedName("compositeMode")
  private CompositeModeEnum compositeMode;

  @SerializedName("alg")
  private String alg;

  @SerializedName("kdf")
  private String kdf;

  @SerializedName("keyOps")
  private List<String> keyOps;

  @SerializedName("exportable")
  private Boolean exportable;

  @SerializedName("origin")
  private OriginEnum origin;

  @SerializedName("restricted")
  private Boolean restricted;

  @SerializedName("status")
  private StatusEnum status;

  @SerializedName("createdAt")
  private String createdAt;

  @SerializedName("expiresAt")
  private String expiresAt;

  @SerializedName("softLimitExpiration")
  private String softLimitExpiration;

  @SerializedName("deletedAt")
  private String deletedAt;

  /**
   * usageCount, softUsageLimit and maxUsageLimit are separate boxed values. This class compares
   * none of them, so any limit check is left to the caller.
   */
  @SerializedName("usageCount")
  private Integer usageCount;

  @SerializedName("softUsageLimit")
  private Integer softUsageLimit;

  @SerializedName("maxUsageLimit")
  private Integer maxUsageLimit;

  public String getKid() {
    return kid;
  }

  public String getUuid() {
    return uuid;
  }

  public String getKty() {
    return kty;
  }

  public CompositeModeEnum getCompositeMode() {
    return compositeMode;
  }

  public String getAlg() {
    return alg;
  }

  public String getKdf() {
    return kdf;
  }

  public List<String> getKeyOps() {
    return keyOps;
  }

  public Boolean getExportable() {
    return exportable;
  }

  public OriginEnum getOrigin() {
    return origin;
  }

  public Boolean getRestricted() {
    return restricted;
  }

  public StatusEnum getStatus() {
    return status;
  }

  public String getCreatedAt() {
    return createdAt;
  }

  public String getExpiresAt() {
    return expiresAt;
  }

  public String getSoftLimitExpiration() {
    return softLimitExpiration;
  }

  public String getDeletedAt() {
    return deletedAt;
  }

  public Integer getUsageCount() {
    return usageCount;
  }

  public Integer getSoftUsageLimit() {
    return softUsageLimit;
  }

  public Integer getMaxUsageLimit() {
    return maxUsageLimit;
  }

  /** How a composite key combines its components. */
  public enum CompositeModeEnum {
    COMPOSITE_KEM_COMBINE, COMPOSITE_SIGNATURE, UNKNOWN_DEFAULT_OPEN_API
  }

  /** Where the key material came from. */
  public enum OriginEnum {
    GENERATED, IMPORTED, UNKNOWN_DEFAULT_OPEN_API
  }

  /** Lifecycle status of the key. */
  public enum StatusEnum {
    /**
     * UNKNOWN_DEFAULT_OPEN_API is the fallback that fromValue returns for text matching no other
     * constant.
     */
    ACTIVE, PENDING_ROTATION, ROTATED, EXPIRED, REVOKED, ARCHIVED, SUSPENDED, PENDING_DESTRUCTION, DELETED_LOGICAL, UNKNOWN_DEFAULT_OPEN_API;

    /** The wire value, which is the constant name. */
    public String getValue() {
      // getValue and fromValue are inverses for every constant, so fromValue(s.getValue()) returns
      // s.
      return name();
    }

    /** The constant whose wire value is {@code value}, else UNKNOWN_DEFAULT_OPEN_API. */
    public static StatusEnum fromValue(String value) {
      // A linear scan with a case-sensitive name match: "REVOKED" returns REVOKED, while "revoked"
      // or a null value matches nothing and falls through to UNKNOWN_DEFAULT_OPEN_API.
      for (StatusEnum b : StatusEnum.values()) {
        if (b.name().equals(value)) {
          return b;
        }
      }
      return UNKNOWN_DEFAULT_OPEN_API;
    }
  }
}
