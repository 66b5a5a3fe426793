package co.alvovio.keymanagement.client.auth.api;

import co.alvovio.keymanagement.client.auth.invoker.ApiCallback;
import co.alvovio.keymanagement.client.auth.invoker.ApiClient;
import co.alvovio.keymanagement.client.auth.invoker.ApiException;
import co.alvovio.keymanagement.client.auth.invoker.ApiResponse;
import co.alvovio.keymanagement.client.auth.invoker.Configuration;
import co.alvovio.keymanagement.client.auth.invoker.Pair;
import co.alvovio.keymanagement.client.auth.model.TokenResponse;

import com.google.gson.reflect.TypeToken;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

/**
 * Client for POST /api/v3/auth/token. createTokenCall only builds the request. createToken returns
 * the body, createTokenWithHttpInfo returns the whole ApiResponse, and createTokenAsync runs the
 * call in the background.
 */
public class TokenManagementApi {
  private ApiClient localVarApiClient;
  private int localHostIndex;
  private String localCustomBaseUrl;

  /** Constructor for TokenManagementApi to support individual endpoint additional parameters */
  public TokenManagementApi() {
    this(Configuration.getDefaultApiClient());
  }

  /** Constructor for TokenManagementApi to support individual endpoint additional parameters */
  public TokenManagementApi(ApiClient apiClient) {
    // The client is stored as given. A null client fails only once a call is built, at
    // selectHeaderAccept.
    localVarApiClient = apiClient;
  }

  /**
   * Get the API client
   *
   * @return API client
   */
  public ApiClient getApiClient() {
    return localVarApiClient;
  }

  /**
   * Set the API client
   *
   * @param apiClient an instance of API client
   */
  public void setApiClient(ApiClient apiClient) {
    localVarApiClient = apiClient;
  }

  /**
   * Get the currently selected host index (used when there are alternative hosts defined in the
   * OpenAPI specification)
   *
   * @return Host index
   */
  public int getHostIndex() {
    return localHostIndex;
  }

  /**
   * Set the host index (used when there are alternative hosts defined in the OpenAPI specification)
   *
   * @param hostIndex Host index (required)
   */
  public void setHostIndex(int hostIndex) {
    // Only read when the operation declares servers. createToken declares none, so this value has
    // no effect on it.
    this.localHostIndex = hostIndex;
  }

  /**
   * Get the custom base url
   *
   * @return Custom base url
   */
  public String getCustomBaseUrl() {
    return localCustomBaseUrl;
  }

  /**
   * Set the custom base url
   *
   * @param customBaseUrl Custom base url
   */
  public void setCustomBaseUrl(String customBaseUrl) {
    // When set, this wins over the host index for every call built afterwards.
    this.localCustomBaseUrl = customBaseUrl;
  }

