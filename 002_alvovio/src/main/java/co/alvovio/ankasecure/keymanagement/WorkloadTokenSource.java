/*
 * Obtains DPoP-bound access tokens from the authorization server's token endpoint with a
 * client_credentials grant, caches one token, and mints a new one when the cached one is within 60
 * seconds of expiry. accessToken is the entry point: under the lock it calls mint, which builds
 * either a signed JWT (privateKeyJwt) or the credential's external assertion, attaches a DPoP
 * proof, calls createToken, checks the reply and swaps the stored token. All state is guarded by
 * one ReentrantLock, and mint and privateKeyJwt run only inside accessToken's locked section.
 * After close, accessToken throws and currentTokenWithoutRenewal returns null.
 */
package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;
import co.alvovio.ankasecure.keymanagement.security.BearerToken;
import co.alvovio.keymanagement.client.auth.api.TokenManagementApi;
import co.alvovio.keymanagement.client.auth.invoker.ApiException;
import co.alvovio.keymanagement.client.auth.model.TokenResponse;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.interfaces.ECPrivateKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The workload client-assertion flow with renewal: a private-key-JWT (EC or RSA signed) or a
 * federated assertion goes to the tenant AuthZ Server's token endpoint for a DPoP-bound token,
 * which is renewed only when a token is next requested. Internal.
 */
