/*
 * Holds the JSON body for re-signing a detached JWS stream: two required strings (oldJws, newKid),
 * an optional sourceKidOverride string and an optional validityDays number. Values are set through
 * chaining methods or plain setters. toJson and fromJson go through the shared Gson from
 * GsonProvider. When CustomTypeAdapterFactory is registered with a Gson instance, reading first
 * runs validateJsonElement against the static key sets built in the static block. That check
 * rejects unknown keys, missing required keys and non-primitive string fields before the
 * reflective delegate builds the object.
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

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import unnamed.GsonProvider;

/**
 * Request body for re-signing a detached JWS stream
 */
public class ResignDetachedJwsStreamRequest {
  public static final String SERIALIZED_NAME_OLD_JWS = "oldJws";

  /**
   * Required by validateJsonElement when reading, but the setters themselves accept null without
   * complaint.
   */
  @SerializedName(SERIALIZED_NAME_OLD_JWS)
  @jakarta.annotation.Nonnull
  private String oldJws;
  public static final String SERIALIZED_NAME_NEW_KID = "newKid";

  @SerializedName(SERIALIZED_NAME_NEW_KID)
  @jakarta.annotation.Nonnull
  private String newKid;
  public static final String SERIALIZED_NAME_SOURCE_KID_OVERRIDE = "sourceKidOverride";

  /**
   * Optional: validation accepts a missing key or JSON null, and otherwise only demands a
   * primitive value.
   */
  @SerializedName(SERIALIZED_NAME_SOURCE_KID_OVERRIDE)
  @jakarta.annotation.Nullable
  private String sourceKidOverride;
  public static final String SERIALIZED_NAME_VALIDITY_DAYS = "validityDays";

  /**
   * Boxed Long, so an absent value stays null instead of becoming zero.
   */
  @SerializedName(SERIALIZED_NAME_VALIDITY_DAYS)
  @jakarta.annotation.Nullable
  private Long validityDays;

  /**
   * Creates an empty instance to perform reflection
   */
  public ResignDetachedJwsStreamRequest() {}

  /**
   * Returns this so calls chain, e.g. new ResignDetachedJwsStreamRequest().oldJws(a).newKid(b).
   */
  public ResignDetachedJwsStreamRequest oldJws(@jakarta.annotation.Nonnull String oldJws) {
    this.oldJws = oldJws;
    return this;
  }

  /**
   * the detached JWS stream to re-sign
   * @return oldJws
   */
  @jakarta.annotation.Nonnull
  public String getOldJws() {
    return oldJws;
  }

  public void setOldJws(@jakarta.annotation.Nonnull String oldJws) {
    this.oldJws = oldJws;
  }


  public ResignDetachedJwsStreamRequest newKid(@jakarta.annotation.Nonnull String newKid) {
    this.newKid = newKid;
    return this;
  }

  /**
   * the new KID for the key used to re-sign the JWS stream
   * @return newKid
   */
  @jakarta.annotation.Nonnull
  public String getNewKid() {
    return newKid;
  }

  public void setNewKid(@jakarta.annotation.Nonnull String newKid) {
    this.newKid = newKid;
  }


  public ResignDetachedJwsStreamRequest sourceKidOverride(@jakarta.annotation.Nullable String sourceKidOverride) {
    this.sourceKidOverride = sourceKidOverride;
    return this;
  }

  /**
   * the source KID which was used to sign the original JWS stream
   * @return sourceKidOverride
   */
  @jakarta.annotation.Nullable
  public String getSourceKidOverride() {
    return sourceKidOverride;
  }

  public void setSourceKidOverride(@jakarta.annotation.Nullable String sourceKidOverride) {
    this.sourceKidOverride = sourceKidOverride;
  }


  public ResignDetachedJwsStreamRequest validityDays(@jakarta.annotation.Nullable Long validityDays) {
    this.validityDays = validityDays;
    return this;
  }

  /**
   * the number of days the JWS stream should be valid
   * @return validityDays
   */
  @jakarta.annotation.Nullable
  public Long getValidityDays() {
    return validityDays;
  }

  public void setValidityDays(@jakarta.annotation.Nullable Long validityDays) {
    this.validityDays = validityDays;
  }

