package co.alvovio.ankasecure.sdk.client;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import unnamed.ApiClient;

/**
 * Factory for creating configured ApiClient instances.
 * 
 * Provides HTTP client configurations for different use cases:
 * - Default: Standard settings
 * - Streaming: Tuned for large file uploads/downloads
 * - High-throughput: Tuned for many concurrent connections
 */
public class ApiClientFactory {
    
    private ApiClientFactory() {
        // Utility class
    }
    
    /**
     * Create standard API client with default configuration.
     * 
     * @return ApiClient with default settings
     */
    public static ApiClient createStandardClient() {
        return new ApiClient();
    }
    
    /**
     * Configure ApiClient for streaming operations.
     * 
     * Settings:
     * - HTTP/2 with HTTP/1.1 fallback
     * - Extended write/read timeouts
     * - Connection pool with 5-minute keep-alive
     * 
     * @param apiClient Base ApiClient instance
     * @return Configured ApiClient
     */
    public static ApiClient configureForStreaming(ApiClient apiClient) {
        // newBuilder() starts from the client's current settings, so anything not overridden below
        // carries over unchanged.
        OkHttpClient.Builder builder = apiClient.getHttpClient().newBuilder()
            // Connection timeouts
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)      // Extended read timeout for streaming responses
            .writeTimeout(5, TimeUnit.MINUTES)     // Extended write timeout for streaming uploads
            
            // Connection pool
            .connectionPool(new ConnectionPool(
                10,                // Max idle connections
                5, TimeUnit.MINUTES  // Keep-alive duration
            ))
            
            // HTTP/2 support
            .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
            
            .retryOnConnectionFailure(false);  // Don't auto-retry on connection failures
        
        // The existing interceptors come along with newBuilder(), each once.
        
        // The passed-in ApiClient is changed in place and the same instance is returned, so every
        // holder of it sees the new HTTP client.
        apiClient.setHttpClient(builder.build());
        
        return apiClient;
    }
    
    /**
     * Configure ApiClient for high-throughput scenarios.
     * 
     * Settings:
     * - Large connection pool for many concurrent requests
     * - Short timeouts for fast failures
     * - Retry on connection failure
     * 
     * @param apiClient Base ApiClient instance
     * @return Configured ApiClient
     */
    public static ApiClient configureForHighThroughput(ApiClient apiClient) {
        // Only timeouts, pool and retry are changed; protocols and other settings stay as the base
        // client has them.
        OkHttpClient.Builder builder = apiClient.getHttpClient().newBuilder()
            // Short timeouts for fast failure detection
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            
            // Large connection pool
            .connectionPool(new ConnectionPool(
                50,                // Large number of idle connections
                2, TimeUnit.MINUTES  // Shorter keep-alive for faster cleanup
            ))
            
            // Retry configuration
            .retryOnConnectionFailure(true);
        
        apiClient.setHttpClient(builder.build());
        
        return apiClient;
    }

    /**
     * A null mode throws NullPointerException at the switch, and STANDARD returns the client with
     * no changes.
     */
    public static ApiClient createClient(ClientMode mode) {
        ApiClient apiClient = new ApiClient();
        
        switch(mode) {
            case STREAMING:
                return configureForStreaming(apiClient);
            case HIGH_THROUGHPUT:
                return configureForHighThroughput(apiClient);
            case STANDARD:
            default:
                return apiClient;
        }
    }
    
    /**
     * Create custom API client with specific configuration.
     * 
     * @param connectTimeoutSeconds Connection timeout in seconds
     * @param readTimeoutSeconds Read timeout in seconds
     * @param writeTimeoutSeconds Write timeout in seconds
     * @param maxIdleConnections Maximum idle connections in pool
     * @param keepAliveMinutes Connection keep-alive duration in minutes
     * @return Custom configured ApiClient
     */
    public static ApiClient createCustomClient(
            int connectTimeoutSeconds,
            int readTimeoutSeconds,
            int writeTimeoutSeconds,
            int maxIdleConnections,
            int keepAliveMinutes) {
        
        // Arguments are passed to OkHttp unchecked: a timeout of 0 means no timeout, negative
        // values throw, and the pool rejects a keep-alive of 0 or less.
        ApiClient apiClient = new ApiClient();
        OkHttpClient.Builder builder = apiClient.getHttpClient().newBuilder()
            .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(
                maxIdleConnections,
                keepAliveMinutes,
                TimeUnit.MINUTES
            ));
        
        apiClient.setHttpClient(builder.build());
        
        return apiClient;
    }
    
    public enum ClientMode {
        STANDARD,
        STREAMING,
        HIGH_THROUGHPUT
    }
}
