/*
 * Holds the metadata an authorization server publishes (issuer, token endpoint, JWKS URI and the
 * DPoP signing algorithms it supports) and maps it to and from JSON with Gson. Inbound JSON is
 * read into a tree by CustomTypeAdapterFactory's adapter, checked by validateJsonElement against
 * the static sets of known and required key names, then bound to the fields by Gson's delegate
 * adapter. Outbound, the delegate adapter builds a tree that is written unchanged. Fluent methods
 * and setters mutate one shared instance and return nothing new, so an instance is not meant to be
 * shared while being built.
 */
package co.alvovio.secure.client.model;

import co.alvovio.secure.client.invoker.JSON;
import co.alvovio.secure.client.invoker.StringUtil;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * AuthorizationServerMetadata
 */
public class AuthorizationServerMetadata {
    /**
     * Each SERIALIZED_NAME constant is the JSON key for its field. The same literal strings are
     * repeated in the static key sets, in validateJsonElement and in toString, so renaming a key
     * means changing all of them.
     */
    public static final String SERIALIZED_NAME_ISSUER = "issuer";
    @SerializedName(SERIALIZED_NAME_ISSUER)
    @Nonnull
    private String issuer;

    public static final String SERIALIZED_NAME_TOKEN_ENDPOINT = "token_endpoint";
    @SerializedName(SERIALIZED_NAME_TOKEN_ENDPOINT)
    @Nonnull
    private String tokenEndpoint;

    public static final String SERIALIZED_NAME_JWKS_URI = "jwks_uri";
    @SerializedName(SERIALIZED_NAME_JWKS_URI)
    @Nonnull
    private String jwksUri;

    /**
     * Gets or Sets dpopSigningAlgValuesSupported
     */
    @JsonAdapter(DpopSigningAlgValuesSupportedEnum.Adapter.class)
    public enum DpopSigningAlgValuesSupportedEnum {
        /**
         * Each constant keeps its wire string in value. fromValue and the Adapter match on that
         * string, not on the constant's Java name.
         */
        ES256("ES256"),

        ES384("ES384"),

        PS256("PS256"),

        RS256("RS256"),

        /**
         * This is the fallback for any wire string that matches no other constant. Unrecognized
         * algorithms therefore deserialize to this constant instead of failing.
         */
        UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

        private String value;

