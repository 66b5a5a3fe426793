/*
 * Holds the outcome of a combined decrypt-and-verify call: a required data string plus, for each
 * of the two steps, an optional key, material version, algorithm and warning list, and an optional
 * QualifiedTimestamp. Fluent setters and plain setters write the same mutable fields, and equals,
 * hashCode and toString all cover all ten of them. JSON goes through the shared Gson from
 * GsonProvider. When that Gson has CustomTypeAdapterFactory registered, reading parses the input
 * into a tree, checks it with validateJsonElement, and only then binds it; writing passes straight
 * through the delegate adapter.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import unnamed.GsonProvider;

/**
 * Each field is paired with a SERIALIZED_NAME constant that repeats its JSON key. The setters
 * store the references they are given, so a list passed in stays shared with the caller, and later
 * changes made through either side show up in the other.
 */
public class DecryptVerifyResponse {
   public static final String SERIALIZED_NAME_DATA = "data";
   @SerializedName("data")
   @Nonnull
   private String data;

   public static final String SERIALIZED_NAME_DECRYPT_KEY_REQUESTED = "decryptKeyRequested";
   @SerializedName("decryptKeyRequested")
   @Nullable
   private String decryptKeyRequested;

   public static final String SERIALIZED_NAME_DECRYPT_MATERIAL_VERSION = "decryptMaterialVersion";
   /**
    * Boxed so that an absent value stays null. validateJsonElement does not check the JSON type of
    * either material version, so a non-numeric value is only caught when Gson binds the tree.
    */
   @SerializedName("decryptMaterialVersion")
   @Nullable
   private Integer decryptMaterialVersion;

   public static final String SERIALIZED_NAME_DECRYPT_ALGORITHM_USED = "decryptAlgorithmUsed";
   @SerializedName("decryptAlgorithmUsed")
   @Nullable
   private String decryptAlgorithmUsed;

   public static final String SERIALIZED_NAME_DECRYPT_WARNINGS = "decryptWarnings";
   /**
    * Starts as an empty list, so a freshly built instance reports no warnings rather than null. A
    * setter can still put null here, which is why addDecryptWarningsItem checks for null before
    * adding.
    */
   @SerializedName("decryptWarnings")
   @Nullable
   private List<String> decryptWarnings = new ArrayList<>();

   public static final String SERIALIZED_NAME_VERIFY_KEY_REQUESTED = "verifyKeyRequested";
   @SerializedName("verifyKeyRequested")
   @Nullable
   private String verifyKeyRequested;

   public static final String SERIALIZED_NAME_VERIFY_MATERIAL_VERSION = "verifyMaterialVersion";
   @SerializedName("verifyMaterialVersion")
   @Nullable
   private Integer verifyMaterialVersion;

   public static final String SERIALIZED_NAME_VERIFY_ALGORITHM_USED = "verifyAlgorithmUsed";
   @SerializedName("verifyAlgorithmUsed")
   @Nullable
   private String verifyAlgorithmUsed;

   public static final String SERIALIZED_NAME_VERIFY_WARNINGS = "verifyWarnings";
   @SerializedName("verifyWarnings")
   @Nullable
   private List<String> verifyWarnings = new ArrayList<>();

   public static final String SERIALIZED_NAME_QUALIFIED_TIMESTAMP = "qualifiedTimestamp";
   @SerializedName("qualifiedTimestamp")
   @Nullable
   private QualifiedTimestamp qualifiedTimestamp;

   /**
    * Whitelist of accepted JSON keys; validateJsonElement throws on any other key. A new field
    * must be added here, or responses that carry it can no longer be read.
    */
   public static HashSet<String> openapiFields = new HashSet<>(Arrays.asList(new String[]{"data",
      "decryptKeyRequested", "decryptMaterialVersion", "decryptAlgorithmUsed", "decryptWarnings",
      "verifyKeyRequested", "verifyMaterialVersion", "verifyAlgorithmUsed", "verifyWarnings",
      "qualifiedTimestamp"}));
   /**
    * Holds only "data". The type check in validateJsonElement also names "data" directly, so
    * changing this set alone does not change that check.
    */
   public static HashSet<String> openapiRequiredFields = new HashSet<>(Arrays.asList(new String[]{"data"}));

