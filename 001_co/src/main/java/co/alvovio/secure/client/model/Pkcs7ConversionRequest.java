/*
 * Holds a request to convert a PKCS7/CMS container, given as a string, into JWE and/or JWS output,
 * along with its options, and maps it to and from JSON with Gson. Reading runs through
 * CustomTypeAdapterFactory, when the Gson from GsonProvider has it registered. The input is parsed
 * into a JSON tree, and validateJsonElement checks that tree against the static openapiFields and
 * openapiRequiredFields sets, the field types, the enum values and the nested AlgorithmPolicy.
 * Only after those checks does the reflective delegate adapter build the object. Writing skips
 * validation and simply serializes the current field values.
 */
package co.alvovio.secure.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import unnamed.GsonProvider;

/**
 * Contains a PKCS7/CMS container to convert into a JWE, JWS or both
 */
public class Pkcs7ConversionRequest {
  /**
   * JSON key for the container string; validateJsonElement lists this as the only required key, so
   * parsing fails when it is absent.
   */
  public static final String SERIALIZED_NAME_PKCS7_DATA = "pkcs7Data";
  @SerializedName(SERIALIZED_NAME_PKCS7_DATA)
  @Nonnull
  private String pkcs7Data;

  /**
   * Optional key; when present and not JSON null, it must be a JSON primitive, or validation
   * throws.
   */
  public static final String SERIALIZED_NAME_DECRYPTION_KID = "decryptionKid";
  @SerializedName(SERIALIZED_NAME_DECRYPTION_KID)
  @Nullable
  private String decryptionKid;

  /**
   * The desired serialization for the PKCS7 signature
   */
  @JsonAdapter(SerializationEnum.Adapter.class)
  public enum SerializationEnum {
    /**
     * Each constant's wire value is spelled exactly like its name, and fromValue matches on that
     * wire value.
     */
    AUTO("AUTO"),
    COMPACT("COMPACT"),
    JSON("JSON");

    private String value;

    SerializationEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Linear scan with a case-sensitive equals: "COMPACT" maps to COMPACT, while "compact", "" or
     * null all reach the throw, because no constant's value equals them.
     */
    public static SerializationEnum fromValue(String value) {
      for (SerializationEnum b : SerializationEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

   /**
    * Validates the JSON Element and throws an exception if issues found
    *
    * @param jsonElement JSON Element
    * @throws IllegalArgumentException if the JSON Element is invalid with respect to SerializationEnum
    */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // validate the JSON object to see if any exception is thrown
      SerializationEnum.fromValue(jsonElement.getAsString());
    }

    public static class Adapter extends TypeAdapter<SerializationEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final SerializationEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public SerializationEnum read(final JsonReader jsonReader) throws IOException {
        String value =  jsonReader.nextString();
        return SerializationEnum.fromValue(value);
      }
    }
  }

  /**
   * The field initializer runs through the default constructor, so a parsed object whose JSON
   * lacks this key keeps AUTO.
   */
  public static final String SERIALIZED_NAME_SERIALIZATION = "serialization";
  @SerializedName(SERIALIZED_NAME_SERIALIZATION)
  @Nullable
  private SerializationEnum serialization = SerializationEnum.AUTO;

  /**
   * The desired target format(s)
   */
  @JsonAdapter(TargetFormatEnum.Adapter.class)
  public enum TargetFormatEnum {
    /**
     * As with SerializationEnum, each wire value equals the constant name, including
     * "JWE_JWS_NESTED" with its underscores.
     */
    AUTO("AUTO"),
    JWS("JWS"),
    JWE("JWE"),
    JWE_JWS_NESTED("JWE_JWS_NESTED");

    private String value;

    TargetFormatEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Exact, case-sensitive match over all four values; "jws" or a number such as 5 (read as "5")
     * throws IllegalArgumentException.
     */
    public static TargetFormatEnum fromValue(String value) {
      for (TargetFormatEnum b : TargetFormatEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

   /**
    * Validates the JSON Element and throws an exception if issues found
    *
    * @param jsonElement JSON Element
    * @throws IllegalArgumentException if the JSON Element is invalid with respect to TargetFormatEnum
    */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // validate the JSON object to see if any exception is thrown
      TargetFormatEnum.fromValue(jsonElement.getAsString());
    }

    /**
     * Writes getValue() and reads via fromValue, so the JSON form is always one of the four value
     * strings.
     */
    public static class Adapter extends TypeAdapter<TargetFormatEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final TargetFormatEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public TargetFormatEnum read(final JsonReader jsonReader) throws IOException {
        String value =  jsonReader.nextString();
        return TargetFormatEnum.fromValue(value);
      }
    }
  }

