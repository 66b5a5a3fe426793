/*
 * Holds the request body for a combined sign-and-encrypt call and converts it to and from JSON
 * with Gson. Callers fill the fields through fluent methods or setters, and toJson and fromJson go
 * through the shared Gson from GsonProvider. When reading goes through CustomTypeAdapterFactory,
 * raw JSON is first parsed into a tree. validateJsonElement then rejects unknown keys, missing
 * required keys and non-primitive values. Only after that does Gson's delegate adapter bind the
 * tree to fields. The serialization field has its own enum adapter that maps the strings COMPACT
 * and JSON.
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
 * Represents the request payload for sign and encrypt operation
 */
public class SignEncryptRequest {
  public static final String SERIALIZED_NAME_DATA = "data";
  @SerializedName(SERIALIZED_NAME_DATA)
  @Nonnull
  private String data;

  public static final String SERIALIZED_NAME_SIGN_KID = "signKid";
  @SerializedName(SERIALIZED_NAME_SIGN_KID)
  @Nonnull
  private String signKid;

  public static final String SERIALIZED_NAME_ENCRYPT_KID = "encryptKid";
  @SerializedName(SERIALIZED_NAME_ENCRYPT_KID)
  @Nonnull
  private String encryptKid;

  /**
   * A boxed Long lets null mean "not given"; with Gson's default settings a null field is left out
   * of the written JSON.
   */
  public static final String SERIALIZED_NAME_VALIDITY_DAYS = "validityDays";
  @SerializedName(SERIALIZED_NAME_VALIDITY_DAYS)
  @Nullable
  private Long validityDays;

  public static final String SERIALIZED_NAME_SERIALIZATION = "serialization";
  @SerializedName(SERIALIZED_NAME_SERIALIZATION)
  @Nullable
  private SerializationEnum serialization;



  /**
   * The data to sign and encrypt.
   **/
  public SignEncryptRequest data(@Nonnull String data) {
    // @Nonnull is only an annotation, so this stores whatever is passed, including null, and
    // returns this for chaining, e.g. new SignEncryptRequest().data(d).signKid(s).encryptKid(e).
    this.data = data;
    return this;
  }

  @Nonnull
   public String getData() {
    return data;
  }


  public void setData(@Nonnull String data) {
    this.data = data;
  }


  /**
   * ID of the signing key (string)
   **/
  public SignEncryptRequest signKid(@Nonnull String signKid) {
    this.signKid = signKid;
    return this;
  }

  @Nonnull
   public String getSignKid() {
    return signKid;
  }


  public void setSignKid(@Nonnull String signKid) {
    this.signKid = signKid;
  }


  /**
   * ID of the encryption key (string)
   **/
  public SignEncryptRequest encryptKid(@Nonnull String encryptKid) {
    this.encryptKid = encryptKid;
    return this;
  }

  @Nonnull
   public String getEncryptKid() {
    return encryptKid;
  }


  public void setEncryptKid(@Nonnull String encryptKid) {
    this.encryptKid = encryptKid;
  }


  /**
   * Optional validity period in days
   **/
  public SignEncryptRequest validityDays(@Nullable Long validityDays) {
    // Passing null clears any earlier value.
    this.validityDays = validityDays;
    return this;
  }

  @Nullable
   public Long getValidityDays() {
    return validityDays;
  }


  public void setValidityDays(@Nullable Long validityDays) {
    this.validityDays = validityDays;
  }


  /**
   * Serialization format: COMPACT or JSON
   **/
  public SignEncryptRequest serialization(@Nullable SerializationEnum serialization) {
    this.serialization = serialization;
    return this;
  }

  @Nullable
   public SerializationEnum getSerialization() {
    return serialization;
  }


