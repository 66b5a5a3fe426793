/*
 * Holds the result of a combined signing and encryption call. It has a required GeneralJsonJwe
 * token and, for each of the signing and encryption steps, an optional key string, an Integer
 * version, an algorithm string and a list of warning strings. Callers build instances with the
 * chainable methods or the setters. JSON conversion goes through the shared Gson returned by
 * GsonProvider. When that Gson uses CustomTypeAdapterFactory, reading parses the input into a JSON
 * tree, checks it with validateJsonElement against the static openapiFields and
 * openapiRequiredFields sets, and only then binds it through Gson's delegate adapter; writing goes
 * straight through the delegate with no checks.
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

import jakarta.annotation.Nonnull;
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
 * SignEncryptResponse
 */
public class SignEncryptResponse {
  /**
   * Each SERIALIZED_NAME constant is the JSON key for the field below it. The same strings are
   * repeated in openapiFields and in validateJsonElement, so renaming a key means changing all
   * three places, or valid input is rejected as having an unknown field.
   */
  public static final String SERIALIZED_NAME_JWE_TOKEN = "jweToken";
  @SerializedName(SERIALIZED_NAME_JWE_TOKEN)
  @Nonnull
  private GeneralJsonJwe jweToken;

  public static final String SERIALIZED_NAME_SIGN_KEY_REQUESTED = "signKeyRequested";
  @SerializedName(SERIALIZED_NAME_SIGN_KEY_REQUESTED)
  @Nullable
  private String signKeyRequested;

  public static final String SERIALIZED_NAME_SIGN_MATERIAL_VERSION = "signMaterialVersion";
  @SerializedName(SERIALIZED_NAME_SIGN_MATERIAL_VERSION)
  @Nullable
  private Integer signMaterialVersion;

  public static final String SERIALIZED_NAME_SIGN_ALGORITHM_USED = "signAlgorithmUsed";
  @SerializedName(SERIALIZED_NAME_SIGN_ALGORITHM_USED)
  @Nullable
  private String signAlgorithmUsed;

  public static final String SERIALIZED_NAME_SIGN_WARNINGS = "signWarnings";
  /**
   * signWarnings starts as an empty list rather than null, so a freshly built response carries []
   * for it and can be appended to at once; the setters can still replace it with null.
   */
  @SerializedName(SERIALIZED_NAME_SIGN_WARNINGS)
  @Nullable
  private List<String> signWarnings = new ArrayList<String>();

  public static final String SERIALIZED_NAME_ENCRYPTION_KEY_REQUESTED = "encryptionKeyRequested";
  @SerializedName(SERIALIZED_NAME_ENCRYPTION_KEY_REQUESTED)
  @Nullable
  private String encryptionKeyRequested;

  public static final String SERIALIZED_NAME_ENCRYPT_MATERIAL_VERSION = "encryptMaterialVersion";
  @SerializedName(SERIALIZED_NAME_ENCRYPT_MATERIAL_VERSION)
  @Nullable
  private Integer encryptMaterialVersion;

  public static final String SERIALIZED_NAME_ENCRYPTION_ALGORITHM_USED = "encryptionAlgorithmUsed";
  @SerializedName(SERIALIZED_NAME_ENCRYPTION_ALGORITHM_USED)
  @Nullable
  private String encryptionAlgorithmUsed;

  public static final String SERIALIZED_NAME_ENCRYPTION_WARNINGS = "encryptionWarnings";
  @SerializedName(SERIALIZED_NAME_ENCRYPTION_WARNINGS)
  @Nullable
  private List<String> encryptionWarnings = new ArrayList<String>();

  /**
   * Leaves every field at its initializer: null for the token, keys, versions and algorithm names,
   * and empty lists for the two warning fields.
   */
  public SignEncryptResponse() {
  }

  /**
   * Stores the value and returns this so calls can be chained, e.g. new
   * SignEncryptResponse().jweToken(t).signKeyRequested("k1"); every other single-value fluent
   * method in this class works the same way.
   */
  public SignEncryptResponse jweToken(@Nonnull GeneralJsonJwe jweToken) {

    this.jweToken = jweToken;
    return this;
  }

   /**
   * Get jweToken
   * @return jweToken
  **/
  @Nonnull
  public GeneralJsonJwe getJweToken() {
    return jweToken;
  }


  public void setJweToken(@Nonnull GeneralJsonJwe jweToken) {
    this.jweToken = jweToken;
  }