  /**
   * Defaults to AUTO when the key is absent from parsed JSON or the object is built in code.
   */
  public static final String SERIALIZED_NAME_TARGET_FORMAT = "targetFormat";
  @SerializedName(SERIALIZED_NAME_TARGET_FORMAT)
  @Nullable
  private TargetFormatEnum targetFormat = TargetFormatEnum.AUTO;

  /**
   * Defaults to false; the validator does no type check on this key, so its JSON type is left to
   * the delegate adapter.
   */
  public static final String SERIALIZED_NAME_VALIDATE_CERTIFICATES = "validateCertificates";
  @SerializedName(SERIALIZED_NAME_VALIDATE_CERTIFICATES)
  @Nullable
  private Boolean validateCertificates = false;

  /**
   * Defaults to false and, like validateCertificates, gets no type check in validateJsonElement.
   */
  public static final String SERIALIZED_NAME_VALIDATE_TIMESTAMP = "validateTimestamp";
  @SerializedName(SERIALIZED_NAME_VALIDATE_TIMESTAMP)
  @Nullable
  private Boolean validateTimestamp = false;

  /**
   * Nested model with no default; when present and not JSON null, it is checked by
   * AlgorithmPolicy.validateJsonElement during parsing.
   */
  public static final String SERIALIZED_NAME_ALGORITHM_POLICY = "algorithmPolicy";
  @SerializedName(SERIALIZED_NAME_ALGORITHM_POLICY)
  @Nullable
  private AlgorithmPolicy algorithmPolicy;


  /**
   * Fluent setter that returns this so calls chain, for example new
   * Pkcs7ConversionRequest().pkcs7Data(data).targetFormat(TargetFormatEnum.JWS).
   */
  public Pkcs7ConversionRequest pkcs7Data(@Nonnull String pkcs7Data) {
    this.pkcs7Data = pkcs7Data;
    return this;
  }

   /**
   * The PKCS7/CMS container that will be converted into JWE, JWS or both.
   * @return pkcs7Data
  **/
  public @Nonnull String getPkcs7Data() {
    return pkcs7Data;
  }


  public void setPkcs7Data(@Nonnull String pkcs7Data) {
    this.pkcs7Data = pkcs7Data;
  }


  public Pkcs7ConversionRequest decryptionKid(@Nullable String decryptionKid) {
    this.decryptionKid = decryptionKid;
    return this;
  }

   /**
   * The key identifier (kid) to use for decryption
   * @return decryptionKid
  **/
  public @Nullable String getDecryptionKid() {
    return decryptionKid;
  }


  public void setDecryptionKid(@Nullable String decryptionKid) {
    this.decryptionKid = decryptionKid;
  }


  public Pkcs7ConversionRequest serialization(@Nullable SerializationEnum serialization) {
    this.serialization = serialization;
    return this;
  }

   /**
   * The desired serialization for the PKCS7 signature
   * @return serialization
  **/
  public @Nullable SerializationEnum getSerialization() {
    return serialization;
  }


  public void setSerialization(@Nullable SerializationEnum serialization) {
    this.serialization = serialization;
  }


  public Pkcs7ConversionRequest targetFormat(@Nullable TargetFormatEnum targetFormat) {
    this.targetFormat = targetFormat;
    return this;
  }

   /**
   * The desired target format(s)
   * @return targetFormat
  **/
  public @Nullable TargetFormatEnum getTargetFormat() {
    return targetFormat;
  }


  public void setTargetFormat(@Nullable TargetFormatEnum targetFormat) {
    this.targetFormat = targetFormat;
  }


  public Pkcs7ConversionRequest validateCertificates(@Nullable Boolean validateCertificates) {
    this.validateCertificates = validateCertificates;
    return this;
  }

   /**
   * Get validateCertificates
   * @return validateCertificates
  **/
  public @Nullable Boolean getValidateCertificates() {
    return validateCertificates;
  }


  public void setValidateCertificates(@Nullable Boolean validateCertificates) {
    this.validateCertificates = validateCertificates;
  }


