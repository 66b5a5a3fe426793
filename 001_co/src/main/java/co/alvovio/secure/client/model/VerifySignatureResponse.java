/*
 * Holds the result of a signature check (a validity flag, the requested key, material version,
 * algorithm, warnings, per-signature results and a qualified timestamp) and maps it to and from
 * JSON with Gson. The fluent methods and the plain setters write the same fields, so either style
 * can build an instance. On reading, CustomTypeAdapterFactory parses the input into a tree and
 * runs validateJsonElement on it. That check rejects unknown keys, missing required keys and
 * wrongly shaped values, and it recurses into SignatureResult and QualifiedTimestamp. The
 * reflective delegate then binds the fields. fromJson and toJson go through the shared Gson from
 * GsonProvider, so validation applies when that Gson has the factory registered.
 */
package co.alvovio.secure.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import unnamed.GsonProvider;

public class VerifySignatureResponse {
  public static final String SERIALIZED_NAME_VALID = "valid";
  @SerializedName(SERIALIZED_NAME_VALID)
  @jakarta.annotation.Nonnull
  private Boolean valid;

  public static final String SERIALIZED_NAME_KEY_REQUESTED = "keyRequested";
  @SerializedName(SERIALIZED_NAME_KEY_REQUESTED)
  @jakarta.annotation.Nullable
  private String keyRequested;

  public static final String SERIALIZED_NAME_MATERIAL_VERSION = "materialVersion";
  @SerializedName(SERIALIZED_NAME_MATERIAL_VERSION)
  @jakarta.annotation.Nullable
  private Integer materialVersion;

  public static final String SERIALIZED_NAME_ALGORITHM_USED = "algorithmUsed";
  @SerializedName(SERIALIZED_NAME_ALGORITHM_USED)
  @jakarta.annotation.Nullable
  private String algorithmUsed;

  /**
   * Starts as an empty list, so an instance built in code has no null warnings until
   * warnings(null) or setWarnings(null) is called.
   */
  public static final String SERIALIZED_NAME_WARNINGS = "warnings";
  @SerializedName(SERIALIZED_NAME_WARNINGS)
  @jakarta.annotation.Nullable
  private List<String> warnings = new ArrayList<>();

  /**
   * Required on the wire. It starts empty, so a new instance serializes "signatureResults": []
   * rather than leaving the key out.
   */
  public static final String SERIALIZED_NAME_SIGNATURE_RESULTS = "signatureResults";
  @SerializedName(SERIALIZED_NAME_SIGNATURE_RESULTS)
  @jakarta.annotation.Nonnull
  private List<SignatureResult> signatureResults = new ArrayList<>();

  public static final String SERIALIZED_NAME_QUALIFIED_TIMESTAMP = "qualifiedTimestamp";
  @SerializedName(SERIALIZED_NAME_QUALIFIED_TIMESTAMP)
  @jakarta.annotation.Nullable
  private QualifiedTimestamp qualifiedTimestamp;

  /**
   * Gson's reflective adapter builds instances through this no-argument constructor, so the list
   * fields start empty when the JSON leaves their keys out.
   */
  public VerifySignatureResponse() {
  }

  /**
   * Each fluent method assigns its field and returns this, so calls can be chained, for example
   * new VerifySignatureResponse().valid(true).algorithmUsed("x").
   */
  public VerifySignatureResponse valid(@jakarta.annotation.Nonnull Boolean valid) {
    this.valid = valid;
    return this;
  }

   /**
   * Get valid
   * @return valid
  **/
  @jakarta.annotation.Nonnull
  public Boolean getValid() {
    return valid;
  }


  public void setValid(@jakarta.annotation.Nonnull Boolean valid) {
    this.valid = valid;
  }


  public VerifySignatureResponse keyRequested(@jakarta.annotation.Nullable String keyRequested) {
    this.keyRequested = keyRequested;
    return this;
  }

   /**
   * Get keyRequested
   * @return keyRequested
  **/
  @jakarta.annotation.Nullable
  public String getKeyRequested() {
    return keyRequested;
  }


  public void setKeyRequested(@jakarta.annotation.Nullable String keyRequested) {
    this.keyRequested = keyRequested;
  }


  public VerifySignatureResponse materialVersion(@jakarta.annotation.Nullable Integer materialVersion) {
    this.materialVersion = materialVersion;
    return this;
  }

   /**
   * Get materialVersion
   * @return materialVersion
  **/
  @jakarta.annotation.Nullable
  public Integer getMaterialVersion() {
    return materialVersion;
  }


  public void setMaterialVersion(@jakarta.annotation.Nullable Integer materialVersion) {
    this.materialVersion = materialVersion;
  }


  public VerifySignatureResponse algorithmUsed(@jakarta.annotation.Nullable String algorithmUsed) {
    this.algorithmUsed = algorithmUsed;
    return this;
  }

   /**
   * Get algorithmUsed
   * @return algorithmUsed
  **/
  @jakarta.annotation.Nullable
  public String getAlgorithmUsed() {
    return algorithmUsed;
  }


