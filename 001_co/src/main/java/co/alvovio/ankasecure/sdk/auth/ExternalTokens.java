/*
 * Produces the three external subject tokens. fromFile re-reads a size-capped file. fromIssuer
 * screens the issuer, reads its discovery document, screens the token endpoint it names, and posts
 * a client-credentials form; both requests go through call. actorAssertion signs a 60-second JWT
 * with a private JWK read from disk. No state is kept, so every call repeats its file reads or
 * network requests, and each failure becomes an AnkaSecureSdkException built by failure.
 */
package co.alvovio.ankasecure.sdk.auth;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.security.SecretChars;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.impl.ECDSA;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Produces the subject tokens the external credential sources present to the platform: a token
 * read from a file, a token obtained from the workload's own authorization server, and an
 * assertion signed with the actor's private key.
 */
final class ExternalTokens {

    /** Upper bound on an external token read from a file or a server. */
    static final int MAX_TOKEN_BYTES = 65_536;

    /** Lifetime of a locally signed actor assertion. */
    static final Duration ASSERTION_LIFETIME = Duration.ofSeconds(60);

    /**
     * Only static methods follow, so no instance is ever needed.
     */
    private ExternalTokens() {
    }

    /** The token an outside agent keeps in {@code file}, re-read on every call. */
    static String fromFile(Path file) {
        try {
            // The size is checked before the read, so an oversized file is never loaded; an I/O
            // error from either step is reported as unreadable.
            if (Files.size(file) > MAX_TOKEN_BYTES) {
                throw failure("The external token file is larger than " + MAX_TOKEN_BYTES + " bytes: " + file, null);
            }
            String token = Files.readString(file, StandardCharsets.UTF_8).trim();
            if (token.isEmpty()) {
                throw failure("The external token file is empty: " + file, null);
            }
            return token;
        } catch (IOException e) {
            throw failure("The external token file cannot be read: " + file, e);
        }
    }

    /**
     * A client-credentials grant at the workload's own authorization server, found through its
     * OpenID discovery document ({@code <issuer>/.well-known/openid-configuration}).
     */
    static String fromIssuer(String issuer, String clientId, SecretChars clientSecret, String audience, String scope) {
        // The issuer is screened before any request is sent, so a non-https or query-bearing
        // issuer is refused without network traffic.
        ExternalIssuerAdmission.screenIssuerText(issuer);
        // The secret is null when the settings hold neither a value nor a supplier for it.
        if (clientId == null || clientSecret == null) {
            throw failure("The external client credentials need both the external client id and secret", null);
        }
        OkHttpClient http = new OkHttpClient();
        // Trailing slashes are stripped, so an issuer ending in "/realm//" yields
        // "/realm/.well-known/openid-configuration" without a doubled slash.
        String base = issuer.trim().replaceAll("/+$", "");
        JsonObject discovery = call(http, new Request.Builder().url(base + "/.well-known/openid-configuration").build());
        String tokenEndpoint = text(discovery, "token_endpoint");
        if (tokenEndpoint == null) {
            throw failure("The external issuer's discovery document names no token_endpoint: " + base, null);
        }
        // The endpoint named by the discovery document must pass the same rule as the issuer:
        // https, a host, and no user info, query or fragment.
        ExternalIssuerAdmission.screenIssuerText(tokenEndpoint);
        FormBody.Builder form = new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", clientId)
                .add("client_secret", new String(clientSecret.chars()));
        // Audience and scope are optional form fields and are left out entirely when null.
        if (audience != null) {
            form.add("audience", audience);
        }
        if (scope != null) {
            form.add("scope", scope);
        }
        // A missing access_token, or one that is an object or array, comes back from text as null
        // and is reported below.
        String token = text(call(http, new Request.Builder().url(tokenEndpoint).post(form.build()).build()), "access_token");
        if (token == null) {
            throw failure("The external issuer answered no access_token", null);
        }
        return token;
    }

    /**
     * An assertion about {@code actorId} for {@code audience}, signed with the private JWK in
     * {@code keyFile} (EC: ES256/384/512 by curve, RSA: RS256). The key never leaves this process.
     */
    static String actorAssertion(Path keyFile, String actorId, String audience) {
        // Both claims are checked before the key file is touched.
        if (actorId == null || audience == null) {
            throw failure("The actor key pair needs the actor (client) id and the expected audience", null);
        }
        try {
            // A key of another type, such as an octet key, fails the type check below.
            JWK jwk = JWK.parse(Files.readString(keyFile, StandardCharsets.UTF_8));
            JWSAlgorithm algorithm;
            JWSSigner signer;
            if (jwk instanceof ECKey ec) {
                // The algorithm follows the key's curve, for example P-256 gives ES256; a curve
                // with no matching algorithm raises JOSEException, reported as an unusable key.
                algorithm = ECDSA.resolveAlgorithm(ec.getCurve());
                signer = new ECDSASigner(ec);
            } else if (jwk instanceof RSAKey rsa) {
                algorithm = JWSAlgorithm.RS256;
                signer = new RSASSASigner(rsa);
            } else {
                throw failure("The actor key must be an EC or RSA private JWK: " + keyFile, null);
            }
            // The key's own id is used when present; otherwise the JWK thumbprint is computed and
            // used as the kid.
            String kid = jwk.getKeyID() != null ? jwk.getKeyID() : jwk.computeThumbprint().toString();
            Instant now = Instant.now();
            // The actor is both issuer and subject, each assertion gets a random jti, and expiry
            // is issue time plus 60 s.
            JWTClaimsSet claims = new JWTClaimsSet.Builder()
                    .issuer(actorId)
                    .subject(actorId)
                    .audience(audience)
                    .jwtID(UUID.randomUUID().toString())
                    .issueTime(Date.from(now))
                    .expirationTime(Date.from(now.plus(ASSERTION_LIFETIME)))
                    .build();
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(algorithm).keyID(kid).build(), claims);
            jwt.sign(signer);
            return jwt.serialize();
        } catch (IOException e) {
            throw failure("The actor key file cannot be read: " + keyFile, e);
        } catch (ParseException | JOSEException e) {
            throw failure("The actor key file does not hold a usable private JWK: " + keyFile, e);
        }
    }

    private static JsonObject call(OkHttpClient http, Request request) {
        // Both the response and its body are closed on every path, including the failures thrown
        // inside.
        try (Response response = http.newCall(request).execute(); ResponseBody body = response.body()) {
            // Only the status and URL path are reported for a non-2xx answer; the server's body is
            // never read.
            if (!response.isSuccessful()) {
                // The body of an authorization server error is not shown: it may echo credentials.
                throw failure("The external authorization server answered HTTP " + response.code() + " for "
                        + request.url().encodedPath(), null);
            }
            // A missing body is parsed as "", which Gson turns into JSON null, so it fails the
            // object check below.
            String json = body == null ? "" : body.string();
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                throw failure("The external authorization server did not answer a JSON object", null);
            }
            return parsed.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // The catch of RuntimeException also sees the SDK failures thrown above; they are
            // rethrown unchanged so their messages are kept. Other runtime errors, such as
            // malformed JSON, are reported as unreachable.
            if (e instanceof AnkaSecureSdkException sdk) {
                throw sdk;
            }
            throw failure("The external authorization server could not be reached: " + request.url().host(), e);
        }
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // A string or number member is returned as text, while JSON null, arrays and objects give
        // null.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static AnkaSecureSdkException failure(String message, Throwable cause) {
        // The failure carries status 0, a null third argument, the given cause and an empty map.
        return new AnkaSecureSdkException(message, 0, null, cause, Map.of());
    }
}
