// Stand-in for the platform server: workload sign-in (client assertion + DPoP) and DPoP checks of the key-management API.
package standin;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered workloads (id, public key, tenant), the DPoP-bound access tokens issued to them at
 * {@code POST /api/v3/auth/token}, and the check of {@code Authorization: DPoP} + {@code DPoP} on
 * every key-management request.
 */
final class KmAuth {

    /** The issuer the key-management SDK trusts by default ({@code kmsdk.auth.issuer}). */
    static final String ISSUER = "https://auth.vendor.example";
    static final String ROOT_TENANT = "00000000-0000-0000-0000-000000000001";
    static final long LIFETIME_SECONDS = 900;
    static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    static final String FEDERATED = "urn:alvovio:params:oauth:client-assertion-type:federated-jwt";

    /** Test workloads of the key-management CLI (see the key-management API contract). */
    static final String ROOT_WORKLOAD = ROOT_TENANT;
    static final String FIRST_TOKEN_REFUSED = "00000000-0000-0000-0000-000000000401";
    static final String ALWAYS_REFUSED = "00000000-0000-0000-0000-000000000402";
    static final String SIGN_IN_REFUSED = "00000000-0000-0000-0000-000000000400";

    private static final Pattern WORKLOAD = Pattern.compile(
            "([0-9a-fA-F-]{36})[:=](.+?)(?:[:,]([0-9a-fA-F-]{36}))?");
    private static final long SKEW_SECONDS = 300;

    /** A registered workload: the key its assertions are signed with, and its tenant. */
    record Workload(String id, JWK key, String tenant) {
    }

    private final Map<String, Workload> workloads = new ConcurrentHashMap<>();
    private final Set<String> usedAssertions = ConcurrentHashMap.newKeySet();
    private final Set<String> refusedTokens = ConcurrentHashMap.newKeySet();
    private final ECKey signingKey;
    private final JWSVerifier verifier;
    private volatile String defaultTenant = StandInServer.DEFAULT_TENANT;

    KmAuth() {
        try {
            signingKey = new ECKeyGenerator(Curve.P_256).keyID("standin-km-" + UUID.randomUUID()).generate();
            verifier = new ECDSAVerifier(signingKey.toPublicJWK());
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    void defaultTenant(String tenant) {
        this.defaultTenant = tenant;
    }

    /**
     * Registers one workload from {@code ID:KEYFILE[:TENANT]} (the {@code --workload} option), or every line
     * {@code ID=KEYFILE[,TENANT]} of a properties file (the {@code --workloads} option). KEYFILE is a PEM public
     * key, certificate or key pair, or a JWK.
     */
    void register(String option, String value) throws IOException {
        if (option.equals("--workloads")) {
            Properties p = new Properties();
            Path file = Path.of(value);
            try (var in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(in);
            }
            for (String id : p.stringPropertyNames()) {
                Path parent = file.toAbsolutePath().getParent();
                String[] v = p.getProperty(id).trim().split(",", 2);
                add(id, parent.resolve(v[0].trim()), v.length > 1 ? v[1].trim() : null);
            }
            return;
        }
        Matcher m = WORKLOAD.matcher(value);
        if (!m.matches()) throw new IllegalArgumentException("--workload wants ID:PUBLIC-KEY-FILE[:TENANT]");
        add(m.group(1), Path.of(m.group(2)), m.group(3));
    }

    private void add(String id, Path keyFile, String tenant) throws IOException {
        String canonical = UUID.fromString(id).toString();
        workloads.put(canonical, new Workload(canonical, publicKey(keyFile),
                tenant == null ? null : UUID.fromString(tenant).toString()));
    }

    /** The public key in {@code keyFile}: a PEM public key, certificate or key pair, or a (public or private) JWK. */
    static JWK publicKey(Path keyFile) throws IOException {
        String text = Files.readString(keyFile, StandardCharsets.UTF_8).trim();
        try {
            return text.startsWith("{") ? JWK.parse(text).toPublicJWK() : pemKey(text, keyFile);
        } catch (ParseException e) {
            throw new IllegalArgumentException(keyFile + " holds no valid JWK");
        }
    }

    private static JWK pemKey(String pem, Path file) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object o = parser.readObject();
            JcaPEMKeyConverter conv = new JcaPEMKeyConverter();
            PublicKey pub;
            if (o instanceof SubjectPublicKeyInfo spki) pub = conv.getPublicKey(spki);
            else if (o instanceof X509CertificateHolder cert) pub = conv.getPublicKey(cert.getSubjectPublicKeyInfo());
            else if (o instanceof PEMKeyPair pair) pub = conv.getKeyPair(pair).getPublic();
            else throw new IllegalArgumentException(file + " holds no PEM public key");
            if (pub instanceof java.security.interfaces.ECPublicKey ec) {
                return new ECKey.Builder(Curve.forECParameterSpec(ec.getParams()), ec).build();
            }
            if (pub instanceof java.security.interfaces.RSAPublicKey rsa) {
                return new com.nimbusds.jose.jwk.RSAKey.Builder(rsa).build();
            }
            throw new IllegalArgumentException(file + ": workload keys are EC or RSA");
        }
    }