final class WorkloadTokenSource implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(WorkloadTokenSource.class);

    /** Renewal margin before the expiry. */
    static final Duration RENEWAL_MARGIN = Duration.ofSeconds(60);

    /** Lifetime of the one-shot client assertions. */
    static final Duration ASSERTION_LIFETIME = Duration.ofSeconds(60);

    static final String GRANT_CLIENT_CREDENTIALS = "client_credentials";

    /**
     * Sent as the client assertion type when the credential kind is PRIVATE_KEY_JWT; mint uses the
     * federated type for every other kind.
     */
    static final String ASSERTION_TYPE_PRIVATE_KEY = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    static final String ASSERTION_TYPE_FEDERATED = "urn:alvovio:params:oauth:client-assertion-type:federated-jwt";

    private final WorkloadCredential credential;
    private final WorkloadAuthorizationServer authorizationServer;
    private final DpopProofSigner proofs;
    private final TokenManagementApi tokenApi;

    /**
     * Guards current, expiresAt, closed and keyFileChecked; every read and write of them happens
     * while this lock is held.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Holds the token as a char array so it can be wiped; it is cleared when replaced and on
     * close.
     */
    private BearerToken current;
    private Instant expiresAt;
    private boolean closed;
    /**
     * False until the first signed assertion; only that first call asks the credential to check
     * the key file.
     */
    private boolean keyFileChecked;

    WorkloadTokenSource(WorkloadCredential credential, WorkloadAuthorizationServer authorizationServer,
            DpopProofSigner proofs, TokenManagementApi tokenApi) {
        this.credential = Objects.requireNonNull(credential, "credential");
        this.authorizationServer = Objects.requireNonNull(authorizationServer, "authorizationServer");
        this.proofs = Objects.requireNonNull(proofs, "proofs");
        this.tokenApi = Objects.requireNonNull(tokenApi, "tokenApi");
    }

    /** A running token, minting and renewing transparently if necessary. */
    String accessToken() {
        lock.lock();
        try {
            if (closed) {
                throw new KeyManagementSdkException("SDK instance is closed", null);
            }
            // expiresAt is read only when current is non-null, and both are set together in mint.
            // With expiresAt at 12:00:00, a call at 11:59:00 or later re-mints.
            if (current == null || !Instant.now().isBefore(expiresAt.minus(RENEWAL_MARGIN))) {
                mint();
            }
            // The caller gets a separate String, so later clearing of the stored chars does not
            // change what was returned.
            return new String(current.chars());
        } finally {
            lock.unlock();
        }
    }

    /** The running token without triggering any renewal. */
    String currentTokenWithoutRenewal() {
        lock.lock();
        try {
            // Never mints, so this returns null both before the first accessToken call and after
            // close.
            return (closed || current == null) ? null : new String(current.chars());
        } finally {
            lock.unlock();
        }
    }

    boolean isClosed() {
        lock.lock();
        try {
            return closed;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            // The chars are wiped before the reference is dropped. Closing twice is harmless, and
            // closed is set even when no token was ever minted.
            if (current != null) {
                current.clear();
                current = null;
            }
            closed = true;
        } finally {
            lock.unlock();
        }
    }

    private void mint() {
        UUID workloadId = credential.workloadId();
        String assertionType;
        String assertion;
        if (credential.kind() == WorkloadCredential.Kind.PRIVATE_KEY_JWT) {
            assertionType = ASSERTION_TYPE_PRIVATE_KEY;
            assertion = privateKeyJwt(workloadId);
        } else {
            assertionType = ASSERTION_TYPE_FEDERATED;
            assertion = credential.externalAssertion();
        }
        // The DPoP proof is bound to the POST method and the exact token endpoint URL, so it must
        // be rebuilt if either changes.
        String proof = proofs.proofFor("POST", authorizationServer.tokenEndpoint().toString());
        TokenResponse response;
        try {
            // Only the grant type, proof, workload id, assertion type and assertion are passed;
            // every other parameter is null.
            response = tokenApi.createToken(GRANT_CLIENT_CREDENTIALS, proof, null, workloadId.toString(), null,
                    assertionType, assertion, null, null, null, null, null,
                    null, null, null, null, null, null);
        } catch (ApiException e) {
            // Only the HTTP status is logged, not the response body.
            log.debug("Workload token request refused for workloadId={} with HTTP {}", workloadId, e.getCode());
            throw TokenEndpointRefusal.refused("Workload authentication", e);
        }
        // Any token type other than DPoP is rejected before the stored token is touched, so the
        // previous token stays in place.
        if (response.getTokenType() != TokenResponse.TokenTypeEnum.DPO_P) {
            throw new KeyManagementSdkException("The token endpoint answered a " + response.getTokenType()
                    + " token where a DPoP-bound token was requested", null);
        }
        var expiresIn = response.getExpiresIn();
        // Example: expires_in 300 sets expiresAt to now plus 300 s, and renewal starts after 240
        // s. A null or non-positive value would make the token count as already due.
        if (expiresIn == null || expiresIn <= 0) {
            throw new KeyManagementSdkException("The token endpoint answered no positive expires_in", null);
        }
        // The old token's chars are wiped before the reference is replaced.
        if (current != null) {
            current.clear();
        }
        current = new BearerToken(response.getAccessToken().toCharArray());
        // The expiry is measured on the local clock when the reply arrives, not from the token's
        // issue time.
        expiresAt = Instant.now().plusSeconds(expiresIn);
        log.debug("Workload token minted for workloadId={}, expires in {} s", workloadId, expiresIn);
    }

    private String privateKeyJwt(UUID workloadId) {
        // keyFileChecked is set only after assertionKey returns, so if the first call throws, the
        // next mint asks for the check again.
        PrivateJwkFile.AssertionKey key = credential.assertionKey(!keyFileChecked);
        keyFileChecked = true;
        Instant now = Instant.now();
        // iss and sub are both the workload id, the jti is fresh for each assertion, and the
        // assertion expires 60 s after it is issued.
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .issuer(workloadId.toString())
                .subject(workloadId.toString())
                .audience(authorizationServer.assertionAudience())
                .jwtID(UUID.randomUUID().toString())
                .issueTime(Date.from(now))
                .expirationTime(Date.from(now.plus(ASSERTION_LIFETIME)))
                .build();
        JWSHeader header = new JWSHeader.Builder(key.algorithm()).keyID(key.keyId()).build();
        SignedJWT jwt = new SignedJWT(header, claims);
        try {
            // An EC key gets an ECDSA signer; every other key goes to RSASSASigner, which needs an
            // RSA private key.
            JWSSigner signer = (key.key() instanceof ECPrivateKey ec) ? new ECDSASigner(ec) : new RSASSASigner(key.key());
            jwt.sign(signer);
        } catch (JOSEException e) {
            throw new KeyManagementSdkException("Cannot produce the private_key_jwt assertion", e);
        }
        return jwt.serialize();
    }
}
