/*
 * Holds the JSON body for re-signing a JWS given as a GeneralJsonJws. The new key id and the
 * source key id are both required, and an optional serialization choice is either COMPACT or JSON.
 * Reading through CustomTypeAdapterFactory parses a JSON tree first, then runs
 * validateJsonElement. That check tests key names against the static sets, hands the jwsToken
 * subtree to GeneralJsonJws.validateJsonElement, and type-checks the string and enum fields. Only
 * then does Gson's reflective delegate bind the values. The nested SerializationEnum carries its
 * own Gson adapter, which maps each constant to its wire string.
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

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import unnamed.GsonProvider;

/**
 * Request to resign a JWS (JSON WEB SIGNATURE)
 */
public class ResignJwsRequest {
  public static final String SERIALIZED_NAME_JWS_TOKEN = "jwsToken";

  @SerializedName(SERIALIZED_NAME_JWS_TOKEN)
  @jakarta.annotation.Nonnull
  private GeneralJsonJws jwsToken;
  public static final String SERIALIZED_NAME_NEW_KID = "newKid";

  @SerializedName(SERIALIZED_NAME_NEW_KID)
  @jakarta.annotation.Nonnull
  private String newKid;
  public static final String SERIALIZED_NAME_SOURCE_KID_OVERRIDE = "sourceKidOverride";

  /**
   * Unlike the detached-stream request, this source key id is required and must be a primitive
   * when read.
   */
  @SerializedName(SERIALIZED_NAME_SOURCE_KID_OVERRIDE)
  @jakarta.annotation.Nonnull
  private String sourceKidOverride;
  public static final String SERIALIZED_NAME_SERIALIZATION = "serialization";

  /**
   * Optional; when present and not JSON null, it is passed to
   * SerializationEnum.validateJsonElement during reading.
   */
  @SerializedName(SERIALIZED_NAME_SERIALIZATION)
  @jakarta.annotation.Nullable
  private SerializationEnum serialization;

  /**
   * Creates an empty instance to perform reflection
   */
  public ResignJwsRequest() {}

  /**
   * Returns this so calls chain, e.g. new
   * ResignJwsRequest().jwsToken(t).newKid(k).sourceKidOverride(s).
   */
  public ResignJwsRequest jwsToken(@jakarta.annotation.Nonnull GeneralJsonJws jwsToken) {
    this.jwsToken = jwsToken;
    return this;
  }

  /**
   * GeneralJsonJws (JSON WEB SIGNATURE)
   * @return jwsToken
   */
  @jakarta.annotation.Nonnull
  public GeneralJsonJws getJwsToken() {
    return jwsToken;
  }

  public void setJwsToken(@jakarta.annotation.Nonnull GeneralJsonJws jwsToken) {
    this.jwsToken = jwsToken;
  }


  public ResignJwsRequest newKid(@jakarta.annotation.Nonnull String newKid) {
    this.newKid = newKid;
    return this;
  }

  /**
   * the new KID for the key used to re-sign the JWS
   * @return newKid
   */
  @jakarta.annotation.Nonnull
  public String getNewKid() {
    return newKid;
  }

  public void setNewKid(@jakarta.annotation.Nonnull String newKid) {
    this.newKid = newKid;
  }


  public ResignJwsRequest sourceKidOverride(@jakarta.annotation.Nonnull String sourceKidOverride) {
    this.sourceKidOverride = sourceKidOverride;
    return this;
  }

  /**
   * the source KID which was used to sign the original JWS
   * @return sourceKidOverride
   */
  @jakarta.annotation.Nonnull
  public String getSourceKidOverride() {
    return sourceKidOverride;
  }

  public void setSourceKidOverride(@jakarta.annotation.Nonnull String sourceKidOverride) {
    this.sourceKidOverride = sourceKidOverride;
  }


  public ResignJwsRequest serialization(@jakarta.annotation.Nullable SerializationEnum serialization) {
    this.serialization = serialization;
    return this;
  }

  /**
   * The serialization format for the JWS token. This field indicates whether the JWS is serialized in JSON format or compact representation.
   * @return serialization
   */
  @jakarta.annotation.Nullable
  public SerializationEnum getSerialization() {
    return serialization;
  }

  public void setSerialization(@jakarta.annotation.Nullable SerializationEnum serialization) {
    this.serialization = serialization;
  }

