/*
 * Holds the result of a JWE re-encryption call as a Gson-mapped object: a required token plus
 * optional key names, material versions, algorithms, warnings, an error message and a migration
 * flag. Fluent methods and setters fill fields in place, either returning the same instance or
 * mutating it, and equals, hashCode and toString all cover the same ten fields. On reading, the
 * nested adapter factory first parses input into a JsonElement, runs validateJsonElement against
 * the static key sets, and only then lets Gson's delegate adapter build the object. Writing goes
 * straight through the delegate with no validation.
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
 * Response containing the re-encrypted JWE token.
 */

public class ReencryptJweResponse {
  public static final String SERIALIZED_NAME_JWE_TOKEN = "jweToken";
  /**
   * The only key in openapiRequiredFields, so the one field validateJsonElement demands; the
   * setters and fluent method assign whatever they are given, including null, without checking the
   * annotation.
   */
  @SerializedName(SERIALIZED_NAME_JWE_TOKEN)
  @Nonnull
  private GeneralJsonJwe jweToken;

  public static final String SERIALIZED_NAME_OLD_KEY_REQUESTED = "oldKeyRequested";
  @SerializedName(SERIALIZED_NAME_OLD_KEY_REQUESTED)
  @Nullable
  private String oldKeyRequested;

  public static final String SERIALIZED_NAME_SOURCE_MATERIAL_VERSION = "sourceMaterialVersion";
  /**
   * Boxed so an absent key stays null; validateJsonElement does not type-check this field or
   * targetMaterialVersion, leaving conversion entirely to the delegate adapter.
   */
  @SerializedName(SERIALIZED_NAME_SOURCE_MATERIAL_VERSION)
  @Nullable
  private Integer sourceMaterialVersion;

  public static final String SERIALIZED_NAME_OLD_KEY_ALGORITHM_USED = "oldKeyAlgorithmUsed";
  @SerializedName(SERIALIZED_NAME_OLD_KEY_ALGORITHM_USED)
  @Nullable
  private String oldKeyAlgorithmUsed;

