/*
 * Models a JSON error body with an error code, a description, a list of TenantMatch entries and a
 * selection token, and binds it to JSON through Gson. validateJsonElement checks the shape of
 * parsed JSON against the static required-field set. validateJsonElementAsCandidate adds a check
 * on the static full-field set, and CreateToken400Response calls it when deciding which of its two
 * schemas a body matches. On read, CustomTypeAdapterFactory validates the tree first and only then
 * hands it to the next Gson adapter for binding.
 */
package co.alvovio.secure.client.model;

import co.alvovio.secure.client.invoker.JSON;
import co.alvovio.secure.client.invoker.StringUtil;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * TenantSelectionRequiredResponse
 */
public class TenantSelectionRequiredResponse {
  /**
   * Error type
   */
  @JsonAdapter(ErrorEnum.Adapter.class)
  public enum ErrorEnum {
    /**
     * The wire value is the JSON string; the constant name is used only in Java.
     */
    TENANT_SELECTION_REQUIRED("tenant_selection_required"),
    
    /**
     * Fallback returned by fromValue for any string that matches no other constant, so unexpected
     * server codes still deserialize instead of failing.
     */
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    private String value;

    ErrorEnum(String value) {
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
     * Scans the constants in declaration order and compares wire strings exactly, so case matters.
     * A null or unmatched input, e.g. "Tenant_Selection_Required", yields UNKNOWN_DEFAULT_OPEN_API
     * rather than an exception.
     */
    public static ErrorEnum fromValue(String value) {
      for (ErrorEnum b : ErrorEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }      
      return UNKNOWN_DEFAULT_OPEN_API;
    }

    public static class Adapter extends TypeAdapter<ErrorEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final ErrorEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public ErrorEnum read(final JsonReader jsonReader) throws IOException {
        // nextString also accepts a JSON number, returned as text, which then falls through to the
        // unknown constant.
        String value =  jsonReader.nextString();
        return ErrorEnum.fromValue(value);
      }
    }

    /**
     * Because fromValue never throws, this accepts any string value. It fails only where
     * getAsString itself fails, which the outer validator rules out by checking isJsonPrimitive
     * first.
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException{
      String value = jsonElement.getAsString();
      ErrorEnum.fromValue(value);
    }
  }

  public static final String SERIALIZED_NAME_ERROR = "error";
  @SerializedName(SERIALIZED_NAME_ERROR)
  @Nonnull
  private ErrorEnum error;

  public static final String SERIALIZED_NAME_ERROR_DESCRIPTION = "error_description";
  @SerializedName(SERIALIZED_NAME_ERROR_DESCRIPTION)
  @Nonnull
  private String errorDescription;

  public static final String SERIALIZED_NAME_TENANT_LIST = "tenant_list";
  /**
   * Starts as an empty list, so a freshly built instance serializes "tenant_list" as [] rather
   * than omitting it.
   */
  @SerializedName(SERIALIZED_NAME_TENANT_LIST)
  @Nonnull
  private List<TenantMatch> tenantList = new ArrayList<>();

  public static final String SERIALIZED_NAME_SELECTION_TOKEN = "selection_token";
  @SerializedName(SERIALIZED_NAME_SELECTION_TOKEN)
  @Nonnull
  private String selectionToken;

  public TenantSelectionRequiredResponse() { 
  }

  public TenantSelectionRequiredResponse error(@Nonnull ErrorEnum error) {
    this.error = error;
    return this;
  }

   /**
   * Error type
   * @return error
  **/
  @Nonnull
  public ErrorEnum getError() {
    return error;
  }


  public void setError(@Nonnull ErrorEnum error) {
    this.error = error;
  }


  public TenantSelectionRequiredResponse errorDescription(@Nonnull String errorDescription) {
    this.errorDescription = errorDescription;
    return this;
  }

   /**
   * Get errorDescription
   * @return errorDescription
  **/
  @Nonnull
  public String getErrorDescription() {
    return errorDescription;
  }


