package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;
import co.alvovio.keymanagement.client.auth.invoker.ApiClient;
import co.alvovio.keymanagement.client.auth.invoker.ApiException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The tenant authorization server a workload authenticates with, as its RFC&nbsp;8414 metadata
 * describes it: the token endpoint the DPoP proof of a token request is bound to, and the issuer
 * the client assertion is addressed to. Internal.
 */
final class WorkloadAuthorizationServer {

    static final String METADATA_PATH = "/.well-known/oauth-authorization-server";

    private final URI tokenEndpoint;
    private final String issuer;

    private WorkloadAuthorizationServer(URI tokenEndpoint, String issuer) {
        this.tokenEndpoint = tokenEndpoint;
        this.issuer = issuer;
    }

    /**
     * Reads the authorization server metadata published at {@code basePath}, through the auth
     * client (so its TLS, redirect, timeout and correlation settings apply; {@code insecureTls}
     * is already part of them). The metadata must name {@code issuer}, the issuer the SDK is
     * configured to trust, and a token endpoint.
     */
    static WorkloadAuthorizationServer discover(ApiClient authClient, String issuer, URI basePath,
            boolean insecureTls) {
        JsonObject metadata;
        try {
            var call = authClient.buildCall(basePath.toString(), METADATA_PATH, "GET", List.of(), List.of(), null,
                    Map.of("Accept", "application/json"), Map.of(), Map.of(), new String[0], null);
            metadata = authClient.<JsonObject>execute(call, JsonObject.class).getData();
        } catch (ApiException e) {
            throw TokenEndpointRefusal.refused("Authorization server discovery", e);
        }
        String published = string(metadata, "issuer");
        if (!issuer.equals(published)) {
            throw new KeyManagementSdkException("The authorization server at " + basePath
                    + " does not publish the configured issuer (kmsdk.auth.issuer)", null);
        }
        String endpoint = string(metadata, "token_endpoint");
        try {
            return new WorkloadAuthorizationServer(URI.create(endpoint), published);
        } catch (NullPointerException | IllegalArgumentException e) {
            throw new KeyManagementSdkException("The authorization server at " + basePath
                    + " publishes no valid token_endpoint", null);
        }
    }

    /** The token endpoint the DPoP proof of a token request is bound to. */
    URI tokenEndpoint() {
        return tokenEndpoint;
    }

    /** The audience of a client assertion: the authorization server's issuer identifier. */
    String assertionAudience() {
        return issuer;
    }

    private static String string(JsonObject json, String member) {
        JsonElement value = json == null ? null : json.get(member);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
