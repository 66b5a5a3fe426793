/*
 * Holds one signer's details (index, issuer DN, serial number, signature and digest algorithms,
 * certificate, key usage and timestamp data) as a mutable bean that Gson maps to and from JSON.
 * Each field has a fluent setter that returns this, a getter and a plain setter, and equals,
 * hashCode and toString all cover the same fourteen fields. Reading JSON through
 * CustomTypeAdapterFactory first parses a JsonElement tree, then runs validateJsonElement against
 * the static openapiFields key set, and only then lets Gson's delegate adapter fill the fields.
 * Writing goes through the delegate adapter's tree output. fromJson and toJson route both
 * directions through GsonProvider.gson().
 */
package co.alvovio.secure.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import unnamed.GsonProvider;

/**
 * SignerMetadata
 */
public class SignerMetadata {
  /**
   * Each SERIALIZED_NAME_* constant sets the JSON key of the field that follows it. The same key
   * is written again as a literal in openapiFields and in validateJsonElement. A rename that
   * changes only the constant makes toJson emit a key that validation then rejects as unknown, so
   * all three places must change together.
   */
  public static final String SERIALIZED_NAME_INDEX = "index";
  @SerializedName(SERIALIZED_NAME_INDEX)
  @Nullable
  private Integer index;

  public static final String SERIALIZED_NAME_ISSUER_D_N = "issuerDN";
  @SerializedName(SERIALIZED_NAME_ISSUER_D_N)
  @Nullable
  private String issuerDN;

  public static final String SERIALIZED_NAME_SERIAL_NUMBER = "serialNumber";
  @SerializedName(SERIALIZED_NAME_SERIAL_NUMBER)
  @Nullable
  private String serialNumber;

  public static final String SERIALIZED_NAME_SIGNATURE_ALGORITHM_O_I_D = "signatureAlgorithmOID";
  @SerializedName(SERIALIZED_NAME_SIGNATURE_ALGORITHM_O_I_D)
  @Nullable
  private String signatureAlgorithmOID;

  public static final String SERIALIZED_NAME_SIGNATURE_ALGORITHM = "signatureAlgorithm";
  @SerializedName(SERIALIZED_NAME_SIGNATURE_ALGORITHM)
  @Nullable
  private String signatureAlgorithm;

  public static final String SERIALIZED_NAME_DIGEST_ALGORITHM_O_I_D = "digestAlgorithmOID";
  @SerializedName(SERIALIZED_NAME_DIGEST_ALGORITHM_O_I_D)
  @Nullable
  private String digestAlgorithmOID;

  public static final String SERIALIZED_NAME_DIGEST_ALGORITHM = "digestAlgorithm";
  @SerializedName(SERIALIZED_NAME_DIGEST_ALGORITHM)
  @Nullable
  private String digestAlgorithm;

  public static final String SERIALIZED_NAME_CERTIFICATE_PRESENT = "certificatePresent";
  @SerializedName(SERIALIZED_NAME_CERTIFICATE_PRESENT)
  @Nullable
  private Boolean certificatePresent;

  public static final String SERIALIZED_NAME_CERTIFICATE_P_E_M = "certificatePEM";
  @SerializedName(SERIALIZED_NAME_CERTIFICATE_P_E_M)
  @Nullable
  private String certificatePEM;

  public static final String SERIALIZED_NAME_CERTIFICATE_CHAIN_LENGTH = "certificateChainLength";
  @SerializedName(SERIALIZED_NAME_CERTIFICATE_CHAIN_LENGTH)
  @Nullable
  private Integer certificateChainLength;

  /**
   * Starts as an empty list rather than null, so a freshly built object serializes and compares
   * with an empty keyUsage. It is null only after keyUsage(null) or setKeyUsage(null), or after
   * Gson sets it from a JSON null.
   */
  public static final String SERIALIZED_NAME_KEY_USAGE = "keyUsage";
  @SerializedName(SERIALIZED_NAME_KEY_USAGE)
  @Nullable
  private List<String> keyUsage = new ArrayList<>();

