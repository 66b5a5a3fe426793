package co.alvovio.ankasecure.sdk;

import co.alvovio.ankasecure.sdk.auth.AuthSettings;
import co.alvovio.ankasecure.sdk.auth.TokenSourceChain;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.RuntimeGuard;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.internal.util.VersionInfo;
import co.alvovio.ankasecure.sdk.security.SecretChars;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ApiException;
import unnamed.AnkaSecureOpenApiClient;

/** Entry point used to bootstrap and authenticate the SDK. */
public class AnkaSecureSdk {

    private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");
    private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");
    /**
     * One bundle per facade instance. The same bundle is handed to the authenticated facade, so
     * both resolve their messages from one source.
     */
    private final ResourceBundle messages = ResourceBundle.getBundle("messages-sdk");

    static {
        // Runs once when the class is first loaded, before any instance exists. If it throws,
        // class initialization fails and no SDK can be constructed.
        RuntimeGuard.ensure();
    }

    private final AnkaSecureOpenApiClient apiClient;
    private final InternalServiceFactory serviceFactory;

    /**
     * Creates a new SDK facade using the supplied configuration.
     *
     * @param properties SDK configuration properties.
     */
    public AnkaSecureSdk(Properties properties) {
        // This client is used only to log in. Each successful login builds a separate client from
        // its config and the returned token.
        this.apiClient = new AnkaSecureOpenApiClient(messages, properties, true);
        this.serviceFactory = new InternalServiceFactory(apiClient);
        userLogger.debug("{} initialized", VersionInfo.getFullVersionInfo());
        devLogger.debug("Internal services scaffolded");
    }

    public AuthenticatedSdk authenticateApplication(String clientId, SecretChars accessToken)
            throws AnkaSecureSdkException {
        devLogger.debug("authenticateApplication() => clientId={}", clientId);


        TimingMetrics.Timer timer = TimingMetrics.start("authenticateApplication", userLogger,
                apiClient.isTimingMetricsEnabled());
        try {

           String accessTokenResponse  = apiClient.authenticateApplication2(clientId, accessToken);
            // The timer can be null, so stopping it is guarded.
            if (timer != null) {
                timer.stop();
            }
            devLogger.info(MessageFormat.format(messages.getString("sdkApplicationAuthenticated"), clientId));
            // A new client is built from the same config plus the returned token, rather than
            // changing apiClient.
            AnkaSecureOpenApiClient newClient = new AnkaSecureOpenApiClient(messages, apiClient.getConfig(),accessTokenResponse);
            return new AuthenticatedSdk(accessTokenResponse, newClient, messages);

        } catch (ApiException e) {
            reportFailure("authFailed", e, clientId);
            // Never reached, because reportFailure always throws. The return is there only to
            // satisfy the compiler.
            return null;
        }
    }
    /**
     * Authenticates with the AnkaSecure API using user credentials.
     * 
     * @param username  user's username
     * @param password  user's password as char array (SecretChars)
     * @param verifyKey verification key
     * @return AuthenticatedSdk on success
     * @throws AnkaSecureSdkException on authentication failure
     */
    public AuthenticatedSdk authenticateUser(String username, SecretChars password, String verifyKey)
            throws AnkaSecureSdkException {
        devLogger.debug("authenticateUser() => username={}", username);


        TimingMetrics.Timer timer = TimingMetrics.start("authenticateUser", userLogger,
                apiClient.isTimingMetricsEnabled());
        try {

           String accessTokenResponse  = apiClient.authenticateUser2(username, password, verifyKey);
            if (timer != null) {
                timer.stop();
            }
            devLogger.info(MessageFormat.format(messages.getString("sdkUserAuthenticated"), username));
            AnkaSecureOpenApiClient newClient = new AnkaSecureOpenApiClient(messages, apiClient.getConfig(),accessTokenResponse);
            return new AuthenticatedSdk(accessTokenResponse, newClient, messages);

        } catch (ApiException e) {
            reportFailure("authFailed", e, username);
            return null;
        }
    }
    /**
     * Authenticates with the credential the settings declare (the first source of
     * {@link TokenSourceChain}). The returned SDK renews its token through that source.
     *
     * @param settings the credential settings
     * @return AuthenticatedSdk on success
     * @throws AnkaSecureSdkException when no credential is declared or authentication fails
     */
    public AuthenticatedSdk authenticate(AuthSettings settings) throws AnkaSecureSdkException {
        TokenSourceChain.Link link = TokenSourceChain.selected(settings).orElseThrow(() ->
                new AnkaSecureSdkException(messages.getString("authNoCredential"), 0, null, null, Map.of()));
        devLogger.debug("authenticate() => credential source {}", link);

        TimingMetrics.Timer timer = TimingMetrics.start("authenticate", userLogger,
                apiClient.isTimingMetricsEnabled());
        // The token source applies every token it obtains to this client, which the SDK then uses.
        AnkaSecureOpenApiClient newClient = new AnkaSecureOpenApiClient(messages, apiClient.getConfig(), false);
        AuthenticatedSdk sdk = new AuthenticatedSdk(TokenSourceChain.open(link, settings, newClient), newClient, messages);
        if (timer != null) {
            timer.stop();
        }
        devLogger.info(MessageFormat.format(messages.getString("sdkAuthenticated"), link));
        return sdk;
    }