  public void setSerialization(@Nullable SerializationEnum serialization) {
    this.serialization = serialization;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means a subclass instance never equals a base-class instance, even
    // with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SignEncryptRequest signEncryptRequest = (SignEncryptRequest) o;
    return Objects.equals(this.data, signEncryptRequest.data) &&
        Objects.equals(this.signKid, signEncryptRequest.signKid) &&
        Objects.equals(this.encryptKid, signEncryptRequest.encryptKid) &&
        Objects.equals(this.validityDays, signEncryptRequest.validityDays) &&
        Objects.equals(this.serialization, signEncryptRequest.serialization);
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, so equal requests always produce equal hashes.
    return Objects.hash(data, signKid, encryptKid, validityDays, serialization);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SignEncryptRequest {\n");
    sb.append("    data: ").append(toIndentedString(data)).append("\n");
    sb.append("    signKid: ").append(toIndentedString(signKid)).append("\n");
    sb.append("    encryptKid: ").append(toIndentedString(encryptKid)).append("\n");
    sb.append("    validityDays: ").append(toIndentedString(validityDays)).append("\n");
    sb.append("    serialization: ").append(toIndentedString(serialization)).append("\n");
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
    // Indents continuation lines of multi-line values, e.g. "a\nb" becomes "a\n    b", so they
    // line up under their field name.
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * validateJsonElement reads both sets; a new property must be added here as well as to the
   * fields, or JSON containing it is rejected.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("data");
    openapiFields.add("signKid");
    openapiFields.add("encryptKid");
    openapiFields.add("validityDays");
    openapiFields.add("serialization");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // Only these three are required; validityDays and serialization may be absent.
    openapiRequiredFields.add("data");
    openapiRequiredFields.add("signKid");
    openapiRequiredFields.add("encryptKid");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to SignEncryptRequest
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        // The required set is non-empty here, so a null element always ends in an
        // IllegalArgumentException that names the required fields.
        if (!SignEncryptRequest.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in SignEncryptRequest is not found in the empty JSON string", SignEncryptRequest.openapiRequiredFields.toString()));
        }
      }

      // Gson's getAsJsonObject throws IllegalStateException when the element is not an object,
      // e.g. a JSON array.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Any key outside openapiFields fails, e.g.
        // {"data":"x","signKid":"a","encryptKid":"b","extra":1} is rejected because of "extra".
        if (!SignEncryptRequest.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `SignEncryptRequest` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : SignEncryptRequest.openapiRequiredFields) {
        // A key given as JSON null counts as present here, since get returns a JsonNull rather
        // than null. The primitive checks below then reject it, because JsonNull is not a
        // primitive.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Numbers and booleans are primitives too, so "data": 5 passes this check and Gson's string
      // binding later reads it as "5".
      if (!jsonObj.get("data").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `data` to be a primitive type in the JSON string but got `%s`", jsonObj.get("data").toString()));
      }
      if (!jsonObj.get("signKid").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("signKid").toString()));
      }
      if (!jsonObj.get("encryptKid").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `encryptKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("encryptKid").toString()));
      }
      // serialization may be missing or null; only an object or array is rejected. validityDays
      // gets no check here, and its type is left to Gson's binding in read.
      if ((jsonObj.get("serialization") != null && !jsonObj.get("serialization").isJsonNull()) && !jsonObj.get("serialization").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `serialization` to be a primitive type in the JSON string but got `%s`", jsonObj.get("serialization").toString()));
      }
      // validate the optional field `serialization`
      if (jsonObj.get("serialization") != null && !jsonObj.get("serialization").isJsonNull()) {
        // Passes the value on to the enum's own check, which reads it with getAsString.
        SerializationEnum.validateJsonElement(jsonObj.get("serialization"));
      }
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       if (!SignEncryptRequest.class.isAssignableFrom(type.getRawType())) {
         // Returning null tells Gson this factory does not handle the type, so Gson moves on to
         // its other factories.
         return null; // this class only serializes 'SignEncryptRequest' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the next adapter for the class,
       // normally reflection-based; gson.getAdapter would return this factory's adapter again and
       // recurse.
       final TypeAdapter<SignEncryptRequest> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(SignEncryptRequest.class));

       // The nullSafe wrapper writes JSON null for a null value and returns null for a JSON null,
       // without calling validation.
       return (TypeAdapter<T>) new TypeAdapter<SignEncryptRequest>() {
           @Override
           public void write(JsonWriter out, SignEncryptRequest value) throws IOException {
             // Writing performs no validation, so a request with a missing required field still
             // serializes.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public SignEncryptRequest read(JsonReader in) throws IOException {
             // The whole value is parsed into a tree first, so validation sees every key before
             // binding. Binding then runs on the same tree, so the input is read only once.
             JsonElement jsonElement = elementAdapter.read(in);
             SignEncryptRequest.validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of SignEncryptRequest given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of SignEncryptRequest
  */
  public static SignEncryptRequest fromJson(String jsonString) throws IOException {
    // Behaviour depends on how GsonProvider's Gson is configured; Gson returns null for a null
    // string.
    return GsonProvider.gson().fromJson(jsonString, SignEncryptRequest.class);
  }

 /**
  * Convert an instance of SignEncryptRequest to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    return GsonProvider.gson().toJson(this);
  }

  /**
   * Serialization format: COMPACT or JSON
   */
  @JsonAdapter(SerializationEnum.Adapter.class)
  public enum SerializationEnum {
    /**
     * Each constant's wire value equals its name; the value, not the name, is what gets read and
     * written.
     */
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
     * Matching is exact and case-sensitive, so "compact" or any unknown string returns null rather
     * than throwing.
     */
    public static SerializationEnum fromValue(String value) {
      for (SerializationEnum b : SerializationEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      return null;
    }

    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // getAsString turns a primitive into text, e.g. the number 1 becomes "1".
      String value = jsonElement.getAsString();
      SerializationEnum.fromValue(value);
    }

    public static class Adapter extends TypeAdapter<SerializationEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final SerializationEnum enumeration) throws IOException {
        // Writes the wire string from getValue, e.g. JSON becomes "JSON".
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public SerializationEnum read(final JsonReader jsonReader) throws IOException {
        // nextString accepts a JSON string or number token; an unrecognised value binds the field
        // to null through fromValue.
        String value = jsonReader.nextString();
        return SerializationEnum.fromValue(value);
      }
    }

    
  }

}
