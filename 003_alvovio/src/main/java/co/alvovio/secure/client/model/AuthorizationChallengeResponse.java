/*
 * Holds one response of an authorization challenge exchange as a mutable bean of nineteen optional
 * JSON properties, each with a fluent setter that returns this, a getter and a plain setter. Two
 * nested enums map fixed string codes for the error and next properties to constants through their
 * own Gson adapters. When CustomTypeAdapterFactory is registered with Gson, incoming JSON is read
 * into a tree, its shape is checked by validateJsonElement, and only then is it bound by Gson's
 * reflective adapter; writing goes out through a tree the same way. equals, hashCode, toString and
 * the openapiFields set each list the same nineteen properties, so adding a property means
 * updating all of them.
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

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.openapitools.jackson.nullable.JsonNullable;

/**
 * AuthorizationChallengeResponse
 */
public class AuthorizationChallengeResponse {
  public static final String SERIALIZED_NAME_AUTHORIZATION_CODE = "authorization_code";
  @SerializedName(SERIALIZED_NAME_AUTHORIZATION_CODE)
  @jakarta.annotation.Nullable
  private String authorizationCode;

  @JsonAdapter(ErrorEnum.Adapter.class)
  public enum ErrorEnum {
    /**
     * The wire string for each constant is its constructor argument; for example the JSON string
     * "insufficient_authorization" maps to INSUFFICIENT_AUTHORIZATION.
     */
    INSUFFICIENT_AUTHORIZATION("insufficient_authorization"),
    
    REDIRECT_TO_WEB("redirect_to_web"),
    
    /**
     * This constant is matched like the others, only by its own exact string; it is not returned
     * for strings that match nothing.
     */
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    /**
     * Set once by the constructor for each constant and read by getValue, toString, fromValue and
     * the adapter.
     */
    private String value;

    ErrorEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    /**
     * Gives the wire string, not the constant name, so string concatenation and the outer toString
     * show for example "redirect_to_web".
     */
    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Scans all constants in declaration order and compares exactly and case-sensitively; an
     * unrecognised string or a null argument returns null rather than throwing, since equals(null)
     * is false for every constant.
     */
    public static ErrorEnum fromValue(String value) {
      for (ErrorEnum b : ErrorEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      return null;
    }

    /**
     * Writes the wire string; reading calls nextString and maps it through fromValue, so an
     * unknown string in the JSON becomes a null field instead of an error.
     */
    public static class Adapter extends TypeAdapter<ErrorEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final ErrorEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public ErrorEnum read(final JsonReader jsonReader) throws IOException {
        String value = jsonReader.nextString();
        return ErrorEnum.fromValue(value);
      }
    }

    /**
     * Called by the outer validator only after it has checked that the element is a non-null
     * primitive, so getAsString can read it; the lookup result is discarded, so this step rejects
     * no string value.
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      String value = jsonElement.getAsString();
      ErrorEnum.fromValue(value);
    }
  }

  /**
   * Holds one of the ErrorEnum codes, or null when the key is absent or when the received string
   * matched no constant.
   */
  public static final String SERIALIZED_NAME_ERROR = "error";
  @SerializedName(SERIALIZED_NAME_ERROR)
  @jakarta.annotation.Nullable
  private ErrorEnum error;

  public static final String SERIALIZED_NAME_AUTH_SESSION = "auth_session";
  @SerializedName(SERIALIZED_NAME_AUTH_SESSION)
  @jakarta.annotation.Nullable
  private String authSession;

  /**
   * Same pattern as ErrorEnum: the nested Adapter converts between constants and wire strings such
   * as "tenant-selection", which use hyphens where the ErrorEnum strings use underscores.
   */
  @JsonAdapter(NextEnum.Adapter.class)
  public enum NextEnum {
    CREDENTIAL("credential"),
    
    TENANT_SELECTION("tenant-selection"),
    
    SECOND_FACTOR("second-factor"),
    
    ENROLMENT_REQUIRED("enrolment-required"),
    
    SETUP("setup"),
    
    RECOVERY("recovery"),
    
    USER_CODE("user-code"),
    
    DEVICE_CONFIRMATION("device-confirmation"),
    
    DEVICE_APPROVED("device-approved"),
    
    DEVICE_DENIED("device-denied"),
    
    /**
     * Only the exact string "unknown_default_open_api" selects this constant.
     */
    UNKNOWN_DEFAULT_OPEN_API("unknown_default_open_api");

    private String value;