    // ---------------------------------------------------------------- discovery and token endpoint

    /** {@code GET /.well-known/oauth-authorization-server} (RFC 8414). */
    Http.Reply metadata(Http.Req req) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("issuer", ISSUER);
        m.put("token_endpoint", origin(req) + "/api/v3/auth/token");
        m.put("grant_types_supported", List.of("client_credentials"));
        m.put("token_endpoint_auth_methods_supported", List.of("private_key_jwt"));
        m.put("token_endpoint_auth_signing_alg_values_supported", List.of("ES256", "ES384", "ES512", "RS256"));
        m.put("dpop_signing_alg_values_supported", List.of("ES256", "ES384", "ES512", "RS256"));
        return Http.Reply.json(200, m);
    }

    /** Whether a token request is a workload sign-in (it carries a client assertion). */
    static boolean isWorkloadSignIn(Http.Req req) {
        String form = new String(req.body(), StandardCharsets.UTF_8);
        return form.contains("client_assertion_type=");
    }

    /** {@code POST /api/v3/auth/token}, workload form: client_credentials + client assertion + DPoP proof. */
    Http.Reply token(Http.Req req) {
        Map<String, List<String>> f = Http.parseForm(new String(req.body(), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(first(f, "grant_type"))) {
            return refusal(400, "unsupported_grant_type", "workloads sign in with grant_type=client_credentials");
        }
        String clientId = first(f, "client_id");
        String type = first(f, "client_assertion_type");
        String assertion = first(f, "client_assertion");
        if (clientId == null || assertion == null || !(JWT_BEARER.equals(type) || FEDERATED.equals(type))) {
            return refusal(400, "invalid_request", "client_id, client_assertion_type and client_assertion are required");
        }
        String jkt;
        try {
            jkt = proofThumbprint(req.header("DPoP"), "POST", null);
        } catch (IllegalArgumentException e) {
            return refusal(400, "invalid_dpop_proof", e.getMessage());
        }
        Workload w = workloads.get(clientId.toLowerCase());
        if (SIGN_IN_REFUSED.equals(clientId) || w == null) {
            return refusal(SIGN_IN_REFUSED.equals(clientId) ? 400 : 401, "invalid_client",
                    "workload " + clientId + " is not registered with this authorization server");
        }
        try {
            SignedJWT jwt = SignedJWT.parse(assertion);
            if (!jwt.verify(new DefaultJWSVerifierFactory().createJWSVerifier(jwt.getHeader(), key(w)))) {
                return refusal(401, "invalid_client", "the client assertion is not signed by the workload's key");
            }
            JWTClaimsSet c = jwt.getJWTClaimsSet();
            Date now = new Date();
            if (c.getExpirationTime() != null && c.getExpirationTime().getTime() + SKEW_SECONDS * 1000 < now.getTime()) {
                return refusal(401, "invalid_client", "the client assertion has expired");
            }
            if (JWT_BEARER.equals(type)) {
                if (!clientId.equals(c.getIssuer()) || !clientId.equals(c.getSubject())) {
                    return refusal(401, "invalid_client", "the client assertion's iss and sub must be the workload id");
                }
                if (c.getAudience() == null || !c.getAudience().contains(ISSUER)) {
                    return refusal(401, "invalid_client", "the client assertion is not addressed to " + ISSUER);
                }
                if (c.getExpirationTime() == null || c.getJWTID() == null) {
                    return refusal(401, "invalid_client", "the client assertion needs exp and jti");
                }
                if (!usedAssertions.add(clientId + " " + c.getJWTID())) {
                    return refusal(401, "invalid_client", "the client assertion was already used");
                }
            }
        } catch (ParseException | JOSEException e) {
            return refusal(401, "invalid_client", "the client assertion is not a signed JWT");
        }
        return issue(w, jkt);
    }

    private static java.security.Key key(Workload w) throws JOSEException {
        return w.key() instanceof ECKey ec ? ec.toECPublicKey() : ((com.nimbusds.jose.jwk.RSAKey) w.key()).toRSAPublicKey();
    }

    private Http.Reply issue(Workload w, String jkt) {
        long now = System.currentTimeMillis();
        String tenant = ROOT_WORKLOAD.equals(w.id()) ? ROOT_TENANT : w.tenant() != null ? w.tenant() : defaultTenant;
        String jti = UUID.randomUUID().toString();
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .issuer(ISSUER)
                .subject(w.id())
                .jwtID(jti)
                .issueTime(new Date(now))
                .expirationTime(new Date(now + LIFETIME_SECONDS * 1000))
                .claim("client_id", w.id())
                .claim("tenantId", tenant)
                .claim("scopes", List.of("km:read", "km:write"))
                .claim("cnf", Map.of("jkt", jkt))
                .build();
        if (FIRST_TOKEN_REFUSED.equals(w.id()) && refusedTokens.stream().noneMatch(t -> t.startsWith(w.id()))) {
            refusedTokens.add(w.id() + " " + jti);
        }
        try {
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.ES256).keyID(signingKey.getKeyID())
                    .type(JOSEObjectType.JWT).build(), claims);
            jwt.sign(new ECDSASigner(signingKey));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("access_token", jwt.serialize());
            body.put("token_type", "DPoP");
            body.put("expires_in", LIFETIME_SECONDS);
            return Http.Reply.json(200, body);
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- checks on key-management requests

    /** Who calls: the token's tenant and subject. */
    record Caller(String tenant, String subject) {
    }

    /** Checks {@code Authorization: DPoP <token>} (our signature, unexpired) and its bound {@code DPoP} proof. */
    Caller authenticate(Http.Req req) {
        String authorization = req.header("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "DPoP ", 0, 5)) {
            throw unauthorized("the key-management API wants Authorization: DPoP <access token>");
        }
        String token = authorization.substring(5).trim();
        JWTClaimsSet c;
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            if (!jwt.verify(verifier)) throw unauthorized("the access token was not issued here");
            c = jwt.getJWTClaimsSet();
        } catch (ParseException | JOSEException e) {
            throw unauthorized("the access token is not a JWT");
        }
        if (c.getExpirationTime() == null || c.getExpirationTime().before(new Date())) {
            throw unauthorized("the access token has expired");
        }
        Object cnf = c.getClaim("cnf");
        String jkt;
        try {
            jkt = proofThumbprint(req.header("DPoP"), req.method(), token);
        } catch (IllegalArgumentException e) {
            throw unauthorized(e.getMessage());
        }
        if (!(cnf instanceof Map<?, ?> m) || !jkt.equals(m.get("jkt"))) {
            throw unauthorized("the DPoP proof is not signed by the key the access token is bound to");
        }
        if (ALWAYS_REFUSED.equals(c.getSubject()) || refusedTokens.contains(c.getSubject() + " " + c.getJWTID())) {
            throw unauthorized("the access token is no longer accepted");
        }
        try {
            return new Caller(c.getStringClaim("tenantId"), c.getSubject());
        } catch (ParseException e) {
            throw unauthorized("the access token names no tenant");
        }
    }

    /**
     * Verifies a DPoP proof (RFC 9449): typ dpop+jwt, signed by its own embedded public JWK, htm = method, fresh
     * iat, and {@code ath} = SHA-256 of the access token when one is sent. Returns the JWK thumbprint.
     */
    private static String proofThumbprint(String proof, String method, String accessToken) {
        if (proof == null || proof.isBlank()) throw new IllegalArgumentException("the DPoP proof header is missing");
        try {
            SignedJWT jwt = SignedJWT.parse(proof.trim());
            JWSHeader h = jwt.getHeader();
            JWK jwk = h.getJWK();
            if (!new JOSEObjectType("dpop+jwt").equals(h.getType()) || jwk == null || jwk.isPrivate()) {
                throw new IllegalArgumentException("the DPoP proof needs typ dpop+jwt and a public jwk");
            }
            java.security.Key k = jwk instanceof ECKey ec ? ec.toECPublicKey()
                    : ((com.nimbusds.jose.jwk.RSAKey) jwk).toRSAPublicKey();
            if (!jwt.verify(new DefaultJWSVerifierFactory().createJWSVerifier(h, k))) {
                throw new IllegalArgumentException("the DPoP proof signature is not valid");
            }
            JWTClaimsSet c = jwt.getJWTClaimsSet();
            // The proof's htu only has to be present here, and its jti only has to exist. DPoP as
            // standardised has the server compare htu with the URI of the request, which this stub
            // never does. The jti is also never remembered, so the same proof is accepted again
            // until its iat leaves the 300-second window.
            if (!method.equalsIgnoreCase(c.getStringClaim("htm")) || c.getStringClaim("htu") == null
                    || c.getJWTID() == null) {
                throw new IllegalArgumentException("the DPoP proof does not name this request (htm, htu, jti)");
            }
            Date iat = c.getIssueTime();
            if (iat == null || Math.abs(iat.getTime() - System.currentTimeMillis()) > SKEW_SECONDS * 1000) {
                throw new IllegalArgumentException("the DPoP proof is not fresh");
            }
            if (accessToken != null) {
                byte[] d = MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII));
                if (!Base64URL.encode(d).toString().equals(c.getStringClaim("ath"))) {
                    throw new IllegalArgumentException("the DPoP proof's ath does not match the access token");
                }
            }
            return jwk.computeThumbprint().toString();
        } catch (ParseException | JOSEException | java.security.NoSuchAlgorithmException | ClassCastException e) {
            throw new IllegalArgumentException("the DPoP proof is not a valid signed JWT");
        }
    }

    private static Http.ApiError unauthorized(String detail) {
        return new Http.ApiError(401, "Unauthorized", detail);
    }

    private static Http.Reply refusal(int status, String error, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return Http.Reply.json(status, body);
    }

    private static String origin(Http.Req req) {
        String host = req.header("host");
        return "https://" + (host == null ? "localhost" : host);
    }

    private static String first(Map<String, List<String>> f, String k) {
        List<String> v = f.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }
}
