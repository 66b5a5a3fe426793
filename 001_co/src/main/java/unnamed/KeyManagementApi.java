package unnamed;

import co.alvovio.secure.client.model.KeyPageResponse;
import co.alvovio.secure.client.model.KeySummaryResponse;

import com.google.gson.reflect.TypeToken;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Client for key metadata lookup and paged key listing. Both use GET with bearerAuth.
 */
public class KeyManagementApi {
  private ApiClient apiClient;
  private int serverIndex;
  private String serverOverride;

  /**
   * Uses the default client from ApiClientFactory. The other constructor stores its argument
   * without a null check.
   */
  public KeyManagementApi() {
    this(ApiClientFactory.createDefault());
  }

  public KeyManagementApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * Build call for getKeyMetadata
   * @param kid Key id (required)
   * @param progressListener Progress listener
   * @return Call to execute
   * @throws ApiException If fail to build the call
   */
  public Call buildKeyMetadataCall(@Nonnull String kid, final ProgressListener progressListener) throws ApiException {
    // kid must be non-null here, or kid.toString() throws. Only createKeyMetadataCall rejects null
    // with ApiException. kid is passed through encodeUriComponent before it replaces {kid} in the
    // path template.
    Object localVarPostBody = null;

    String[] localBasePaths = new String[] {  };

    // Set the base path (server URL) based on override or index
    String localVarBaseUrl = null;
    // The override wins over the base path list. With the list empty and no override, a null base
    // URL is passed to newApiCall.
    if (this.serverOverride != null) {
      // Use the raw override as-is.
      localVarBaseUrl = this.serverOverride;
    } else if (localBasePaths.length > 0) {
      localVarBaseUrl = localBasePaths[this.serverIndex];
    }

    // create path and map variables
    String localVarPath = "/api/v3/key-management/keys/{kid}/metadata"
      .replace("{kid}", apiClient.encodeUriComponent(kid.toString()));

    List localVarQueryParams = new ArrayList();
    List localVarCollectionQueryParams = new ArrayList();
    Map<String, String> localVarHeaderParams = new HashMap<String, String>();
    Map<String, String> localVarCookieParams = new HashMap<String, String>();
    Map localVarFormParams = new HashMap();

    // problem+json is accepted alongside JSON so that error bodies in that format can be
    // negotiated.
    final String[] localVarAccepts = {
      "application/json", "application/problem+json"
    };
    final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
    if (localVarAccept != null) {
      localVarHeaderParams.put("Accept", localVarAccept);
    }

    // Empty because GET carries no body. Content-Type is added only if selectHeaderContentType
    // returns non-null.
    final String[] localVarContentTypes = {
    };
    final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
    if (localVarContentType != null) {
      localVarHeaderParams.put("Content-Type", localVarContentType);
    }

    String[] localVarAuthNames = new String[] { "bearerAuth" };
    return apiClient.newApiCall(localVarBaseUrl, localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, progressListener);
  }

  /**
   * Turns a null kid into an ApiException instead of a NullPointerException inside the builder.
   */
  private Call createKeyMetadataCall(@Nonnull String kid, final ProgressListener progressHandler) throws ApiException {
    // verify the required parameter 'kid' is set
    if (kid == null) {
      throw new ApiException("Missing the required parameter 'kid' when calling getKeyMetadata(Async)");
    }
    Call call = buildKeyMetadataCall(kid, progressHandler);
    return call;
  }

  /**
   * Get a single key&#39;s metadata by kid
   * @param kid Key id (required)
   * @return KeySummaryResponse
   * @throws ApiException If fail to call the API
   */
  public KeySummaryResponse getKeyMetadata(@Nonnull String kid) throws ApiException {
    // Returns only the body. Use getKeyMetadataResponse for the full ApiResponse.
    ApiResponse<KeySummaryResponse> localVarResp = getKeyMetadataResponse(kid);
    return localVarResp.getData();
  }

  /**
   * Get a single key&#39;s metadata by kid
   * @param kid Key id (required)
   * @return ApiResponse&lt;KeySummaryResponse&gt;
   * @throws ApiException If fail to call the API
   */
  public ApiResponse<KeySummaryResponse> getKeyMetadataResponse(@Nonnull String kid) throws ApiException {
    // Synchronous calls pass no progress listener.
    Call localVarCall = createKeyMetadataCall(kid, null);
    // The anonymous TypeToken subclass captures the target type for executeWithType.
    Type localVarReturnType = new TypeToken<KeySummaryResponse>(){}.getType();
    return apiClient.<KeySummaryResponse>executeWithType(localVarCall, localVarReturnType);
  }