    NextEnum(String value) {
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
     * Example: fromValue("second-factor") returns SECOND_FACTOR, while "second_factor" or
     * "Second-Factor" returns null because the comparison is exact.
     */
    public static NextEnum fromValue(String value) {
      for (NextEnum b : NextEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      return null;
    }

    /**
     * Mirrors ErrorEnum.Adapter; reading an unrecognised next value yields a null field, which
     * callers of getNext have to treat like an absent value.
     */
    public static class Adapter extends TypeAdapter<NextEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final NextEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public NextEnum read(final JsonReader jsonReader) throws IOException {
        String value = jsonReader.nextString();
        return NextEnum.fromValue(value);
      }
    }

    /**
     * The value is looked up and dropped, so for next as well this check rejects no string.
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      String value = jsonElement.getAsString();
      NextEnum.fromValue(value);
    }
  }

  /**
   * Holds the step code from NextEnum, null when the key is absent or its string is unrecognised.
   */
  public static final String SERIALIZED_NAME_NEXT = "next";
  @SerializedName(SERIALIZED_NAME_NEXT)
  @jakarta.annotation.Nullable
  private NextEnum next;

  /**
   * The list-valued properties (methods, tenants, paths, recovery_codes) start as empty mutable
   * lists, so a fresh instance returns an empty list from the getter; the setters or fluent
   * methods may still replace them with null.
   */
  public static final String SERIALIZED_NAME_METHODS = "methods";
  @SerializedName(SERIALIZED_NAME_METHODS)
  @jakarta.annotation.Nullable
  private List<String> methods = new ArrayList<>();

  /**
   * Nested model objects such as this one are held by reference and are checked by their own
   * validateJsonElement when the outer validator runs.
   */
  public static final String SERIALIZED_NAME_PUBLIC_KEY = "public_key";
  @SerializedName(SERIALIZED_NAME_PUBLIC_KEY)
  @jakarta.annotation.Nullable
  private PublicKeyRequestOptions publicKey;

  public static final String SERIALIZED_NAME_TENANTS = "tenants";
  @SerializedName(SERIALIZED_NAME_TENANTS)
  @jakarta.annotation.Nullable
  private List<AuthorizationChallengeTenantOption> tenants = new ArrayList<>();

  public static final String SERIALIZED_NAME_PATHS = "paths";
  @SerializedName(SERIALIZED_NAME_PATHS)
  @jakarta.annotation.Nullable
  private List<AuthorizationChallengePath> paths = new ArrayList<>();

  public static final String SERIALIZED_NAME_PUBLIC_KEY_CREATION = "public_key_creation";
  @SerializedName(SERIALIZED_NAME_PUBLIC_KEY_CREATION)
  @jakarta.annotation.Nullable
  private PublicKeyCreationOptions publicKeyCreation;

  public static final String SERIALIZED_NAME_TOTP = "totp";
  @SerializedName(SERIALIZED_NAME_TOTP)
  @jakarta.annotation.Nullable
  private AuthorizationChallengeTotpEnrolment totp;

  public static final String SERIALIZED_NAME_RECOVERY_CODES = "recovery_codes";
  @SerializedName(SERIALIZED_NAME_RECOVERY_CODES)
  @jakarta.annotation.Nullable
  private List<String> recoveryCodes = new ArrayList<>();

  /**
   * A boxed Boolean, like the Long used for expires_in below, so that an absent value stays null
   * rather than defaulting to false or 0.
   */
  public static final String SERIALIZED_NAME_RECOVERABILITY_RECOMMENDED = "recoverability_recommended";
  @SerializedName(SERIALIZED_NAME_RECOVERABILITY_RECOMMENDED)
  @jakarta.annotation.Nullable
  private Boolean recoverabilityRecommended;

  public static final String SERIALIZED_NAME_REQUEST_URI = "request_uri";
  @SerializedName(SERIALIZED_NAME_REQUEST_URI)
  @jakarta.annotation.Nullable
  private String requestUri;

  public static final String SERIALIZED_NAME_EXPIRES_IN = "expires_in";
  @SerializedName(SERIALIZED_NAME_EXPIRES_IN)
  @jakarta.annotation.Nullable
  private Long expiresIn;

  public static final String SERIALIZED_NAME_REDIRECT_TO = "redirect_to";
  @SerializedName(SERIALIZED_NAME_REDIRECT_TO)
  @jakarta.annotation.Nullable
  private String redirectTo;

  public static final String SERIALIZED_NAME_CLIENT_NAME = "client_name";
  @SerializedName(SERIALIZED_NAME_CLIENT_NAME)
  @jakarta.annotation.Nullable
  private String clientName;

  /**
   * Parsed and written by whichever OffsetDateTime adapter the Gson instance carries; the
   * validator below performs no check on this key.
   */
  public static final String SERIALIZED_NAME_REQUESTED_AT = "requested_at";
  @SerializedName(SERIALIZED_NAME_REQUESTED_AT)
  @jakarta.annotation.Nullable
  private OffsetDateTime requestedAt;

  public static final String SERIALIZED_NAME_SOURCE_ADDRESS = "source_address";
  @SerializedName(SERIALIZED_NAME_SOURCE_ADDRESS)
  @jakarta.annotation.Nullable
  private String sourceAddress;

  public static final String SERIALIZED_NAME_ERROR_DESCRIPTION = "error_description";
  @SerializedName(SERIALIZED_NAME_ERROR_DESCRIPTION)
  @jakarta.annotation.Nullable
  private String errorDescription;

  /**
   * No-argument constructor, used by Gson's reflective adapter as well as by callers that build an
   * instance through the fluent methods.
   */
  public AuthorizationChallengeResponse() {
  }

  /**
   * Fluent form: assigns and returns this so calls can be chained, e.g. new
   * AuthorizationChallengeResponse().authSession(s).next(NextEnum.SETUP); the plain setX methods
   * do the same assignment without returning anything.
   */
  public AuthorizationChallengeResponse authorizationCode(@jakarta.annotation.Nullable String authorizationCode) {
    
    this.authorizationCode = authorizationCode;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getAuthorizationCode() {
    return authorizationCode;
  }


  public void setAuthorizationCode(@jakarta.annotation.Nullable String authorizationCode) {
    this.authorizationCode = authorizationCode;
  }


  public AuthorizationChallengeResponse error(@jakarta.annotation.Nullable ErrorEnum error) {
    
    this.error = error;
    return this;
  }

  @jakarta.annotation.Nullable
  public ErrorEnum getError() {
    return error;
  }


  public void setError(@jakarta.annotation.Nullable ErrorEnum error) {
    this.error = error;
  }


  public AuthorizationChallengeResponse authSession(@jakarta.annotation.Nullable String authSession) {
    
    this.authSession = authSession;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getAuthSession() {
    return authSession;
  }


  public void setAuthSession(@jakarta.annotation.Nullable String authSession) {
    this.authSession = authSession;
  }


  public AuthorizationChallengeResponse next(@jakarta.annotation.Nullable NextEnum next) {
    
    this.next = next;
    return this;
  }

  @jakarta.annotation.Nullable
  public NextEnum getNext() {
    return next;
  }


  public void setNext(@jakarta.annotation.Nullable NextEnum next) {
    this.next = next;
  }


  /**
   * Stores the caller's list reference itself, not a copy, so later changes to that list show up
   * in this object, and passing null clears the property.
   */
  public AuthorizationChallengeResponse methods(@jakarta.annotation.Nullable List<String> methods) {
    
    this.methods = methods;
    return this;
  }

  /**
   * Appends to the current list, first creating a new one when the property was set to null; for
   * example, after methods(null), addMethodsItem("x") leaves a one-element list.
   */
  public AuthorizationChallengeResponse addMethodsItem(String methodsItem) {
    if (this.methods == null) {
      this.methods = new ArrayList<>();
    }
    this.methods.add(methodsItem);
    return this;
  }

  /**
   * Returns the internal list itself, so adding to the result changes this object and therefore
   * its equals and hashCode.
   */
  @jakarta.annotation.Nullable
  public List<String> getMethods() {
    return methods;
  }


  public void setMethods(@jakarta.annotation.Nullable List<String> methods) {
    this.methods = methods;
  }


  public AuthorizationChallengeResponse publicKey(@jakarta.annotation.Nullable PublicKeyRequestOptions publicKey) {
    
    this.publicKey = publicKey;
    return this;
  }

  @jakarta.annotation.Nullable
  public PublicKeyRequestOptions getPublicKey() {
    return publicKey;
  }


  public void setPublicKey(@jakarta.annotation.Nullable PublicKeyRequestOptions publicKey) {
    this.publicKey = publicKey;
  }


  public AuthorizationChallengeResponse tenants(@jakarta.annotation.Nullable List<AuthorizationChallengeTenantOption> tenants) {
    
    this.tenants = tenants;
    return this;
  }

  /**
   * Follows the same null-then-create rule as addMethodsItem, applied to tenants.
   */
  public AuthorizationChallengeResponse addTenantsItem(AuthorizationChallengeTenantOption tenantsItem) {
    if (this.tenants == null) {
      this.tenants = new ArrayList<>();
    }
    this.tenants.add(tenantsItem);
    return this;
  }

  @jakarta.annotation.Nullable
  public List<AuthorizationChallengeTenantOption> getTenants() {
    return tenants;
  }


  public void setTenants(@jakarta.annotation.Nullable List<AuthorizationChallengeTenantOption> tenants) {
    this.tenants = tenants;
  }


  public AuthorizationChallengeResponse paths(@jakarta.annotation.Nullable List<AuthorizationChallengePath> paths) {
    
    this.paths = paths;
    return this;
  }

  public AuthorizationChallengeResponse addPathsItem(AuthorizationChallengePath pathsItem) {
    if (this.paths == null) {
      this.paths = new ArrayList<>();
    }
    this.paths.add(pathsItem);
    return this;
  }

  @jakarta.annotation.Nullable
  public List<AuthorizationChallengePath> getPaths() {
    return paths;
  }


  public void setPaths(@jakarta.annotation.Nullable List<AuthorizationChallengePath> paths) {
    this.paths = paths;
  }


  public AuthorizationChallengeResponse publicKeyCreation(@jakarta.annotation.Nullable PublicKeyCreationOptions publicKeyCreation) {
    
    this.publicKeyCreation = publicKeyCreation;
    return this;
  }

  @jakarta.annotation.Nullable
  public PublicKeyCreationOptions getPublicKeyCreation() {
    return publicKeyCreation;
  }


  public void setPublicKeyCreation(@jakarta.annotation.Nullable PublicKeyCreationOptions publicKeyCreation) {
    this.publicKeyCreation = publicKeyCreation;
  }


  public AuthorizationChallengeResponse totp(@jakarta.annotation.Nullable AuthorizationChallengeTotpEnrolment totp) {
    
    this.totp = totp;
    return this;
  }

  @jakarta.annotation.Nullable
  public AuthorizationChallengeTotpEnrolment getTotp() {
    return totp;
  }


  public void setTotp(@jakarta.annotation.Nullable AuthorizationChallengeTotpEnrolment totp) {
    this.totp = totp;
  }


  public AuthorizationChallengeResponse recoveryCodes(@jakarta.annotation.Nullable List<String> recoveryCodes) {
    
    this.recoveryCodes = recoveryCodes;
    return this;
  }

  public AuthorizationChallengeResponse addRecoveryCodesItem(String recoveryCodesItem) {
    if (this.recoveryCodes == null) {
      this.recoveryCodes = new ArrayList<>();
    }
    this.recoveryCodes.add(recoveryCodesItem);
    return this;
  }

  @jakarta.annotation.Nullable
  public List<String> getRecoveryCodes() {
    return recoveryCodes;
  }


  public void setRecoveryCodes(@jakarta.annotation.Nullable List<String> recoveryCodes) {
    this.recoveryCodes = recoveryCodes;
  }


  public AuthorizationChallengeResponse recoverabilityRecommended(@jakarta.annotation.Nullable Boolean recoverabilityRecommended) {
    
    this.recoverabilityRecommended = recoverabilityRecommended;
    return this;
  }

  @jakarta.annotation.Nullable
  public Boolean getRecoverabilityRecommended() {
    return recoverabilityRecommended;
  }


  public void setRecoverabilityRecommended(@jakarta.annotation.Nullable Boolean recoverabilityRecommended) {
    this.recoverabilityRecommended = recoverabilityRecommended;
  }


  public AuthorizationChallengeResponse requestUri(@jakarta.annotation.Nullable String requestUri) {
    
    this.requestUri = requestUri;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getRequestUri() {
    return requestUri;
  }


  public void setRequestUri(@jakarta.annotation.Nullable String requestUri) {
    this.requestUri = requestUri;
  }


  public AuthorizationChallengeResponse expiresIn(@jakarta.annotation.Nullable Long expiresIn) {
    
    this.expiresIn = expiresIn;
    return this;
  }

  @jakarta.annotation.Nullable
  public Long getExpiresIn() {
    return expiresIn;
  }


  public void setExpiresIn(@jakarta.annotation.Nullable Long expiresIn) {
    this.expiresIn = expiresIn;
  }


  public AuthorizationChallengeResponse redirectTo(@jakarta.annotation.Nullable String redirectTo) {
    
    this.redirectTo = redirectTo;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getRedirectTo() {
    return redirectTo;
  }


  public void setRedirectTo(@jakarta.annotation.Nullable String redirectTo) {
    this.redirectTo = redirectTo;
  }


  public AuthorizationChallengeResponse clientName(@jakarta.annotation.Nullable String clientName) {
    
    this.clientName = clientName;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getClientName() {
    return clientName;
  }


  public void setClientName(@jakarta.annotation.Nullable String clientName) {
    this.clientName = clientName;
  }


  public AuthorizationChallengeResponse requestedAt(@jakarta.annotation.Nullable OffsetDateTime requestedAt) {
    
    this.requestedAt = requestedAt;
    return this;
  }

  @jakarta.annotation.Nullable
  public OffsetDateTime getRequestedAt() {
    return requestedAt;
  }


  public void setRequestedAt(@jakarta.annotation.Nullable OffsetDateTime requestedAt) {
    this.requestedAt = requestedAt;
  }


  public AuthorizationChallengeResponse sourceAddress(@jakarta.annotation.Nullable String sourceAddress) {
    
    this.sourceAddress = sourceAddress;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getSourceAddress() {
    return sourceAddress;
  }


  public void setSourceAddress(@jakarta.annotation.Nullable String sourceAddress) {
    this.sourceAddress = sourceAddress;
  }


  public AuthorizationChallengeResponse errorDescription(@jakarta.annotation.Nullable String errorDescription) {
    
    this.errorDescription = errorDescription;
    return this;
  }

  @jakarta.annotation.Nullable
  public String getErrorDescription() {
    return errorDescription;
  }


  public void setErrorDescription(@jakarta.annotation.Nullable String errorDescription) {
    this.errorDescription = errorDescription;
  }


  /**
   * Two instances are equal only when they have the same runtime class and all nineteen properties
   * are equal by Objects.equals; lists compare element by element in order, so the same methods in
   * a different order make two instances unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing with getClass rather than instanceof means an instance of a subclass is never
    // equal to a plain AuthorizationChallengeResponse, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AuthorizationChallengeResponse authorizationChallengeResponse = (AuthorizationChallengeResponse) o;
    return Objects.equals(this.authorizationCode, authorizationChallengeResponse.authorizationCode) &&
        Objects.equals(this.error, authorizationChallengeResponse.error) &&
        Objects.equals(this.authSession, authorizationChallengeResponse.authSession) &&
        Objects.equals(this.next, authorizationChallengeResponse.next) &&
        Objects.equals(this.methods, authorizationChallengeResponse.methods) &&
        Objects.equals(this.publicKey, authorizationChallengeResponse.publicKey) &&
        Objects.equals(this.tenants, authorizationChallengeResponse.tenants) &&
        Objects.equals(this.paths, authorizationChallengeResponse.paths) &&
        Objects.equals(this.publicKeyCreation, authorizationChallengeResponse.publicKeyCreation) &&
        Objects.equals(this.totp, authorizationChallengeResponse.totp) &&
        Objects.equals(this.recoveryCodes, authorizationChallengeResponse.recoveryCodes) &&
        Objects.equals(this.recoverabilityRecommended, authorizationChallengeResponse.recoverabilityRecommended) &&
        Objects.equals(this.requestUri, authorizationChallengeResponse.requestUri) &&
        Objects.equals(this.expiresIn, authorizationChallengeResponse.expiresIn) &&
        Objects.equals(this.redirectTo, authorizationChallengeResponse.redirectTo) &&
        Objects.equals(this.clientName, authorizationChallengeResponse.clientName) &&
        Objects.equals(this.requestedAt, authorizationChallengeResponse.requestedAt) &&
        Objects.equals(this.sourceAddress, authorizationChallengeResponse.sourceAddress) &&
        Objects.equals(this.errorDescription, authorizationChallengeResponse.errorDescription);
  }

  private static <T> boolean equalsNullable(JsonNullable<T> a, JsonNullable<T> b) {
    return a == b || (a != null && b != null && a.isPresent() && b.isPresent() && Objects.deepEquals(a.get(), b.get()));
  }

  /**
   * Hashes the same nineteen properties that equals compares, so equal instances get equal hash
   * codes; mutating any property, including a list obtained from a getter, changes the hash, so
   * instances should not be changed while they are held as keys in hash-based collections.
   */
  @Override
  public int hashCode() {
    return Objects.hash(authorizationCode, error, authSession, next, methods, publicKey, tenants, paths, publicKeyCreation, totp, recoveryCodes, recoverabilityRecommended, requestUri, expiresIn, redirectTo, clientName, requestedAt, sourceAddress, errorDescription);
  }

  private static <T> int hashCodeNullable(JsonNullable<T> a) {
    if (a == null) {
      return 1;
    }
    return a.isPresent() ? Arrays.deepHashCode(new Object[]{a.get()}) : 31;
  }

  /**
   * Builds a multi-line dump in which each property value first passes through
   * StringUtil.redactIfSensitive together with its JSON key name and then through
   * toIndentedString, so whatever that helper returns for a key is what appears in place of the
   * raw value.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AuthorizationChallengeResponse {\n");
    // The key given to redactIfSensitive is the JSON name (authorization_code), not the Java field
    // name printed on the left.
    sb.append("    authorizationCode: ").append(toIndentedString(StringUtil.redactIfSensitive("authorization_code", authorizationCode))).append("\n");
    sb.append("    error: ").append(toIndentedString(StringUtil.redactIfSensitive("error", error))).append("\n");
    sb.append("    authSession: ").append(toIndentedString(StringUtil.redactIfSensitive("auth_session", authSession))).append("\n");
    sb.append("    next: ").append(toIndentedString(StringUtil.redactIfSensitive("next", next))).append("\n");
    sb.append("    methods: ").append(toIndentedString(StringUtil.redactIfSensitive("methods", methods))).append("\n");
    sb.append("    publicKey: ").append(toIndentedString(StringUtil.redactIfSensitive("public_key", publicKey))).append("\n");
    sb.append("    tenants: ").append(toIndentedString(StringUtil.redactIfSensitive("tenants", tenants))).append("\n");
    sb.append("    paths: ").append(toIndentedString(StringUtil.redactIfSensitive("paths", paths))).append("\n");
    sb.append("    publicKeyCreation: ").append(toIndentedString(StringUtil.redactIfSensitive("public_key_creation", publicKeyCreation))).append("\n");
    sb.append("    totp: ").append(toIndentedString(StringUtil.redactIfSensitive("totp", totp))).append("\n");
    sb.append("    recoveryCodes: ").append(toIndentedString(StringUtil.redactIfSensitive("recovery_codes", recoveryCodes))).append("\n");
    sb.append("    recoverabilityRecommended: ").append(toIndentedString(StringUtil.redactIfSensitive("recoverability_recommended", recoverabilityRecommended))).append("\n");
    sb.append("    requestUri: ").append(toIndentedString(StringUtil.redactIfSensitive("request_uri", requestUri))).append("\n");
    sb.append("    expiresIn: ").append(toIndentedString(StringUtil.redactIfSensitive("expires_in", expiresIn))).append("\n");
    sb.append("    redirectTo: ").append(toIndentedString(StringUtil.redactIfSensitive("redirect_to", redirectTo))).append("\n");
    sb.append("    clientName: ").append(toIndentedString(StringUtil.redactIfSensitive("client_name", clientName))).append("\n");
    sb.append("    requestedAt: ").append(toIndentedString(StringUtil.redactIfSensitive("requested_at", requestedAt))).append("\n");
    sb.append("    sourceAddress: ").append(toIndentedString(StringUtil.redactIfSensitive("source_address", sourceAddress))).append("\n");
    sb.append("    errorDescription: ").append(toIndentedString(StringUtil.redactIfSensitive("error_description", errorDescription))).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Nested models print their own multi-line toString; replacing each newline with a newline
    // plus four spaces shifts their inner lines under this object's indentation, e.g. "a\nb"
    // becomes "a\n    b". A null value prints as the text null.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * Both sets are public, static and mutable, and are filled once by the static block;
   * openapiFields lists every JSON key this model knows and is what validateJsonElementAsCandidate
   * checks keys against.
   */
  public static HashSet<String> openapiFields;
  /**
   * The static block leaves this set empty, so no key is required and a null element passes
   * validation.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // These are the same nineteen keys as the SERIALIZED_NAME_ constants; a key left out here
    // would make validateJsonElementAsCandidate reject JSON that the model can otherwise bind.
    openapiFields.add("authorization_code");
    openapiFields.add("error");
    openapiFields.add("auth_session");
    openapiFields.add("next");
    openapiFields.add("methods");
    openapiFields.add("public_key");
    openapiFields.add("tenants");
    openapiFields.add("paths");
    openapiFields.add("public_key_creation");
    openapiFields.add("totp");
    openapiFields.add("recovery_codes");
    openapiFields.add("recoverability_recommended");
    openapiFields.add("request_uri");
    openapiFields.add("expires_in");
    openapiFields.add("redirect_to");
    openapiFields.add("client_name");
    openapiFields.add("requested_at");
    openapiFields.add("source_address");
    openapiFields.add("error_description");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to AuthorizationChallengeResponse
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // A null element means there was no JSON at all; it is an error only when some field is
      // required, which the empty required set rules out here.
      if (jsonElement == null) {
        if (!AuthorizationChallengeResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format(Locale.ROOT, "The required field(s) %s in AuthorizationChallengeResponse is not found in the empty JSON string", AuthorizationChallengeResponse.openapiRequiredFields.toString()));
        }
        // nothing to validate without required fields
        return;
      }
      // Anything other than an object, such as an array or a bare string, is rejected with a
      // message built by StringUtil.describeJson.
      if (!jsonElement.isJsonObject()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected AuthorizationChallengeResponse to be a JSON object but got %s", StringUtil.describeJson(jsonElement)));
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Each scalar key follows the same rule: a missing key or a JSON null is accepted, and
      // otherwise the value must be a primitive, so an object or array under authorization_code
      // throws. Numbers and booleans also count as primitives, so this step does not ensure the
      // value is a string.
      if ((jsonObj.get("authorization_code") != null && !jsonObj.get("authorization_code").isJsonNull()) && !jsonObj.get("authorization_code").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `authorization_code` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("authorization_code"))));
      }
      if ((jsonObj.get("error") != null && !jsonObj.get("error").isJsonNull()) && !jsonObj.get("error").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `error` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("error"))));
      }
      // validate enum
      if (jsonObj.get("error") != null && !jsonObj.get("error").isJsonNull()) {
        // The enum check runs only after the primitive check above, which guarantees that
        // getAsString inside it can read the value.
        ErrorEnum.validateJsonElement(jsonObj.get("error"));
      }
      if ((jsonObj.get("auth_session") != null && !jsonObj.get("auth_session").isJsonNull()) && !jsonObj.get("auth_session").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `auth_session` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("auth_session"))));
      }
      if ((jsonObj.get("next") != null && !jsonObj.get("next").isJsonNull()) && !jsonObj.get("next").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `next` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("next"))));
      }
      // validate enum
      if (jsonObj.get("next") != null && !jsonObj.get("next").isJsonNull()) {
        NextEnum.validateJsonElement(jsonObj.get("next"));
      }
      // methods must be an array when present; its elements are not checked here, and their
      // conversion is left to the delegate adapter.
      if ((jsonObj.get("methods") != null && !jsonObj.get("methods").isJsonNull()) && !jsonObj.get("methods").isJsonArray()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `methods` to be an array in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("methods"))));
      }
      // validate the optional field `public_key`
      if (jsonObj.get("public_key") != null && !jsonObj.get("public_key").isJsonNull()) {
        // Nested object properties are validated by the nested model's own validateJsonElement, so
        // that model's rules apply recursively to public_key.
        PublicKeyRequestOptions.validateJsonElement(jsonObj.get("public_key"));
      }
      if (jsonObj.get("tenants") != null && !jsonObj.get("tenants").isJsonNull()) {
        JsonArray jsonArraytenants = jsonObj.getAsJsonArray("tenants");
        if (jsonArraytenants != null) {
          // ensure the json data is an array
          if (!jsonObj.get("tenants").isJsonArray()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `tenants` to be an array in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("tenants"))));
          }

          // validate the optional field `tenants` (array)
          for (int i = 0; i < jsonArraytenants.size(); i++) {
            // Each tenant entry is validated as an AuthorizationChallengeTenantOption; the first
            // invalid entry throws and stops the loop.
            AuthorizationChallengeTenantOption.validateJsonElement(jsonArraytenants.get(i));
          };
        }
      }
      if (jsonObj.get("paths") != null && !jsonObj.get("paths").isJsonNull()) {
        JsonArray jsonArraypaths = jsonObj.getAsJsonArray("paths");
        if (jsonArraypaths != null) {
          // ensure the json data is an array
          if (!jsonObj.get("paths").isJsonArray()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `paths` to be an array in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("paths"))));
          }

          // validate the optional field `paths` (array)
          for (int i = 0; i < jsonArraypaths.size(); i++) {
            // Likewise, each paths entry is checked by AuthorizationChallengePath, in index order.
            AuthorizationChallengePath.validateJsonElement(jsonArraypaths.get(i));
          };
        }
      }
      // validate the optional field `public_key_creation`
      if (jsonObj.get("public_key_creation") != null && !jsonObj.get("public_key_creation").isJsonNull()) {
        // public_key_creation and totp follow the same recursive rule as public_key: a missing or
        // null value passes, and anything else goes to the nested validator.
        PublicKeyCreationOptions.validateJsonElement(jsonObj.get("public_key_creation"));
      }
      // validate the optional field `totp`
      if (jsonObj.get("totp") != null && !jsonObj.get("totp").isJsonNull()) {
        AuthorizationChallengeTotpEnrolment.validateJsonElement(jsonObj.get("totp"));
      }
      // recovery_codes gets the same shape-only array check as methods.
      if ((jsonObj.get("recovery_codes") != null && !jsonObj.get("recovery_codes").isJsonNull()) && !jsonObj.get("recovery_codes").isJsonArray()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `recovery_codes` to be an array in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("recovery_codes"))));
      }
      // The keys recoverability_recommended, expires_in and requested_at have no check in this
      // method; a wrong type for them surfaces only when the delegate adapter converts the tree.
      if ((jsonObj.get("request_uri") != null && !jsonObj.get("request_uri").isJsonNull()) && !jsonObj.get("request_uri").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `request_uri` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("request_uri"))));
      }
      if ((jsonObj.get("redirect_to") != null && !jsonObj.get("redirect_to").isJsonNull()) && !jsonObj.get("redirect_to").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `redirect_to` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("redirect_to"))));
      }
      if ((jsonObj.get("client_name") != null && !jsonObj.get("client_name").isJsonNull()) && !jsonObj.get("client_name").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `client_name` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("client_name"))));
      }
      if ((jsonObj.get("source_address") != null && !jsonObj.get("source_address").isJsonNull()) && !jsonObj.get("source_address").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `source_address` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("source_address"))));
      }
      // This is the last check; keys not listed in openapiFields are ignored here and are rejected
      // only by validateJsonElementAsCandidate.
      if ((jsonObj.get("error_description") != null && !jsonObj.get("error_description").isJsonNull()) && !jsonObj.get("error_description").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected the field `error_description` to be a primitive type in the JSON string but got %s", StringUtil.describeJson(jsonObj.get("error_description"))));
      }
  }

  /**
   * A stricter variant: it runs the full validation first and then rejects any key outside
   * openapiFields, so for example an extra "foo" key throws with foo named in the message.
   */
  public static void validateJsonElementAsCandidate(JsonElement jsonElement) throws IOException {
    validateJsonElement(jsonElement);
    // a candidate should not have any unknown JSON fields!
    if (jsonElement != null) {
      // getAsJsonObject cannot fail here, because validateJsonElement has already thrown for any
      // non-null element that is not an object; a null element skips the key check.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      for (Map.Entry<String, JsonElement> entry: entries) {
         if (!openapiFields.contains(entry.getKey())) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "The field `%s` in the JSON string is not defined in the `AuthorizationChallengeResponse` properties", entry.getKey()));
        }
      }
    }
  }

  /**
   * A Gson factory that supplies the validating adapter for this class and its subclasses;
   * registering it with a Gson builder is what routes reading through validateJsonElement.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson that this factory does not handle the type, so Gson tries its
       // other factories.
       if (!AuthorizationChallengeResponse.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'AuthorizationChallengeResponse' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the next adapter Gson would pick, the
       // reflective one driven by the @SerializedName fields; asking for a plain adapter instead
       // would return this factory's adapter again and recurse.
       final TypeAdapter<AuthorizationChallengeResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(AuthorizationChallengeResponse.class));

       // nullSafe wraps the adapter so that a Java null writes JSON null and a JSON null reads as
       // null, without calling write or read.
       return (TypeAdapter<T>) new TypeAdapter<AuthorizationChallengeResponse>() {
           @Override
           public void write(JsonWriter out, AuthorizationChallengeResponse value) throws IOException {
             // Writing builds a JsonElement tree with the delegate and streams it out with the
             // JsonElement adapter, so the output matches what the delegate alone would produce.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public AuthorizationChallengeResponse read(JsonReader in) throws IOException {
             // The whole value is buffered as a tree first so that it can be validated before any
             // field is bound; if validateJsonElement throws, no instance is created.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             // The delegate binds the already validated tree, so enum fields carrying unknown
             // strings come out as null at this point.
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

  /**
   * Create an instance of AuthorizationChallengeResponse given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of AuthorizationChallengeResponse
   * @throws IOException if the JSON string is invalid with respect to AuthorizationChallengeResponse
   */
  public static AuthorizationChallengeResponse fromJson(String jsonString) throws IOException {
    // Parses with the shared Gson instance from JSON.getGson(); validation takes place here only
    // if that instance has CustomTypeAdapterFactory registered.
    return JSON.getGson().fromJson(jsonString, AuthorizationChallengeResponse.class);
  }

  /**
   * Convert an instance of AuthorizationChallengeResponse to an JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    // Serialises with the same shared Gson instance, so the output follows that instance's
    // settings, such as whether null properties are written.
    return JSON.getGson().toJson(this);
  }

}
