package unnamed;

import java.net.URI;
import java.util.List;
import java.util.Map;

/** An authentication scheme that adds its credentials to a request's parameters. */
public interface Authentication {
    /**
     * Apply the credentials to the request parameters.
     *
     * @param queryParams  query parameters
     * @param headerParams header parameters
     * @param cookieParams cookie parameters
     * @param payload      request body text, or null
     * @param method       HTTP method
     * @param uri          request URI
     */
    void applyToParams(List<Pair> queryParams, Map<String, String> headerParams, Map<String, String> cookieParams,
                       String payload, String method, URI uri);
}