  @Override
  public boolean equals(Object o) {
    // Value equality over all four fields; jwsToken is compared through GeneralJsonJws's own
    // equals.
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ResignJwsRequest resignJwsRequest = (ResignJwsRequest) o;
    return Objects.equals(this.jwsToken, resignJwsRequest.jwsToken) &&
        Objects.equals(this.newKid, resignJwsRequest.newKid) &&
        Objects.equals(this.sourceKidOverride, resignJwsRequest.sourceKidOverride) &&
        Objects.equals(this.serialization, resignJwsRequest.serialization);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal objects give equal hash codes.
    return Objects.hash(jwsToken, newKid, sourceKidOverride, serialization);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ResignJwsRequest {\n");
    // A multi-line jwsToken text is re-indented by toIndentedString so that it nests under this
    // block.
    sb.append("    jwsToken: ").append(toIndentedString(jwsToken)).append("\n");
    sb.append("    newKid: ").append(toIndentedString(newKid)).append("\n");
    sb.append("    sourceKidOverride: ").append(toIndentedString(sourceKidOverride)).append("\n");
    sb.append("    serialization: ").append(toIndentedString(serialization)).append("\n");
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
    openapiFields.add("jwsToken");
    openapiFields.add("newKid");
    openapiFields.add("sourceKidOverride");
    openapiFields.add("serialization");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // All three must appear as keys; a key present with a JSON null value passes this presence
    // test.
    openapiRequiredFields.add("jwsToken");
    openapiRequiredFields.add("newKid");
    openapiRequiredFields.add("sourceKidOverride");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to ResignJwsRequest
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Because the required set is not empty, a null element always throws here before it is
      // dereferenced below.
      if (jsonElement == null) {
        if (!ResignJwsRequest.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in ResignJwsRequest is not found in the empty JSON string", ResignJwsRequest.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws IllegalStateException when the element is not a JSON object, e.g.
      // an array.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Unknown keys are checked before required ones, so an extra key is reported even when a
        // required key is also missing.
        if (!ResignJwsRequest.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `ResignJwsRequest` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : ResignJwsRequest.openapiRequiredFields) {
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        // The jwsToken subtree is validated next by GeneralJsonJws's own rules, before the string
        // fields are checked.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // validate the required field `jwsToken`
      GeneralJsonJws.validateJsonElement(jsonObj.get("jwsToken"));
      // A JSON null passes the presence check but fails here, since JsonNull is not a primitive.
      if (!jsonObj.get("newKid").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `newKid` to be a primitive type in the JSON string but got `%s`", jsonObj.get("newKid").toString()));
      }
      if (!jsonObj.get("sourceKidOverride").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `sourceKidOverride` to be a primitive type in the JSON string but got `%s`", jsonObj.get("sourceKidOverride").toString()));
      }
      // Checked only when the key is present and not JSON null; an array or object here throws.
      if ((jsonObj.get("serialization") != null && !jsonObj.get("serialization").isJsonNull()) && !jsonObj.get("serialization").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `serialization` to be a primitive type in the JSON string but got `%s`", jsonObj.get("serialization").toString()));
      }
      // validate the optional field `serialization`
      if (jsonObj.get("serialization") != null && !jsonObj.get("serialization").isJsonNull()) {
        // getAsString reads the primitive's text and fromValue looks it up; no exception is raised
        // here for unmatched text.
        SerializationEnum.validateJsonElement(jsonObj.get("serialization"));
      }
  }

  public static ResignJwsRequest fromJson(String jsonString) throws IOException {
    return GsonProvider.gson().fromJson(jsonString, ResignJwsRequest.class);
  }

  public String toJson() {
    return GsonProvider.gson().toJson(this);
  }

      /**
   * The serialization format for the JWS token. This field indicates whether the JWS is serialized in JSON format or compact representation.
   */
  @JsonAdapter(SerializationEnum.Adapter.class)
  public enum SerializationEnum {
    /**
     * The wire string is compared case-sensitively by fromValue, so "compact" does not match.
     */
    COMPACT("COMPACT"),
    
    JSON("JSON");

    private String value;

    /**
     * Each constant stores its wire string, which getValue, toString and the adapter all return.
     */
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
     * Linear scan over the constants; no match returns null, e.g. fromValue("compact") is null.
     */
    public static SerializationEnum fromValue(String value) {
      for (SerializationEnum b : SerializationEnum.values()) {
        // value is the argument of equals, so a null argument finds no match and returns null
        // without throwing.
        if (b.value.equals(value)) {
          return b;
        }
      }
      return null;
    }

    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      String value = jsonElement.getAsString();
      SerializationEnum.fromValue(value);
    }

    public static class Adapter extends TypeAdapter<SerializationEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final SerializationEnum enumeration) throws IOException {
        // Writes the stored wire string, e.g. JSON is written as "JSON".
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public SerializationEnum read(final JsonReader jsonReader) throws IOException {
        // An unmatched string reads as null instead of failing, because fromValue returns null.
        String value =  jsonReader.nextString();
        return SerializationEnum.fromValue(value);
      }
    }
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null for other types lets Gson ask its remaining factories.
       if (!ResignJwsRequest.class.isAssignableFrom(type.getRawType())) {
           return null;
       }
       // getDelegateAdapter skips this factory, so thisAdapter is Gson's next adapter for the
       // class, and calling it cannot loop back here.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       final TypeAdapter<ResignJwsRequest> thisAdapter
                       = gson.getDelegateAdapter(this, TypeToken.get(ResignJwsRequest.class));

       // nullSafe reads JSON null as a null object and writes a null object as JSON null, so
       // neither reaches the code below.
       return (TypeAdapter<T>) new TypeAdapter<ResignJwsRequest>() {
           @Override
           public void write(JsonWriter out, ResignJwsRequest value) throws IOException {
              // Output is not validated; the object is turned into a tree and written as is.
              JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
              elementAdapter.write(out, obj);
           }

           @Override
           public ResignJwsRequest read(JsonReader in) throws IOException {
             // The whole element is read into a tree first, so keys and nested structure can be
             // checked before any field is bound.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }
}