  /**
   * Build call for createToken
   *
   * @param grantType (required)
   * @param dpoP (optional)
   * @param tenantId (optional)
   * @param clientId (optional)
   * @param clientSecret (optional)
   * @param clientAssertionType (optional)
   * @param clientAssertion (optional)
   * @param exchangeContext (optional)
   * @param refreshToken (optional)
   * @param subjectToken (optional)
   * @param subjectTokenType (optional)
   * @param requestedTokenType (optional)
   * @param resource (optional)
   * @param scope (optional)
   * @param code (optional)
   * @param codeVerifier (optional)
   * @param maxAge (optional)
   * @param rememberMe (optional)
   * @param _callback Callback for upload/download progress
   * @return Call to execute
   * @throws ApiException If fail to serialize the request body object
   */
  public Call createTokenCall(
      @Nonnull String grantType,
      @Nullable String dpoP,
      @Nullable UUID tenantId,
      @Nullable String clientId,
      @Nullable String clientSecret,
      @Nullable String clientAssertionType,
      @Nullable String clientAssertion,
      @Nullable UUID exchangeContext,
      @Nullable String refreshToken,
      @Nullable String subjectToken,
      @Nullable URI subjectTokenType,
      @Nullable URI requestedTokenType,
      @Nullable URI resource,
      @Nullable String scope,
      @Nullable String code,
      @Nullable String codeVerifier,
      @Nullable String maxAge,
      @Nullable String rememberMe,
      final ApiCallback _callback)
      throws ApiException {
    // The server list is empty, so the base path is the custom base url if one is set and null
    // otherwise.
    String basePath = null;
    // Operation Servers
    String[] localBasePaths = new String[] {

    };

    // Determine Base Path to Use
    if (localCustomBaseUrl != null) {
      basePath = localCustomBaseUrl;
    } else if (localBasePaths.length > 0) {
      basePath = localBasePaths[localHostIndex];
    } else {
      basePath = null;
    }

    // There is no JSON body; the request is form-encoded from localVarFormParams.
    Object localVarPostBody = null;

    // create path and map variables
    String localVarPath = "/api/v3/auth/token";

    List<Pair> localVarQueryParams = new ArrayList<Pair>();
    List<Pair> localVarCollectionQueryParams = new ArrayList<Pair>();
    Map<String, String> localVarHeaderParams = new HashMap<String, String>();
    Map<String, String> localVarCookieParams = new HashMap<String, String>();
    // Only non-null arguments become form fields, so omitted optionals are absent rather than
    // empty.
    Map<String, Object> localVarFormParams = new HashMap<String, Object>();

    // createTokenCall does not reject a null grantType; it just omits the field. Only the
    // validating path throws.
    if (grantType != null) {
      localVarFormParams.put("grant_type", grantType);
    }

    if (tenantId != null) {
      // UUID and URI values are stored as objects, not strings, and reach buildCall as they are.
      localVarFormParams.put("tenant_id", tenantId);
    }

    if (clientId != null) {
      localVarFormParams.put("client_id", clientId);
    }

    if (clientSecret != null) {
      localVarFormParams.put("client_secret", clientSecret);
    }

    if (clientAssertionType != null) {
      localVarFormParams.put("client_assertion_type", clientAssertionType);
    }

    if (clientAssertion != null) {
      localVarFormParams.put("client_assertion", clientAssertion);
    }

    if (exchangeContext != null) {
      localVarFormParams.put("exchange_context", exchangeContext);
    }

    if (refreshToken != null) {
      localVarFormParams.put("refresh_token", refreshToken);
    }

    if (subjectToken != null) {
      localVarFormParams.put("subject_token", subjectToken);
    }

    if (subjectTokenType != null) {
      localVarFormParams.put("subject_token_type", subjectTokenType);
    }

    if (requestedTokenType != null) {
      localVarFormParams.put("requested_token_type", requestedTokenType);
    }

    if (resource != null) {
      localVarFormParams.put("resource", resource);
    }

    if (scope != null) {
      localVarFormParams.put("scope", scope);
    }

    if (code != null) {
      localVarFormParams.put("code", code);
    }

    if (codeVerifier != null) {
      localVarFormParams.put("code_verifier", codeVerifier);
    }

    if (maxAge != null) {
      localVarFormParams.put("max_age", maxAge);
    }

    if (rememberMe != null) {
      localVarFormParams.put("remember_me", rememberMe);
    }

    // Both plain JSON and problem+json responses are accepted.
    final String[] localVarAccepts = {"application/json", "application/problem+json"};
    final String localVarAccept = localVarApiClient.selectHeaderAccept(localVarAccepts);
    if (localVarAccept != null) {
      localVarHeaderParams.put("Accept", localVarAccept);
    }

    // Form encoding matches the arguments being sent as localVarFormParams.
    final String[] localVarContentTypes = {"application/x-www-form-urlencoded"};
    final String localVarContentType =
        localVarApiClient.selectHeaderContentType(localVarContentTypes);
    if (localVarContentType != null) {
      localVarHeaderParams.put("Content-Type", localVarContentType);
    }

    // The DPoP proof goes in a header, not the form. It is the only optional argument sent that
    // way.
    if (dpoP != null) {
      localVarHeaderParams.put("DPoP", localVarApiClient.parameterToString(dpoP));
    }

    // No auth scheme is applied by the client; credentials travel in the form fields instead.
    String[] localVarAuthNames = new String[] {};
    return localVarApiClient.buildCall(
        basePath,
        localVarPath,
        "POST",
        localVarQueryParams,
        localVarCollectionQueryParams,
        localVarPostBody,
        localVarHeaderParams,
        localVarCookieParams,
        localVarFormParams,
        localVarAuthNames,
        _callback);
  }