  public void setAlgorithmUsed(@jakarta.annotation.Nullable String algorithmUsed) {
    this.algorithmUsed = algorithmUsed;
  }


  public VerifySignatureResponse warnings(@jakarta.annotation.Nullable List<String> warnings) {
    this.warnings = warnings;
    return this;
  }

  /**
   * Creates the list first when it is null, so adding one warning after warnings(null) gives a
   * list of size 1 instead of a NullPointerException.
   */
  public VerifySignatureResponse addWarningsItem(String warningsItem) {
    if (this.warnings == null) {
      this.warnings = new ArrayList<>();
    }
    this.warnings.add(warningsItem);
    return this;
  }

   /**
   * Get warnings
   * @return warnings
  **/
  @jakarta.annotation.Nullable
  public List<String> getWarnings() {
    return warnings;
  }


  public void setWarnings(@jakarta.annotation.Nullable List<String> warnings) {
    this.warnings = warnings;
  }


  public VerifySignatureResponse signatureResults(@jakarta.annotation.Nonnull List<SignatureResult> signatureResults) {
    this.signatureResults = signatureResults;
    return this;
  }

  /**
   * Follows the same lazy creation as addWarningsItem, and the item is appended to whatever list
   * was last set, which the caller shares.
   */
  public VerifySignatureResponse addSignatureResultsItem(SignatureResult signatureResultsItem) {
    if (this.signatureResults == null) {
      this.signatureResults = new ArrayList<>();
    }
    this.signatureResults.add(signatureResultsItem);
    return this;
  }

   /**
   * Get signatureResults
   * @return signatureResults
  **/
  @jakarta.annotation.Nonnull
  public List<SignatureResult> getSignatureResults() {
    return signatureResults;
  }


  public void setSignatureResults(@jakarta.annotation.Nonnull List<SignatureResult> signatureResults) {
    this.signatureResults = signatureResults;
  }


  public VerifySignatureResponse qualifiedTimestamp(@jakarta.annotation.Nullable QualifiedTimestamp qualifiedTimestamp) {
    this.qualifiedTimestamp = qualifiedTimestamp;
    return this;
  }

   /**
   * Get qualifiedTimestamp
   * @return qualifiedTimestamp
  **/
  @jakarta.annotation.Nullable
  public QualifiedTimestamp getQualifiedTimestamp() {
    return qualifiedTimestamp;
  }


  public void setQualifiedTimestamp(@jakarta.annotation.Nullable QualifiedTimestamp qualifiedTimestamp) {
    this.qualifiedTimestamp = qualifiedTimestamp;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    // Identity is checked first as a shortcut. The getClass comparison then makes a subclass
    // instance never equal to a base instance, which keeps equals symmetric.
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    VerifySignatureResponse verifySignatureResponse = (VerifySignatureResponse) o;
    // All seven fields are compared with Objects.equals, so two nulls match, and the lists compare
    // element by element in order, so [a, b] and [b, a] differ.
    return Objects.equals(this.valid, verifySignatureResponse.valid) &&
        Objects.equals(this.keyRequested, verifySignatureResponse.keyRequested) &&
        Objects.equals(this.materialVersion, verifySignatureResponse.materialVersion) &&
        Objects.equals(this.algorithmUsed, verifySignatureResponse.algorithmUsed) &&
        Objects.equals(this.warnings, verifySignatureResponse.warnings) &&
        Objects.equals(this.signatureResults, verifySignatureResponse.signatureResults) &&
        Objects.equals(this.qualifiedTimestamp, verifySignatureResponse.qualifiedTimestamp);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, which keeps equal objects on equal hash
    // codes.
    return Objects.hash(valid, keyRequested, materialVersion, algorithmUsed, warnings, signatureResults, qualifiedTimestamp);
  }