  public static final String SERIALIZED_NAME_TIMESTAMP_PRESENT = "timestampPresent";
  @SerializedName(SERIALIZED_NAME_TIMESTAMP_PRESENT)
  @Nullable
  private Boolean timestampPresent;

  public static final String SERIALIZED_NAME_TIMESTAMP_T_S_A = "timestampTSA";
  @SerializedName(SERIALIZED_NAME_TIMESTAMP_T_S_A)
  @Nullable
  private String timestampTSA;

  public static final String SERIALIZED_NAME_TIMESTAMP_GEN_TIME = "timestampGenTime";
  @SerializedName(SERIALIZED_NAME_TIMESTAMP_GEN_TIME)
  @Nullable
  private String timestampGenTime;

  /**
   * Fluent setter: stores the value, null included, and returns this so calls chain, e.g. new
   * SignerMetadata().index(0).issuerDN(dn). The other fluent setters below follow the same pattern
   * and do no checking or conversion.
   */
  public SignerMetadata index(@Nullable Integer index) {
    
    this.index = index;
    return this;
  }

   /**
   * Get index
   * @return index
  **/
  @Nullable
  public Integer getIndex() {
    return index;
  }


  /**
   * Same assignment as the fluent index(...) but returns nothing, for code that expects bean-style
   * setters.
   */
  public void setIndex(@Nullable Integer index) {
    this.index = index;
  }


  public SignerMetadata issuerDN(@Nullable String issuerDN) {
    
    this.issuerDN = issuerDN;
    return this;
  }

   /**
   * Get issuerDN
   * @return issuerDN
  **/
  @Nullable
  public String getIssuerDN() {
    return issuerDN;
  }


  public void setIssuerDN(@Nullable String issuerDN) {
    this.issuerDN = issuerDN;
  }


  public SignerMetadata serialNumber(@Nullable String serialNumber) {
    
    this.serialNumber = serialNumber;
    return this;
  }

   /**
   * Get serialNumber
   * @return serialNumber
  **/
  @Nullable
  public String getSerialNumber() {
    return serialNumber;
  }


  public void setSerialNumber(@Nullable String serialNumber) {
    this.serialNumber = serialNumber;
  }


  public SignerMetadata signatureAlgorithmOID(@Nullable String signatureAlgorithmOID) {
    
    this.signatureAlgorithmOID = signatureAlgorithmOID;
    return this;
  }

   /**
   * Get signatureAlgorithmOID
   * @return signatureAlgorithmOID
  **/
  @Nullable
  public String getSignatureAlgorithmOID() {
    return signatureAlgorithmOID;
  }


  public void setSignatureAlgorithmOID(@Nullable String signatureAlgorithmOID) {
    this.signatureAlgorithmOID = signatureAlgorithmOID;
  }


  public SignerMetadata signatureAlgorithm(@Nullable String signatureAlgorithm) {
    
    this.signatureAlgorithm = signatureAlgorithm;
    return this;
  }