  /**
   * rawtypes is suppressed because the callback parameter is a raw ApiCallback.
   */
  @SuppressWarnings("rawtypes")
  private Call createTokenValidateBeforeCall(
      @Nonnull String grantType,
      @Nullable String dpoP,
      @Nullable UUID tenantId,
      @Nullable String clientId,
      @Nullable String clientSecret,
      @Nullable String clientAssertionType,
      @Nullable String clientAssertion,
      @Nullable UUID exchangeContext,
      @Nullable String refreshToken,
      @Nullable String subjectToken,
      @Nullable URI subjectTokenType,
      @Nullable URI requestedTokenType,
      @Nullable URI resource,
      @Nullable String scope,
      @Nullable String code,
      @Nullable String codeVerifier,
      @Nullable String maxAge,
      @Nullable String rememberMe,
      final ApiCallback _callback)
      throws ApiException {

    // verify the required parameter 'grantType' is set
    if (grantType == null) {
      // This is the only point that fails on a missing grantType before sending.
      throw new ApiException(
          "Missing the required parameter 'grantType' when calling createToken(Async)");
    }

    return createTokenCall(
        grantType,
        dpoP,
        tenantId,
        clientId,
        clientSecret,
        clientAssertionType,
        clientAssertion,
        exchangeContext,
        refreshToken,
        subjectToken,
        subjectTokenType,
        requestedTokenType,
        resource,
        scope,
        code,
        codeVerifier,
        maxAge,
        rememberMe,
        _callback);
  }

  /**
   * Exchange grant for a bearer token.
   *
   * @param grantType (required)
   * @param dpoP (optional)
   * @param tenantId (optional)
   * @param clientId (optional)
   * @param clientSecret (optional)
   * @param clientAssertionType (optional)
   * @param clientAssertion (optional)
   * @param exchangeContext (optional)
   * @param refreshToken (optional)
   * @param subjectToken (optional)
   * @param subjectTokenType (optional)
   * @param requestedTokenType (optional)
   * @param resource (optional)
   * @param scope (optional)
   * @param code (optional)
   * @param codeVerifier (optional)
   * @param maxAge (optional)
   * @param rememberMe (optional)
   * @return TokenResponse
   * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the
   *     response body
   */
  public TokenResponse createToken(
      @Nonnull String grantType,
      @Nullable String dpoP,
      @Nullable UUID tenantId,
      @Nullable String clientId,
      @Nullable String clientSecret,
      @Nullable String clientAssertionType,
      @Nullable String clientAssertion,
      @Nullable UUID exchangeContext,
      @Nullable String refreshToken,
      @Nullable String subjectToken,
      @Nullable URI subjectTokenType,
      @Nullable URI requestedTokenType,
      @Nullable URI resource,
      @Nullable String scope,
      @Nullable String code,
      @Nullable String codeVerifier,
      @Nullable String maxAge,
      @Nullable String rememberMe)
      throws ApiException {
    // Blocks until the response arrives and returns only the deserialized body.
    ApiResponse<TokenResponse> localVarResp =
        createTokenWithHttpInfo(
            grantType,
            dpoP,
            tenantId,
            clientId,
            clientSecret,
            clientAssertionType,
            clientAssertion,
            exchangeContext,
            refreshToken,
            subjectToken,
            subjectTokenType,
            requestedTokenType,
            resource,
            scope,
            code,
            codeVerifier,
            maxAge,
            rememberMe);
    return localVarResp.getData();
  }