  @Override
  public String toString() {
    // Prints one field per line. Nested values go through toIndentedString, so their own line
    // breaks stay indented under the field name.
    StringBuilder sb = new StringBuilder();
    sb.append("class VerifySignatureResponse {\n");
    sb.append("    valid: ").append(toIndentedString(valid)).append("\n");
    sb.append("    keyRequested: ").append(toIndentedString(keyRequested)).append("\n");
    sb.append("    materialVersion: ").append(toIndentedString(materialVersion)).append("\n");
    sb.append("    algorithmUsed: ").append(toIndentedString(algorithmUsed)).append("\n");
    sb.append("    warnings: ").append(toIndentedString(warnings)).append("\n");
    sb.append("    signatureResults: ").append(toIndentedString(signatureResults)).append("\n");
    sb.append("    qualifiedTimestamp: ").append(toIndentedString(qualifiedTimestamp)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // A nested value printing "a\nb" becomes "a\n    b", so its later lines line up under the
    // outer block's four-space indent.
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * These sets are public, static and mutable. validateJsonElement reads them on every call, so
   * changing them changes which keys are accepted or required.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("valid");
    openapiFields.add("keyRequested");
    openapiFields.add("materialVersion");
    openapiFields.add("algorithmUsed");
    openapiFields.add("warnings");
    openapiFields.add("signatureResults");
    openapiFields.add("qualifiedTimestamp");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // Only valid and signatureResults are required, so a JSON object holding just those two keys
    // passes the presence check.
    openapiRequiredFields.add("valid");
    openapiRequiredFields.add("signatureResults");
  }

 /**
  * Validates the JSON Object and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Object is invalid with respect to VerifySignatureResponse
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // With a null element and a non-empty required set, this always throws
      // IllegalArgumentException, so the getAsJsonObject call below is never reached with null.
      if (jsonElement == null) {
        if (!VerifySignatureResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in VerifySignatureResponse is not found in the empty JSON string", VerifySignatureResponse.openapiRequiredFields.toString()));
        }
      }

      // Gson's getAsJsonObject throws IllegalStateException when the element is an array or a
      // primitive, so only a JSON object gets past this line.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Any key outside openapiFields fails, so {"valid":true,"signatureResults":[],"extra":1}
        // is rejected on "extra" before the required keys are looked at.
        if (!VerifySignatureResponse.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `VerifySignatureResponse` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : VerifySignatureResponse.openapiRequiredFields) {
        // Only checks that the key is present: an explicit JSON null counts as present here and is
        // left to the type checks below.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Null or absent is allowed. Any primitive passes, including a number or boolean, while an
      // object or array is rejected.
      if ((jsonObj.get("keyRequested") != null && !jsonObj.get("keyRequested").isJsonNull()) && !jsonObj.get("keyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `keyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("keyRequested").toString()));
      }
      if ((jsonObj.get("algorithmUsed") != null && !jsonObj.get("algorithmUsed").isJsonNull()) && !jsonObj.get("algorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `algorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("algorithmUsed").toString()));
      }
      // ensure the json data is an array
      if (jsonObj.get("warnings") != null && !jsonObj.get("warnings").isJsonNull() && !jsonObj.get("warnings").isJsonArray()) {
        // Rejects a present warnings value that is neither JSON null nor an array, for example a
        // single string.
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `warnings` to be an array in the JSON string but got `%s`", jsonObj.get("warnings").toString()));
      }
      // ensure the json data is an array
      if (jsonObj.get("signatureResults") != null) {
        // Unlike warnings, a JSON null here is not skipped: JsonNull is not an array, so
        // "signatureResults": null throws.
        if (!jsonObj.get("signatureResults").isJsonArray()) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signatureResults` to be an array in the JSON string but got `%s`", jsonObj.get("signatureResults").toString()));
        }
        JsonArray jsonArraysignatureResults = jsonObj.getAsJsonArray("signatureResults");
        // validate the required field `signatureResults` (array)
        for (int i = 0; i < jsonArraysignatureResults.size(); i++) {
          // Each element is checked against SignatureResult's own rules in index order, so the
          // first bad element stops validation. An empty array passes.
          SignatureResult.validateJsonElement(jsonArraysignatureResults.get(i));
        };
      }
      // validate the optional field `qualifiedTimestamp`
      if (jsonObj.get("qualifiedTimestamp") != null && !jsonObj.get("qualifiedTimestamp").isJsonNull()) {
        // The nested timestamp is validated only when it is present and not JSON null.
        QualifiedTimestamp.validateJsonElement(jsonObj.get("qualifiedTimestamp"));
      }
  }

  /**
   * When registered with Gson, this factory puts validateJsonElement in front of the reflective
   * reader for this class and its subclasses.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson that this factory does not handle the type, so Gson asks the
       // next factory.
       if (!VerifySignatureResponse.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'VerifySignatureResponse' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the next adapter for the class, usually
       // the reflective one. This avoids the infinite recursion that gson.getAdapter would cause
       // here.
       final TypeAdapter<VerifySignatureResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(VerifySignatureResponse.class));

       return (TypeAdapter<T>) new TypeAdapter<VerifySignatureResponse>() {
           @Override
           public void write(JsonWriter out, VerifySignatureResponse value) throws IOException {
             // Writing goes through a JsonObject tree made by the delegate and does no validation,
             // so a null valid is written even though reading requires the key.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public VerifySignatureResponse read(JsonReader in) throws IOException {
             // The whole value is parsed into a tree first, so it can be validated before any
             // field is bound. A validation failure therefore leaves no partly filled object.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of VerifySignatureResponse given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of VerifySignatureResponse
  * @throws IOException if the JSON string is invalid with respect to VerifySignatureResponse
  */
  public static VerifySignatureResponse fromJson(String jsonString) throws IOException {
    // Gson returns null for an empty string or the literal null, and these skip validation because
    // of nullSafe.
    return GsonProvider.getGson().fromJson(jsonString, VerifySignatureResponse.class);
  }

 /**
  * Convert an instance of VerifySignatureResponse to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes through the same shared Gson, so the output keys are the SERIALIZED_NAME values.
    return GsonProvider.getGson().toJson(this);
  }
}