        DpopSigningAlgValuesSupportedEnum(String value) {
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
         * This is a linear scan with an exact, case-sensitive match. For example, "ES256" returns
         * ES256, but "es256", "EdDSA" or null all return UNKNOWN_DEFAULT_OPEN_API, because the
         * equals call is made on the constant's non-null value.
         */
        public static DpopSigningAlgValuesSupportedEnum fromValue(String value) {
            for (DpopSigningAlgValuesSupportedEnum b : DpopSigningAlgValuesSupportedEnum.values()) {
                if (b.value.equals(value)) {
                    return b;
                }
            }
            return UNKNOWN_DEFAULT_OPEN_API;
        }

        public static class Adapter extends TypeAdapter<DpopSigningAlgValuesSupportedEnum> {
            @Override
            public void write(final JsonWriter jsonWriter, final DpopSigningAlgValuesSupportedEnum enumeration) throws IOException {
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public DpopSigningAlgValuesSupportedEnum read(final JsonReader jsonReader) throws IOException {
                // Gson's nextString also accepts a JSON number token and returns its text. That
                // text then falls through fromValue to UNKNOWN_DEFAULT_OPEN_API.
                String value = jsonReader.nextString();
                return DpopSigningAlgValuesSupportedEnum.fromValue(value);
            }
        }

        /**
         * The result of fromValue is discarded, and fromValue never rejects a string. This check
         * therefore only fails when getAsString itself throws, which Gson does for arrays, objects
         * and JSON null elements.
         */
        public static void validateJsonElement(JsonElement jsonElement) throws IOException {
            String value = jsonElement.getAsString();
            DpopSigningAlgValuesSupportedEnum.fromValue(value);
        }
    }

    /**
     * The list starts empty, but the fluent method and the setter accept null. Readers of
     * getDpopSigningAlgValuesSupported must therefore handle both an empty list and null.
     */
    public static final String SERIALIZED_NAME_DPOP_SIGNING_ALG_VALUES_SUPPORTED = "dpop_signing_alg_values_supported";
    @SerializedName(SERIALIZED_NAME_DPOP_SIGNING_ALG_VALUES_SUPPORTED)
    @Nullable
    private List<DpopSigningAlgValuesSupportedEnum> dpopSigningAlgValuesSupported = new ArrayList<>();


    public AuthorizationServerMetadata issuer(@Nonnull String issuer) {
        
        this.issuer = issuer;
        return this;
    }

    /**
     * Get issuer
     * @return issuer
     */
    @Nonnull
    public String getIssuer() {
        return issuer;
    }


    public void setIssuer(@Nonnull String issuer) {
        this.issuer = issuer;
    }


    public AuthorizationServerMetadata tokenEndpoint(@Nonnull String tokenEndpoint) {
        
        this.tokenEndpoint = tokenEndpoint;
        return this;
    }

    /**
     * Get tokenEndpoint
     * @return tokenEndpoint
     */
    @Nonnull
    public String getTokenEndpoint() {
        return tokenEndpoint;
    }


    public void setTokenEndpoint(@Nonnull String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }


    public AuthorizationServerMetadata jwksUri(@Nonnull String jwksUri) {
        
        this.jwksUri = jwksUri;
        return this;
    }

    /**
     * jwks_uri endpoint
     * @return jwksUri
     */
    @Nonnull
    public String getJwksUri() {
        return jwksUri;
    }


    public void setJwksUri(@Nonnull String jwksUri) {
        this.jwksUri = jwksUri;
    }


    /**
     * The caller's list is stored as given, so later changes through either reference are visible
     * to the other. addDpopSigningAlgValuesSupportedItem will append to that same list.
     */
    public AuthorizationServerMetadata dpopSigningAlgValuesSupported(@Nullable List<DpopSigningAlgValuesSupportedEnum> dpopSigningAlgValuesSupported) {
        
        this.dpopSigningAlgValuesSupported = dpopSigningAlgValuesSupported;
        return this;
    }

    /**
     * If the list was set to null, a new ArrayList is created first, so adding always succeeds.
     * Duplicates are kept; adding ES256 twice yields a list of two entries.
     */
    public AuthorizationServerMetadata addDpopSigningAlgValuesSupportedItem(DpopSigningAlgValuesSupportedEnum dpopSigningAlgValuesSupportedItem) {
        if (this.dpopSigningAlgValuesSupported == null) {
            this.dpopSigningAlgValuesSupported = new ArrayList<>();
        }
        this.dpopSigningAlgValuesSupported.add(dpopSigningAlgValuesSupportedItem);
        return this;
    }

    /**
     * Get dpopSigningAlgValuesSupported
     * @return dpopSigningAlgValuesSupported
     */
    @Nullable
    public List<DpopSigningAlgValuesSupportedEnum> getDpopSigningAlgValuesSupported() {
        return dpopSigningAlgValuesSupported;
    }


    public void setDpopSigningAlgValuesSupported(@Nullable List<DpopSigningAlgValuesSupportedEnum> dpopSigningAlgValuesSupported) {
        this.dpopSigningAlgValuesSupported = dpopSigningAlgValuesSupported;
    }


    /**
     * Return true if this AuthorizationServerMetadata object is equal to o.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to an AuthorizationServerMetadata, even when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AuthorizationServerMetadata authorizationServerMetadata = (AuthorizationServerMetadata) o;
        // List equality depends on order. For example, [ES256, RS256] and [RS256, ES256] are
        // unequal, and an empty list is unequal to null.
        return Objects.equals(this.issuer, authorizationServerMetadata.issuer) &&
            Objects.equals(this.tokenEndpoint, authorizationServerMetadata.tokenEndpoint) &&
            Objects.equals(this.jwksUri, authorizationServerMetadata.jwksUri) &&
            Objects.equals(this.dpopSigningAlgValuesSupported, authorizationServerMetadata.dpopSigningAlgValuesSupported);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects produce equal hash
        // codes.
        return Objects.hash(issuer, tokenEndpoint, jwksUri, dpopSigningAlgValuesSupported);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AuthorizationServerMetadata {\n");
        // Each value goes through StringUtil.redactIfSensitive together with its JSON key before
        // it is printed. Any change to what appears in logs belongs there, not here.
        sb.append("    issuer: ").append(toIndentedString(StringUtil.redactIfSensitive("issuer", this.issuer))).append("\n");
        sb.append("    tokenEndpoint: ").append(toIndentedString(StringUtil.redactIfSensitive("token_endpoint", this.tokenEndpoint))).append("\n");
        sb.append("    jwksUri: ").append(toIndentedString(StringUtil.redactIfSensitive("jwks_uri", this.jwksUri))).append("\n");
        sb.append("    dpopSigningAlgValuesSupported: ").append(toIndentedString(StringUtil.redactIfSensitive("dpop_signing_alg_values_supported", this.dpopSigningAlgValuesSupported))).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null field is printed as the text "null" rather than causing an exception.
        if (o == null) {
            return "null";
        }
        // Nested multi-line values are indented to line up under this object. For example, "a\nb"
        // becomes "a\n    b".
        return o.toString().replace("\n", "\n    ");
    }

            

    
    
    /**
     * Create a HashSet of all properties in this class (regardless of required or optional)
     * @return a HashSet of property names
     */
    public static HashSet<String> openapiFields;
    /**
     * Create a HashSet of required properties in this class.
     * @return a HashSet of required property names
     */
    public static HashSet<String> openapiRequiredFields;

    static {
        // a set of all properties/fields (JSON key names)
        openapiFields = new HashSet<String>(Arrays.asList("issuer", "token_endpoint", "jwks_uri", "dpop_signing_alg_values_supported"));

        // a set of required properties/fields (JSON key names)
        openapiRequiredFields = new HashSet<String>(Arrays.asList("issuer", "token_endpoint", "jwks_uri"));
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to AuthorizationServerMetadata
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
            // The required set is never empty, so a null element is always rejected here with an
            // IllegalArgumentException. The later loop therefore never dereferences null.
            if (jsonElement == null) {
                if (!AuthorizationServerMetadata.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
                    throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in AuthorizationServerMetadata is not found in the empty JSON string", AuthorizationServerMetadata.openapiRequiredFields.toString()));
                }
            }

            // check that the JSON element is an object
            if (jsonElement != null && !jsonElement.isJsonObject()) {
                // Rejects arrays, primitives and JsonNull before any per-key check runs.
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected AuthorizationServerMetadata to be a JSON object but got %s", co.alvovio.secure.client.invoker.StringUtil.describeJson(jsonElement)));
            }

            // find any missing required properties
            for (String requiredField : AuthorizationServerMetadata.openapiRequiredFields) {
                // A key that is present with a JSON null value passes this check, because get
                // returns a JsonNull object rather than null. That case is caught by the primitive
                // checks below.
                if (jsonElement.getAsJsonObject().get(requiredField) == null) {
                    throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field `%s` is not found in the JSON string", requiredField));
                }
            }

            JsonObject jsonObj = jsonElement.getAsJsonObject();
            // validate the required field `issuer`
            if (!jsonObj.get("issuer").isJsonPrimitive()) {
              throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `issuer` to be a primitive type in the JSON string but got %s", co.alvovio.secure.client.invoker.StringUtil.describeJson(jsonObj.get("issuer"))));
            }
            // validate the required field `token_endpoint`
            if (!jsonObj.get("token_endpoint").isJsonPrimitive()) {
              throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `token_endpoint` to be a primitive type in the JSON string but got %s", co.alvovio.secure.client.invoker.StringUtil.describeJson(jsonObj.get("token_endpoint"))));
            }
            // validate the required field `jwks_uri`
            if (!jsonObj.get("jwks_uri").isJsonPrimitive()) {
              throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `jwks_uri` to be a primitive type in the JSON string but got %s", co.alvovio.secure.client.invoker.StringUtil.describeJson(jsonObj.get("jwks_uri"))));
            }
            // An absent key or an explicit JSON null is allowed. Any other value must be an array;
            // its elements are not inspected here and are converted one by one by the enum adapter
            // when read.
            if ((jsonObj.get("dpop_signing_alg_values_supported") != null && !jsonObj.get("dpop_signing_alg_values_supported").isJsonNull()) && !jsonObj.get("dpop_signing_alg_values_supported").isJsonArray()) {
              throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `dpop_signing_alg_values_supported` to be an array in the JSON string but got %s", co.alvovio.secure.client.invoker.StringUtil.describeJson(jsonObj.get("dpop_signing_alg_values_supported"))));
            }
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to AuthorizationServerMetadata
     */
    public static void validateJsonElementAsCandidate(JsonElement jsonElement) throws IOException {
        // First, validate the input
        AuthorizationServerMetadata.validateJsonElement(jsonElement);
        // Stops here for a null element so that getAsJsonObject below is only reached for a
        // validated JSON object.
        if (jsonElement == null) {
            return;
        }

        Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();

        // check for any property outside the list of known properties
        for (Map.Entry<String,JsonElement> entry : entries) {
            // Unlike validateJsonElement, this stricter check rejects any key outside
            // openapiFields. For example, an extra "registration_endpoint" key throws here even
            // though the other check would accept it.
            if (!AuthorizationServerMetadata.openapiFields.contains(entry.getKey())) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `AuthorizationServerMetadata` properties", entry.getKey()));
            }
        }
    }

 /**
  * Builds a validating adapter for AuthorizationServerMetadata and its subclasses. It wraps Gson's
  * own reflective adapter, which does the actual field binding.
  */
 public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)  {
       // Returning null tells Gson this factory does not handle the type, so Gson moves on to its
       // other factories.
       if (!AuthorizationServerMetadata.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'AuthorizationServerMetadata' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory when looking up the adapter. Without that, the
       // lookup would return this same wrapper and recurse.
       final TypeAdapter<AuthorizationServerMetadata> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(AuthorizationServerMetadata.class));

       return (TypeAdapter<T>) new TypeAdapter<AuthorizationServerMetadata>() {
           @Override
           public void write(JsonWriter out, AuthorizationServerMetadata value) throws IOException {
             // Serialization goes through a JsonObject tree built by the delegate, which applies
             // the @SerializedName keys.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public AuthorizationServerMetadata read(JsonReader in) throws IOException {
             // The whole value is buffered as a tree first, so it can be validated before any
             // binding happens.
             JsonElement jsonElement = elementAdapter.read(in);
             // Only the lenient check runs on read. Unknown keys are accepted, and failures
             // surface as IllegalArgumentException rather than IOException.
             validateJsonElement(jsonElement);
             // Binding happens only after validation succeeds. Because of nullSafe below, a JSON
             // null reads as null without being validated, and a null object is written as JSON
             // null.
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
 }

    /**
     * Create an instance of AuthorizationServerMetadata given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of AuthorizationServerMetadata
     * @throws IOException if the JSON string is invalid with respect to AuthorizationServerMetadata
     */
    public static AuthorizationServerMetadata fromJson(String jsonString) throws IOException {
        // Parses with the shared Gson instance from JSON. Whether validation runs depends on how
        // that instance is configured.
        return JSON.getGson().fromJson(jsonString, AuthorizationServerMetadata.class);
    }

    /**
     * Convert an instance of AuthorizationServerMetadata to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        // Serializes with the same shared Gson instance that fromJson uses.
        return JSON.getGson().toJson(this);
    }
}
