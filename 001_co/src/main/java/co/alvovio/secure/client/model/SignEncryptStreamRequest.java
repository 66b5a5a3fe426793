/*
 * Carries the parameters for a streaming request. It has two required key strings, signKid and
 * encryptKid, an optional validityDays count, and an optional flavor chosen from the three
 * FlavorEnum constants. Callers build it with chainable methods or setters and convert it to and
 * from JSON through the shared Gson in GsonProvider. When reading goes through
 * CustomTypeAdapterFactory, the JSON is parsed to a tree and checked by validateJsonElement, first
 * against the static key sets and then, for flavor, against the enum values, before Gson's
 * delegate adapter binds it. FlavorEnum has its own adapter, so a flavor travels in JSON as its
 * bare string value.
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
 * SignEncryptStreamRequest
 */
public class SignEncryptStreamRequest {
  public static final String SERIALIZED_NAME_SIGN_KID = "signKid";
  @SerializedName(SERIALIZED_NAME_SIGN_KID)
  @Nonnull
  private String signKid;

  public static final String SERIALIZED_NAME_ENCRYPT_KID = "encryptKid";
  @SerializedName(SERIALIZED_NAME_ENCRYPT_KID)
  @Nonnull
  private String encryptKid;

  public static final String SERIALIZED_NAME_VALIDITY_DAYS = "validityDays";
  /**
   * validityDays has no range check in this class, so zero or negative values pass validation
   * unchanged.
   */
  @SerializedName(SERIALIZED_NAME_VALIDITY_DAYS)
  @Nullable
  private Long validityDays;

  /**
   * Flavor of the input byte stream: SYMMETRIC, ASYMMETRIC or COMPOSITE.
   */
  @JsonAdapter(FlavorEnum.Adapter.class)
  public enum FlavorEnum {
    /**
     * Each constant's stored value string matches its name, and fromValue matches against that
     * stored string, not against name().
     */
    SYMMETRIC("SYMMETRIC"),
    
    ASYMMETRIC("ASYMMETRIC"),
    
    COMPOSITE("COMPOSITE");

    private String value;

