// Stand-in for the platform server: the streaming endpoints under /api/v3/crypto/stream/ and /api/v3/interoperability/.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import standin.Jose.Checked;
import standin.Jose.Opened;
import standin.KeyVault.StoredKey;
import standin.Multipart.Part;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Multipart uploads in, JWET artifacts / detached JWS / trailing-verdict bodies / JSON out. */
final class StreamApi {

    private final KeyVault vault;
    private final Pkcs7 pkcs7;

    StreamApi(KeyVault vault, Pkcs7 pkcs7) {
        this.vault = vault;
        this.pkcs7 = pkcs7;
    }

    void register(StandInServer s) {
        s.route("POST", "/api/v3/crypto/stream/encrypt", (r, p) -> encrypt(r), true);
        s.route("POST", "/api/v3/crypto/stream/decrypt", (r, p) -> decrypt(r, false), true);
        s.route("POST", "/api/v3/crypto/stream/decrypt-verify", (r, p) -> decrypt(r, true), true);
        s.route("POST", "/api/v3/crypto/stream/reencrypt", (r, p) -> reencrypt(r), true);
        s.route("POST", "/api/v3/crypto/stream/sign-encrypt", (r, p) -> signEncrypt(r), true);
        s.route("POST", "/api/v3/crypto/stream/sign", (r, p) -> sign(r), true);
        s.route("POST", "/api/v3/crypto/stream/verify", (r, p) -> verify(r), true);
        s.route("POST", "/api/v3/crypto/stream/resign", (r, p) -> resign(r), true);
        s.route("POST", "/api/v3/interoperability/encrypt", (r, p) -> interopEncrypt(r), true);
        s.route("POST", "/api/v3/interoperability/verify", (r, p) -> interopVerify(r), true);
        s.route("POST", "/api/v3/migration/stream/analyze-pkcs7", (r, p) -> analyze(r), true);
        s.route("POST", "/api/v3/migration/stream/convert-pkcs7-to-jose", (r, p) -> convert(r), true);
    }

    private static Map<String, Part> parts(Http.Req r) {
        return Multipart.parse(r.header("Content-Type"), r.body());
    }