  /**
   * Value equality over all four fields; the getClass comparison means an instance of a subclass
   * never equals an instance of this class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ResignDetachedJwsStreamRequest resignDetachedJwsStreamRequest = (ResignDetachedJwsStreamRequest) o;
    return Objects.equals(this.oldJws, resignDetachedJwsStreamRequest.oldJws) &&
        Objects.equals(this.newKid, resignDetachedJwsStreamRequest.newKid) &&
        Objects.equals(this.sourceKidOverride, resignDetachedJwsStreamRequest.sourceKidOverride) &&
        Objects.equals(this.validityDays, resignDetachedJwsStreamRequest.validityDays);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal objects give equal hash codes.
    return Objects.hash(oldJws, newKid, sourceKidOverride, validityDays);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ResignDetachedJwsStreamRequest {\n");
    sb.append("    oldJws: ").append(toIndentedString(oldJws)).append("\n");
    sb.append("    newKid: ").append(toIndentedString(newKid)).append("\n");
    sb.append("    sourceKidOverride: ").append(toIndentedString(sourceKidOverride)).append("\n");
    sb.append("    validityDays: ").append(toIndentedString(validityDays)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text "null"; any other value has each newline followed by four
    // spaces, e.g. "a\nb" becomes "a\n    b".
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Public, mutable and static: any change to these sets changes what validateJsonElement accepts
   * for every caller.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // Every key allowed in incoming JSON; any other key makes validation throw.
    openapiFields.add("oldJws");
    openapiFields.add("newKid");
    openapiFields.add("sourceKidOverride");
    openapiFields.add("validityDays");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // Keys that must appear; a key present with a JSON null value passes this presence test.
    openapiRequiredFields.add("oldJws");
    openapiRequiredFields.add("newKid");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to ResignDetachedJwsStreamRequest
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Because the required set is not empty, a null element always throws here before it is
      // dereferenced below.
      if (jsonElement == null) {
        if (!ResignDetachedJwsStreamRequest.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in ResignDetachedJwsStreamRequest is not found in the empty JSON string", ResignDetachedJwsStreamRequest.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws IllegalStateException when the element is not a JSON object, e.g.
      // an array.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Unknown keys are checked before required ones, so {"oldJws":"x","extra":1} fails on
        // extra, not on the missing newKid.
        if (!ResignDetachedJwsStreamRequest.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `ResignDetachedJwsStreamRequest` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : ResignDetachedJwsStreamRequest.openapiRequiredFields) {
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // A JSON null passes the presence check above but fails here, since JsonNull is not a
      // primitive; numbers and booleans pass as primitives.
      if (!jsonObj.get("oldJws").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `oldJws` to be a primitive type in the JSON string but got `%s`", jsonObj.get("oldJws").toString()));
      }
      if (!jsonObj.get("newKid").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `newKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("newKid").toString()));
      }
      // Checked only when the key is present and not JSON null.
      if ((jsonObj.get("sourceKidOverride") != null && !jsonObj.get("sourceKidOverride").isJsonNull()) && !jsonObj.get("sourceKidOverride").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `sourceKidOverride` to be a primitive type in the JSON string but got `%s`", jsonObj.get("sourceKidOverride").toString()));
      }
  }

  /**
   * Whether validation runs depends on the Gson from GsonProvider having CustomTypeAdapterFactory
   * registered.
   */
  public static ResignDetachedJwsStreamRequest fromJson(String jsonString) throws IOException {
    return GsonProvider.gson().fromJson(jsonString, ResignDetachedJwsStreamRequest.class);
  }

  public String toJson() {
    return GsonProvider.gson().toJson(this);
  }

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
      @SuppressWarnings("unchecked")
      @Override
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
         // Returning null for other types lets Gson ask its remaining factories.
         if (!ResignDetachedJwsStreamRequest.class.isAssignableFrom(type.getRawType())) {
             return null;
         }
         // getDelegateAdapter skips this factory, so thisAdapter is Gson's next adapter for the
         // class, and calling it cannot loop back here.
         final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
         final TypeAdapter<ResignDetachedJwsStreamRequest> thisAdapter
                         = gson.getDelegateAdapter(this, TypeToken.get(ResignDetachedJwsStreamRequest.class));

         // nullSafe reads JSON null as a null object and writes a null object as JSON null, so
         // neither reaches the code below.
         return (TypeAdapter<T>) new TypeAdapter<ResignDetachedJwsStreamRequest>() {
             @Override
             public void write(JsonWriter out, ResignDetachedJwsStreamRequest value) throws IOException {
                // Output is not validated; the object is turned into a tree and written as is.
                JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
                elementAdapter.write(out, obj);
             }

             @Override
             public ResignDetachedJwsStreamRequest read(JsonReader in) throws IOException {
               // The whole element is read into a tree first, so every key can be checked before
               // any field is bound.
               JsonElement jsonElement = elementAdapter.read(in);
               validateJsonElement(jsonElement);
               return thisAdapter.fromJsonTree(jsonElement);
             }

         }.nullSafe();
      }
    }
}
