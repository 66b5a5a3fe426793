package unnamed;

/** Creates the ApiClient instances of the client layer. */
public final class ApiClientFactory {
    private static volatile ApiClient defaultClient;

    private ApiClientFactory() {
    }

    /** A new ApiClient with its own HTTP client and bearer authentication. */
    public static ApiClient create() {
        return new ApiClient();
    }

    /** The process-wide default ApiClient, created on first use. */
    public static ApiClient createDefault() {
        ApiClient client = defaultClient;
        if (client == null) {
            synchronized (ApiClientFactory.class) {
                if (defaultClient == null) {
                    defaultClient = new ApiClient();
                }
                client = defaultClient;
            }
        }
        return client;
    }
}