    private static JsonObject metadata(Map<String, Part> parts) {
        Part m = Multipart.require(parts, "metadata");
        try {
            return JsonParser.parseString(m.text()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw Http.badRequest("the 'metadata' part is not a JSON object");
        }
    }

    // ---------------------------------------------------------------- encrypt / decrypt family

    Http.Reply encrypt(Http.Req r) {
        Map<String, Part> parts = parts(r);
        String kid = Http.requireStr(metadata(parts), "kid");
        StoredKey key = vault.forProtect(r.tenant(), kid, "encrypt");
        Http.Reply out = jwet(Jose.encrypt(key, Multipart.require(parts, "file").data(), null));
        return out.with("Crypto-Policy-Info", policy(key, null));
    }

    private static Http.Reply jwet(Jose.Jwe jwe) {
        return Multipart.jwet(Http.GSON.toJson(jwe.generalHeader()), envelope(jwe));
    }

    private static byte[] envelope(Jose.Jwe jwe) {
        byte[] env = Arrays.copyOf(jwe.ciphertext(), jwe.ciphertext().length + jwe.tag().length);
        System.arraycopy(jwe.tag(), 0, env, jwe.ciphertext().length, jwe.tag().length);
        return env;
    }

    /** Rebuilds the JWE from the JWET header part and the envelope part (ciphertext || 16-byte tag). */
    private static List<Jose.Jwe> uploadedJwe(Map<String, Part> parts) {
        JsonObject header;
        try {
            header = JsonParser.parseString(Multipart.require(parts, "header").text().trim()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw Http.badRequest("the 'header' part is not the JWET header JSON");
        }
        byte[] env = Multipart.require(parts, "file").data();
        if (env.length < 16) throw Http.badRequest("the envelope is shorter than an AES-GCM tag");
        header.add("ciphertext", new JsonPrimitive(Http.b64u(Arrays.copyOf(env, env.length - 16))));
        header.add("tag", new JsonPrimitive(Http.b64u(Arrays.copyOfRange(env, env.length - 16, env.length))));
        return Jose.parseJwe(header);
    }

    Http.Reply decrypt(Http.Req r, boolean verifyInner) {
        List<Jose.Jwe> jwe = uploadedJwe(parts(r));
        Opened opened;
        try {
            opened = Jose.decrypt(vault, r.tenant(), jwe, null, null);
        } catch (Jose.TagMismatch e) {
            return Multipart.verdict(new byte[0], verdict("GCM_TAG_MISMATCH", "INVALID", null));
        }
        String policy = policy(opened.key(), null);
        if (!verifyInner) {
            return Multipart.verdict(opened.plaintext(), verdict(null, "VALID", null)).with("Crypto-Policy-Info", policy);
        }
        Jose.Jws inner = Jose.parseJws(new JsonPrimitive(new String(opened.plaintext(), StandardCharsets.UTF_8)));
        List<Checked> checks = Jose.verify(vault, r.tenant(), inner, inner.payloadB64(), null);
        boolean ok = checks.stream().allMatch(Checked::verified);
        return Multipart.verdict(ok ? inner.payload() : new byte[0],
                        verdict(ok ? null : "SIGNATURE_INVALID", "VALID", ok ? "VALID" : "INVALID"))
                .with("Crypto-Policy-Info", policy);
    }

    Http.Reply reencrypt(Http.Req r) {
        String newKid = r.param("newKid");
        if (newKid == null || newKid.isBlank()) throw Http.badRequest("query parameter 'newKid' is required");
        String override = blankToNull(r.param("sourceKidOverride"));
        List<Jose.Jwe> jwe = uploadedJwe(parts(r));
        StoredKey target = vault.forProtect(r.tenant(), newKid, "encrypt");
        Opened opened;
        try {
            opened = Jose.decrypt(vault, r.tenant(), jwe, null, override);
        } catch (Jose.TagMismatch e) {
            return Multipart.verdict(new byte[0], verdict("GCM_TAG_MISMATCH", "INVALID", null));
        }
        Jose.Jwe fresh = Jose.encrypt(target, opened.plaintext(), (String) opened.header().get("cty"));
        byte[] artifact = Multipart.jwetBytes(Http.GSON.toJson(fresh.generalHeader()), envelope(fresh));
        return Multipart.verdict(artifact, verdict(null, "VALID", null))
                .with("Crypto-Policy-Info", policy(opened.key(), target));
    }

    Http.Reply signEncrypt(Http.Req r) {
        Map<String, Part> parts = parts(r);
        JsonObject meta = metadata(parts);
        StoredKey signer = vault.forProtect(r.tenant(), Http.requireStr(meta, "signKid"), "sign");
        StoredKey recipient = vault.forProtect(r.tenant(), Http.requireStr(meta, "encryptKid"), "encrypt");
        String jws = Jose.sign(signer, Multipart.require(parts, "file").data(), null, false, false);
        Http.Reply out = jwet(Jose.encrypt(recipient, jws.getBytes(StandardCharsets.UTF_8), "JWT"));
        return out.with("Crypto-Policy-Info", policy(recipient, null));
    }

    // ---------------------------------------------------------------- signatures

    Http.Reply sign(Http.Req r) {
        Map<String, Part> parts = parts(r);
        JsonObject meta = metadata(parts);
        StoredKey key = vault.forProtect(r.tenant(), Http.requireStr(meta, "kid"), "sign");
        String jws = Jose.sign(key, Multipart.require(parts, "file").data(), longOrNull(meta, "validityDays"), true,
                true);
        return Http.Reply.bytes("application/jose", jws.getBytes(StandardCharsets.UTF_8))
                .with("Crypto-Policy-Info", policy(key, null));
    }

    Http.Reply verify(Http.Req r) {
        Map<String, Part> parts = parts(r);
        Jose.Jws jws = Jose.parseJws(new JsonPrimitive(Http.requireStr(metadata(parts), "detachedJws")));
        byte[] data = Multipart.require(parts, "file").data();
        return Http.Reply.json(200, verifyResponse(Jose.verify(vault, r.tenant(), jws, Http.b64u(data), null)));
    }

    /** The strict VerifySignatureResponse body for a set of checked signatures. */
    static Map<String, Object> verifyResponse(List<Checked> checks) {
        Map<String, Object> m = new LinkedHashMap<>();
        Checked first = checks.get(0);
        m.put("valid", checks.stream().allMatch(Checked::verified));
        m.put("keyRequested", first.key().kid);
        m.put("materialVersion", first.material().version());
        m.put("algorithmUsed", first.key().spec.name());
        List<String> warnings = new ArrayList<>(first.key().warnings());
        for (Checked c : checks) {
            if (c.note() != null) warnings.add(c.note());
        }
        m.put("warnings", warnings);
        m.put("signatureResults", checks.stream().map(Checked::result).toList());
        return m;
    }

    Http.Reply resign(Http.Req r) {
        Map<String, Part> parts = parts(r);
        JsonObject meta = metadata(parts);
        Jose.Jws old = Jose.parseJws(new JsonPrimitive(Http.requireStr(meta, "oldJws")));
        StoredKey target = vault.forProtect(r.tenant(), Http.requireStr(meta, "newKid"), "sign");
        byte[] data = Multipart.require(parts, "file").data();
        List<Checked> checks = Jose.verify(vault, r.tenant(), old, Http.b64u(data),
                blankToNull(Http.str(meta, "sourceKidOverride")));
        String policy = policy(checks.get(0).key(), target);
        if (!checks.stream().allMatch(Checked::verified)) {
            return Multipart.verdict(new byte[0], verdict("SIGNATURE_INVALID", null, "INVALID"))
                    .with("Crypto-Policy-Info", policy);
        }
        String fresh = Jose.sign(target, data, longOrNull(meta, "validityDays"), true, true);
        return Multipart.verdict(fresh.getBytes(StandardCharsets.UTF_8), verdict(null, null, "VALID"))
                .with("Crypto-Policy-Info", policy);
    }

    // ---------------------------------------------------------------- interoperability (caller-supplied public key)

    Http.Reply interopEncrypt(Http.Req r) {
        Map<String, Part> parts = parts(r);
        JsonObject meta = metadata(parts);
        PublicKey pub = Algorithms.publicKey(Http.requireStr(meta, "publicKey"));
        Algorithms.Spec spec = Algorithms.specForPublicKey(Http.requireStr(meta, "kty"), Http.requireStr(meta, "alg"), pub);
        if (!spec.canEncrypt() || spec.family() == Algorithms.Family.HYBRID_KEM) {
            throw Http.badRequest("algorithm " + spec.name() + " cannot encrypt with a single public key");
        }
        Algorithms.KeyParts parts1 = new Algorithms.KeyParts(null, new java.security.KeyPair(pub, null), null);
        String jwe = Jose.encrypt(spec, parts1, null, null, Multipart.require(parts, "file").data(), null).compact();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("current_key_requested", "external:" + Http.str(meta, "kty"));
        info.put("current_key_algorithm", spec.name());
        return Http.Reply.bytes("application/jose", jwe.getBytes(StandardCharsets.UTF_8))
                .with("Crypto-Policy-Info", Http.b64u(Http.GSON.toJson(info).getBytes(StandardCharsets.UTF_8)));
    }

    Http.Reply interopVerify(Http.Req r) {
        Map<String, Part> parts = parts(r);
        JsonObject meta = metadata(parts);
        PublicKey pub = Algorithms.publicKey(Http.requireStr(meta, "publicKey"));
        String alg = Http.requireStr(meta, "alg");
        byte[] sig = Http.b64(Http.requireStr(meta, "signatureBase64"), "signatureBase64");
        boolean ok = Algorithms.verify(alg, pub, Multipart.require(parts, "file").data(), sig);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("valid", ok);
        m.put("algorithmUsed", alg);
        m.put("warnings", List.of());
        m.put("signatureResults", List.of());
        return Http.Reply.json(200, m);
    }

    // ---------------------------------------------------------------- PKCS#7

    Http.Reply analyze(Http.Req r) {
        Map<String, Part> parts = parts(r);
        JsonObject meta = parts.containsKey("metadata") ? metadata(parts) : new JsonObject();
        return Http.Reply.json(200, pkcs7.analyze(r.tenant(), Multipart.require(parts, "file").data(),
                Http.str(meta, "decryptionKid")));
    }

    Http.Reply convert(Http.Req r) {
        Map<String, Part> parts = parts(r);
        JsonObject meta = parts.containsKey("metadata") ? metadata(parts) : new JsonObject();
        Map<String, Object> res = pkcs7.convert(r.tenant(), Multipart.require(parts, "file").data(),
                Http.str(meta, "decryptionKid"), Http.str(meta, "targetFormat"), Http.str(meta, "serialization"));
        return Http.Reply.bytes("application/jose", String.valueOf(res.get("joseToken")).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    /** Verdict JSON; a null component verdict means the endpoint does not check it. */
    private static Map<String, Object> verdict(String reason, String gcm, String signature) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("verdict", reason == null ? "VALID" : "INVALID");
        v.put("gcmTagVerdict", gcm);
        v.put("signatureVerdict", signature);
        v.put("reason", reason);
        v.put("correlationId", UUID.randomUUID().toString());
        return v;
    }

    /** Base64URL {@code Crypto-Policy-Info}: single-key, or dual-key when {@code next} is given. */
    static String policy(StoredKey current, StoredKey next) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("current_key_requested", current.kid);
        m.put("current_key_algorithm", current.spec.name());
        m.put("current_key_exp_warn_days", current.expiryWarnDays());
        m.put("current_key_usage_warn", current.usageWarn());
        if (next != null) {
            m.put("new_key_requested", next.kid);
            m.put("new_key_algorithm", next.spec.name());
            m.put("new_key_exp_warn_days", next.expiryWarnDays());
            m.put("new_key_usage_warn", next.usageWarn());
            m.put("migration_mode", !current.spec.name().equals(next.spec.name()));
        }
        return Http.b64u(Http.GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    static Long longOrNull(JsonObject o, String key) {
        String v = Http.str(o, key);
        try {
            return v == null ? null : Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw Http.badRequest("'" + key + "' must be an integer");
        }
    }
}