  public SignEncryptResponse signKeyRequested(@Nullable String signKeyRequested) {

    this.signKeyRequested = signKeyRequested;
    return this;
  }

   /**
   * Get signKeyRequested
   * @return signKeyRequested
  **/
  @Nullable
  public String getSignKeyRequested() {
    return signKeyRequested;
  }


  public void setSignKeyRequested(@Nullable String signKeyRequested) {
    this.signKeyRequested = signKeyRequested;
  }


  public SignEncryptResponse signMaterialVersion(@Nullable Integer signMaterialVersion) {

    this.signMaterialVersion = signMaterialVersion;
    return this;
  }

   /**
   * Get signMaterialVersion
   * @return signMaterialVersion
  **/
  @Nullable
  public Integer getSignMaterialVersion() {
    return signMaterialVersion;
  }


  public void setSignMaterialVersion(@Nullable Integer signMaterialVersion) {
    this.signMaterialVersion = signMaterialVersion;
  }


  public SignEncryptResponse signAlgorithmUsed(@Nullable String signAlgorithmUsed) {

    this.signAlgorithmUsed = signAlgorithmUsed;
    return this;
  }

   /**
   * Get signAlgorithmUsed
   * @return signAlgorithmUsed
  **/
  @Nullable
  public String getSignAlgorithmUsed() {
    return signAlgorithmUsed;
  }


  public void setSignAlgorithmUsed(@Nullable String signAlgorithmUsed) {
    this.signAlgorithmUsed = signAlgorithmUsed;
  }


  /**
   * Keeps the caller's list reference as given, so later changes made through either reference
   * show up in both.
   */
  public SignEncryptResponse signWarnings(@Nullable List<String> signWarnings) {

    this.signWarnings = signWarnings;
    return this;
  }

  /**
   * If a setter left the list null, a new one is created first, so appending still works;
   * duplicates are kept because this is a plain ArrayList add.
   */
  public SignEncryptResponse addSignWarningsItem(String signWarningsItem) {
    if (this.signWarnings == null) {
      this.signWarnings = new ArrayList<String>();
    }
    this.signWarnings.add(signWarningsItem);
    return this;
  }

   /**
   * Get signWarnings
   * @return signWarnings
  **/
  @Nullable
  public List<String> getSignWarnings() {
    return signWarnings;
  }


  public void setSignWarnings(@Nullable List<String> signWarnings) {
    this.signWarnings = signWarnings;
  }


  public SignEncryptResponse encryptionKeyRequested(@Nullable String encryptionKeyRequested) {

    this.encryptionKeyRequested = encryptionKeyRequested;
    return this;
  }

   /**
   * Get encryptionKeyRequested
   * @return encryptionKeyRequested
  **/
  @Nullable
  public String getEncryptionKeyRequested() {
    return encryptionKeyRequested;
  }


  public void setEncryptionKeyRequested(@Nullable String encryptionKeyRequested) {
    this.encryptionKeyRequested = encryptionKeyRequested;
  }


  public SignEncryptResponse encryptMaterialVersion(@Nullable Integer encryptMaterialVersion) {

    this.encryptMaterialVersion = encryptMaterialVersion;
    return this;
  }

   /**
   * Get encryptMaterialVersion
   * @return encryptMaterialVersion
  **/
  @Nullable
  public Integer getEncryptMaterialVersion() {
    return encryptMaterialVersion;
  }


  public void setEncryptMaterialVersion(@Nullable Integer encryptMaterialVersion) {
    this.encryptMaterialVersion = encryptMaterialVersion;
  }


  public SignEncryptResponse encryptionAlgorithmUsed(@Nullable String encryptionAlgorithmUsed) {

    this.encryptionAlgorithmUsed = encryptionAlgorithmUsed;
    return this;
  }

   /**
   * Get encryptionAlgorithmUsed
   * @return encryptionAlgorithmUsed
  **/
  @Nullable
  public String getEncryptionAlgorithmUsed() {
    return encryptionAlgorithmUsed;
  }


  public void setEncryptionAlgorithmUsed(@Nullable String encryptionAlgorithmUsed) {
    this.encryptionAlgorithmUsed = encryptionAlgorithmUsed;
  }


  public SignEncryptResponse encryptionWarnings(@Nullable List<String> encryptionWarnings) {

    this.encryptionWarnings = encryptionWarnings;
    return this;
  }

