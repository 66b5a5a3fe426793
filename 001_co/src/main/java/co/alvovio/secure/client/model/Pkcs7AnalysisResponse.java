/*
 * Analysis result of a PKCS#7/CMS structure, deserialized by Gson into a tree. The top level holds
 * four nested static classes, for format, encryption, support status and recommendations, plus
 * lists of signer and recipient entries. Every type exposes getters only. Any key absent from the
 * JSON leaves the matching field, or the whole nested object, null, so callers walking the tree
 * must null-check each level.
 */
package co.alvovio.secure.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Analysis of a PKCS#7/CMS structure, from {@code POST /api/v3/migration/analyze-pkcs7} and
 * {@code POST /api/v3/migration/stream/analyze-pkcs7}.
 */
public class Pkcs7AnalysisResponse {
  @SerializedName("detectedFormat")
  private DetectedFormat detectedFormat;

  /**
   * The element type SignerMetadata decides how each signer entry is mapped. An empty array yields
   * an empty list, and an absent key yields null.
   */
  @SerializedName("signers")
  private List<SignerMetadata> signers;

  @SerializedName("recipients")
  private List<RecipientMetadata> recipients;

  /**
   * This nested object is null when the response omits the encryption key.
   */
  @SerializedName("encryption")
  private Encryption encryption;

  @SerializedName("supportStatus")
  private SupportStatus supportStatus;

  @SerializedName("recommendations")
  private Recommendations recommendations;

  public DetectedFormat getDetectedFormat() {
    return detectedFormat;
  }

  public List<SignerMetadata> getSigners() {
    return signers;
  }

  public List<RecipientMetadata> getRecipients() {
    return recipients;
  }

  public Encryption getEncryption() {
    return encryption;
  }

  public SupportStatus getSupportStatus() {
    return supportStatus;
  }

  public Recommendations getRecommendations() {
    return recommendations;
  }

  /** Format of the analyzed structure. */
  public static class DetectedFormat {
    @SerializedName("standard")
    private String standard;

    @SerializedName("structure")
    private String structure;

    @SerializedName("contentTypeOID")
    private String contentTypeOID;

    @SerializedName("encoding")
    private String encoding;

    public String getStandard() {
      return standard;
    }

    public String getStructure() {
      return structure;
    }

    public String getContentTypeOID() {
      return contentTypeOID;
    }

    public String getEncoding() {
      return encoding;
    }
  }

  /** Content encryption of an enveloped structure. */
  public static class Encryption {
    @SerializedName("contentEncryptionAlgorithm")
    private String contentEncryptionAlgorithm;

    /**
     * Boxed IV length as reported by the analysis; it is null when omitted.
     */
    @SerializedName("ivLength")
    private Integer ivLength;

    public String getContentEncryptionAlgorithm() {
      return contentEncryptionAlgorithm;
    }

    public Integer getIvLength() {
      return ivLength;
    }
  }

  /** Whether the structure can be migrated, and why not. */
  public static class SupportStatus {
    /**
     * A boxed Boolean, so three states reach the caller: true, false, or null when the key is
     * missing. Test it with Boolean.TRUE.equals.
     */
    @SerializedName("supported")
    private Boolean supported;

    /**
     * The reasons accompany the supported flag as a plain list of strings.
     */
    @SerializedName("reasons")
    private List<String> reasons;

    public Boolean getSupported() {
      return supported;
    }

    public List<String> getReasons() {
      return reasons;
    }
  }

  /** Suggested migration. */
  public static class Recommendations {
    @SerializedName("migrationPath")
    private String migrationPath;

    @SerializedName("estimatedComplexity")
    private String estimatedComplexity;

    @SerializedName("requiredKeys")
    private List<String> requiredKeys;

    public String getMigrationPath() {
      return migrationPath;
    }

    public String getEstimatedComplexity() {
      return estimatedComplexity;
    }

    public List<String> getRequiredKeys() {
      return requiredKeys;
    }
  }
}
