// Stand-in for the platform server: sign-in (POST /api/v3/auth/token), its OpenID discovery document and bearer-token checks.
package standin;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Registered clients, users and actors, and the ES256 JWTs issued to them. */
final class Tokens {

    static final long LIFETIME_SECONDS = 3600;
    static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";
    static final String JWT_TYPE = "urn:ietf:params:oauth:token-type:jwt";

    /** A registered principal: its secret and its tenant. */
    record Principal(String secret, String tenant) {
    }

    /** A registered actor: the public key its assertions are signed with, and its tenant. */
    record Actor(JWK key, String tenant) {
    }

    private final Map<String, Principal> clients = new ConcurrentHashMap<>();
    private final Map<String, Principal> users = new ConcurrentHashMap<>();
    private final Map<String, Actor> actors = new ConcurrentHashMap<>();
    private final ECKey signingKey;
    private final ECDSAVerifier verifier;
    private volatile String issuer = "https://localhost";

    Tokens() {
        try {
            signingKey = new ECKeyGenerator(Curve.P_256).keyID("standin-" + UUID.randomUUID()).generate();
            verifier = new ECDSAVerifier(signingKey.toPublicJWK());
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    void issuer(String iss) {
        this.issuer = iss;
    }

    void addClient(String clientId, String secret, String tenant) {
        UUID.fromString(clientId); // the SDK only sends UUID client ids
        clients.put(clientId, new Principal(secret, tenant));
    }

    void addUser(String email, String password, String tenant) {
        users.put(email.toLowerCase(), new Principal(password, tenant));
    }

    /** Registers an actor from {@code --actor ID:KEYFILE[:TENANT]}; KEYFILE as for {@code --workload}. */
    void addActor(String actorId, Path keyFile, String tenant) throws IOException {
        actors.put(UUID.fromString(actorId).toString(), new Actor(KmAuth.publicKey(keyFile), tenant));
    }

    /** {@code GET /.well-known/openid-configuration}: lets the stand-in serve as an external issuer. */
    Http.Reply discovery() {
        return Http.Reply.json(200, Map.of("issuer", issuer, "token_endpoint", issuer + "/api/v3/auth/token",
                "grant_types_supported", List.of("client_credentials", "password", TOKEN_EXCHANGE)));
    }

    /** {@code POST /api/v3/auth/token}: client_credentials (id + secret), password and token-exchange grants. */
    Http.Reply token(Http.Req req) {
        Map<String, List<String>> f = Http.parseForm(new String(req.body(), java.nio.charset.StandardCharsets.UTF_8));
        String grant = first(f, "grant_type");
        if ("client_credentials".equals(grant)) {
            String id = first(f, "client_id");
            Principal p = id == null ? null : clients.get(id);
            if (p == null || !p.secret().equals(first(f, "client_secret"))) {
                return refusal(401, "invalid_client", "unknown client or wrong client secret");
            }
            return issued(id, id, p.tenant());
        }
        if ("password".equals(grant)) {
            String user = first(f, "username");
            Principal p = user == null ? null : users.get(user.toLowerCase());
            String tenant = first(f, "tenant_id");
            if (p == null || !p.secret().equals(first(f, "password"))
                    || (tenant != null && !tenant.equalsIgnoreCase(p.tenant()))) {
                return refusal(401, "invalid_grant", "wrong user name, password or tenant");
            }
            return issued(user, null, p.tenant());
        }
        if (TOKEN_EXCHANGE.equals(grant)) {
            return exchange(f);
        }
        return refusal(400, "unsupported_grant_type", "grant_type '" + grant + "' is not supported");
    }

    /**
     * RFC 8693 exchange of an unexpired subject JWT issued by this server (its own client-credentials
     * tokens, as an external issuer) or by a registered actor ({@code iss} = {@code sub} = actor id,
     * signed with the actor's key).
     */
    private Http.Reply exchange(Map<String, List<String>> f) {
        String subjectToken = first(f, "subject_token");
        if (subjectToken == null || !JWT_TYPE.equals(first(f, "subject_token_type"))) {
            return refusal(400, "invalid_request", "subject_token and subject_token_type=" + JWT_TYPE + " are required");
        }
        try {
            SignedJWT jwt = SignedJWT.parse(subjectToken);
            JWTClaimsSet c = jwt.getJWTClaimsSet();
            String tenant;
            if (issuer.equals(c.getIssuer())) {
                if (!jwt.verify(verifier)) return refusal(401, "invalid_grant", "the subject token is not signed by " + issuer);
                tenant = c.getStringClaim("tenantId");
            } else {
                Actor a = c.getIssuer() == null ? null : actors.get(c.getIssuer().toLowerCase());
                if (a == null || !c.getIssuer().equals(c.getSubject())) {
                    return refusal(401, "invalid_grant", "the subject token's issuer is neither " + issuer
                            + " nor a registered actor");
                }
                if (!jwt.verify(a.key() instanceof ECKey ec ? new ECDSAVerifier(ec) : new RSASSAVerifier((RSAKey) a.key()))) {
                    return refusal(401, "invalid_grant", "the actor assertion is not signed by the actor's key");
                }
                tenant = a.tenant();
            }
            if (c.getExpirationTime() == null || c.getExpirationTime().before(new Date())) {
                return refusal(401, "invalid_grant", "the subject token has expired");
            }
            String requested = first(f, "tenant_id");
            if (requested != null && !requested.equalsIgnoreCase(tenant)) {
                return refusal(401, "invalid_grant", "the subject token is not for tenant " + requested);
            }
            return issued(c.getSubject(), first(f, "client_id"), tenant);
        } catch (ParseException e) {
            return refusal(400, "invalid_request", "the subject token is not a signed JWT");
        } catch (JOSEException e) {
            return refusal(401, "invalid_grant", "the subject token's signature cannot be checked: " + e.getMessage());
        }
    }

    private Http.Reply issued(String subject, String clientId, String tenant) {
        long now = System.currentTimeMillis();
        JWTClaimsSet.Builder c = new JWTClaimsSet.Builder()
                .issuer(issuer)
                .subject(subject)
                .jwtID(UUID.randomUUID().toString())
                .issueTime(new Date(now))
                .expirationTime(new Date(now + LIFETIME_SECONDS * 1000))
                .claim("tenantId", tenant)
                .claim("scopes", List.of("crypto", "keys"));
        if (clientId != null) c.claim("client_id", clientId);
        try {
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.ES256).keyID(signingKey.getKeyID())
                    .build(), c.build());
            jwt.sign(new ECDSASigner(signingKey));
            return Http.Reply.json(200, Map.of("access_token", jwt.serialize(), "token_type", "Bearer",
                    "expires_in", LIFETIME_SECONDS, "scope", "crypto keys"));
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Http.Reply refusal(int status, String error, String description) {
        return Http.Reply.json(status, Map.of("error", error, "error_description", description));
    }

    /**
     * Checks an {@code Authorization: Bearer|DPoP <jwt>} header: our signature, not expired.
     * Returns {tenantId, subject}.
     */
    String[] authenticate(String authorization) {
        if (authorization == null) throw unauthorized("missing bearer token");
        int sp = authorization.indexOf(' ');
        String scheme = sp < 0 ? "" : authorization.substring(0, sp);
        if (!scheme.equalsIgnoreCase("Bearer") && !scheme.equalsIgnoreCase("DPoP")) {
            throw unauthorized("unsupported authorization scheme");
        }
        try {
            SignedJWT jwt = SignedJWT.parse(authorization.substring(sp + 1).trim());
            if (!jwt.verify(verifier)) throw unauthorized("token signature is not valid");
            JWTClaimsSet c = jwt.getJWTClaimsSet();
            if (c.getExpirationTime() == null || c.getExpirationTime().before(new Date())) {
                throw unauthorized("token expired");
            }
            return new String[]{c.getStringClaim("tenantId"), c.getSubject()};
        } catch (ParseException | JOSEException e) {
            throw unauthorized("token is not a valid JWT");
        }
    }

    private static Http.ApiError unauthorized(String detail) {
        return new Http.ApiError(401, "Unauthorized", detail);
    }

    private static String first(Map<String, List<String>> f, String k) {
        List<String> v = f.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }
}