  /**
   * Same null-recovery and append behaviour as addSignWarningsItem, applied to the encryption
   * warnings.
   */
  public SignEncryptResponse addEncryptionWarningsItem(String encryptionWarningsItem) {
    if (this.encryptionWarnings == null) {
      this.encryptionWarnings = new ArrayList<String>();
    }
    this.encryptionWarnings.add(encryptionWarningsItem);
    return this;
  }

   /**
   * Get encryptionWarnings
   * @return encryptionWarnings
  **/
  @Nullable
  public List<String> getEncryptionWarnings() {
    return encryptionWarnings;
  }


  public void setEncryptionWarnings(@Nullable List<String> encryptionWarnings) {
    this.encryptionWarnings = encryptionWarnings;
  }


  /**
   * Two responses are equal only when they have the same runtime class and all nine fields match
   * by Objects.equals. Lists compare element by element in order, so a null list and an empty list
   * are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SignEncryptResponse signEncryptResponse = (SignEncryptResponse) o;
    return Objects.equals(this.jweToken, signEncryptResponse.jweToken) &&
        Objects.equals(this.signKeyRequested, signEncryptResponse.signKeyRequested) &&
        Objects.equals(this.signMaterialVersion, signEncryptResponse.signMaterialVersion) &&
        Objects.equals(this.signAlgorithmUsed, signEncryptResponse.signAlgorithmUsed) &&
        Objects.equals(this.signWarnings, signEncryptResponse.signWarnings) &&
        Objects.equals(this.encryptionKeyRequested, signEncryptResponse.encryptionKeyRequested) &&
        Objects.equals(this.encryptMaterialVersion, signEncryptResponse.encryptMaterialVersion) &&
        Objects.equals(this.encryptionAlgorithmUsed, signEncryptResponse.encryptionAlgorithmUsed) &&
        Objects.equals(this.encryptionWarnings, signEncryptResponse.encryptionWarnings);
  }

  /**
   * Hashes exactly the nine fields that equals compares, so equal objects give equal hash codes in
   * hash-based collections.
   */
  @Override
  public int hashCode() {
    return Objects.hash(jweToken, signKeyRequested, signMaterialVersion, signAlgorithmUsed, signWarnings, encryptionKeyRequested, encryptMaterialVersion, encryptionAlgorithmUsed, encryptionWarnings);
  }

