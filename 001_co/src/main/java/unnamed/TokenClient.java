package unnamed;

import co.alvovio.secure.client.model.TokenResponse;

import com.google.gson.reflect.TypeToken;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

/**
 * Client for the token endpoint. Every request value is sent as a form field in a POST to
 * /api/v3/auth/token.
 */
public class TokenClient {
  private ApiClient apiClient;
  private int selector;
  private java.lang.String authorization;

  public TokenClient() {
    this(ApiClientFactory.create());
  }

  public TokenClient(ApiClient apiClient) {
    this.apiClient = apiClient;
  }


  /**
   * Build call for createToken
   * @param grantType  (required)
   * @param username  (optional)
   * @param password  (optional)
   * @param tenantId  (optional)
   * @param clientId  (optional)
   * @param clientSecret  (optional)
   * @param exchangeContext  (optional)
   * @param refreshToken  (optional)
   * @param subjectToken  (optional)
   * @param subjectTokenType  (optional)
   * @param requestedTokenType  (optional)
   * @param resource  (optional)
   * @param scope  (optional)
   * @param rememberMe  (optional)
   * @param _callback Callback for upload/download progress
   * @return Call to execute
   * @throws ApiException If fail to serialize the request body object
   */
  public Call buildCall(@Nonnull String grantType, @Nullable String username, @Nullable String password, @Nullable UUID tenantId, @Nullable UUID clientId, @Nullable String clientSecret, @Nullable UUID exchangeContext, @Nullable UUID refreshToken, @Nullable String subjectToken, @Nullable URI subjectTokenType, @Nullable URI requestedTokenType, @Nullable URI resource, @Nullable String scope, @Nullable String rememberMe, final ProgressListener _callback) throws ApiException {
    Object localVarPostBody = null;

    // create path and map variables
    String localVarPath = "/api/v3/auth/token";

    ArrayList localVarQueryParams = new ArrayList<>();
    ArrayList localVarCollectionQueryParams = new ArrayList<>();

    Map<String, String> localVarHeaderParams = new HashMap<String, String>();
    // header cookie params
    Map<String, String> localVarCookieParams = new HashMap<String, String>();
    Map<String, Object> localVarFormParams = new HashMap<String, Object>();

    // Null arguments are left out of the form rather than sent empty. UUID and URI values go in as
    // objects, and apiClient turns them into form text.
    if (username != null) {
      localVarFormParams.put("username", username);
    }

    if (password != null) {
      localVarFormParams.put("password", password);
    }

    // buildCall is public: a direct call with a null grantType sends the form without grant_type,
    // and only buildCallChecked refuses it.
    if (grantType != null) {
      localVarFormParams.put("grant_type", grantType);
    }

    if (tenantId != null) {
      localVarFormParams.put("tenant_id", tenantId);
    }

    if (clientId != null) {
      localVarFormParams.put("client_id", clientId);
    }

    if (clientSecret != null) {
      localVarFormParams.put("client_secret", clientSecret);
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

    if (rememberMe != null) {
      localVarFormParams.put("remember_me", rememberMe);
    }

    // Problem-detail JSON is accepted alongside plain JSON so error bodies in that form can be
    // read too.
    final String[] localVarAccepts = {
      "application/json", 
      "application/problem+json"
    };
    final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
    if (localVarAccept != null) {
      localVarHeaderParams.put("Accept", localVarAccept);
    }

    final String[] localVarContentTypes = {
      "application/x-www-form-urlencoded"
    };
    final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
    if (localVarContentType != null) {
      localVarHeaderParams.put("Content-Type", localVarContentType);
    }

    // No header names are listed, so the value comes from authorization alone. selector is used as
    // an index only when the array is non-empty, which keeps an empty array from being indexed.
    final String[] localVarAuthHeaderParams = new String [] {};
    final String localVarAuthHeaderParam = authorization != null ? authorization : (
        localVarAuthHeaderParams.length > 0
            ? localVarAuthHeaderParams[selector]
            : null
    );

    // No authentication scheme names are passed to invokeAPI for this endpoint.
    final String[] localVarAuths = new String[] { };
    return apiClient.invokeAPI(
        localVarAuthHeaderParam,
        localVarPath, 
        "POST", 
        localVarQueryParams, 
        localVarCollectionQueryParams, 
        localVarPostBody, 
        localVarHeaderParams, 
        localVarCookieParams, 
        localVarFormParams, 
        localVarAuths, 
        _callback);
  }

  @SuppressWarnings("rawtypes")
  private Call buildCallChecked(@Nonnull String grantType, @Nullable String username, @Nullable String password, @Nullable UUID tenantId, @Nullable UUID clientId, @Nullable String clientSecret, @Nullable UUID exchangeContext, @Nullable UUID refreshToken, @Nullable String subjectToken, @Nullable URI subjectTokenType, @Nullable URI requestedTokenType, @Nullable URI resource, @Nullable String scope, @Nullable String rememberMe, final ProgressListener _callback) throws ApiException {
    // verify the required parameter 'grantType' is set
    if (grantType == null) {
      throw new ApiException("Missing the required parameter 'grantType' when calling createToken(Async)");
    }

    return buildCall(grantType, username, password, tenantId, clientId, clientSecret, exchangeContext, refreshToken, subjectToken, subjectTokenType, requestedTokenType, resource, scope, rememberMe, _callback);

  }

  /**
   * Create new token
   * 
   * @param grantType  (required)
   * @param username  (optional)
   * @param password  (optional)
   * @param tenantId  (optional)
   * @param clientId  (optional)
   * @param clientSecret  (optional)
   * @param exchangeContext  (optional)
   * @param refreshToken  (optional)
   * @param subjectToken  (optional)
   * @param subjectTokenType  (optional)
   * @param requestedTokenType  (optional)
   * @param resource  (optional)
   * @param scope  (optional)
   * @param rememberMe  (optional)
   * @return TokenResponse
   * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the response body
   */
  public TokenResponse createToken2(@Nonnull String grantType, @Nullable String username, @Nullable String password, @Nullable UUID tenantId, @Nullable UUID clientId, @Nullable String clientSecret, @Nullable UUID exchangeContext, @Nullable UUID refreshToken, @Nullable String subjectToken, @Nullable URI subjectTokenType, @Nullable URI requestedTokenType, @Nullable URI resource, @Nullable String scope, @Nullable String rememberMe) throws ApiException {
    // Returns only the body; the rest of the ApiResponse is dropped.
    ApiResponse<TokenResponse> localVarResp = createTokenAsync(grantType, username, password, tenantId, clientId, clientSecret, exchangeContext, refreshToken, subjectToken, subjectTokenType, requestedTokenType, resource, scope, rememberMe);
    return (TokenResponse)localVarResp.getData();
  }

  /**
   * Create new token
   * 
   * @param grantType  (required)
   * @param username  (optional)
   * @param password  (optional)
   * @param tenantId  (optional)
   * @param clientId  (optional)
   * @param clientSecret  (optional)
   * @param exchangeContext  (optional)
   * @param refreshToken  (optional)
   * @param subjectToken  (optional)
   * @param subjectTokenType  (optional)
   * @param requestedTokenType  (optional)
   * @param resource  (optional)
   * @param scope  (optional)
   * @param rememberMe  (optional)
   * @return ApiResponse&lt;TokenResponse&gt;
   * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the response body
   */
  public ApiResponse<TokenResponse> createTokenAsync(@Nonnull String grantType, @Nullable String username, @Nullable String password, @Nullable UUID tenantId, @Nullable UUID clientId, @Nullable String clientSecret, @Nullable UUID exchangeContext, @Nullable UUID refreshToken, @Nullable String subjectToken, @Nullable URI subjectTokenType, @Nullable URI requestedTokenType, @Nullable URI resource, @Nullable String scope, @Nullable String rememberMe) throws ApiException {

      // The null listener means this call reports no progress.
      Call _call = buildCallChecked(grantType, username, password, tenantId, clientId, clientSecret, exchangeContext, refreshToken, subjectToken, subjectTokenType, requestedTokenType, resource, scope, rememberMe, null);

      // The anonymous TypeToken subclass keeps TokenResponse as the target type for deserializing
      // the body.
      Type localVarReturnType = new TypeToken<TokenResponse>(){}.getType();
      return apiClient.execute(_call, localVarReturnType);
  }

}
