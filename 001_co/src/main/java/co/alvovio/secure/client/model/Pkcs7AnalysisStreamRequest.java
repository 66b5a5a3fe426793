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
import java.util.Set;

import unnamed.GsonProvider;

/**
 * Contains additional flags for modifying the analysis process
 */
public class Pkcs7AnalysisStreamRequest {
  /**
   * Each SERIALIZED_NAME constant must also be listed in openapiFields below. validateJsonElement
   * rejects a key missing from that set even when the field exists.
   */
  public static final String SERIALIZED_NAME_DECRYPTION_KID = "decryptionKid";
  @SerializedName(SERIALIZED_NAME_DECRYPTION_KID)
  @Nullable
  private String decryptionKid;
/**
 * Gson keeps this false default when the key is absent, because the class has a no-argument
 * constructor for it to call. An explicit JSON null still sets the field to null.
 */
public static final String SERIALIZED_NAME_VALIDATE_CERTIFICATES = "validateCertificates";
  @SerializedName(SERIALIZED_NAME_VALIDATE_CERTIFICATES)
  @Nullable
  private Boolean validateCertificates = false;

  public static final String SERIALIZED_NAME_VALIDATE_TIMESTAMP = "validateTimestamp";
  @SerializedName(SERIALIZED_NAME_VALIDATE_TIMESTAMP)
  @Nullable
  private Boolean validateTimestamp = false;


  /**
   * Fluent setter that returns this so calls can be chained. Passing null clears the value.
   */
  public Pkcs7AnalysisStreamRequest decryptionKid(@Nullable String decryptionKid) {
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


  public Pkcs7AnalysisStreamRequest validateCertificates(@Nullable Boolean validateCertificates) {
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


  public Pkcs7AnalysisStreamRequest validateTimestamp(@Nullable Boolean validateTimestamp) {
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


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // base instance, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Pkcs7AnalysisStreamRequest pkcs7AnalysisStreamRequest = (Pkcs7AnalysisStreamRequest) o;
    return Objects.equals(this.decryptionKid, pkcs7AnalysisStreamRequest.decryptionKid) &&
        Objects.equals(this.validateCertificates, pkcs7AnalysisStreamRequest.validateCertificates) &&
        Objects.equals(this.validateTimestamp, pkcs7AnalysisStreamRequest.validateTimestamp);
  }

  @Override
  public int hashCode() {
    // This must hash the same three fields that equals compares, or equal objects could fall into
    // different hash buckets.
    return Objects.hash(decryptionKid, validateCertificates, validateTimestamp);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class Pkcs7AnalysisStreamRequest {\n");
    sb.append("    decryptionKid: ").append(toIndentedString(decryptionKid)).append("\n");
    sb.append("    validateCertificates: ").append(toIndentedString(validateCertificates)).append("\n");
    sb.append("    validateTimestamp: ").append(toIndentedString(validateTimestamp)).append("\n");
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
    // Indents continuation lines of nested values so they sit under their label, so "a\nb" becomes
    // "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * validateJsonElement reads these public, mutable sets on every call, so they act as the schema.
   * If a field is added to the class but its key is not added here, every JSON carrying that key
   * fails to parse.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("decryptionKid");
    openapiFields.add("validateCertificates");
    openapiFields.add("validateTimestamp");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to Pkcs7AnalysisStreamRequest
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        if (!Pkcs7AnalysisStreamRequest.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in Pkcs7AnalysisStreamRequest is not found in the empty JSON string", Pkcs7AnalysisStreamRequest.openapiRequiredFields.toString()));
        }
      }

      // Any key outside openapiFields rejects the whole object, so a payload with an extra key
      // fails instead of being ignored.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        if (!Pkcs7AnalysisStreamRequest.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `Pkcs7AnalysisStreamRequest` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // A JSON primitive includes numbers and booleans, so "decryptionKid": 5 passes this check
      // and only objects and arrays are rejected. The two Boolean flags are not checked here and
      // are left to the delegate adapter.
      if ((jsonObj.get("decryptionKid") != null && !jsonObj.get("decryptionKid").isJsonNull()) && !jsonObj.get("decryptionKid").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `decryptionKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("decryptionKid").toString()));
      }
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson that this factory does not handle the type, so Gson moves on to
       // the next factory.
       if (!Pkcs7AnalysisStreamRequest.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'Pkcs7AnalysisStreamRequest' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory. Calling gson.getAdapter here would return this
       // same adapter and recurse without end.
       final TypeAdapter<Pkcs7AnalysisStreamRequest> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(Pkcs7AnalysisStreamRequest.class));

       // Because of the nullSafe wrapping, a JSON null reads as a Java null without validation,
       // and a null value writes JSON null.
       return (TypeAdapter<T>) new TypeAdapter<Pkcs7AnalysisStreamRequest>() {
           @Override
           public void write(JsonWriter out, Pkcs7AnalysisStreamRequest value) throws IOException {
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public Pkcs7AnalysisStreamRequest read(JsonReader in) throws IOException {
             // Reading into a tree first lets validation see every key before any field is bound.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of Pkcs7AnalysisStreamRequest given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of Pkcs7AnalysisStreamRequest
  * @throws IllegalArgumentException if the JSON string is invalid with respect to Pkcs7AnalysisStreamRequest
  */
  public static Pkcs7AnalysisStreamRequest fromJson(String jsonString) throws IOException {
    // Gson returns null for a null or empty string instead of throwing.
    return GsonProvider.getGson().fromJson(jsonString, Pkcs7AnalysisStreamRequest.class);
  }

 /**
  * Convert an instance of Pkcs7AnalysisStreamRequest to JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    return GsonProvider.getGson().toJson(this);
  }
}
