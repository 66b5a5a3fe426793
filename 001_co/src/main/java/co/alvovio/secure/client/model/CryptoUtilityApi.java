/*
 * Holds a three-field record, with kty and alg required and publicKey optional, and converts it to
 * and from JSON through the shared Gson instance from GsonProvider. It follows the same pattern as
 * CryptoPolicyInfo: fluent setters, getters and setters, a static block filling the known and
 * required key sets, and a type adapter factory that parses input to a tree, validates it and then
 * binds it. Unlike CryptoPolicyInfo, validation here also requires both mandatory keys to be
 * present, and it checks their shape without a null guard.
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import unnamed.GsonProvider;

public class CryptoUtilityApi {
  public static final String SERIALIZED_NAME_KTY = "kty";

  @SerializedName(SERIALIZED_NAME_KTY)
  @Nonnull
  private String kty;

  public static final String SERIALIZED_NAME_ALG = "alg";

  @SerializedName(SERIALIZED_NAME_ALG)
  @Nonnull
  private String alg;

  public static final String SERIALIZED_NAME_PUBLIC_KEY = "publicKey";

  @SerializedName(SERIALIZED_NAME_PUBLIC_KEY)
  @Nullable
  private String publicKey;

  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  /**
   * Fluent form of setKty, returning this so kty, alg and publicKey can be set in one chain.
   */
  public CryptoUtilityApi kty(@Nonnull String kty) {
    this.kty = kty;
    return this;
  }

  @Nonnull
  public String getKty() {
    return kty;
  }

  public void setKty(@Nonnull String kty) {
    this.kty = kty;
  }

  public CryptoUtilityApi alg(@Nonnull String alg) {
    this.alg = alg;
    return this;
  }

  @Nonnull
  public String getAlg() {
    return alg;
  }

  public void setAlg(@Nonnull String alg) {
    this.alg = alg;
  }

  public CryptoUtilityApi publicKey(@Nullable String publicKey) {
    this.publicKey = publicKey;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(@Nullable String publicKey) {
    this.publicKey = publicKey;
  }

  /**
   * Return true if this CryptoUtilityApi object is equal to o.
   *
   * @param o Object to be compared
   * @return boolean True if this object equals o
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass comparison means a subclass instance never equals a plain CryptoUtilityApi.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CryptoUtilityApi createApplication = (CryptoUtilityApi) o;
    return Objects.equals(this.kty, createApplication.kty)
        && Objects.equals(this.alg, createApplication.alg)
        && Objects.equals(this.publicKey, createApplication.publicKey);
  }

  @Override
  public int hashCode() {
    // Same three fields as equals, keeping hash codes consistent with equality.
    return Objects.hash(kty, alg, publicKey);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CryptoUtilityApi {\n");
    sb.append("    kty: ").append(toIndentedString(kty)).append("\n");
    sb.append("    alg: ").append(toIndentedString(alg)).append("\n");
    sb.append("    publicKey: ").append(toIndentedString(publicKey)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("kty");
    openapiFields.add("alg");
    openapiFields.add("publicKey");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // Both keys must appear in any JSON read through the adapter. This set drives the null check
    // and the presence loop in validateJsonElement.
    openapiRequiredFields.add("kty");
    openapiRequiredFields.add("alg");
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to CryptoUtilityApi
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Because the required set is not empty, a direct call with null always throws here, and the
    // message names the required keys.
    if (jsonElement == null) {
      if (!CryptoUtilityApi.openapiRequiredFields.isEmpty()) {
        // parsed json null and required fields present
        throw new IllegalArgumentException(
            String.format(
                Locale.ROOT,
                "The required field(s) %s in CryptoUtilityApi is not found in the empty JSON"
                    + " string",
                CryptoUtilityApi.openapiRequiredFields.toString()));
      }
    }

    // check to see if the JSON string contains additional fields
    for (Map.Entry<String, JsonElement> entry : jsonElement.getAsJsonObject().entrySet()) {
      // Any key other than kty, alg or publicKey is rejected, with the full JSON in the message.
      if (!CryptoUtilityApi.openapiFields.contains(entry.getKey())) {
        throw new IllegalArgumentException(
            String.format(
                Locale.ROOT,
                "The field `%s` in the JSON string is not defined in the `CryptoUtilityApi`"
                    + " properties. JSON: %s",
                entry.getKey(),
                jsonElement.toString()));
      }
    }

    // check to make sure all required properties/fields are present in the JSON string
    for (String requiredField : CryptoUtilityApi.openapiRequiredFields) {
      // Checks presence only. get returns null for a missing key but a JsonNull for an explicit
      // null, so {"kty":null,"alg":"x"} passes this loop and is then rejected by the primitive
      // check on kty.
      if (jsonElement.getAsJsonObject().get(requiredField) == null) {
        throw new IllegalArgumentException(
            String.format(
                Locale.ROOT,
                "The required field `%s` is not found in the JSON string: %s",
                requiredField,
                jsonElement.toString()));
      }
    }
    JsonObject jsonObj = jsonElement.getAsJsonObject();
    // No null guard is needed, because the loop above proved that kty and alg exist. A JSON null,
    // object or array here fails, while a number or boolean passes as a primitive.
    if (!jsonObj.get("kty").isJsonPrimitive()) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "Expected the field `kty` to be a primitive type in the JSON string but got `%s`",
              jsonObj.get("kty").toString()));
    }
    if (!jsonObj.get("alg").isJsonPrimitive()) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "Expected the field `alg` to be a primitive type in the JSON string but got `%s`",
              jsonObj.get("alg").toString()));
    }
    // publicKey is optional: an absent key or a JSON null passes, and only an object or array is
    // rejected.
    if ((jsonObj.get("publicKey") != null && !jsonObj.get("publicKey").isJsonNull())
        && !jsonObj.get("publicKey").isJsonPrimitive()) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "Expected the field `publicKey` to be a primitive type in the JSON string but got"
                  + " `%s`",
              jsonObj.get("publicKey").toString()));
    }
  }

  /**
   * Validation runs during this call only if the shared Gson instance has CustomTypeAdapterFactory
   * registered.
   */
  public static CryptoUtilityApi fromJson(String jsonString) throws IOException {
    return GsonProvider.getGson().fromJson(jsonString, CryptoUtilityApi.class);
  }

  public String toJson() {
    return GsonProvider.getGson().toJson(this);
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

      if (!CryptoUtilityApi.class.isAssignableFrom(type.getRawType())) {
        return null; // this class only serializes 'CryptoUtilityApi' and its subtypes
      }
      final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
      final TypeAdapter<CryptoUtilityApi> thisAdapter =
          gson.getDelegateAdapter(this, TypeToken.get(CryptoUtilityApi.class));

      return (TypeAdapter<T>)
          new TypeAdapter<CryptoUtilityApi>() {
            @Override
            public void write(JsonWriter out, CryptoUtilityApi value) throws IOException {
              JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
              elementAdapter.write(out, obj);
            }

            @Override
            public CryptoUtilityApi read(JsonReader in) throws IOException {
              // Reads the full tree before binding, so missing or unknown keys fail before any
              // field is filled.
              JsonElement jsonElement = elementAdapter.read(in);
              validateJsonElement(jsonElement);
              return thisAdapter.fromJsonTree(jsonElement);
            }
          }.nullSafe();
    }
  }
}
