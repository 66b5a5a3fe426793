package co.alvovio.secure.client.model;

import co.alvovio.secure.client.invoker.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds exactly one instance, either an OAuth2ErrorResponse or a TenantSelectionRequiredResponse.
 * A JSON body is accepted only when it validates against exactly one of those two schemas.
 */
public class CreateToken400Response extends AbstractOpenApiSchema {

  private static final Logger log = Logger.getLogger(CreateToken400Response.class.getName());

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

      // Returning null lets Gson try its other factories for every type this wrapper does not
      // cover.
      if (!CreateToken400Response.class.isAssignableFrom(type.getRawType())) {
        return null;
      }

      final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
      // getDelegateAdapter skips this factory, so the member adapters never route back through
      // this one.
      final TypeAdapter<OAuth2ErrorResponse> adapterOAuth2ErrorResponse =
          gson.getDelegateAdapter(this, TypeToken.get(OAuth2ErrorResponse.class));
      final TypeAdapter<TenantSelectionRequiredResponse> adapterTenantSelectionRequiredResponse =
          gson.getDelegateAdapter(this, TypeToken.get(TenantSelectionRequiredResponse.class));

      return (TypeAdapter<T>)
          new TypeAdapter<CreateToken400Response>() {
            @Override
            public void write(JsonWriter out, CreateToken400Response value) throws IOException {
              // The nullSafe wrapper already writes null for a null value. A wrapper with no
              // actual instance is also written as JSON null instead of failing.
              if (value == null || value.getActualInstance() == null) {
                elementAdapter.write(out, null);
                return;
              }

              // Serialize based on actual instance type
              if (value.getActualInstance() instanceof OAuth2ErrorResponse) {
                JsonElement element =
                    adapterOAuth2ErrorResponse.toJsonTree(
                        (OAuth2ErrorResponse) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }
              if (value.getActualInstance() instanceof TenantSelectionRequiredResponse) {
                JsonElement element =
                    adapterTenantSelectionRequiredResponse.toJsonTree(
                        (TenantSelectionRequiredResponse) value.getActualInstance());
                elementAdapter.write(out, element);
                return;
              }
              throw new IOException(
                  "Failed to serialize as the type doesn't match oneOf schemas: OAuth2ErrorResponse, TenantSelectionRequiredResponse");
            }

            @Override
            public CreateToken400Response read(JsonReader in) throws IOException {
              Object deserialized = null;
              // JSON null never gets here, because nullSafe returns null for it before read is
              // called.
              JsonElement jsonElement = elementAdapter.read(in);

              // Both candidates are always tried, even after the first one matches. This way an
              // ambiguous body is caught instead of taking the first fit.
              int match = 0;
              java.util.ArrayList<String> errorMessages = new java.util.ArrayList<String>();
              // Holds the adapter of the last schema that matched. It is used only when exactly
              // one matched, so the try order never picks a winner.
              TypeAdapter actualAdapter = elementAdapter;

              // validate the JSON object to see if any exception is thrown
              try {
                // Validators report a mismatch with IllegalArgumentException as well as
                // IOException. Catching Exception counts both as no match.
                OAuth2ErrorResponse.validateJsonElementAsCandidate(jsonElement);
                actualAdapter = adapterOAuth2ErrorResponse;
                match++;
                log.log(Level.FINER, "Input data matches schema 'OAuth2ErrorResponse'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(
                    String.format(
                        java.util.Locale.ROOT,
                        "Deserialization for OAuth2ErrorResponse failed with `%s`.",
                        e.getMessage()));
                log.log(
                    Level.FINER, "Input data does not match schema 'OAuth2ErrorResponse'", e);
              }
              // validate the JSON object to see if any exception is thrown
              try {
                // For this member, candidate validation also rejects keys outside its own field
                // set. That keeps a body with extra keys from matching it.
                TenantSelectionRequiredResponse.validateJsonElementAsCandidate(jsonElement);
                actualAdapter = adapterTenantSelectionRequiredResponse;
                match++;
                log.log(
                    Level.FINER, "Input data matches schema 'TenantSelectionRequiredResponse'");
              } catch (Exception e) {
                // deserialization failed, continue
                errorMessages.add(
                    String.format(
                        java.util.Locale.ROOT,
                        "Deserialization for TenantSelectionRequiredResponse failed with `%s`.",
                        e.getMessage()));
                log.log(
                    Level.FINER,
                    "Input data does not match schema 'TenantSelectionRequiredResponse'",
                    e);
              }

              // Zero matches and two matches both end in the IOException below. For example, a
              // body valid for both members gives match = 2 and an empty message list.
              if (match == 1) {
                CreateToken400Response ret = new CreateToken400Response();
                ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                return ret;
              }

              throw new IOException(
                  String.format(
                      java.util.Locale.ROOT,
                      "Failed deserialization for CreateToken400Response: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s",
                      match,
                      errorMessages));
            }
          }.nullSafe();
    }
  }

  // store a list of schema names defined in oneOf
  public static final Map<String, Class<?>> schemas = new HashMap<>();

  static {
    // Initialize and cache schema map for class discrimination
    schemas.put("OAuth2ErrorResponse", OAuth2ErrorResponse.class);
    // getSchemas returns this shared static map itself. Any entry changed through it is seen by
    // every instance.
    schemas.put("TenantSelectionRequiredResponse", TenantSelectionRequiredResponse.class);
  }

  public CreateToken400Response() {
    super("oneOf", Boolean.FALSE);
  }

  /**
   * o must be an instance of one of the two member types. Anything else, including null, throws
   * RuntimeException from setActualInstance.
   */
  public CreateToken400Response(Object o) {
    super("oneOf", Boolean.FALSE);
    setActualInstance(o);
  }

  @Override
  public Map<String, Class<?>> getSchemas() {
    return CreateToken400Response.schemas;
  }

  /**
   * set the instance that matches the oneOf child schema, check the instance parameter is valid
   * against the oneOf child schemas: OAuth2ErrorResponse, TenantSelectionRequiredResponse
   *
   * <p>It could be an instance of the 'oneOf' schemas. The oneOf child schemas may themselves be a
   * composed schema (allOf, anyOf, oneOf).
   */
  @Override
  public void setActualInstance(Object instance) {
    // instanceof is false for null, so null is rejected like any other type and the stored
    // instance stays unchanged.
    if (instance instanceof OAuth2ErrorResponse) {
      super.setActualInstance(instance);
      return;
    }

    if (instance instanceof TenantSelectionRequiredResponse) {
      super.setActualInstance(instance);
      return;
    }

    throw new RuntimeException(
        "Invalid instance type. Must be OAuth2ErrorResponse, TenantSelectionRequiredResponse");
  }

  /**
   * Get the actual instance, which can be the following: OAuth2ErrorResponse,
   * TenantSelectionRequiredResponse
   *
   * @return The actual instance (OAuth2ErrorResponse, TenantSelectionRequiredResponse)
   */
  @Override
  public Object getActualInstance() {
    return super.getActualInstance();
  }

  /**
   * Get the actual instance of `OAuth2ErrorResponse`. If the actual instance is not
   * `OAuth2ErrorResponse`, the ClassCastException will be thrown.
   *
   * @return The actual instance of `OAuth2ErrorResponse`
   * @throws ClassCastException if the instance is not `OAuth2ErrorResponse`
   */
  public OAuth2ErrorResponse getOAuth2ErrorResponse() throws ClassCastException {
    // A null actual instance casts to null here instead of throwing.
    return (OAuth2ErrorResponse) super.getActualInstance();
  }

  /**
   * Get the actual instance of `TenantSelectionRequiredResponse`. If the actual instance is not
   * `TenantSelectionRequiredResponse`, the ClassCastException will be thrown.
   *
   * @return The actual instance of `TenantSelectionRequiredResponse`
   * @throws ClassCastException if the instance is not `TenantSelectionRequiredResponse`
   */
  public TenantSelectionRequiredResponse getTenantSelectionRequiredResponse()
      throws ClassCastException {
    return (TenantSelectionRequiredResponse) super.getActualInstance();
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to
   *     CreateToken400Response
   */
  public static void validateJsonElementAsCandidate(JsonElement jsonElement) throws IOException {
    // validate oneOf schemas one by one
    validateJsonElement(jsonElement);
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to
   *     CreateToken400Response
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Same exactly-one rule as the deserializer, but no instance is built. Throws IOException when
    // neither member validates or both do.
    int match = 0;
    java.util.ArrayList<String> errorMessages = new java.util.ArrayList<String>();
    // validate the json string with OAuth2ErrorResponse
    try {
      OAuth2ErrorResponse.validateJsonElementAsCandidate(jsonElement);
      // Validation passed without exception -> this is a match
      match++;
    } catch (Exception e) {
      // deserialization failed due to exception -> this is NOT a match
      errorMessages.add(
          String.format(
              java.util.Locale.ROOT,
              "Deserialization for OAuth2ErrorResponse failed with `%s`.",
              e.getMessage()));
    }
    // validate the json string with TenantSelectionRequiredResponse
    try {
      TenantSelectionRequiredResponse.validateJsonElementAsCandidate(jsonElement);
      // Validation passed without exception -> this is a match
      match++;
    } catch (Exception e) {
      // deserialization failed due to exception -> this is NOT a match
      errorMessages.add(
          String.format(
              java.util.Locale.ROOT,
              "Deserialization for TenantSelectionRequiredResponse failed with `%s`.",
              e.getMessage()));
    }
    if (match == 1) {
      return; // only one match
    }
    // no match or more than one match
    throw new IOException(
        String.format(
            java.util.Locale.ROOT,
            "The JSON string is invalid for CreateToken400Response with oneOf schemas: OAuth2ErrorResponse, TenantSelectionRequiredResponse. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s",
            match,
            errorMessages));
  }

  /**
   * Create an instance of CreateToken400Response given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of CreateToken400Response
   * @throws IOException if the JSON string is invalid with respect to
   *     CreateToken400Response
   */
  public static CreateToken400Response fromJson(String jsonString) throws IOException {
    // Uses whatever adapters JSON.getGson() has registered. The oneOf checks apply only if this
    // class's factory is among them.
    return JSON.getGson().fromJson(jsonString, CreateToken400Response.class);
  }

  /**
   * Convert an instance of CreateToken400Response to an JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    return JSON.getGson().toJson(this);
  }
}