   public DecryptVerifyResponse data(@Nonnull String data) {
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

   public DecryptVerifyResponse decryptKeyRequested(@Nullable String decryptKeyRequested) {
      this.decryptKeyRequested = decryptKeyRequested;
      return this;
   }

   @Nullable
   public String getDecryptKeyRequested() {
      return decryptKeyRequested;
   }

   public void setDecryptKeyRequested(@Nullable String decryptKeyRequested) {
      this.decryptKeyRequested = decryptKeyRequested;
   }

   public DecryptVerifyResponse decryptMaterialVersion(@Nullable Integer decryptMaterialVersion) {
      this.decryptMaterialVersion = decryptMaterialVersion;
      return this;
   }

   @Nullable
   public Integer getDecryptMaterialVersion() {
      return decryptMaterialVersion;
   }

   public void setDecryptMaterialVersion(@Nullable Integer decryptMaterialVersion) {
      this.decryptMaterialVersion = decryptMaterialVersion;
   }

   public DecryptVerifyResponse decryptAlgorithmUsed(@Nullable String decryptAlgorithmUsed) {
      this.decryptAlgorithmUsed = decryptAlgorithmUsed;
      return this;
   }

   @Nullable
   public String getDecryptAlgorithmUsed() {
      return decryptAlgorithmUsed;
   }

   public void setDecryptAlgorithmUsed(@Nullable String decryptAlgorithmUsed) {
      this.decryptAlgorithmUsed = decryptAlgorithmUsed;
   }

   /**
    * Keeps the caller's list instance rather than a copy, and accepts null.
    */
   public DecryptVerifyResponse decryptWarnings(@Nullable List<String> decryptWarnings) {
      this.decryptWarnings = decryptWarnings;
      return this;
   }

   /**
    * Creates the list when it is null, so after setDecryptWarnings(null) the first add yields a
    * list holding exactly that one item instead of throwing.
    */
   public DecryptVerifyResponse addDecryptWarningsItem(String decryptWarningsItem) {
      if (this.decryptWarnings == null) {
         this.decryptWarnings = new ArrayList<String>();
      }

      this.decryptWarnings.add(decryptWarningsItem);
      return this;
   }

   @Nullable
   public List<String> getDecryptWarnings() {
      return decryptWarnings;
   }

   public void setDecryptWarnings(@Nullable List<String> decryptWarnings) {
      this.decryptWarnings = decryptWarnings;
   }

   public DecryptVerifyResponse verifyKeyRequested(@Nullable String verifyKeyRequested) {
      this.verifyKeyRequested = verifyKeyRequested;
      return this;
   }

   @Nullable
   public String getVerifyKeyRequested() {
      return verifyKeyRequested;
   }

   public void setVerifyKeyRequested(@Nullable String verifyKeyRequested) {
      this.verifyKeyRequested = verifyKeyRequested;
   }

   public DecryptVerifyResponse verifyMaterialVersion(@Nullable Integer verifyMaterialVersion) {
      this.verifyMaterialVersion = verifyMaterialVersion;
      return this;
   }

   @Nullable
   public Integer getVerifyMaterialVersion() {
      return verifyMaterialVersion;
   }

   public void setVerifyMaterialVersion(@Nullable Integer verifyMaterialVersion) {
      this.verifyMaterialVersion = verifyMaterialVersion;
   }

   public DecryptVerifyResponse verifyAlgorithmUsed(@Nullable String verifyAlgorithmUsed) {
      this.verifyAlgorithmUsed = verifyAlgorithmUsed;
      return this;
   }

   @Nullable
   public String getVerifyAlgorithmUsed() {
      return verifyAlgorithmUsed;
   }

   public void setVerifyAlgorithmUsed(@Nullable String verifyAlgorithmUsed) {
      this.verifyAlgorithmUsed = verifyAlgorithmUsed;
   }

   public DecryptVerifyResponse verifyWarnings(@Nullable List<String> verifyWarnings) {
      this.verifyWarnings = verifyWarnings;
      return this;
   }

   /**
    * Same null handling as addDecryptWarningsItem, applied to the verify step's list.
    */
   public DecryptVerifyResponse addVerifyWarningsItem(String verifyWarningsItem) {
      if (this.verifyWarnings == null) {
         this.verifyWarnings = new ArrayList<String>();
      }

      this.verifyWarnings.add(verifyWarningsItem);
      return this;
   }

   @Nullable
   public List<String> getVerifyWarnings() {
      return verifyWarnings;
   }

   public void setVerifyWarnings(@Nullable List<String> verifyWarnings) {
      this.verifyWarnings = verifyWarnings;
   }

   public DecryptVerifyResponse qualifiedTimestamp(@Nullable QualifiedTimestamp qualifiedTimestamp) {
      this.qualifiedTimestamp = qualifiedTimestamp;
      return this;
   }

   @Nullable
   public QualifiedTimestamp getQualifiedTimestamp() {
      return qualifiedTimestamp;
   }

   public void setQualifiedTimestamp(@Nullable QualifiedTimestamp qualifiedTimestamp) {
      this.qualifiedTimestamp = qualifiedTimestamp;
   }

   /**
    * Requires the exact same runtime class, so a subclass instance never equals a
    * DecryptVerifyResponse. Fields are compared with Objects.equals, so two nulls match, and the
    * lists match only if they have equal elements in the same order. A null list and an empty list
    * are not equal.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else {
         if (o != null && this.getClass() == o.getClass()) {
            DecryptVerifyResponse decryptVerifyResponse = (DecryptVerifyResponse)o;
            return Objects.equals(this.data, decryptVerifyResponse.data)
               && Objects.equals(this.decryptKeyRequested, decryptVerifyResponse.decryptKeyRequested)
               && Objects.equals(this.decryptMaterialVersion, decryptVerifyResponse.decryptMaterialVersion)
               && Objects.equals(this.decryptAlgorithmUsed, decryptVerifyResponse.decryptAlgorithmUsed)
               && Objects.equals(this.decryptWarnings, decryptVerifyResponse.decryptWarnings)
               && Objects.equals(this.verifyKeyRequested, decryptVerifyResponse.verifyKeyRequested)
               && Objects.equals(this.verifyMaterialVersion, decryptVerifyResponse.verifyMaterialVersion)
               && Objects.equals(this.verifyAlgorithmUsed, decryptVerifyResponse.verifyAlgorithmUsed)
               && Objects.equals(this.verifyWarnings, decryptVerifyResponse.verifyWarnings)
               && Objects.equals(this.qualifiedTimestamp, decryptVerifyResponse.qualifiedTimestamp);
         } else {
            return false;
         }
      }
   }

   /**
    * Hashes the same ten fields that equals compares, in a fixed order, which keeps equal objects
    * at equal hash codes.
    */
   @Override
   public int hashCode() {
      return Objects.hash(new Object[]{
         this.data,
         this.decryptKeyRequested,
         this.decryptMaterialVersion,
         this.decryptAlgorithmUsed,
         this.decryptWarnings,
         this.verifyKeyRequested,
         this.verifyMaterialVersion,
         this.verifyAlgorithmUsed,
         this.verifyWarnings,
         this.qualifiedTimestamp
      });
   }

   /**
    * Builds one labelled line per field. Nested values go through toIndentedString, so their extra
    * lines sit under their labels.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("class DecryptVerifyResponse {\n");
      sb.append("    data: ").append(this.toIndentedString(this.data)).append("\n");
      sb.append("    decryptKeyRequested: ").append(this.toIndentedString(this.decryptKeyRequested)).append("\n");
      sb.append("    decryptMaterialVersion: ").append(this.toIndentedString(this.decryptMaterialVersion)).append("\n");
      sb.append("    decryptAlgorithmUsed: ").append(this.toIndentedString(this.decryptAlgorithmUsed)).append("\n");
      sb.append("    decryptWarnings: ").append(this.toIndentedString(this.decryptWarnings)).append("\n");
      sb.append("    verifyKeyRequested: ").append(this.toIndentedString(this.verifyKeyRequested)).append("\n");
      sb.append("    verifyMaterialVersion: ").append(this.toIndentedString(this.verifyMaterialVersion)).append("\n");
      sb.append("    verifyAlgorithmUsed: ").append(this.toIndentedString(this.verifyAlgorithmUsed)).append("\n");
      sb.append("    verifyWarnings: ").append(this.toIndentedString(this.verifyWarnings)).append("\n");
      sb.append("    qualifiedTimestamp: ").append(this.toIndentedString(this.qualifiedTimestamp)).append("\n");
      sb.append("}");
      return sb.toString();
   }

   /**
    * Writes "null" for a missing value. It adds four spaces after every newline so a multi-line
    * nested toString keeps its indent; for example "a\nb" becomes "a\n    b".
    */
   private String toIndentedString(Object o) {
      return o == null ? "null" : o.toString().replace("\n", "\n    ");
   }

   /**
    * Checks in a fixed order (unknown keys, then required keys, then per-field JSON types in
    * declaration order) and throws IllegalArgumentException at the first failure, so only one
    * problem is reported per call.
    */
   public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // While "data" is in the required set, a null element is rejected here, before the loop
      // below dereferences it.
      if (jsonElement == null) {
         if (!openapiRequiredFields.isEmpty()) {
            throw new IllegalArgumentException(
               String.format(
                  Locale.ROOT,
                  "The required field(s) %s in DecryptVerifyResponse is not found in the empty JSON string",
                  new Object[]{openapiRequiredFields.toString()}
               )
            );
         }
      }

      // getAsJsonObject fails for arrays or primitives, so the top-level element has to be a JSON
      // object. An extra key such as {"data":"x","foo":1} is rejected here, and the message
      // includes the whole JSON text.
      for (Map.Entry<String, JsonElement> entry : jsonElement.getAsJsonObject().entrySet()) {
         if (!openapiFields.contains(entry.getKey())) {
            throw new IllegalArgumentException(
               String.format(
                  Locale.ROOT,
                  "The field `%s` in the JSON string is not defined in the `DecryptVerifyResponse` properties. JSON: %s",
                  new Object[]{entry.getKey(), jsonElement.toString()}
               )
            );
         }
      }

      for (String requiredField : openapiRequiredFields) {
         // Explicit JSON null counts as present here, because get returns JsonNull rather than
         // null for it. For {"data":null} this check passes, and the primitive check below then
         // throws.
         if (jsonElement.getAsJsonObject().get(requiredField) == null) {
            throw new IllegalArgumentException(
               String.format(
                  Locale.ROOT,
                  "The required field `%s` is not found in the JSON string: %s",
                  new Object[]{requiredField, jsonElement.toString()}
               )
            );
         }
      }

      JsonObject jsonObj = jsonElement.getAsJsonObject();
      // isJsonPrimitive accepts strings, numbers and booleans, so {"data":5} passes this check.
      // JsonNull and objects fail it.
      if (!jsonObj.get("data").isJsonPrimitive()) {
         throw new IllegalArgumentException(
            String.format(Locale.ROOT, "Expected the field `data` to be a primitive type in the JSON string but got `%s`", new Object[]{jsonObj.get("data").toString()})
         );
      } else if (jsonObj.get("decryptKeyRequested") != null
         && !jsonObj.get("decryptKeyRequested").isJsonNull()
         && !jsonObj.get("decryptKeyRequested").isJsonPrimitive()) {
         throw new IllegalArgumentException(
            String.format(
               Locale.ROOT,
               "Expected the field `decryptKeyRequested` to be a primitive type in the JSON string but got `%s`",
               new Object[]{jsonObj.get("decryptKeyRequested").toString()}
            )
         );
      } else if (jsonObj.get("decryptAlgorithmUsed") != null
         && !jsonObj.get("decryptAlgorithmUsed").isJsonNull()
         && !jsonObj.get("decryptAlgorithmUsed").isJsonPrimitive()) {
         throw new IllegalArgumentException(
            String.format(
               Locale.ROOT,
               "Expected the field `decryptAlgorithmUsed` to be a primitive type in the JSON string but got `%s`",
               new Object[]{jsonObj.get("decryptAlgorithmUsed").toString()}
            )
         );
      } else if (jsonObj.get("decryptWarnings") != null && !jsonObj.get("decryptWarnings").isJsonNull() && !jsonObj.get("decryptWarnings").isJsonArray()) {
         throw new IllegalArgumentException(
            String.format(
               Locale.ROOT, "Expected the field `decryptWarnings` to be an array in the JSON string but got `%s`", new Object[]{jsonObj.get("decryptWarnings").toString()}
            )
         );
      } else if (jsonObj.get("verifyKeyRequested") != null
         && !jsonObj.get("verifyKeyRequested").isJsonNull()
         && !jsonObj.get("verifyKeyRequested").isJsonPrimitive()) {
         throw new IllegalArgumentException(
            String.format(
               Locale.ROOT,
               "Expected the field `verifyKeyRequested` to be a primitive type in the JSON string but got `%s`",
               new Object[]{jsonObj.get("verifyKeyRequested").toString()}
            )
         );
      } else if (jsonObj.get("verifyAlgorithmUsed") != null
         && !jsonObj.get("verifyAlgorithmUsed").isJsonNull()
         && !jsonObj.get("verifyAlgorithmUsed").isJsonPrimitive()) {
         throw new IllegalArgumentException(
            String.format(
               Locale.ROOT,
               "Expected the field `verifyAlgorithmUsed` to be a primitive type in the JSON string but got `%s`",
               new Object[]{jsonObj.get("verifyAlgorithmUsed").toString()}
            )
         );
      } else if (jsonObj.get("verifyWarnings") != null && !jsonObj.get("verifyWarnings").isJsonNull() && !jsonObj.get("verifyWarnings").isJsonArray()) {
         throw new IllegalArgumentException(
            String.format(
               Locale.ROOT, "Expected the field `verifyWarnings` to be an array in the JSON string but got `%s`", new Object[]{jsonObj.get("verifyWarnings").toString()}
            )
         );
      } else {
         // The nested timestamp is checked by its own validator, and only when it is present and
         // not JSON null. That happens only after all the earlier field checks have passed.
         if (jsonObj.get("qualifiedTimestamp") != null && !jsonObj.get("qualifiedTimestamp").isJsonNull()) {
            QualifiedTimestamp.validateJsonElement(jsonObj.get("qualifiedTimestamp"));
         }
      }
   }