  public void setErrorDescription(@Nonnull String errorDescription) {
    this.errorDescription = errorDescription;
  }


  public TenantSelectionRequiredResponse tenantList(@Nonnull List<TenantMatch> tenantList) {
    // Stores the caller's list reference itself, so later changes to that list show up in this
    // object.
    this.tenantList = tenantList;
    return this;
  }

  public TenantSelectionRequiredResponse addTenantListItem(TenantMatch tenantListItem) {
    // Rebuilds the list if a setter stored null, so adding after setTenantList(null) still works.
    if (this.tenantList == null) {
      this.tenantList = new ArrayList<>();
    }
    this.tenantList.add(tenantListItem);
    return this;
  }

   /**
   * Get tenantList
   * @return tenantList
  **/
  @Nonnull
  public List<TenantMatch> getTenantList() {
    return tenantList;
  }


  public void setTenantList(@Nonnull List<TenantMatch> tenantList) {
    this.tenantList = tenantList;
  }


  public TenantSelectionRequiredResponse selectionToken(@Nonnull String selectionToken) {
    this.selectionToken = selectionToken;
    return this;
  }

   /**
   * Get selectionToken
   * @return selectionToken
  **/
  @Nonnull
  public String getSelectionToken() {
    return selectionToken;
  }


  public void setSelectionToken(@Nonnull String selectionToken) {
    this.selectionToken = selectionToken;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses exact class comparison, so an instance of a subclass never equals a base instance, even
    // with equal fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TenantSelectionRequiredResponse tenantSelectionRequiredResponse = (TenantSelectionRequiredResponse)o;
    return Objects.equals(this.error, tenantSelectionRequiredResponse.error) &&
        Objects.equals(this.errorDescription, tenantSelectionRequiredResponse.errorDescription) &&
        Objects.equals(this.tenantList, tenantSelectionRequiredResponse.tenantList) &&
        Objects.equals(this.selectionToken, tenantSelectionRequiredResponse.selectionToken);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, keeping the two consistent.
    return Objects.hash(error, errorDescription, tenantList, selectionToken);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TenantSelectionRequiredResponse {\n");
    // Each value is passed to StringUtil.redactIfSensitive together with its JSON key name, not
    // its Java field name, before indentation.
    sb.append("    error: ").append(toIndentedString(StringUtil.redactIfSensitive("error", error))).append("\n");
    sb.append("    errorDescription: ").append(toIndentedString(StringUtil.redactIfSensitive("error_description", errorDescription))).append("\n");
    sb.append("    tenantList: ").append(toIndentedString(StringUtil.redactIfSensitive("tenant_list", tenantList))).append("\n");
    sb.append("    selectionToken: ").append(toIndentedString(StringUtil.redactIfSensitive("selection_token", selectionToken))).append("\n");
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
    // Indents every continuation line of a nested toString by four spaces. For example, "a\nb"
    // becomes "a\n    b", so nested objects line up under their field label.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Both sets are filled once in the static block below; the validators read them on every call.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    openapiFields.add("error");
    openapiFields.add("error_description");
    openapiFields.add("tenant_list");
    openapiFields.add("selection_token");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // All four properties are required, so every validation path below relies on each key being
    // present.
    openapiRequiredFields.add("error");
    openapiRequiredFields.add("error_description");
    openapiRequiredFields.add("tenant_list");
    openapiRequiredFields.add("selection_token");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to TenantSelectionRequiredResponse
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      if (jsonElement == null) {
        // The required set is never empty, so a null element always fails here.
        if (!TenantSelectionRequiredResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "The required field(s) %s in TenantSelectionRequiredResponse is not found in the empty JSON string", TenantSelectionRequiredResponse.openapiRequiredFields.toString()));
        }
      }
      if (jsonElement != null && !jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "Expected TenantSelectionRequiredResponse to be a JSON object but got %s", StringUtil.describeJson(jsonElement)));
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : TenantSelectionRequiredResponse.openapiRequiredFields) {
        // Only a missing key is Java null here. An explicit JSON null passes this check as a
        // JsonNull and is rejected by the type checks that follow.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "The required field `%s` is not found in the JSON string", requiredField));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Only requires a JSON primitive, so a number or boolean passes; the enum check then maps
      // its text to the unknown constant.
      if (!jsonObj.get("error").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "Expected the field `error` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("error"))));
      }
      // validate enum
      ErrorEnum.validateJsonElement(jsonObj.get("error"));
      // As with error, a number or boolean is accepted because only primitive-ness is checked, not
      // that the value is a string.
      if (!jsonObj.get("error_description").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "Expected the field `error_description` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("error_description"))));
      }
      // The key is already known to be present, so this test passes for JSON null too, which then
      // fails the isJsonArray check.
      if (jsonObj.get("tenant_list") != null) {
        if (!jsonObj.get("tenant_list").isJsonArray()) {
          throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "Expected the field `tenant_list` to be an array in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("tenant_list"))));
        }
        JsonArray jsonArraytenantList = jsonObj.getAsJsonArray("tenant_list");
        // Validates each element in order and stops at the first TenantMatch that throws, so an
        // empty array passes.
        for (int i = 0; i < jsonArraytenantList.size(); i++) { TenantMatch.validateJsonElement(jsonArraytenantList.get(i)); };
      }
      if (!jsonObj.get("selection_token").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "Expected the field `selection_token` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("selection_token"))));
      }
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to TenantSelectionRequiredResponse
   */
  public static void validateJsonElementAsCandidate(JsonElement jsonElement) throws IOException {
      // Runs the full shape check first, so the key scan below only sees a JSON object. A null
      // element never reaches it.
      validateJsonElement(jsonElement);
      if (jsonElement != null) {
        java.util.Set<java.util.Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
        for (java.util.Map.Entry<String, JsonElement> entry : entries) {
          // Rejects any key outside openapiFields. For example, a body with the four known keys
          // plus "state" fails here even though validateJsonElement accepts it. This stricter
          // check is what lets oneOf matching in CreateToken400Response reject bodies that carry
          // extra keys.
          if (!TenantSelectionRequiredResponse.openapiFields.contains(entry.getKey())) {
            throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "The field `%s` in the JSON string is not defined in the `TenantSelectionRequiredResponse` properties", entry.getKey()));
          }
        }
      }
  }

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson this factory does not handle the type, so Gson asks the next
       // registered factory.
       if (!TenantSelectionRequiredResponse.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'TenantSelectionRequiredResponse' and its subtypes
       }

       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the next adapter Gson has for the type.
       // Binding through it cannot recurse back into the wrapper below.
       final TypeAdapter<TenantSelectionRequiredResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(TenantSelectionRequiredResponse.class));

       return (TypeAdapter<T>) new TypeAdapter<TenantSelectionRequiredResponse>() {
           @Override
           public void write(JsonWriter out, TenantSelectionRequiredResponse value) throws IOException {
             // Builds the tree with the delegate and writes it unchanged; nothing is validated
             // when writing.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public TenantSelectionRequiredResponse read(JsonReader in) throws IOException {
             JsonElement jsonElement = elementAdapter.read(in);
             // Validation happens before binding and throws IllegalArgumentException, not
             // IOException, on bad input. Unknown keys are tolerated here because this calls
             // validateJsonElement, not the candidate variant.
             validateJsonElement(jsonElement);
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of TenantSelectionRequiredResponse given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of TenantSelectionRequiredResponse
  * @throws IOException if the JSON string is invalid with respect to TenantSelectionRequiredResponse
  */
  public static TenantSelectionRequiredResponse fromJson(String jsonString) throws IOException {
    // Parses through the shared Gson from JSON.getGson(), so which checks run depends on the
    // adapters registered there.
    return JSON.getGson().fromJson(jsonString, TenantSelectionRequiredResponse.class);
  }

 /**
  * Convert an instance of TenantSelectionRequiredResponse to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    return JSON.getGson().toJson(this);
  }
}
