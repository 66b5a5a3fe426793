package unnamed;

import co.alvovio.secure.client.model.SupportedAlgorithm;

import com.google.gson.reflect.TypeToken;

import jakarta.annotation.Nullable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

/**
 * Client for GET supported-algorithms. Every filter is optional and is left out of the query when
 * null.
 */
public class SupportedAlgorithmsApi {
  private ApiClient apiClient;
  private int serverIndex;
  private String serverOverride;

  /**
   * Uses the default client from ApiClientFactory. The other constructor stores the given client
   * without a null check.
   */
  public SupportedAlgorithmsApi() {
    this(ApiClientFactory.createDefault());
  }

  public SupportedAlgorithmsApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * Build call for listSupportedAlgorithms
   * @param category Optional category filter. (optional)
   * @param status Optional status filter. (optional)
   * @param minSecurityLevel Minimum security level. (optional)
   * @param maxSecurityLevel Maximum security level. (optional)
   * @param keyOps Multi-valued key-operation filter. (optional)
   * @param standards Multi-valued standards filter. (optional)
   * @param kty Multi-valued key-type filter. (optional)
   * @param alg Multi-valued algorithm filter. (optional)
   * @param compositeMode Multi-valued composite-mode filter. (optional)
   * @param progressListener Progress listener
   * @return Call to execute
   * @throws ApiException If fail to build the call
   */
   public Call buildSupportedAlgorithmsCall(@Nullable String category, @Nullable String status, @Nullable Integer minSecurityLevel, @Nullable Integer maxSecurityLevel, @Nullable Set<String> keyOps, @Nullable Set<String> standards, @Nullable Set<String> kty, @Nullable Set<String> alg, @Nullable Set<String> compositeMode, final ProgressListener progressListener) throws ApiException {
    Object localVarPostBody = null;

    String[] localBasePaths = new String[] {  };

    // Set the base path (server URL) based on override or index
    String localVarBaseUrl = null;
    // The override wins over the base path list. With localBasePaths empty and no override, the
    // base URL stays null and is passed to newApiCall as null.
    if (this.serverOverride != null) {
      // Use the raw override as-is.
      localVarBaseUrl = this.serverOverride;
    } else if (localBasePaths.length > 0) {
      localVarBaseUrl = localBasePaths[this.serverIndex];
    }

    // create path and map variables
    String localVarPath = "/api/v3/key-management/supported-algorithms";

    // Scalar filters and set filters go into separate lists, because newApiCall takes them as
    // separate arguments.
    List localVarQueryParams = new ArrayList();
    List localVarCollectionQueryParams = new ArrayList();
    Map<String, String> localVarHeaderParams = new HashMap<String, String>();
    Map<String, String> localVarCookieParams = new HashMap<String, String>();
    Map localVarFormParams = new HashMap();

    if (category != null) {
      localVarQueryParams.addAll(apiClient.parameterToPairs("category", category));
    }

    if (status != null) {
      localVarQueryParams.addAll(apiClient.parameterToPairs("status", status));
    }

    // Both security levels are sent as given. Nothing here checks that min does not exceed max.
    if (minSecurityLevel != null) {
      localVarQueryParams.addAll(apiClient.parameterToPairs("minSecurityLevel", minSecurityLevel));
    }

    if (maxSecurityLevel != null) {
      localVarQueryParams.addAll(apiClient.parameterToPairs("maxSecurityLevel", maxSecurityLevel));
    }

    // "multi" asks for the repeated-key form, for example kty {RSA, EC} as kty=RSA&kty=EC, in the
    // set's iteration order. A null set adds nothing, but an empty set is still handed to
    // parameterToPairs.
    if (keyOps != null) {
      localVarCollectionQueryParams.addAll(apiClient.parameterToPairs("multi", "keyOps", keyOps));
    }

    if (standards != null) {
      localVarCollectionQueryParams.addAll(apiClient.parameterToPairs("multi", "standards", standards));
    }

    if (kty != null) {
      localVarCollectionQueryParams.addAll(apiClient.parameterToPairs("multi", "kty", kty));
    }

    if (alg != null) {
      localVarCollectionQueryParams.addAll(apiClient.parameterToPairs("multi", "alg", alg));
    }

    if (compositeMode != null) {
      localVarCollectionQueryParams.addAll(apiClient.parameterToPairs("multi", "compositeMode", compositeMode));
    }

    // Listing application/problem+json alongside JSON lets error bodies in that format be
    // negotiated as well.
    final String[] localVarAccepts = {
      "application/json", "application/problem+json"
    };
    final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
    if (localVarAccept != null) {
      localVarHeaderParams.put("Accept", localVarAccept);
    }

    // No content types are listed, since this GET sends no body. Content-Type is set only when
    // selectHeaderContentType returns non-null.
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
   * Passes everything straight to the builder. No parameter is required, so there is nothing to
   * validate.
   */
  private Call createCall(@Nullable String category, @Nullable String status, @Nullable Integer minSecurityLevel, @Nullable Integer maxSecurityLevel, @Nullable Set<String> keyOps, @Nullable Set<String> standards, @Nullable Set<String> kty, @Nullable Set<String> alg, @Nullable Set<String> compositeMode, final ProgressListener progressHandler) throws ApiException {
    Call call = buildSupportedAlgorithmsCall(category, status, minSecurityLevel, maxSecurityLevel, keyOps, standards, kty, alg, compositeMode, progressHandler);
    return call;
  }

  /**
   * List algorithms matching the supplied filters
   * @param category Optional category filter. (optional)
   * @param status Optional status filter. (optional)
   * @param minSecurityLevel Minimum security level. (optional)
   * @param maxSecurityLevel Maximum security level. (optional)
   * @param keyOps Multi-valued key-operation filter. (optional)
   * @param standards Multi-valued standards filter. (optional)
   * @param kty Multi-valued key-type filter. (optional)
   * @param alg Multi-valued algorithm filter. (optional)
   * @param compositeMode Multi-valued composite-mode filter. (optional)
   * @return List&lt;SupportedAlgorithm&gt;
   * @throws ApiException If fail to call the API
   */
  public List<SupportedAlgorithm> listSupportedAlgorithms(@Nullable String category, @Nullable String status, @Nullable Integer minSecurityLevel, @Nullable Integer maxSecurityLevel, @Nullable Set<String> keyOps, @Nullable Set<String> standards, @Nullable Set<String> kty, @Nullable Set<String> alg, @Nullable Set<String> compositeMode) throws ApiException {
    // Returns only the body. Use listSupportedAlgorithmsResponse for the full ApiResponse.
    ApiResponse<List<SupportedAlgorithm>> localVarResp = listSupportedAlgorithmsResponse(category, status, minSecurityLevel, maxSecurityLevel, keyOps, standards, kty, alg, compositeMode);
    return localVarResp.getData();
  }

  /**
   * List algorithms matching the supplied filters
   * @param category Optional category filter. (optional)
   * @param status Optional status filter. (optional)
   * @param minSecurityLevel Minimum security level. (optional)
   * @param maxSecurityLevel Maximum security level. (optional)
   * @param keyOps Multi-valued key-operation filter. (optional)
   * @param standards Multi-valued standards filter. (optional)
   * @param kty Multi-valued key-type filter. (optional)
   * @param alg Multi-valued algorithm filter. (optional)
   * @param compositeMode Multi-valued composite-mode filter. (optional)
   * @return ApiResponse&lt;List&lt;SupportedAlgorithm&gt;&gt;
   * @throws ApiException If fail to call the API
   */
  public ApiResponse<List<SupportedAlgorithm>> listSupportedAlgorithmsResponse(@Nullable String category, @Nullable String status, @Nullable Integer minSecurityLevel, @Nullable Integer maxSecurityLevel, @Nullable Set<String> keyOps, @Nullable Set<String> standards, @Nullable Set<String> kty, @Nullable Set<String> alg, @Nullable Set<String> compositeMode) throws ApiException {
    // Synchronous calls pass no progress listener.
    Call localVarCall = createCall(category, status, minSecurityLevel, maxSecurityLevel, keyOps, standards, kty, alg, compositeMode, null);
    // The anonymous TypeToken subclass keeps the generic element type that erasure would drop, so
    // the body deserializes as List<SupportedAlgorithm>.
    Type localVarReturnType = new TypeToken<List<SupportedAlgorithm>>(){}.getType();
    return apiClient.<List<SupportedAlgorithm>>executeWithType(localVarCall, localVarReturnType);
  }
}