  /**
   * Build call for listKeys
   * @param origin Optional origin filter. (optional)
   * @param restricted Optional filter on the restricted flag. (optional)
   * @param kty Optional key-type filter. (optional)
   * @param status Optional record status filter. (optional)
   * @param page Page index. (optional)
   * @param size Page size. (optional)
   * @param progressListener Progress listener
   * @return Call to execute
   * @throws ApiException If fail to build the call
   */
   public Call buildKeyPageCall(@Nullable String origin, @Nullable Boolean restricted, @Nullable String kty, @Nullable String status, @Nullable Integer page, @Nullable Integer size, final ProgressListener progressListener) throws ApiException {
    Object localVarPostBody = null;

    String[] localBasePaths = new String[] {  };

    // Set the base path (server URL) based on override or index
    String localVarBaseUrl = null;
    // Same base URL rule as the metadata call: an override if set, otherwise an indexed base path,
    // otherwise null.
    if (this.serverOverride != null) {
      // Use the raw override as-is.
      localVarBaseUrl = this.serverOverride;
    } else if (localBasePaths.length > 0) {
      localVarBaseUrl = localBasePaths[this.serverIndex];
    }

    // create path and map variables
    String localVarPath = "/api/v3/key-management/keys";

    List localVarQueryParams = new ArrayList();
    List localVarCollectionQueryParams = new ArrayList();
    Map<String, String> localVarHeaderParams = new HashMap<String, String>();
    Map<String, String> localVarCookieParams = new HashMap<String, String>();
    Map localVarFormParams = new HashMap();

    // Each filter is added only when non-null, so omitted ones are absent from the query rather
    // than sent empty.
    if (origin != null) {
      localVarQueryParams.addAll(apiClient.parameterToPairs("origin", origin));
    }

    if (restricted != null) {
      localVarQueryParams.addAll(apiClient.parameterToPairs("restricted", restricted));
    }

    if (kty != null) {
      localVarQueryParams.addAll(apiClient.parameterToPairs("kty", kty));
    }

    if (status != null) {
      localVarQueryParams.addAll(apiClient.parameterToPairs("status", status));
    }

    // page and size are sent as given. Nothing here checks for negative or zero values.
    if (page != null) {
      localVarQueryParams.addAll(apiClient.parameterToPairs("page", page));
    }

    if (size != null) {
      localVarQueryParams.addAll(apiClient.parameterToPairs("size", size));
    }

    final String[] localVarAccepts = {
      "application/json", "application/problem+json"
    };
    final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
    if (localVarAccept != null) {
      localVarHeaderParams.put("Accept", localVarAccept);
    }

    final String[] localVarContentTypes = {
    };
    final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
    if (localVarContentType != null) {
      localVarHeaderParams.put("Content-Type", localVarContentType);
    }

    String[] localVarAuthNames = new String[] { "bearerAuth" };
    return apiClient.newApiCall(localVarBaseUrl, localVarPath, "GET", localVarQueryParams, localVarCollectionQueryParams, localVarPostBody, localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, progressListener);
  }

  /**
   * All parameters are optional, so this passes them straight to the builder without checks.
   */
  private Call createKeyPageCall(@Nullable String origin, @Nullable Boolean restricted, @Nullable String kty, @Nullable String status, @Nullable Integer page, @Nullable Integer size, final ProgressListener progressHandler) throws ApiException {
    Call call = buildKeyPageCall(origin, restricted, kty, status, page, size, progressHandler);
    return call;
  }

  /**
   * List keys with filtering and pagination
   * @param origin Optional origin filter. (optional)
   * @param restricted Optional filter on the restricted flag. (optional)
   * @param kty Optional key-type filter. (optional)
   * @param status Optional record status filter. (optional)
   * @param page Page index. (optional)
   * @param size Page size. (optional)
   * @return KeyPageResponse
   * @throws ApiException If fail to call the API
   */
  public KeyPageResponse listKeys(@Nullable String origin, @Nullable Boolean restricted, @Nullable String kty, @Nullable String status, @Nullable Integer page, @Nullable Integer size) throws ApiException {
    // Returns only the page body. Use listKeysResponse for the full ApiResponse.
    ApiResponse<KeyPageResponse> localVarResp = listKeysResponse(origin, restricted, kty, status, page, size);
    return localVarResp.getData();
  }

  /**
   * List keys with filtering and pagination
   * @param origin Optional origin filter. (optional)
   * @param restricted Optional filter on the restricted flag. (optional)
   * @param kty Optional key-type filter. (optional)
   * @param status Optional record status filter. (optional)
   * @param page Page index. (optional)
   * @param size Page size. (optional)
   * @return ApiResponse&lt;KeyPageResponse&gt;
   * @throws ApiException If fail to call the API
   */
  public ApiResponse<KeyPageResponse> listKeysResponse(@Nullable String origin, @Nullable Boolean restricted, @Nullable String kty, @Nullable String status, @Nullable Integer page, @Nullable Integer size) throws ApiException {
    // No progress listener is used for this synchronous call.
    Call localVarCall = createKeyPageCall(origin, restricted, kty, status, page, size, null);
    // TypeToken captures KeyPageResponse as the deserialization target.
    Type localVarReturnType = new TypeToken<KeyPageResponse>(){}.getType();
    return apiClient.<KeyPageResponse>executeWithType(localVarCall, localVarReturnType);
  }
}