   /**
   * Get signatureAlgorithm
   * @return signatureAlgorithm
  **/
  @Nullable
  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }


  public void setSignatureAlgorithm(@Nullable String signatureAlgorithm) {
    this.signatureAlgorithm = signatureAlgorithm;
  }


  public SignerMetadata digestAlgorithmOID(@Nullable String digestAlgorithmOID) {
    
    this.digestAlgorithmOID = digestAlgorithmOID;
    return this;
  }

   /**
   * Get digestAlgorithmOID
   * @return digestAlgorithmOID
  **/
  @Nullable
  public String getDigestAlgorithmOID() {
    return digestAlgorithmOID;
  }


  public void setDigestAlgorithmOID(@Nullable String digestAlgorithmOID) {
    this.digestAlgorithmOID = digestAlgorithmOID;
  }


  public SignerMetadata digestAlgorithm(@Nullable String digestAlgorithm) {
    
    this.digestAlgorithm = digestAlgorithm;
    return this;
  }

   /**
   * Get digestAlgorithm
   * @return digestAlgorithm
  **/
  @Nullable
  public String getDigestAlgorithm() {
    return digestAlgorithm;
  }


  public void setDigestAlgorithm(@Nullable String digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
  }


  public SignerMetadata certificatePresent(@Nullable Boolean certificatePresent) {
    
    this.certificatePresent = certificatePresent;
    return this;
  }

   /**
   * Get certificatePresent
   * @return certificatePresent
  **/
  @Nullable
  public Boolean getCertificatePresent() {
    return certificatePresent;
  }


  public void setCertificatePresent(@Nullable Boolean certificatePresent) {
    this.certificatePresent = certificatePresent;
  }


  public SignerMetadata certificatePEM(@Nullable String certificatePEM) {
    
    this.certificatePEM = certificatePEM;
    return this;
  }

   /**
   * Get certificatePEM
   * @return certificatePEM
  **/
  @Nullable
  public String getCertificatePEM() {
    return certificatePEM;
  }


  public void setCertificatePEM(@Nullable String certificatePEM) {
    this.certificatePEM = certificatePEM;
  }


  public SignerMetadata certificateChainLength(@Nullable Integer certificateChainLength) {
    
    this.certificateChainLength = certificateChainLength;
    return this;
  }

   /**
   * Get certificateChainLength
   * @return certificateChainLength
  **/
  @Nullable
  public Integer getCertificateChainLength() {
    return certificateChainLength;
  }


  public void setCertificateChainLength(@Nullable Integer certificateChainLength) {
    this.certificateChainLength = certificateChainLength;
  }


  /**
   * Stores the caller's list reference itself, not a copy. Later changes to that list show through
   * this object, and addKeyUsageItem adds into the caller's list. If the list is unmodifiable,
   * e.g. from List.of, addKeyUsageItem throws UnsupportedOperationException.
   */
  public SignerMetadata keyUsage(@Nullable List<String> keyUsage) {
    
    this.keyUsage = keyUsage;
    return this;
  }

  /**
   * Appends one entry and returns this. If keyUsage was set to null, a new ArrayList is created
   * first, so a call after keyUsage(null) yields a one-element list instead of a
   * NullPointerException.
   */
  public SignerMetadata addKeyUsageItem(String keyUsageItem) {
    if (this.keyUsage == null) {
      this.keyUsage = new ArrayList<>();
    }
    this.keyUsage.add(keyUsageItem);
    return this;
  }

   /**
   * Get keyUsage
   * @return keyUsage
  **/
  @Nullable
  public List<String> getKeyUsage() {
    // Returns the live list, null when it was set to null. Mutating it changes this object's
    // equals and hashCode results.
    return keyUsage;
  }


  public void setKeyUsage(@Nullable List<String> keyUsage) {
    this.keyUsage = keyUsage;
  }


  public SignerMetadata timestampPresent(@Nullable Boolean timestampPresent) {
    
    this.timestampPresent = timestampPresent;
    return this;
  }

   /**
   * Get timestampPresent
   * @return timestampPresent
  **/
  @Nullable
  public Boolean getTimestampPresent() {
    return timestampPresent;
  }


  public void setTimestampPresent(@Nullable Boolean timestampPresent) {
    this.timestampPresent = timestampPresent;
  }


  public SignerMetadata timestampTSA(@Nullable String timestampTSA) {
    
    this.timestampTSA = timestampTSA;
    return this;
  }

   /**
   * Get timestampTSA
   * @return timestampTSA
  **/
  @Nullable
  public String getTimestampTSA() {
    return timestampTSA;
  }


  public void setTimestampTSA(@Nullable String timestampTSA) {
    this.timestampTSA = timestampTSA;
  }


  public SignerMetadata timestampGenTime(@Nullable String timestampGenTime) {
    
    this.timestampGenTime = timestampGenTime;
    return this;
  }

   /**
   * Get timestampGenTime
   * @return timestampGenTime
  **/
  @Nullable
  public String getTimestampGenTime() {
    return timestampGenTime;
  }


  public void setTimestampGenTime(@Nullable String timestampGenTime) {
    this.timestampGenTime = timestampGenTime;
  }


  /**
   * Return true if this SignerMetadata object is equal to o.
   */
  @Override
  public boolean equals(Object o) {
    // Same-reference shortcut; the field-by-field comparison below would also return true.
    if (this == o) {
      return true;
    }
    // Exact class match rather than instanceof, so a subclass instance never equals a plain
    // SignerMetadata even when all fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SignerMetadata signerMetadata = (SignerMetadata) o;
    // Objects.equals treats two nulls as equal. keyUsage is compared by List.equals, which is
    // order-sensitive: ["a","b"] does not equal ["b","a"].
    return Objects.equals(this.index, signerMetadata.index) &&
        Objects.equals(this.issuerDN, signerMetadata.issuerDN) &&
        Objects.equals(this.serialNumber, signerMetadata.serialNumber) &&
        Objects.equals(this.signatureAlgorithmOID, signerMetadata.signatureAlgorithmOID) &&
        Objects.equals(this.signatureAlgorithm, signerMetadata.signatureAlgorithm) &&
        Objects.equals(this.digestAlgorithmOID, signerMetadata.digestAlgorithmOID) &&
        Objects.equals(this.digestAlgorithm, signerMetadata.digestAlgorithm) &&
        Objects.equals(this.certificatePresent, signerMetadata.certificatePresent) &&
        Objects.equals(this.certificatePEM, signerMetadata.certificatePEM) &&
        Objects.equals(this.certificateChainLength, signerMetadata.certificateChainLength) &&
        Objects.equals(this.keyUsage, signerMetadata.keyUsage) &&
        Objects.equals(this.timestampPresent, signerMetadata.timestampPresent) &&
        Objects.equals(this.timestampTSA, signerMetadata.timestampTSA) &&
        Objects.equals(this.timestampGenTime, signerMetadata.timestampGenTime);
  }

  @Override
  public int hashCode() {
    // Hashes the same fourteen fields that equals compares, in the same order, so equal objects
    // get equal hashes. Any field added to equals must be added here too.
    return Objects.hash(index, issuerDN, serialNumber, signatureAlgorithmOID, signatureAlgorithm, digestAlgorithmOID, digestAlgorithm, certificatePresent, certificatePEM, certificateChainLength, keyUsage, timestampPresent, timestampTSA, timestampGenTime);
  }


  @Override
  public String toString() {
    // Builds a multi-line dump with one "name: value" line per field. Full values are printed,
    // certificatePEM included.
    StringBuilder sb = new StringBuilder();
    sb.append("class SignerMetadata {\n");
    sb.append("    index: ").append(toIndentedString(index)).append("\n");
    sb.append("    issuerDN: ").append(toIndentedString(issuerDN)).append("\n");
    sb.append("    serialNumber: ").append(toIndentedString(serialNumber)).append("\n");
    sb.append("    signatureAlgorithmOID: ").append(toIndentedString(signatureAlgorithmOID)).append("\n");
    sb.append("    signatureAlgorithm: ").append(toIndentedString(signatureAlgorithm)).append("\n");
    sb.append("    digestAlgorithmOID: ").append(toIndentedString(digestAlgorithmOID)).append("\n");
    sb.append("    digestAlgorithm: ").append(toIndentedString(digestAlgorithm)).append("\n");
    sb.append("    certificatePresent: ").append(toIndentedString(certificatePresent)).append("\n");
    sb.append("    certificatePEM: ").append(toIndentedString(certificatePEM)).append("\n");
    sb.append("    certificateChainLength: ").append(toIndentedString(certificateChainLength)).append("\n");
    sb.append("    keyUsage: ").append(toIndentedString(keyUsage)).append("\n");
    sb.append("    timestampPresent: ").append(toIndentedString(timestampPresent)).append("\n");
    sb.append("    timestampTSA: ").append(toIndentedString(timestampTSA)).append("\n");
    sb.append("    timestampGenTime: ").append(toIndentedString(timestampGenTime)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Inserts four spaces after every newline so multi-line values stay aligned under their field
    // name, e.g. "A\nB" becomes "A\n    B". The first line gets no extra indent because it follows
    // the label.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Every JSON key validateJsonElement accepts. Any other key makes validation throw. The set is
   * public and mutable, so adding to it at runtime widens what validation accepts.
   */
  public static HashSet<String> openapiFields;
  /**
   * Keys that must be present. It is created empty in the static block, so no key is required.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // These literals must match the SERIALIZED_NAME_* constants one for one. A missing entry would
    // make validation reject JSON that toJson itself produces.
    openapiFields.add("index");
    openapiFields.add("issuerDN");
    openapiFields.add("serialNumber");
    openapiFields.add("signatureAlgorithmOID");
    openapiFields.add("signatureAlgorithm");
    openapiFields.add("digestAlgorithmOID");
    openapiFields.add("digestAlgorithm");
    openapiFields.add("certificatePresent");
    openapiFields.add("certificatePEM");
    openapiFields.add("certificateChainLength");
    openapiFields.add("keyUsage");
    openapiFields.add("timestampPresent");
    openapiFields.add("timestampTSA");
    openapiFields.add("timestampGenTime");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>(0);
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to SignerMetadata
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        if (!SignerMetadata.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in SignerMetadata is not found in the empty JSON string", SignerMetadata.openapiRequiredFields.toString()));
        }
      }

      // Calls getAsJsonObject, which throws IllegalStateException for an array or primitive, so
      // top-level JSON like [1] or "x" fails here before any key checks.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Any key outside openapiFields fails the whole parse. For example, {"index":1,"extra":2}
        // throws naming `extra`. The message includes the full JSON text, certificatePEM included.
        if (!SignerMetadata.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `SignerMetadata` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
        // Type checks below cover only the string fields and keyUsage. index,
        // certificateChainLength, certificatePresent and timestampPresent get no check here; their
        // type is enforced only when the delegate adapter parses them in fromJsonTree.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Missing keys and JSON nulls are skipped. Only an object or array value fails, because
      // isJsonPrimitive also accepts numbers and booleans. For example, {"serialNumber": 12345}
      // passes, and Gson's string handling then stores "12345".
      if ((jsonObj.get("issuerDN") != null && !jsonObj.get("issuerDN").isJsonNull()) && !jsonObj.get("issuerDN").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `issuerDN` to be a primitive type in the JSON string but got `%s`", jsonObj.get("issuerDN").toString()));
      }
      if ((jsonObj.get("serialNumber") != null && !jsonObj.get("serialNumber").isJsonNull()) && !jsonObj.get("serialNumber").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `serialNumber` to be a primitive type in the JSON string but got `%s`", jsonObj.get("serialNumber").toString()));
      }
      if ((jsonObj.get("signatureAlgorithmOID") != null && !jsonObj.get("signatureAlgorithmOID").isJsonNull()) && !jsonObj.get("signatureAlgorithmOID").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signatureAlgorithmOID` to be a primitive type in the JSON string but got `%s`", jsonObj.get("signatureAlgorithmOID").toString()));
      }
      if ((jsonObj.get("signatureAlgorithm") != null && !jsonObj.get("signatureAlgorithm").isJsonNull()) && !jsonObj.get("signatureAlgorithm").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signatureAlgorithm` to be a primitive type in the JSON string but got `%s`", jsonObj.get("signatureAlgorithm").toString()));
      }
      if ((jsonObj.get("digestAlgorithmOID") != null && !jsonObj.get("digestAlgorithmOID").isJsonNull()) && !jsonObj.get("digestAlgorithmOID").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `digestAlgorithmOID` to be a primitive type in the JSON string but got `%s`", jsonObj.get("digestAlgorithmOID").toString()));
      }
      if ((jsonObj.get("digestAlgorithm") != null && !jsonObj.get("digestAlgorithm").isJsonNull()) && !jsonObj.get("digestAlgorithm").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `digestAlgorithm` to be a primitive type in the JSON string but got `%s`", jsonObj.get("digestAlgorithm").toString()));
      }
      if ((jsonObj.get("certificatePEM") != null && !jsonObj.get("certificatePEM").isJsonNull()) && !jsonObj.get("certificatePEM").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `certificatePEM` to be a primitive type in the JSON string but got `%s`", jsonObj.get("certificatePEM").toString()));
      }
      // ensure the json data is an array
      if ((jsonObj.get("keyUsage") != null && !jsonObj.get("keyUsage").isJsonNull()) && !jsonObj.get("keyUsage").isJsonArray()) {
        // Only the container type is checked. Element types inside keyUsage are left to the
        // delegate adapter when it builds the List<String>.
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `keyUsage` to be an array in the JSON string but got `%s`", jsonObj.get("keyUsage").toString()));
      }
      // Same rule as the other string fields: absent or null passes, a primitive passes, an object
      // or array throws.
      if ((jsonObj.get("timestampTSA") != null && !jsonObj.get("timestampTSA").isJsonNull()) && !jsonObj.get("timestampTSA").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `timestampTSA` to be a primitive type in the JSON string but got `%s`", jsonObj.get("timestampTSA").toString()));
      }
      if ((jsonObj.get("timestampGenTime") != null && !jsonObj.get("timestampGenTime").isJsonNull()) && !jsonObj.get("timestampGenTime").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `timestampGenTime` to be a primitive type in the JSON string but got `%s`", jsonObj.get("timestampGenTime").toString()));
      }
  }

  /**
   * Gson factory that inserts validateJsonElement before normal reflective reading of
   * SignerMetadata. It takes effect only on a Gson instance where it is registered.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

       // Returning null tells Gson this factory declines the type, so Gson asks the next factory.
       // The isAssignableFrom test also claims subclasses of SignerMetadata.
       if (!SignerMetadata.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'SignerMetadata' and its subtypes
       }
       // Adapter for the generic JsonElement tree. It reads the whole value into memory so it can
       // be validated before any field is set.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise use.
       // Asking gson.getAdapter here instead would return this same wrapper and recurse without
       // end.
       final TypeAdapter<SignerMetadata> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(SignerMetadata.class));

       // The unchecked cast is sound because the guard above allows only SignerMetadata types.
       // nullSafe handles JSON null and null values itself: a JSON null reads as a null object,
       // and a null value writes JSON null, without calling read or write.
       return (TypeAdapter<T>) new TypeAdapter<SignerMetadata>() {
           @Override
           public void write(JsonWriter out, SignerMetadata value) throws IOException {
             // Writing does no validation. It converts through the delegate's tree form and writes
             // that object out unchanged.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public SignerMetadata read(JsonReader in) throws IOException {
             // Consumes the full JSON value for this object from the stream before checking it.
             JsonElement jsonElement = elementAdapter.read(in);
             // Throws IllegalArgumentException on unknown keys or wrong types, so a rejected
             // document never produces a partly filled object.
             validateJsonElement(jsonElement);
             // Builds the object from the already-parsed tree with the delegate adapter, which
             // maps keys to fields by their @SerializedName.
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of SignerMetadata given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of SignerMetadata
  */
  public static SignerMetadata fromJson(String jsonString) throws IOException {
    // Parses using the Gson built by GsonProvider. Validation runs only if that Gson has
    // CustomTypeAdapterFactory registered. Malformed JSON surfaces as Gson's own runtime
    // exception, not as the declared IOException.
    return GsonProvider.gson().fromJson(jsonString, SignerMetadata.class);
  }

 /**
  * Convert an instance of SignerMetadata to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes with the same shared Gson, so field naming and null handling follow that
    // instance's configuration.
    return GsonProvider.gson().toJson(this);
  }
}