  public Pkcs7ConversionRequest validateTimestamp(@Nullable Boolean validateTimestamp) {
    this.validateTimestamp = validateTimestamp;
    return this;
  }

   /**
   * Get validateTimestamp
   * @return validateTimestamp
  **/
  public @Nullable Boolean getValidateTimestamp() {
    return validateTimestamp;
  }


  public void setValidateTimestamp(@Nullable Boolean validateTimestamp) {
    this.validateTimestamp = validateTimestamp;
  }


  public Pkcs7ConversionRequest algorithmPolicy(@Nullable AlgorithmPolicy algorithmPolicy) {
    this.algorithmPolicy = algorithmPolicy;
    return this;
  }

   /**
   * Get algorithmPolicy
   * @return algorithmPolicy
  **/
  public @Nullable AlgorithmPolicy getAlgorithmPolicy() {
    return algorithmPolicy;
  }


  public void setAlgorithmPolicy(@Nullable AlgorithmPolicy algorithmPolicy) {
    this.algorithmPolicy = algorithmPolicy;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact runtime classes, so an instance of a subclass is never equal to a plain
    // Pkcs7ConversionRequest, even with the same field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Pkcs7ConversionRequest pkcs7ConversionRequest = (Pkcs7ConversionRequest) o;
    return Objects.equals(this.pkcs7Data, pkcs7ConversionRequest.pkcs7Data) &&
        Objects.equals(this.decryptionKid, pkcs7ConversionRequest.decryptionKid) &&
        Objects.equals(this.serialization, pkcs7ConversionRequest.serialization) &&
        Objects.equals(this.targetFormat, pkcs7ConversionRequest.targetFormat) &&
        Objects.equals(this.validateCertificates, pkcs7ConversionRequest.validateCertificates) &&
        Objects.equals(this.validateTimestamp, pkcs7ConversionRequest.validateTimestamp) &&
        Objects.equals(this.algorithmPolicy, pkcs7ConversionRequest.algorithmPolicy);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, keeping equal objects at equal hash
    // codes.
    return Objects.hash(pkcs7Data, decryptionKid, serialization, targetFormat, validateCertificates, validateTimestamp, algorithmPolicy);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    // Prints every field, including the full pkcs7Data string, one per indented line.
    sb.append("class Pkcs7ConversionRequest {\n");
    sb.append("    pkcs7Data: ").append(toIndentedString(pkcs7Data)).append("\n");
    sb.append("    decryptionKid: ").append(toIndentedString(decryptionKid)).append("\n");
    sb.append("    serialization: ").append(toIndentedString(serialization)).append("\n");
    sb.append("    targetFormat: ").append(toIndentedString(targetFormat)).append("\n");
    sb.append("    validateCertificates: ").append(toIndentedString(validateCertificates)).append("\n");
    sb.append("    validateTimestamp: ").append(toIndentedString(validateTimestamp)).append("\n");
    sb.append("    algorithmPolicy: ").append(toIndentedString(algorithmPolicy)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text null rather than throwing.
    if (o == null) {
      return "null";
    }
    // Indents continuation lines of nested output; a two-line algorithmPolicy string "a\nb"
    // becomes "a\n    b" and stays under its label.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Shared by every parse: openapiFields is the allow-list of keys, and openapiRequiredFields is
   * the set that must be present.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("pkcs7Data");
    openapiFields.add("decryptionKid");
    openapiFields.add("serialization");
    openapiFields.add("targetFormat");
    openapiFields.add("validateCertificates");
    openapiFields.add("validateTimestamp");
    openapiFields.add("algorithmPolicy");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // pkcs7Data is the only required key, so the set is never empty, which decides the null branch
    // in validateJsonElement.
    openapiRequiredFields.add("pkcs7Data");
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to Pkcs7ConversionRequest
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Because the required set is non-empty, a null element always throws here, before
      // getAsJsonObject is reached.
      if (jsonElement == null) {
        if (!Pkcs7ConversionRequest.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in Pkcs7ConversionRequest is not found in the empty JSON string", Pkcs7ConversionRequest.openapiRequiredFields.toString()));
        }
      }

      // Gson's getAsJsonObject throws IllegalStateException when the element is an array or a
      // primitive, so non-object input fails here.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Rejects any key outside the allow-list; {"pkcs7Data":"x","extra":1} throws and names
        // extra along with the whole JSON.
        if (!Pkcs7ConversionRequest.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `Pkcs7ConversionRequest` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : Pkcs7ConversionRequest.openapiRequiredFields) {
        // Checks only that the key exists: {"pkcs7Data":null} passes, because get returns JsonNull
        // rather than null, and is then rejected by the primitive check that follows.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // The required-field loop has already guaranteed the key exists, so get is non-null here;
      // numbers and booleans count as primitives and pass, while objects, arrays and JSON null
      // throw.
      if (!jsonObj.get("pkcs7Data").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `pkcs7Data` to be a primitive type in the JSON string but got `%s`", jsonObj.get("pkcs7Data").toString()));
      }
      if ((jsonObj.get("decryptionKid") != null && !jsonObj.get("decryptionKid").isJsonNull()) && !jsonObj.get("decryptionKid").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `decryptionKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("decryptionKid").toString()));
      }
      // The primitive check comes first so that an object or an array gets this clear message
      // instead of failing inside getAsString in the enum validator.
      if ((jsonObj.get("serialization") != null && !jsonObj.get("serialization").isJsonNull()) && !jsonObj.get("serialization").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `serialization` to be a primitive type in the JSON string but got `%s`", jsonObj.get("serialization").toString()));
      }
      // validate the optional field `serialization`
      if (jsonObj.get("serialization") != null && !jsonObj.get("serialization").isJsonNull()) {
        // Runs fromValue on the string form, so an unknown or wrongly cased value such as
        // "compact" fails validation before any object is built.
        SerializationEnum.validateJsonElement(jsonObj.get("serialization"));
      }
      if ((jsonObj.get("targetFormat") != null && !jsonObj.get("targetFormat").isJsonNull()) && !jsonObj.get("targetFormat").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `targetFormat` to be a primitive type in the JSON string but got `%s`", jsonObj.get("targetFormat").toString()));
      }
      // validate the optional field `targetFormat`
      if (jsonObj.get("targetFormat") != null && !jsonObj.get("targetFormat").isJsonNull()) {
        // Same primitive-then-value sequence as serialization, against the four target formats.
        TargetFormatEnum.validateJsonElement(jsonObj.get("targetFormat"));
      }
      // validate the optional field `algorithmPolicy`
      if (jsonObj.get("algorithmPolicy") != null && !jsonObj.get("algorithmPolicy").isJsonNull()) {
        // Delegates validation of the nested object; its own rules and messages apply there.
        AlgorithmPolicy.validateJsonElement(jsonObj.get("algorithmPolicy"));
      }
  }

  /**
   * Must be registered on a Gson instance to take effect; it supplies the validating adapter for
   * this class and its subclasses.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null lets Gson try its other factories for all unrelated types.
       if (!Pkcs7ConversionRequest.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'Pkcs7ConversionRequest' and its subtypes
       }
       // Parses input into a generic JSON tree so validation can inspect keys before any mapping.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the next adapter, normally reflective,
       // which prevents the custom adapter from calling itself.
       final TypeAdapter<Pkcs7ConversionRequest> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(Pkcs7ConversionRequest.class));

       // nullSafe makes a JSON null read as a null object and a null value write as JSON null,
       // without calling the read or write below.
       return (TypeAdapter<T>) new TypeAdapter<Pkcs7ConversionRequest>() {
           @Override
           public void write(JsonWriter out, Pkcs7ConversionRequest value) throws IOException {
             // Serializing never validates, so an object built in code with a null pkcs7Data can
             // be written even though parsing that output would fail.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public Pkcs7ConversionRequest read(JsonReader in) throws IOException {
             JsonElement jsonElement = elementAdapter.read(in);
             // Validation has to run before fromJsonTree, so invalid input throws
             // IllegalArgumentException and no partial object is returned.
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of Pkcs7ConversionRequest given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of Pkcs7ConversionRequest
  * @throws IllegalArgumentException if the JSON string is invalid with respect to Pkcs7ConversionRequest
  */
  public static Pkcs7ConversionRequest fromJson(String jsonString) throws IOException {
    // Uses the shared Gson from GsonProvider; the checks in validateJsonElement apply only when
    // that instance carries CustomTypeAdapterFactory.
    return GsonProvider.getGson().fromJson(jsonString, Pkcs7ConversionRequest.class);
  }

 /**
  * Convert an instance of Pkcs7ConversionRequest to JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes through the same shared Gson, so its settings, such as how null fields are
    // handled, decide the output.
    return GsonProvider.getGson().toJson(this);
  }
}