  public static final String SERIALIZED_NAME_NEW_KEY_REQUESTED = "newKeyRequested";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_REQUESTED)
  @Nullable
  private String newKeyRequested;

  public static final String SERIALIZED_NAME_TARGET_MATERIAL_VERSION = "targetMaterialVersion";
  @SerializedName(SERIALIZED_NAME_TARGET_MATERIAL_VERSION)
  @Nullable
  private Integer targetMaterialVersion;

  public static final String SERIALIZED_NAME_NEW_KEY_ALGORITHM_USED = "newKeyAlgorithmUsed";
  @SerializedName(SERIALIZED_NAME_NEW_KEY_ALGORITHM_USED)
  @Nullable
  private String newKeyAlgorithmUsed;

  public static final String SERIALIZED_NAME_WARNINGS = "warnings";
  /**
   * A new instance starts with an empty list, so getWarnings and addWarningsItem work before
   * anything is set; warnings(null) or setWarnings(null) can still make it null.
   */
  @SerializedName(SERIALIZED_NAME_WARNINGS)
  @Nullable
  private List<String> warnings = new ArrayList<>();

  public static final String SERIALIZED_NAME_ERROR_MESSAGE = "errorMessage";
  @SerializedName(SERIALIZED_NAME_ERROR_MESSAGE)
  @Nullable
  private String errorMessage;

  public static final String SERIALIZED_NAME_MIGRATION_MODE = "migrationMode";
  /**
   * Also boxed and also not type-checked by validateJsonElement, so absent means null rather than
   * false.
   */
  @SerializedName(SERIALIZED_NAME_MIGRATION_MODE)
  @Nullable
  private Boolean migrationMode;

  /**
   * Assigns and returns this so calls chain, e.g. new
   * ReencryptJweResponse().jweToken(t).errorMessage("x") yields one object with both fields set.
   */
  public ReencryptJweResponse jweToken(@Nonnull GeneralJsonJwe jweToken) {
    
    this.jweToken = jweToken;
    return this;
  }

  @Nonnull
  public GeneralJsonJwe getJweToken() {
    return jweToken;
  }


  public void setJweToken(@Nonnull GeneralJsonJwe jweToken) {
    this.jweToken = jweToken;
  }


  public ReencryptJweResponse oldKeyRequested(@Nullable String oldKeyRequested) {
    
    this.oldKeyRequested = oldKeyRequested;
    return this;
  }

  @Nullable
  public String getOldKeyRequested() {
    return oldKeyRequested;
  }


  public void setOldKeyRequested(@Nullable String oldKeyRequested) {
    this.oldKeyRequested = oldKeyRequested;
  }


  public ReencryptJweResponse sourceMaterialVersion(@Nullable Integer sourceMaterialVersion) {
    
    this.sourceMaterialVersion = sourceMaterialVersion;
    return this;
  }

  @Nullable
  public Integer getSourceMaterialVersion() {
    return sourceMaterialVersion;
  }


  public void setSourceMaterialVersion(@Nullable Integer sourceMaterialVersion) {
    this.sourceMaterialVersion = sourceMaterialVersion;
  }


  public ReencryptJweResponse oldKeyAlgorithmUsed(@Nullable String oldKeyAlgorithmUsed) {
    
    this.oldKeyAlgorithmUsed = oldKeyAlgorithmUsed;
    return this;
  }

  @Nullable
  public String getOldKeyAlgorithmUsed() {
    return oldKeyAlgorithmUsed;
  }


  public void setOldKeyAlgorithmUsed(@Nullable String oldKeyAlgorithmUsed) {
    this.oldKeyAlgorithmUsed = oldKeyAlgorithmUsed;
  }


  public ReencryptJweResponse newKeyRequested(@Nullable String newKeyRequested) {
    
    this.newKeyRequested = newKeyRequested;
    return this;
  }

  @Nullable
  public String getNewKeyRequested() {
    return newKeyRequested;
  }


  public void setNewKeyRequested(@Nullable String newKeyRequested) {
    this.newKeyRequested = newKeyRequested;
  }


  public ReencryptJweResponse targetMaterialVersion(@Nullable Integer targetMaterialVersion) {
    
    this.targetMaterialVersion = targetMaterialVersion;
    return this;
  }

  @Nullable
  public Integer getTargetMaterialVersion() {
    return targetMaterialVersion;
  }


  public void setTargetMaterialVersion(@Nullable Integer targetMaterialVersion) {
    this.targetMaterialVersion = targetMaterialVersion;
  }


  public ReencryptJweResponse newKeyAlgorithmUsed(@Nullable String newKeyAlgorithmUsed) {
    
    this.newKeyAlgorithmUsed = newKeyAlgorithmUsed;
    return this;
  }

  @Nullable
  public String getNewKeyAlgorithmUsed() {
    return newKeyAlgorithmUsed;
  }


  public void setNewKeyAlgorithmUsed(@Nullable String newKeyAlgorithmUsed) {
    this.newKeyAlgorithmUsed = newKeyAlgorithmUsed;
  }


  /**
   * Stores the caller's list reference itself, so later changes to that list show through this
   * object and addWarningsItem appends into the caller's list.
   */
  public ReencryptJweResponse warnings(@Nullable List<String> warnings) {
    
    this.warnings = warnings;
    return this;
  }

  /**
   * Recreates the list when a setter left it null, so appending never needs a prior set; duplicate
   * and null items are appended exactly as given.
   */
  public ReencryptJweResponse addWarningsItem(String warningsItem) {
    if (this.warnings == null) {
      this.warnings = new ArrayList<>();
    }
    this.warnings.add(warningsItem);
    return this;
  }

  @Nullable
  public List<String> getWarnings() {
    return warnings;
  }


  public void setWarnings(@Nullable List<String> warnings) {
    this.warnings = warnings;
  }


  public ReencryptJweResponse errorMessage(@Nullable String errorMessage) {
    
    this.errorMessage = errorMessage;
    return this;
  }

  @Nullable
  public String getErrorMessage() {
    return errorMessage;
  }


  public void setErrorMessage(@Nullable String errorMessage) {
    this.errorMessage = errorMessage;
  }


  public ReencryptJweResponse migrationMode(@Nullable Boolean migrationMode) {
    
    this.migrationMode = migrationMode;
    return this;
  }

  @Nullable
  public Boolean getMigrationMode() {
    return migrationMode;
  }


  public void setMigrationMode(@Nullable Boolean migrationMode) {
    this.migrationMode = migrationMode;
  }



  /**
   * Comparing classes rather than using instanceof means a subclass instance never equals a base
   * instance even with identical fields; Objects.equals treats two nulls as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ReencryptJweResponse reencryptJweResponse = (ReencryptJweResponse) o;
    return Objects.equals(this.jweToken, reencryptJweResponse.jweToken) &&
        Objects.equals(this.oldKeyRequested, reencryptJweResponse.oldKeyRequested) &&
        Objects.equals(this.sourceMaterialVersion, reencryptJweResponse.sourceMaterialVersion) &&
        Objects.equals(this.oldKeyAlgorithmUsed, reencryptJweResponse.oldKeyAlgorithmUsed) &&
        Objects.equals(this.newKeyRequested, reencryptJweResponse.newKeyRequested) &&
        Objects.equals(this.targetMaterialVersion, reencryptJweResponse.targetMaterialVersion) &&
        Objects.equals(this.newKeyAlgorithmUsed, reencryptJweResponse.newKeyAlgorithmUsed) &&
        Objects.equals(this.warnings, reencryptJweResponse.warnings) &&
        Objects.equals(this.errorMessage, reencryptJweResponse.errorMessage) &&
        Objects.equals(this.migrationMode, reencryptJweResponse.migrationMode);
  }

  /**
   * Hashes the same ten fields equals compares, keeping equal objects' hashes equal; because
   * warnings is hashed by content, mutating that list after storing this object in a hash set
   * changes its hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(jweToken, oldKeyRequested, sourceMaterialVersion, oldKeyAlgorithmUsed, newKeyRequested, targetMaterialVersion, newKeyAlgorithmUsed, warnings, errorMessage, migrationMode);
  }


  /**
   * Every value passes through toIndentedString so a nested multi-line toString, such as the
   * token's, stays indented under its label.
   */
  @Override
  public String toString() {
    String sb = "class ReencryptJweResponse {\n" +
        "    jweToken: " + toIndentedString(jweToken) + "\n" +
        "    oldKeyRequested: " + toIndentedString(oldKeyRequested) + "\n" +
        "    sourceMaterialVersion: " + toIndentedString(sourceMaterialVersion) + "\n" +
        "    oldKeyAlgorithmUsed: " + toIndentedString(oldKeyAlgorithmUsed) + "\n" +
        "    newKeyRequested: " + toIndentedString(newKeyRequested) + "\n" +
        "    targetMaterialVersion: " + toIndentedString(targetMaterialVersion) + "\n" +
        "    newKeyAlgorithmUsed: " + toIndentedString(newKeyAlgorithmUsed) + "\n" +
        "    warnings: " + toIndentedString(warnings) + "\n" +
        "    errorMessage: " + toIndentedString(errorMessage) + "\n" +
        "    migrationMode: " + toIndentedString(migrationMode) + "\n" +
        "}";
    return sb;
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null value prints as the word null instead of throwing; otherwise "a\nb" becomes "a\n
    // b".
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * validateJsonElement rejects any input key missing from openapiFields and requires every key in
   * openapiRequiredFields, so editing these public sets changes which JSON is accepted.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("jweToken");
    openapiFields.add("oldKeyRequested");
    openapiFields.add("sourceMaterialVersion");
    openapiFields.add("oldKeyAlgorithmUsed");
    openapiFields.add("newKeyRequested");
    openapiFields.add("targetMaterialVersion");
    openapiFields.add("newKeyAlgorithmUsed");
    openapiFields.add("warnings");
    openapiFields.add("errorMessage");
    openapiFields.add("migrationMode");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("jweToken");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to ReencryptJweResponse
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // The required set holds jweToken, so a null element always throws here before the
      // dereference below is reached.
      if (jsonElement == null) {
        if (!ReencryptJweResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in ReencryptJweResponse is not found in the empty JSON string", ReencryptJweResponse.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws IllegalStateException for an array, primitive or JsonNull element,
      // so such input fails here rather than with IllegalArgumentException.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Unknown keys are rejected outright: {"jweToken":{...},"extra":1} throws naming `extra`
        // and echoing the whole JSON.
        if (!ReencryptJweResponse.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `ReencryptJweResponse` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : ReencryptJweResponse.openapiRequiredFields) {
        // get returns Java null only for an absent key; "jweToken": null yields JsonNull, passes
        // this presence check and is handed to GeneralJsonJwe.validateJsonElement.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        // From here the nested token goes to GeneralJsonJwe's own validator, then each present,
        // non-null optional field is shape-checked.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // validate the required field `jweToken`
      GeneralJsonJwe.validateJsonElement(jsonObj.get("jweToken"));
      // The primitive test accepts numbers and booleans as well as strings, so "oldKeyRequested":
      // 3 passes; only objects and arrays are rejected, and the other string fields follow the
      // same rule.
      if ((jsonObj.get("oldKeyRequested") != null && !jsonObj.get("oldKeyRequested").isJsonNull()) && !jsonObj.get("oldKeyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `oldKeyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("oldKeyRequested").toString()));
      }
      if ((jsonObj.get("oldKeyAlgorithmUsed") != null && !jsonObj.get("oldKeyAlgorithmUsed").isJsonNull()) && !jsonObj.get("oldKeyAlgorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `oldKeyAlgorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("oldKeyAlgorithmUsed").toString()));
      }
      if ((jsonObj.get("newKeyRequested") != null && !jsonObj.get("newKeyRequested").isJsonNull()) && !jsonObj.get("newKeyRequested").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `newKeyRequested` to be a primitive type in the JSON string but got `%s`", jsonObj.get("newKeyRequested").toString()));
      }
      if ((jsonObj.get("newKeyAlgorithmUsed") != null && !jsonObj.get("newKeyAlgorithmUsed").isJsonNull()) && !jsonObj.get("newKeyAlgorithmUsed").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `newKeyAlgorithmUsed` to be a primitive type in the JSON string but got `%s`", jsonObj.get("newKeyAlgorithmUsed").toString()));
      }
      // ensure the optional json data is an array if present
      if (jsonObj.get("warnings") != null && !jsonObj.get("warnings").isJsonNull() && !jsonObj.get("warnings").isJsonArray()) {
        // Only the container is checked; the array elements are not tested to be strings here.
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `warnings` to be an array in the JSON string but got `%s`", jsonObj.get("warnings").toString()));
      }
      if ((jsonObj.get("errorMessage") != null && !jsonObj.get("errorMessage").isJsonNull()) && !jsonObj.get("errorMessage").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `errorMessage` to be a primitive type in the JSON string but got `%s`", jsonObj.get("errorMessage").toString()));
      }
  }

  /**
   * Parses with the shared Gson from GsonProvider, so whether validateJsonElement runs depends on
   * CustomTypeAdapterFactory being registered on that instance; a null input string gives null.
   */
  public static ReencryptJweResponse fromJson(String jsonString) throws IOException {
    return GsonProvider.getGson().fromJson(jsonString, ReencryptJweResponse.class);
  }

  /**
   * Uses the same shared Gson; the factory's write path performs no validation, so an instance
   * with a null jweToken can still be serialized.
   */
  public String toJson() {
    return GsonProvider.getGson().toJson(this);
  }

/**
 * Gson TypeAdapter that validates the JSON element before converting it to ReencryptJweResponse.
 */
public static class CustomTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * Returns null for unrelated types so Gson moves on to its other factories; for this class and
     * its subtypes it wraps the delegate adapter.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       if (!ReencryptJweResponse.class.isAssignableFrom(type.getRawType())) {
           return null; // this class only serializes 'ReencryptJweResponse' and its subtypes
       }

       // getDelegateAdapter(this, ...) skips this factory during lookup, so thisAdapter is the
       // next adapter in line instead of this wrapper, which would otherwise call itself
       // endlessly.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       final TypeAdapter<ReencryptJweResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(ReencryptJweResponse.class));

       // nullSafe makes a JSON null read as null and a null value write as JSON null without
       // calling read or write, so validateJsonElement never sees a null token through this path.
       return (TypeAdapter<T>) new TypeAdapter<ReencryptJweResponse>() {
           @Override
           public void write(JsonWriter out, ReencryptJweResponse value) throws IOException {
             // Converts via the delegate to a tree and emits it unchanged, with no checks on
             // output.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public ReencryptJweResponse read(JsonReader in) throws IOException {
             // The whole value is read into a tree first because validation needs every key before
             // any object is built; any validation exception propagates out of read and no object
             // is returned.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }
}