   /**
    * Uses the shared Gson instance. Validation happens only if that instance routes this type
    * through CustomTypeAdapterFactory.
    */
   public static DecryptVerifyResponse fromJson(String jsonString) throws IOException {
      return (DecryptVerifyResponse)GsonProvider.gson().fromJson(jsonString, DecryptVerifyResponse.class);
   }

   /**
    * Serializes through the shared Gson. No validation runs on the way out, so an object with null
    * data is still written.
    */
   public String toJson() {
      return GsonProvider.gson().toJson(this);
   }

   /**
    * Hooks validation into Gson. Registered factories are consulted per type, and this one answers
    * only for DecryptVerifyResponse and its subclasses.
    */
   public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
      @Override
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
         if (!DecryptVerifyResponse.class.isAssignableFrom(type.getRawType())) {
            // Returning null tells Gson this factory does not handle the type, so Gson goes on to
            // the next factory.
            return null;
         } else {
            final TypeAdapter<JsonElement> elementTypeAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise
            // use. Calling getAdapter here would return this same wrapper and loop forever.
            final TypeAdapter<DecryptVerifyResponse> thisAdapter = gson.getDelegateAdapter(
               CustomTypeAdapterFactory.this, TypeToken.get(DecryptVerifyResponse.class)
            );
            return (TypeAdapter<T>)new TypeAdapter<DecryptVerifyResponse>() {
               @Override
               public void write(JsonWriter out, DecryptVerifyResponse value) throws IOException {
                  // Converts the value to a tree and writes that tree. Output is whatever the
                  // delegate produces.
                  JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
                  elementTypeAdapter.write(out, obj);
               }

               @Override
               public DecryptVerifyResponse read(JsonReader in) throws IOException {
                  // Reads the whole element first, so every key can be checked before any field is
                  // bound.
                  JsonElement jsonElement = elementTypeAdapter.read(in);
                  DecryptVerifyResponse.validateJsonElement(jsonElement);
                  // Binding uses the delegate, so field mapping follows the @SerializedName keys.
                  return (DecryptVerifyResponse)thisAdapter.fromJsonTree(jsonElement);
               }
            }.nullSafe();
         }
      }
   }
}