  /**
   * Builds a multi-line debug dump with one field per line. Nested values pass through
   * toIndentedString so that their own line breaks stay under this object's indentation.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SignEncryptResponse {\n");
    sb.append("    jweToken: ").append(toIndentedString(jweToken)).append("\n");
    sb.append("    signKeyRequested: ").append(toIndentedString(signKeyRequested)).append("\n");
    sb.append("    signMaterialVersion: ").append(toIndentedString(signMaterialVersion)).append("\n");
    sb.append("    signAlgorithmUsed: ").append(toIndentedString(signAlgorithmUsed)).append("\n");
    sb.append("    signWarnings: ").append(toIndentedString(signWarnings)).append("\n");
    sb.append("    encryptionKeyRequested: ").append(toIndentedString(encryptionKeyRequested)).append("\n");
    sb.append("    encryptMaterialVersion: ").append(toIndentedString(encryptMaterialVersion)).append("\n");
    sb.append("    encryptionAlgorithmUsed: ").append(toIndentedString(encryptionAlgorithmUsed)).append("\n");
    sb.append("    encryptionWarnings: ").append(toIndentedString(encryptionWarnings)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Four spaces are added after each newline, e.g. "a\nb" becomes "a\n    b". The first line
    // gets none because it follows the field label on the same line.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * validateJsonElement reads these sets: openapiFields lists every accepted key and
   * openapiRequiredFields the keys that must appear. A new field must also be added here, or JSON
   * carrying it fails validation as an unknown key.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("jweToken");
    openapiFields.add("signKeyRequested");
    openapiFields.add("signMaterialVersion");
    openapiFields.add("signAlgorithmUsed");
    openapiFields.add("signWarnings");
    openapiFields.add("encryptionKeyRequested");
    openapiFields.add("encryptMaterialVersion");
    openapiFields.add("encryptionAlgorithmUsed");
    openapiFields.add("encryptionWarnings");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("jweToken");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to SignEncryptResponse
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // A null element, meaning no JSON value at all, is rejected here because the required set
      // contains jweToken.
      if (jsonElement == null) {
        if (!SignEncryptResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in SignEncryptResponse is not found in the empty JSON string", SignEncryptResponse.openapiRequiredFields.toString()));
        }
      }

      // Any key outside openapiFields throws IllegalArgumentException, so a payload with an extra
      // key such as "note" is refused even when every known key is valid.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        if (!SignEncryptResponse.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `SignEncryptResponse` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : SignEncryptResponse.openapiRequiredFields) {
        // Presence is tested with get(...) == null, which catches only a missing key; an explicit
        // "jweToken": null yields a JsonNull and passes this loop.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // validate the required field `jweToken`
      GeneralJsonJwe.validateJsonElement(jsonObj.get("jweToken"));
      // Optional string fields may be absent or JSON null; otherwise they must be JSON primitives.
      // That also admits numbers and booleans, so "signKeyRequested": 5 passes while {"a":1}
      // throws.
      if ((jsonObj.get("signKeyRequested") != null && !jsonObj.get("signKeyRequested").isJsonNull()) && !jsonObj.get("signKeyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signKeyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("signKeyRequested").toString()));
      }
      if ((jsonObj.get("signAlgorithmUsed") != null && !jsonObj.get("signAlgorithmUsed").isJsonNull()) && !jsonObj.get("signAlgorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signAlgorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("signAlgorithmUsed").toString()));
      }
      // ensure the optional json data is an array if present
      if (jsonObj.get("signWarnings") != null && !jsonObj.get("signWarnings").isJsonNull() && !jsonObj.get("signWarnings").isJsonArray()) {
        // Reached only when signWarnings is present, not null and not an array, e.g. the single
        // string "w". The array's elements are not checked in this method.
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signWarnings` to be an array in the JSON string but got `%s`", jsonObj.get("signWarnings").toString()));
      }
      // signMaterialVersion and encryptMaterialVersion have no check in this method; they are read
      // as Integer only when thisAdapter binds the tree.
      if ((jsonObj.get("encryptionKeyRequested") != null && !jsonObj.get("encryptionKeyRequested").isJsonNull()) && !jsonObj.get("encryptionKeyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `encryptionKeyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("encryptionKeyRequested").toString()));
      }
      if ((jsonObj.get("encryptionAlgorithmUsed") != null && !jsonObj.get("encryptionAlgorithmUsed").isJsonNull()) && !jsonObj.get("encryptionAlgorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `encryptionAlgorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("encryptionAlgorithmUsed").toString()));
      }
      // ensure the optional json data is an array if present
      if (jsonObj.get("encryptionWarnings") != null && !jsonObj.get("encryptionWarnings").isJsonNull() && !jsonObj.get("encryptionWarnings").isJsonArray()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `encryptionWarnings` to be an array in the JSON string but got `%s`", jsonObj.get("encryptionWarnings").toString()));
      }
  }

  /**
   * Parses through the shared Gson from GsonProvider; validateJsonElement runs on this path only
   * if that Gson uses CustomTypeAdapterFactory.
   */
  public static SignEncryptResponse fromJson(String jsonString) throws IOException {
    return GsonProvider.getGson().fromJson(jsonString, SignEncryptResponse.class);
  }

  /**
   * Serializes through the same shared Gson, so the output follows that instance's settings.
   */
  public String toJson() {
    return GsonProvider.getGson().toJson(this);
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson that this factory does not handle the type, so Gson asks the
       // next factory.
       if (!SignEncryptResponse.class.isAssignableFrom(type.getRawType())) {
         return null;
       }

       // elementAdapter reads and writes raw JSON trees. thisAdapter comes from
       // getDelegateAdapter, which skips this factory, so calls made from inside the wrapper do
       // not come back here and recurse.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       final TypeAdapter<SignEncryptResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(SignEncryptResponse.class));

       // nullSafe makes a JSON null read as null and a null value write as JSON null without
       // reaching read or write.
       return (TypeAdapter<T>) new TypeAdapter<SignEncryptResponse>() {
           @Override
           public void write(JsonWriter out, SignEncryptResponse value) throws IOException {
             // Output is turned into a tree and written as is; no validation runs when writing.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public SignEncryptResponse read(JsonReader in) throws IOException {
             // The whole value is parsed into a tree first so it can be validated before any field
             // is bound. A failed check throws IllegalArgumentException and no object is returned.
             JsonElement jsonElement = elementAdapter.read(in);
             co.alvovio.secure.client.model.SignEncryptResponse.validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

}