    /**
     * Consistent API exception handling across all authentication methods.
     */
    private void reportFailure(String messageKey, ApiException e, String context) throws AnkaSecureSdkException {
        int statusCode = e.getCode();
        String rawBody = (e.getResponseBody() != null) ? e.getResponseBody() : null;
        
        // Clean up error message for display (don't show raw HTML)
        String displayMessage = buildErrorMessage(statusCode, rawBody, e.getMessage());
        // The message key's pattern receives the filtered display text as its first argument,
        // never the raw body.
        String formatted = MessageFormat.format(messages.getString(messageKey), displayMessage);
        
        // The raw body and the exception go only to the developer log. The exception thrown to the
        // caller carries the filtered message.
        devLogger.error("API Error: {} => status={}, context={}, body={}", 
                       messageKey, statusCode, context, rawBody, e);
        
        // Always throws. The context map holds the client id or username that was being
        // authenticated.
        throw new AnkaSecureSdkException(formatted, statusCode, rawBody, e, 
                                        Map.of("context", context));
    }
    
    /**
     * Builds a user-friendly error message from the API response.
     * Filters out HTML responses and other unhelpful content.
     */
    private String buildErrorMessage(int statusCode, String rawBody, String defaultMessage) {
        // Check if body contains HTML (common for gateway/proxy errors)
        if (rawBody != null && (rawBody.contains("<html>") || rawBody.contains("<HTML>"))) {
            // Only the exact tags "<html>" and "<HTML>" match here. Other casings still contain
            // '<', so the next check skips them too.
            return statusMessage(statusCode);
        }
        
        // Use body if it looks like plain text or JSON
        if (rawBody != null && rawBody.length() < 200 && !rawBody.contains("<")) {
            // Example: status 400 with body " bad key\n" gives "HTTP 400: bad key". A body of 200
            // or more characters, or one containing '<', falls back to the status text.
            return "HTTP " + statusCode + ": " + rawBody.trim();
        }
        
        // Default to status code meaning
        return statusMessage(statusCode);
    }
    
    /**
     * Returns a user-friendly description for common HTTP status codes.
     */
    private String statusMessage(int statusCode) {
        return switch (statusCode) {
            case 0 -> "Connection failed (check network, SSL certificates, or server availability)";
            case 400 -> "HTTP 400 - Bad Request";
            case 401 -> "HTTP 401 - Unauthorized";
            case 403 -> "HTTP 403 - Forbidden";
            case 404 -> "HTTP 404 - Not Found";
            case 500 -> "HTTP 500 - Internal Server Error";
            case 502 -> "HTTP 502 - Bad Gateway (service may be unavailable)";
            case 503 -> "HTTP 503 - Service Unavailable";
            case 504 -> "HTTP 504 - Gateway Timeout";
            // Codes not listed fall through to the bare form, for example 418 becomes "HTTP 418".
            default -> "HTTP " + statusCode;
        };
    }
}
