package unnamed;

public class BaseApi {
  private ApiClient apiClient;

  /**
   * Uses the default client from ApiClientFactory. The other constructor accepts any client,
   * including null.
   */
  public BaseApi() {
    this(ApiClientFactory.createDefault());
  }

  public BaseApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * Get the API client
   *
   * @return API client
   */
  public ApiClient getApiClient() {
    return apiClient;
  }

}