  /**
   * Exchange grant for a bearer token.
   *
   * @param grantType (required)
   * @param dpoP (optional)
   * @param tenantId (optional)
   * @param clientId (optional)
   * @param clientSecret (optional)
   * @param clientAssertionType (optional)
   * @param clientAssertion (optional)
   * @param exchangeContext (optional)
   * @param refreshToken (optional)
   * @param subjectToken (optional)
   * @param subjectTokenType (optional)
   * @param requestedTokenType (optional)
   * @param resource (optional)
   * @param scope (optional)
   * @param code (optional)
   * @param codeVerifier (optional)
   * @param maxAge (optional)
   * @param rememberMe (optional)
   * @return ApiResponse&lt;TokenResponse&gt;
   * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the
   *     response body
   */
  public ApiResponse<TokenResponse> createTokenWithHttpInfo(
      @Nonnull String grantType,
      @Nullable String dpoP,
      @Nullable UUID tenantId,
      @Nullable String clientId,
      @Nullable String clientSecret,
      @Nullable String clientAssertionType,
      @Nullable String clientAssertion,
      @Nullable UUID exchangeContext,
      @Nullable String refreshToken,
      @Nullable String subjectToken,
      @Nullable URI subjectTokenType,
      @Nullable URI requestedTokenType,
      @Nullable URI resource,
      @Nullable String scope,
      @Nullable String code,
      @Nullable String codeVerifier,
      @Nullable String maxAge,
      @Nullable String rememberMe)
      throws ApiException {
    // The synchronous path passes no callback.
    okhttp3.Call localVarCall =
        createTokenValidateBeforeCall(
            grantType,
            dpoP,
            tenantId,
            clientId,
            clientSecret,
            clientAssertionType,
            clientAssertion,
            exchangeContext,
            refreshToken,
            subjectToken,
            subjectTokenType,
            requestedTokenType,
            resource,
            scope,
            code,
            codeVerifier,
            maxAge,
            rememberMe,
            null);
    // The anonymous TypeToken subclass keeps the generic type TokenResponse available for
    // deserialization.
    Type localVarReturnType = new TypeToken<TokenResponse>() {}.getType();
    return localVarApiClient.execute(localVarCall, localVarReturnType);
  }

  /**
   * Exchange grant for a bearer token (asynchronously).
   *
   * @param grantType (required)
   * @param dpoP (optional)
   * @param tenantId (optional)
   * @param clientId (optional)
   * @param clientSecret (optional)
   * @param clientAssertionType (optional)
   * @param clientAssertion (optional)
   * @param exchangeContext (optional)
   * @param refreshToken (optional)
   * @param subjectToken (optional)
   * @param subjectTokenType (optional)
   * @param requestedTokenType (optional)
   * @param resource (optional)
   * @param scope (optional)
   * @param code (optional)
   * @param codeVerifier (optional)
   * @param maxAge (optional)
   * @param rememberMe (optional)
   * @param _callback The callback to be executed when the API call finishes
   * @return The request call
   * @throws ApiException If fail to process the API call, e.g. serializing the request body object
   */
  public Call createTokenAsync(
      @Nonnull String grantType,
      @Nullable String dpoP,
      @Nullable UUID tenantId,
      @Nullable String clientId,
      @Nullable String clientSecret,
      @Nullable String clientAssertionType,
      @Nullable String clientAssertion,
      @Nullable UUID exchangeContext,
      @Nullable String refreshToken,
      @Nullable String subjectToken,
      @Nullable URI subjectTokenType,
      @Nullable URI requestedTokenType,
      @Nullable URI resource,
      @Nullable String scope,
      @Nullable String code,
      @Nullable String codeVerifier,
      @Nullable String maxAge,
      @Nullable String rememberMe,
      final ApiCallback<TokenResponse> _callback)
      throws ApiException {

    // Validation runs before enqueuing, so a missing grantType throws here rather than reaching
    // the callback.
    okhttp3.Call localVarCall =
        createTokenValidateBeforeCall(
            grantType,
            dpoP,
            tenantId,
            clientId,
            clientSecret,
            clientAssertionType,
            clientAssertion,
            exchangeContext,
            refreshToken,
            subjectToken,
            subjectTokenType,
            requestedTokenType,
            resource,
            scope,
            code,
            codeVerifier,
            maxAge,
            rememberMe,
            _callback);
    Type localVarReturnType = new TypeToken<TokenResponse>() {}.getType();
    // Returns without waiting, and the outcome is reported through _callback. The Call is returned
    // so the caller can cancel it.
    localVarApiClient.executeAsync(localVarCall, localVarReturnType, _callback);
    return localVarCall;
  }
}
