package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

import okhttp3.HttpUrl;

/**
 * Signs RFC&nbsp;9449 DPoP proofs with one key pair held in memory for the life of a session:
 * the token is bound to that key, and every request proves possession of it. Internal.
 */
final class DpopProofSigner {

    private static final JOSEObjectType DPOP_JWT = new JOSEObjectType("dpop+jwt");

    private final ECKey key;
    private final ECDSASigner signer;

    private DpopProofSigner(ECKey key) throws JOSEException {
        this.key = key;
        this.signer = new ECDSASigner(key);
    }

    /** A signer with a fresh P-256 key pair that never leaves memory. */
    static DpopProofSigner withEphemeralKey() {
        try {
            return new DpopProofSigner(new ECKeyGenerator(Curve.P_256).generate());
        } catch (JOSEException e) {
            throw new KeyManagementSdkException("Cannot generate the DPoP key pair", e);
        }
    }

    /** A proof for a request that carries no access token (the token request). */
    String proofFor(String method, String uri) {
        return sign(method, uri, null);
    }

    /**
     * A proof for a request carrying {@code accessToken}: {@code htu} is the URL without query and
     * fragment, and {@code ath} the token's SHA-256 hash.
     */
    String proofFor(String method, HttpUrl url, String accessToken) {
        String htu = url.newBuilder().query(null).fragment(null).build().toString();
        return sign(method, htu, accessToken);
    }

    private String sign(String method, String htu, String accessToken) {
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .jwtID(UUID.randomUUID().toString())
                .claim("htm", method)
                .claim("htu", htu)
                .issueTime(new Date());
        if (accessToken != null) {
            claims.claim("ath", accessTokenHash(accessToken));
        }
        JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.ES256).type(DPOP_JWT).jwk(key.toPublicJWK()).build();
        SignedJWT proof = new SignedJWT(header, claims.build());
        try {
            proof.sign(signer);
        } catch (JOSEException e) {
            throw new KeyManagementSdkException("Cannot sign the DPoP proof", e);
        }
        return proof.serialize();
    }

    private static String accessTokenHash(String accessToken) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII));
            return Base64URL.encode(digest).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new KeyManagementSdkException("SHA-256 is not available", e);
        }
    }
}