    FlavorEnum(String value) {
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
     * Case-sensitive linear search over the three constants. "ASYMMETRIC" returns ASYMMETRIC,
     * while "asymmetric" or null match nothing and throw IllegalArgumentException.
     */
    public static FlavorEnum fromValue(String str) {
      for (FlavorEnum b : FlavorEnum.values()) {
        if (b.value.equals(str)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + str + "'");
    }

    /**
     * Used only for validation: the lookup result is discarded, and the effect is the exception
     * fromValue throws for an unknown string.
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      String result = jsonElement.getAsString();
      FlavorEnum.fromValue(result);
    }

    public static class Adapter extends TypeAdapter<FlavorEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final FlavorEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public FlavorEnum read(final JsonReader jsonReader) throws IOException {
        String value =  jsonReader.nextString();
        return FlavorEnum.fromValue(value);
      }
    }
  }

  public static final String SERIALIZED_NAME_FLAVOR = "flavor";
  @SerializedName(SERIALIZED_NAME_FLAVOR)
  @Nullable
  private FlavorEnum flavor;

  /**
   * Every field starts as null, including both required key strings.
   */
  public SignEncryptStreamRequest() {
  }

  /**
   * Returns this for chaining, e.g. new
   * SignEncryptStreamRequest().signKid("s").encryptKid("e").flavor(FlavorEnum.SYMMETRIC); the
   * other fluent methods in this class follow the same pattern.
   */
  public SignEncryptStreamRequest signKid(@Nonnull String signKid) {

    this.signKid = signKid;
    return this;
  }

   /**
   * Get signKid
   * @return signKid
  **/
  @Nonnull
  public String getSignKid() {
    return signKid;
  }


  public void setSignKid(@Nonnull String signKid) {
    this.signKid = signKid;
  }


  public SignEncryptStreamRequest encryptKid(@Nonnull String encryptKid) {

    this.encryptKid = encryptKid;
    return this;
  }

   /**
   * Get encryptKid
   * @return encryptKid
  **/
  @Nonnull
  public String getEncryptKid() {
    return encryptKid;
  }


  public void setEncryptKid(@Nonnull String encryptKid) {
    this.encryptKid = encryptKid;
  }


  public SignEncryptStreamRequest validityDays(@Nullable Long validityDays) {

    this.validityDays = validityDays;
    return this;
  }

   /**
   * how many days should the encrypted data be valid 
   * @return validityDays
  **/
  @Nullable
  public Long getValidityDays() {
    return validityDays;
  }


  public void setValidityDays(@Nullable Long validityDays) {
    this.validityDays = validityDays;
  }


  public SignEncryptStreamRequest flavor(@Nullable FlavorEnum flavor) {

    this.flavor = flavor;
    return this;
  }

   /**
   * Get flavor
   * @return flavor
  **/
  @Nullable
  public FlavorEnum getFlavor() {
    return flavor;
  }


  public void setFlavor(@Nullable FlavorEnum flavor) {
    this.flavor = flavor;
  }


  /**
   * Equal only for the same runtime class with all four fields matching by Objects.equals; the
   * enum field compares by constant identity.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SignEncryptStreamRequest signEncryptStreamRequest = (SignEncryptStreamRequest) o;
    return Objects.equals(this.signKid, signEncryptStreamRequest.signKid) &&
        Objects.equals(this.encryptKid, signEncryptStreamRequest.encryptKid) &&
        Objects.equals(this.validityDays, signEncryptStreamRequest.validityDays) &&
        Objects.equals(this.flavor, signEncryptStreamRequest.flavor);
  }

  /**
   * Hashes the same four fields that equals compares, keeping the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash(signKid, encryptKid, validityDays, flavor);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SignEncryptStreamRequest {\n");
    sb.append("    signKid: ").append(toIndentedString(signKid)).append("\n");
    sb.append("    encryptKid: ").append(toIndentedString(encryptKid)).append("\n");
    sb.append("    validityDays: ").append(toIndentedString(validityDays)).append("\n");
    sb.append("    flavor: ").append(toIndentedString(flavor)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text null. Multi-line values have every line after the first
    // indented by four spaces.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Accepted and required JSON keys for validateJsonElement. Both validityDays and flavor are
   * accepted but optional.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("signKid");
    openapiFields.add("encryptKid");
    openapiFields.add("validityDays");
    openapiFields.add("flavor");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    openapiRequiredFields.add("signKid");
    openapiRequiredFields.add("encryptKid");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to SignEncryptStreamRequest
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // A missing JSON value is rejected because signKid and encryptKid are required.
      if (jsonElement == null) {
        if (!SignEncryptStreamRequest.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in SignEncryptStreamRequest is not found in the empty JSON string", SignEncryptStreamRequest.openapiRequiredFields.toString()));
        }
      }

      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Rejects any key not in openapiFields, e.g. "ttl" throws even if all other keys are
        // valid.
        if (!SignEncryptStreamRequest.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `SignEncryptStreamRequest` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : SignEncryptStreamRequest.openapiRequiredFields) {
        // Only a missing key fails here; an explicit JSON null passes this loop and is caught by
        // the primitive checks below.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Both required keys are known to be present, so get cannot return null here. An explicit
      // null arrives as JsonNull, which is not a primitive, so {"signKid": null, ...} is rejected
      // at this step.
      if (!jsonObj.get("signKid").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `signKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("signKid").toString()));
      }
      if (!jsonObj.get("encryptKid").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `encryptKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("encryptKid").toString()));
      }
      // flavor is checked twice: for shape here and for value below. For example, "flavor":
      // ["SYMMETRIC"] fails this check, while "flavor": "OTHER" passes it and then fails in
      // fromValue.
      if ((jsonObj.get("flavor") != null && !jsonObj.get("flavor").isJsonNull()) && !jsonObj.get("flavor").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `flavor` to be a primitive type in the JSON string but got `%s`", jsonObj.get("flavor").toString()));
      }
      // validate the optional field `flavor`
      if (jsonObj.get("flavor") != null && !jsonObj.get("flavor").isJsonNull()) {
        FlavorEnum.validateJsonElement(jsonObj.get("flavor"));
      }
  }

  /**
   * Parses with the shared Gson; validation applies only if that Gson uses
   * CustomTypeAdapterFactory.
   */
  public static SignEncryptStreamRequest fromJson(String jsonString) throws IOException {
    return GsonProvider.getGson().fromJson(jsonString, SignEncryptStreamRequest.class);
  }

  public String toJson() {
    return GsonProvider.getGson().toJson(this);
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returns null for unrelated types so that Gson moves on to its other factories.
       if (!SignEncryptStreamRequest.class.isAssignableFrom(type.getRawType())) {
         return null;
       }

       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // The delegate adapter skips this factory, which keeps read and write from recursing into
       // themselves.
       final TypeAdapter<SignEncryptStreamRequest> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(SignEncryptStreamRequest.class));

       // nullSafe handles JSON null in both directions before read or write is called.
       return (TypeAdapter<T>) new TypeAdapter<SignEncryptStreamRequest>() {
           @Override
           public void write(JsonWriter out, SignEncryptStreamRequest value) throws IOException {
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public SignEncryptStreamRequest read(JsonReader in) throws IOException {
             // Parses to a tree and validates it before binding, so unknown keys, missing required
             // keys and bad flavor strings throw before an object is built.
             JsonElement jsonElement = elementAdapter.read(in);
             co.alvovio.secure.client.model.SignEncryptStreamRequest.validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

}
