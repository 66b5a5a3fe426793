package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;
import co.alvovio.ankasecure.keymanagement.exception.TenantBindingRequiredException;
import co.alvovio.ankasecure.keymanagement.model.SessionInfo;
import co.alvovio.keymanagement.client.keymanagement.invoker.ApiClient;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A live, authenticated operation handle over the key-management service.
 *
 * <p>Operations are delegated to the generated OpenAPI clients. Calling
 * {@link #close} (or leaving a try-with-resources block) closes the token
 * source.
 *
 * <p><b>Tenant binding.</b> The tenant is derived from the issued access
 * token, never from caller input. An ordinary tenant credential yields a
 * tenant-bound handle whose operation-group getters never throw; a token
 * issued for the root tenant {@code 00000000-0000-0000-0000-000000000001}
 * yields a handle with no tenant binding, in which those getters throw
 * {@link TenantBindingRequiredException}.
 *
 * <p><b>Example:</b>
 * <pre>{@code
 * try (AuthenticatedKeyManagementSdk live = sdk.authenticateWorkload(credential)) {
 *     // calls here run as the issued token's tenant
 * }
 * }</pre>
 *
 * @see AnkaSecureKeyManagementSdk
 */
public final class AuthenticatedKeyManagementSdk implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AuthenticatedKeyManagementSdk.class);

    private final WorkloadTokenSource tokens;
    private final UUID tenantId;
    private final KeyOperations keys;
    private final MaterialOperations materials;
    private final RotationOperations rotation;
    private final DestructionOperations destruction;
    private final QuorumRequestOperations quorumRequests;
    private final ExchangeContextOperations exchangeContexts;
    private final ExchangeOperations exchanges;
    private final CapabilityGrantOperations capabilityGrants;
    private final ConstraintPolicyOperations constraintPolicies;
    private final InternalCryptoUseCaseOperations internalCryptoUseCases;
    private final DirectoryOperations directory;

    /**
     * Wires the authenticated instance to its token source and the shared
     * generated client.
     *
     * @param tokens the token source; closed with this instance
     * @param client the generated key-management client
     * @param tenantId the tenant the token names, or {@code null} for a
     *        handle with no tenant binding; tenant-bound operation groups
     *        are absent in the latter
     */
    AuthenticatedKeyManagementSdk(WorkloadTokenSource tokens, ApiClient client, UUID tenantId) {
        this.tokens = Objects.requireNonNull(tokens, "tokens");
        this.tenantId = tenantId;
        Objects.requireNonNull(client, "client");

        // Every group wraps the same client and so shares its interceptors. Without a tenant
        // binding all groups are null and each getter throws.
        this.keys = tenantId == null ? null : new KeyOperations(client, tenantId);
        this.materials = tenantId == null ? null : new MaterialOperations(client, tenantId);
        this.rotation = tenantId == null ? null : new RotationOperations(client, tenantId);
        this.destruction = tenantId == null ? null : new DestructionOperations(client, tenantId);
        this.quorumRequests = tenantId == null ? null : new QuorumRequestOperations(client, tenantId);
        this.exchangeContexts = tenantId == null ? null : new ExchangeContextOperations(client, tenantId);
        // ExchangeOperations takes no tenant id, but it still exists only on a tenant-bound
        // handle.
        this.exchanges = tenantId == null ? null : new ExchangeOperations(client);
        this.capabilityGrants = tenantId == null ? null : new CapabilityGrantOperations(client, tenantId);
        this.constraintPolicies = tenantId == null ? null : new ConstraintPolicyOperations(client, tenantId);
        this.internalCryptoUseCases =
                tenantId == null ? null : new InternalCryptoUseCaseOperations(client, tenantId);
        this.directory = tenantId == null ? null : new DirectoryOperations(client, tenantId);
    }

    /**
     * Key-lifecycle operations scoped to this instance's tenant.
     *
     * @return the key-lifecycle operations group
     * @throws TenantBindingRequiredException when this instance has no tenant
     *         binding (issued for the root tenant)
     */
    public KeyOperations keys() { return tenantBound(keys, "Key"); }

    /** @return material operations group
     * @throws TenantBindingRequiredException when this instance has no tenant binding */
    public MaterialOperations materials() { return tenantBound(materials, "Material"); }

    /** @return key-rotation operations group
     * @throws TenantBindingRequiredException when this instance has no tenant binding */
    public RotationOperations rotation() { return tenantBound(rotation, "Rotation"); }

    /** @return key-destruction operations group
     * @throws TenantBindingRequiredException when this instance has no tenant binding */
    public DestructionOperations destruction() { return tenantBound(destruction, "Destruction"); }

    /** @return quorum-request operations group
     * @throws TenantBindingRequiredException when this instance has no tenant binding */
    public QuorumRequestOperations quorumRequests() { return tenantBound(quorumRequests, "Quorum"); }

    /** @return exchange-context operations group
     * @throws TenantBindingRequiredException when this instance has no tenant binding */
    public ExchangeContextOperations exchangeContexts() {
        return tenantBound(exchangeContexts, "Exchange context");
    }

    /** @return exchange operations group
     * @throws TenantBindingRequiredException when this instance has no tenant binding */
    public ExchangeOperations exchanges() { return tenantBound(exchanges, "Exchange"); }

    /** @return capability-grant operations group
     * @throws TenantBindingRequiredException when this instance has no tenant binding */
    public CapabilityGrantOperations capabilityGrants() {
        return tenantBound(capabilityGrants, "Capability grant");
    }

    /** @return constraint-policy operations group
     * @throws TenantBindingRequiredException when this instance has no tenant binding */
    public ConstraintPolicyOperations constraintPolicies() {
        return tenantBound(constraintPolicies, "Constraint policy");
    }

    /** @return internal-crypto-use-case operations group
     * @throws TenantBindingRequiredException when this instance has no tenant binding */
    public InternalCryptoUseCaseOperations internalCryptoUseCases() {
        return tenantBound(internalCryptoUseCases, "Internal crypto use case");
    }

    /** @return directory operations group
     * @throws TenantBindingRequiredException when this instance has no tenant binding */
    public DirectoryOperations directory() { return tenantBound(directory, "Directory"); }

    /**
     * The tenant this instance is bound to, derived from the issued access
     * token.
     *
     * @return the bound tenant id, or empty when this instance has no tenant binding
     */
    public Optional<UUID> tenantId() {
        return Optional.ofNullable(tenantId);
    }

    /** Fails a call on an instance with no tenant binding, naming the resource family. */
    private <T> T tenantBound(T group, String resourceFamily) {
        // A null group only occurs on a handle with no tenant binding. The label names the family
        // in the error, e.g. "Key".
        if (group == null) {
            throw new TenantBindingRequiredException(resourceFamily);
        }
        return group;
    }

    @Override
    public void close() {
        // Only the token source is closed; the shared HTTP client is left untouched.
        tokens.close();
        log.debug("Key Management SDK instance closed");
    }

    /**
     * @return true once the token source has been closed
     */
    public boolean isClosed() {
        return tokens.isClosed();
    }

    /**
     * Reports whether the current access token is expired (or absent). The
     * check reads only the token's {@code exp} claim with a plain parse: no
     * renewal, no network call and no signature validation.
     *
     * @return true when there is no token, the token cannot be parsed, the
     *         {@code exp} claim is missing, or the current time is after {@code exp}
     */
    public boolean isTokenExpired() {
        String current = tokens.currentTokenWithoutRenewal();
        if (current == null) {
            return true;
        }
        try {
            Date expiration = JWTParser.parse(current)
                    .getJWTClaimsSet().getExpirationTime();
            // isAfter is strict, so at exactly exp the token still counts as valid. No clock-skew
            // margin is applied.
            return expiration == null || Instant.now().isAfter(expiration.toInstant());
        } catch (ParseException exception) {
            // Malformed or non-JWT token: treat as expired so callers can react.
            log.debug("Failed to parse token expiration; treating as expired");
            return true;
        }
    }

    /**
     * Returns a view of the current session: the subject, client, expiration,
     * and granted scopes, read from the access token's claims with a plain
     * parse. No network call and no signature validation; the access token
     * itself is not exposed.
     *
     * @return the session view for the current token
     * @throws KeyManagementSdkException when there is no current token or the
     *         token cannot be parsed
     */
    public SessionInfo viewSession() {
        String current = tokens.currentTokenWithoutRenewal();
        // A null current token is reported as a closed instance.
        if (current == null) {
            throw new KeyManagementSdkException("SDK instance is closed", null);
        }
        try {
            JWTClaimsSet claims = JWTParser.parse(current).getJWTClaimsSet();
            Date expiration = claims.getExpirationTime();
            // sub and client_id are null when absent. A claim that is present but not a string
            // throws ParseException, which becomes the SDK error below.
            return new SessionInfo(
                    claims.getStringClaim("sub"),
                    claims.getStringClaim("client_id"),
                    expiration != null ? expiration.toInstant() : null,
                    scopes(claims));
        } catch (ParseException exception) {
            throw new KeyManagementSdkException("Failed to parse the session token", null);
        }
    }

    /**
     * Reads the granted scopes from the token's {@code scopes} claim, accepting
     * either a list or a single space-delimited string.
     */
    private static List<String> scopes(JWTClaimsSet claims) {
        // Always a new list. It is empty when the claim is absent, blank or of any other type.
        List<String> scopes = new ArrayList<>();
        Object claim = claims.getClaim("scopes");
        if (claim instanceof List<?> list) {
            for (Object item : list) {
                // Null items become "" so the list keeps its length; other items use toString. For
                // example, ["a", null] gives ["a", ""].
                scopes.add(item == null ? "" : item.toString());
            }
        } else if (claim instanceof String value && !value.isBlank()) {
            // Trimming before the split avoids a leading empty element: " read  write " gives
            // ["read", "write"].
            for (String scope : value.trim().split("\\s+")) {
                scopes.add(scope);
            }
        }
        return scopes;
    }
}
