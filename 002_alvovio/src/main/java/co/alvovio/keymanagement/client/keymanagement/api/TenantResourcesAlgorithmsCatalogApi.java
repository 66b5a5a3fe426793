/*
 * Sends one GET to the tenant's supported-algorithms path with each filter as a query parameter,
 * and decodes the answer into a list of algorithms. The call is built and then run synchronously
 * through the same client, so any failure surfaces as an ApiException.
 */
package co.alvovio.keymanagement.client.keymanagement.api;

import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiException;
import co.alvovio.keymanagement.client.keymanagement.model.SupportedAlgorithm;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/** The catalogue of algorithms the tenant may use. */
public class TenantResourcesAlgorithmsCatalogApi {
  /**
   * Builds and runs every call this class makes; the caller supplies it and may share it
   * elsewhere.
   */
  private final ApiClient localVarApiClient;

  public TenantResourcesAlgorithmsCatalogApi(ApiClient apiClient) {
    this.localVarApiClient = apiClient;
  }

  /**
   * Lists the supported algorithms matching every filter given.
   *
   * @throws ApiException if the call fails or its answer cannot be read
   */
  public List<SupportedAlgorithm> listSupportedAlgorithms(
      UUID tenantId,
      String category,
      String status,
      Integer minSecurityLevel,
      Integer maxSecurityLevel,
      Collection<String> keyOps,
      Collection<String> standards,
      Collection<String> kty,
      Collection<String> alg,
      Collection<String> compositeMode) throws ApiException {
    // Filters follow the body and a null argument as alternating name/value pairs, so adding a
    // filter means adding both its name and its value.
    okhttp3.Call localVarCall = localVarApiClient.buildCall(
        "GET",
        "/api/v3/admin/tenants/" + tenantId + "/supported-algorithms",
        null,
        null,
        "category", category,
        "status", status,
        "minSecurityLevel", minSecurityLevel,
        "maxSecurityLevel", maxSecurityLevel,
        "keyOps", keyOps,
        "standards", standards,
        "kty", kty,
        "alg", alg,
        "compositeMode", compositeMode);
    // Gson needs this TypeToken subclass to keep the list's element type, which List.class would
    // lose to erasure.
    Type localVarReturnType = new TypeToken<List<SupportedAlgorithm>>() {}.getType();
    return localVarApiClient.<List<SupportedAlgorithm>>execute(localVarCall, localVarReturnType).getData();
  }
}
