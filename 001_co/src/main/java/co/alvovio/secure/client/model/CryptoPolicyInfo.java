/*
 * Holds a record of nine optional values (requested and algorithm strings and two integer warning
 * thresholds for a current and a new key, plus a migration flag) and converts it to and from JSON
 * through the shared Gson instance from GsonProvider. Each value has a fluent setter that returns
 * this, a getter and a plain setter, so an instance can be built by chaining calls. Reading goes
 * through CustomTypeAdapterFactory: the raw JSON is first parsed into a tree, then checked by
 * validateJsonElement against the key sets filled in the static block, and only then bound to
 * fields. Writing skips validation and emits the delegate adapter's tree as is.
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import unnamed.GsonProvider;

public class CryptoPolicyInfo {
  public static final String SERIALIZED_NAME_CURRENT_KEY_REQUESTED = "current_key_requested";

  @SerializedName(SERIALIZED_NAME_CURRENT_KEY_REQUESTED)
  @Nullable
  private String currentKeyRequested;

  public static final String SERIALIZED_NAME_CURRENT_KEY_ALGORITHM = "current_key_algorithm";

  @SerializedName(SERIALIZED_NAME_CURRENT_KEY_ALGORITHM)
  @Nullable
  private String currentKeyAlgorithm;

  public static final String SERIALIZED_NAME_CURRENT_KEY_EXP_WARN_DAYS =
      "current_key_exp_warn_days";

  @SerializedName(SERIALIZED_NAME_CURRENT_KEY_EXP_WARN_DAYS)
  @Nullable
  private Integer currentKeyExpWarnDays;

  public static final String SERIALIZED_NAME_CURRENT_KEY_USAGE_WARN = "current_key_usage_warn";

  @SerializedName(SERIALIZED_NAME_CURRENT_KEY_USAGE_WARN)
  @Nullable
  private Integer currentKeyUsageWarn;

  public static final String SERIALIZED_NAME_NEW_KEY_REQUESTED = "new_key_requested";

  @SerializedName(SERIALIZED_NAME_NEW_KEY_REQUESTED)
  @Nullable
  private String newKeyRequested;

  public static final String SERIALIZED_NAME_NEW_KEY_ALGORITHM = "new_key_algorithm";

  @SerializedName(SERIALIZED_NAME_NEW_KEY_ALGORITHM)
  @Nullable
  private String newKeyAlgorithm;

  public static final String SERIALIZED_NAME_NEW_KEY_EXP_WARN_DAYS = "new_key_exp_warn_days";

  @SerializedName(SERIALIZED_NAME_NEW_KEY_EXP_WARN_DAYS)
  @Nullable
  private Integer newKeyExpWarnDays;

  public static final String SERIALIZED_NAME_NEW_KEY_USAGE_WARN = "new_key_usage_warn";

  @SerializedName(SERIALIZED_NAME_NEW_KEY_USAGE_WARN)
  @Nullable
  private Integer newKeyUsageWarn;

  public static final String SERIALIZED_NAME_MIGRATION_MODE = "migration_mode";

  @SerializedName(SERIALIZED_NAME_MIGRATION_MODE)
  @Nullable
  private Boolean migrationMode;

  /**
   * Filled once by the static block at class initialization, before any validation can run.
   * validateJsonElement rejects any incoming key missing from openapiFields. openapiRequiredFields
   * stays empty for this class, so no key is mandatory.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  /**
   * Fluent form of setCurrentKeyRequested: it stores the value, null included, and returns this so
   * calls chain, e.g. new CryptoPolicyInfo().currentKeyRequested(a).migrationMode(true).
   */
  public CryptoPolicyInfo currentKeyRequested(@Nullable String currentKeyRequested) {
    this.currentKeyRequested = currentKeyRequested;
    return this;
  }

  @Nullable
  public String getCurrentKeyRequested() {
    return currentKeyRequested;
  }

  public void setCurrentKeyRequested(@Nullable String currentKeyRequested) {
    this.currentKeyRequested = currentKeyRequested;
  }

  public CryptoPolicyInfo currentKeyAlgorithm(@Nullable String currentKeyAlgorithm) {
    this.currentKeyAlgorithm = currentKeyAlgorithm;
    return this;
  }

  @Nullable
  public String getCurrentKeyAlgorithm() {
    return currentKeyAlgorithm;
  }

  public void setCurrentKeyAlgorithm(@Nullable String currentKeyAlgorithm) {
    this.currentKeyAlgorithm = currentKeyAlgorithm;
  }

  /**
   * Boxed Integer, so an absent threshold stays null rather than becoming 0. toString prints it as
   * null, and equals treats two nulls as equal.
   */
  public CryptoPolicyInfo currentKeyExpWarnDays(@Nullable Integer currentKeyExpWarnDays) {
    this.currentKeyExpWarnDays = currentKeyExpWarnDays;
    return this;
  }

  @Nullable
  public Integer getCurrentKeyExpWarnDays() {
    return currentKeyExpWarnDays;
  }

  public void setCurrentKeyExpWarnDays(@Nullable Integer currentKeyExpWarnDays) {
    this.currentKeyExpWarnDays = currentKeyExpWarnDays;
  }

  public CryptoPolicyInfo currentKeyUsageWarn(@Nullable Integer currentKeyUsageWarn) {
    this.currentKeyUsageWarn = currentKeyUsageWarn;
    return this;
  }

  @Nullable
  public Integer getCurrentKeyUsageWarn() {
    return currentKeyUsageWarn;
  }

  public void setCurrentKeyUsageWarn(@Nullable Integer currentKeyUsageWarn) {
    this.currentKeyUsageWarn = currentKeyUsageWarn;
  }

  public CryptoPolicyInfo newKeyRequested(@Nullable String newKeyRequested) {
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

  public CryptoPolicyInfo newKeyAlgorithm(@Nullable String newKeyAlgorithm) {
    this.newKeyAlgorithm = newKeyAlgorithm;
    return this;
  }

  @Nullable
  public String getNewKeyAlgorithm() {
    return newKeyAlgorithm;
  }

  public void setNewKeyAlgorithm(@Nullable String newKeyAlgorithm) {
    this.newKeyAlgorithm = newKeyAlgorithm;
  }

  public CryptoPolicyInfo newKeyExpWarnDays(@Nullable Integer newKeyExpWarnDays) {
    this.newKeyExpWarnDays = newKeyExpWarnDays;
    return this;
  }

  @Nullable
  public Integer getNewKeyExpWarnDays() {
    return newKeyExpWarnDays;
  }

  public void setNewKeyExpWarnDays(@Nullable Integer newKeyExpWarnDays) {
    this.newKeyExpWarnDays = newKeyExpWarnDays;
  }

  public CryptoPolicyInfo newKeyUsageWarn(@Nullable Integer newKeyUsageWarn) {
    this.newKeyUsageWarn = newKeyUsageWarn;
    return this;
  }

  @Nullable
  public Integer getNewKeyUsageWarn() {
    return newKeyUsageWarn;
  }

  public void setNewKeyUsageWarn(@Nullable Integer newKeyUsageWarn) {
    this.newKeyUsageWarn = newKeyUsageWarn;
  }

  /**
   * Boxed Boolean, so null (flag not sent) stays distinct from false.
   */
  public CryptoPolicyInfo migrationMode(@Nullable Boolean migrationMode) {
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
   * Return true if this CryptoPolicyInfo object is equal to o.
   *
   * @param o Object to be compared
   * @return boolean True if this object equals o
   */
  @Override
  public boolean equals(Object o) {
    // Identity shortcut before the field-by-field comparison.
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof means a subclass instance never equals a plain
    // CryptoPolicyInfo, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CryptoPolicyInfo createApplication = (CryptoPolicyInfo) o;
    // Objects.equals treats two nulls as equal, so two freshly built empty instances compare
    // equal.
    return Objects.equals(this.currentKeyRequested, createApplication.currentKeyRequested)
        && Objects.equals(this.currentKeyAlgorithm, createApplication.currentKeyAlgorithm)
        && Objects.equals(this.currentKeyExpWarnDays, createApplication.currentKeyExpWarnDays)
        && Objects.equals(this.currentKeyUsageWarn, createApplication.currentKeyUsageWarn)
        && Objects.equals(this.newKeyRequested, createApplication.newKeyRequested)
        && Objects.equals(this.newKeyAlgorithm, createApplication.newKeyAlgorithm)
        && Objects.equals(this.newKeyExpWarnDays, createApplication.newKeyExpWarnDays)
        && Objects.equals(this.newKeyUsageWarn, createApplication.newKeyUsageWarn)
        && Objects.equals(this.migrationMode, createApplication.migrationMode);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the nine fields that equals compares, so equal objects give equal hash codes;
    // a field added to equals must be added here as well.
    return Objects.hash(
        currentKeyRequested,
        currentKeyAlgorithm,
        currentKeyExpWarnDays,
        currentKeyUsageWarn,
        newKeyRequested,
        newKeyAlgorithm,
        newKeyExpWarnDays,
        newKeyUsageWarn,
        migrationMode);
  }

  @Override
  public String toString() {
    // Writes one line per field, with nulls shown as null. Nested line breaks are indented through
    // toIndentedString.
    StringBuilder sb = new StringBuilder();
    sb.append("class CryptoPolicyInfo {\n");
    sb.append("    currentKeyRequested: ")
        .append(toIndentedString(currentKeyRequested))
        .append("\n");
    sb.append("    currentKeyAlgorithm: ")
        .append(toIndentedString(currentKeyAlgorithm))
        .append("\n");
    sb.append("    currentKeyExpWarnDays: ")
        .append(toIndentedString(currentKeyExpWarnDays))
        .append("\n");
    sb.append("    currentKeyUsageWarn: ")
        .append(toIndentedString(currentKeyUsageWarn))
        .append("\n");
    sb.append("    newKeyRequested: ").append(toIndentedString(newKeyRequested)).append("\n");
    sb.append("    newKeyAlgorithm: ").append(toIndentedString(newKeyAlgorithm)).append("\n");
    sb.append("    newKeyExpWarnDays: ").append(toIndentedString(newKeyExpWarnDays)).append("\n");
    sb.append("    newKeyUsageWarn: ").append(toIndentedString(newKeyUsageWarn)).append("\n");
    sb.append("    migrationMode: ").append(toIndentedString(migrationMode)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Example: a value whose text is "a\nb" becomes "a\n    b", which keeps a multi-line value
    // indented inside the braces.
    return o.toString().replace("\n", "\n    ");
  }

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // These literals must match the SERIALIZED_NAME constants, or valid input would be rejected as
    // unknown keys.
    openapiFields.add("current_key_requested");
    openapiFields.add("current_key_algorithm");
    openapiFields.add("current_key_exp_warn_days");
    openapiFields.add("current_key_usage_warn");
    openapiFields.add("new_key_requested");
    openapiFields.add("new_key_algorithm");
    openapiFields.add("new_key_exp_warn_days");
    openapiFields.add("new_key_usage_warn");
    openapiFields.add("migration_mode");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to CryptoPolicyInfo
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Through the adapter, null never arrives here, because the nullSafe wrapper returns null for
    // a JSON null before read is called. With an empty required set, this branch never throws for
    // this class.
    if (jsonElement == null) {
      if (!CryptoPolicyInfo.openapiRequiredFields.isEmpty()) {
        // parsed json null and required fields present
        throw new IllegalArgumentException(
            String.format(
                Locale.ROOT,
                "The required field(s) %s in CryptoPolicyInfo is not found in the empty JSON"
                    + " string",
                CryptoPolicyInfo.openapiRequiredFields.toString()));
      }
    }

    // check to see if the JSON string contains additional fields
    for (Map.Entry<String, JsonElement> entry : jsonElement.getAsJsonObject().entrySet()) {
      // Rejects unknown keys: {"migration_mode":true,"extra":1} fails on extra, and the message
      // carries the whole JSON. getAsJsonObject in the loop header throws IllegalStateException
      // when the element is not an object, such as an array.
      if (!CryptoPolicyInfo.openapiFields.contains(entry.getKey())) {
        throw new IllegalArgumentException(
            String.format(
                Locale.ROOT,
                "The field `%s` in the JSON string is not defined in the `CryptoPolicyInfo`"
                    + " properties. JSON: %s",
                entry.getKey(),
                jsonElement.toString()));
      }
    }

    // Shape checks cover only the four string fields. An absent key or a JSON null passes, and an
    // object or array fails. A number or boolean is also a primitive and passes. The integer and
    // boolean fields get no check here, so their conversion is left to the delegate adapter.
    JsonObject jsonObj = jsonElement.getAsJsonObject();
    if ((jsonObj.get("current_key_requested") != null
        && !jsonObj.get("current_key_requested").isJsonNull())
        && !jsonObj.get("current_key_requested").isJsonPrimitive()) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "Expected the field `current_key_requested` to be a primitive type in the JSON"
                  + " string but got `%s`",
              jsonObj.get("current_key_requested").toString()));
    }
    if ((jsonObj.get("current_key_algorithm") != null
        && !jsonObj.get("current_key_algorithm").isJsonNull())
        && !jsonObj.get("current_key_algorithm").isJsonPrimitive()) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "Expected the field `current_key_algorithm` to be a primitive type in the JSON"
                  + " string but got `%s`",
              jsonObj.get("current_key_algorithm").toString()));
    }
    if ((jsonObj.get("new_key_requested") != null
        && !jsonObj.get("new_key_requested").isJsonNull())
        && !jsonObj.get("new_key_requested").isJsonPrimitive()) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "Expected the field `new_key_requested` to be a primitive type in the JSON"
                  + " string but got `%s`",
              jsonObj.get("new_key_requested").toString()));
    }
    if ((jsonObj.get("new_key_algorithm") != null
        && !jsonObj.get("new_key_algorithm").isJsonNull())
        && !jsonObj.get("new_key_algorithm").isJsonPrimitive()) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "Expected the field `new_key_algorithm` to be a primitive type in the JSON string"
                  + " but got `%s`",
              jsonObj.get("new_key_algorithm").toString()));
    }
  }

  /**
   * Parses with the shared Gson instance. Validation runs as part of this call only if that
   * instance has CustomTypeAdapterFactory registered.
   */
  public static CryptoPolicyInfo fromJson(String jsonString) throws IOException {
    return GsonProvider.getGson().fromJson(jsonString, CryptoPolicyInfo.class);
  }

  /**
   * Serializes without any validation. Gson's settings decide whether null fields are written.
   */
  public String toJson() {
    return GsonProvider.getGson().toJson(this);
  }

  /**
   * Factory meant for Gson registration. It wraps the default binding for this type so that input
   * is validated on read.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

      // Returning null tells Gson this factory does not handle the requested type, so Gson moves
      // on to its next factory.
      if (!CryptoPolicyInfo.class.isAssignableFrom(type.getRawType())) {
        return null; // this class only serializes 'CryptoPolicyInfo' and its subtypes
      }
      final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
      // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise use.
      // Calling gson.getAdapter for this type here would hand back this same wrapper and recurse.
      final TypeAdapter<CryptoPolicyInfo> thisAdapter =
          gson.getDelegateAdapter(this, TypeToken.get(CryptoPolicyInfo.class));

      return (TypeAdapter<T>)
          new TypeAdapter<CryptoPolicyInfo>() {
            @Override
            public void write(JsonWriter out, CryptoPolicyInfo value) throws IOException {
              // The delegate builds the tree, which is then written out; getAsJsonObject expects
              // the delegate to produce an object.
              JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
              elementAdapter.write(out, obj);
            }

            @Override
            public CryptoPolicyInfo read(JsonReader in) throws IOException {
              // Order matters: the whole value is read into a tree first, so validateJsonElement
              // can inspect every key before any field is bound.
              JsonElement jsonElement = elementAdapter.read(in);
              validateJsonElement(jsonElement);
              return thisAdapter.fromJsonTree(jsonElement);
            }
          }.nullSafe();
    }
  }
}
