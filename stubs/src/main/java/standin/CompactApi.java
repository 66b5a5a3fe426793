// Stand-in for the platform server: the compact (JSON) crypto endpoints /api/v3/crypto/{op} and /api/v3/migration/{op}.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import standin.Jose.Checked;
import standin.Jose.Opened;
import standin.KeyVault.StoredKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON in, JSON out; payloads above the configured maximum are refused with 413. */
final class CompactApi {

    private final KeyVault vault;
    private final Pkcs7 pkcs7;
    private final long maxPlaintext;

    CompactApi(KeyVault vault, Pkcs7 pkcs7, long maxPlaintext) {
        this.vault = vault;
        this.pkcs7 = pkcs7;
        this.maxPlaintext = maxPlaintext;
    }

    void register(StandInServer s) {
        s.route("POST", "/api/v3/crypto/encrypt", (r, p) -> encrypt(r), true);
        s.route("POST", "/api/v3/crypto/decrypt", (r, p) -> decrypt(r), true);
        s.route("POST", "/api/v3/crypto/sign", (r, p) -> sign(r), true);
        s.route("POST", "/api/v3/crypto/verify", (r, p) -> verify(r), true);
        s.route("POST", "/api/v3/crypto/reencrypt", (r, p) -> reencrypt(r), true);
        s.route("POST", "/api/v3/crypto/resign", (r, p) -> resign(r), true);
        s.route("POST", "/api/v3/crypto/sign-encrypt", (r, p) -> signEncrypt(r), true);
        s.route("POST", "/api/v3/crypto/decrypt-verify", (r, p) -> decryptVerify(r), true);
        s.route("POST", "/api/v3/migration/analyze-pkcs7", (r, p) -> analyze(r), true);
        s.route("POST", "/api/v3/migration/convert-pkcs7-to-jose", (r, p) -> convert(r), true);
    }

    private byte[] limited(byte[] b) {
        if (b.length > maxPlaintext) {
            throw new Http.ApiError(413, "Payload too large", b.length + " bytes exceed the compact limit of "
                    + maxPlaintext + " bytes; use the streaming endpoint");
        }
        return b;
    }

    private byte[] data(JsonObject body) {
        return limited(Http.b64(Http.requireStr(body, "data"), "data"));
    }

    private static List<Jose.Jwe> jwe(JsonObject body) {
        return Jose.parseJwe(body.get("jweToken"));
    }

    private static boolean json(JsonObject body) {
        return "JSON".equalsIgnoreCase(Http.str(body, "serialization"));
    }

    /** {"keyRequested","materialVersion","algorithmUsed","warnings"} of one key use. */
    private static Map<String, Object> meta(StoredKey k, int version) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("keyRequested", k.kid);
        m.put("materialVersion", version);
        m.put("algorithmUsed", k.spec.name());
        m.put("warnings", k.warnings());
        return m;
    }

    Http.Reply encrypt(Http.Req r) {
        JsonObject body = r.json();
        StoredKey key = vault.forProtect(r.tenant(), Http.requireStr(body, "kid"), "encrypt");
        Jose.Jwe jwe = Jose.encrypt(key, data(body), null);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jweToken", jwe.general());
        out.putAll(meta(key, key.current().version()));
        return Http.Reply.json(200, out);
    }

    Http.Reply decrypt(Http.Req r) {
        JsonObject body = r.json();
        Opened o = Jose.decrypt(vault, r.tenant(), jwe(body), StreamApi.blankToNull(Http.str(body, "recipientKid")), null);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", Http.b64(limited(o.plaintext())));
        out.putAll(meta(o.key(), o.material().version()));
        return Http.Reply.json(200, out);
    }

    Http.Reply sign(Http.Req r) {
        JsonObject body = r.json();
        StoredKey key = vault.forProtect(r.tenant(), Http.requireStr(body, "kid"), "sign");
        String jws = Jose.sign(key, data(body), StreamApi.longOrNull(body, "validityDays"), false, json(body));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jwsToken", jws);
        out.putAll(meta(key, key.current().version()));
        return Http.Reply.json(200, out);
    }

    Http.Reply verify(Http.Req r) {
        Jose.Jws jws = Jose.parseJws(r.json().get("jwsToken"));
        limited(jws.payload());
        return Http.Reply.json(200, StreamApi.verifyResponse(Jose.verify(vault, r.tenant(), jws, jws.payloadB64(), null)));
    }

    Http.Reply reencrypt(Http.Req r) {
        JsonObject body = r.json();
        StoredKey target = vault.forProtect(r.tenant(), Http.requireStr(body, "newKid"), "encrypt");
        Opened o = Jose.decrypt(vault, r.tenant(), jwe(body), null,
                StreamApi.blankToNull(Http.str(body, "sourceKidOverride")));
        Jose.Jwe fresh = Jose.encrypt(target, limited(o.plaintext()), (String) o.header().get("cty"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jweToken", fresh.general());
        dual(out, o.key(), o.material().version(), target);
        out.put("migrationMode", !o.key().spec.name().equals(target.spec.name()));
        return Http.Reply.json(200, out);
    }

    private static void dual(Map<String, Object> out, StoredKey old, int oldVersion, StoredKey target) {
        out.put("oldKeyRequested", old.kid);
        out.put("sourceMaterialVersion", oldVersion);
        out.put("oldKeyAlgorithmUsed", old.spec.name());
        out.put("newKeyRequested", target.kid);
        out.put("targetMaterialVersion", target.current().version());
        out.put("newKeyAlgorithmUsed", target.spec.name());
        List<String> w = new ArrayList<>(old.warnings());
        w.addAll(target.warnings());
        out.put("warnings", w);
    }

    Http.Reply resign(Http.Req r) {
        JsonObject body = r.json();
        Jose.Jws old = Jose.parseJws(body.get("jwsToken"));
        StoredKey target = vault.forProtect(r.tenant(), Http.requireStr(body, "newKid"), "sign");
        byte[] payload = limited(old.payload());
        List<Checked> checks = Jose.verify(vault, r.tenant(), old, old.payloadB64(),
                StreamApi.blankToNull(Http.str(body, "sourceKidOverride")));
        if (!checks.stream().allMatch(Checked::verified)) {
            throw Http.badRequest("the original signature does not verify; nothing was re-signed");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jwsToken", Jose.sign(target, payload, null, false, json(body)));
        dual(out, checks.get(0).key(), checks.get(0).material().version(), target);
        return Http.Reply.json(200, out);
    }

    Http.Reply signEncrypt(Http.Req r) {
        JsonObject body = r.json();
        StoredKey signer = vault.forProtect(r.tenant(), Http.requireStr(body, "signKid"), "sign");
        StoredKey recipient = vault.forProtect(r.tenant(), Http.requireStr(body, "encryptKid"), "encrypt");
        String jws = Jose.sign(signer, data(body), StreamApi.longOrNull(body, "validityDays"), false, json(body));
        Jose.Jwe jwe = Jose.encrypt(recipient, jws.getBytes(StandardCharsets.UTF_8), "JWT");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jweToken", jwe.general());
        out.put("signKeyRequested", signer.kid);
        out.put("signMaterialVersion", signer.current().version());
        out.put("signAlgorithmUsed", signer.spec.name());
        out.put("signWarnings", signer.warnings());
        out.put("encryptionKeyRequested", recipient.kid);
        out.put("encryptMaterialVersion", recipient.current().version());
        out.put("encryptionAlgorithmUsed", recipient.spec.name());
        out.put("encryptionWarnings", recipient.warnings());
        return Http.Reply.json(200, out);
    }

    Http.Reply decryptVerify(Http.Req r) {
        JsonObject body = r.json();
        Opened o = Jose.decrypt(vault, r.tenant(), jwe(body), StreamApi.blankToNull(Http.str(body, "recipientKid")), null);
        Jose.Jws inner = Jose.parseJws(new JsonPrimitive(new String(o.plaintext(), StandardCharsets.UTF_8)));
        List<Checked> checks = Jose.verify(vault, r.tenant(), inner, inner.payloadB64(), null);
        if (!checks.stream().allMatch(Checked::verified)) {
            throw Http.badRequest("the inner signature does not verify"
                    + (checks.get(0).note() != null ? ": " + checks.get(0).note() : ""));
        }
        Checked c = checks.get(0);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", Http.b64(limited(inner.payload())));
        out.put("decryptKeyRequested", o.key().kid);
        out.put("decryptMaterialVersion", o.material().version());
        out.put("decryptAlgorithmUsed", o.key().spec.name());
        out.put("decryptWarnings", o.key().warnings());
        out.put("verifyKeyRequested", c.key().kid);
        out.put("verifyMaterialVersion", c.material().version());
        out.put("verifyAlgorithmUsed", c.key().spec.name());
        out.put("verifyWarnings", c.key().warnings());
        return Http.Reply.json(200, out);
    }

    Http.Reply analyze(Http.Req r) {
        JsonObject body = r.json();
        byte[] der = limited(Http.b64(Http.requireStr(body, "pkcs7Data"), "pkcs7Data"));
        return Http.Reply.json(200, pkcs7.analyze(r.tenant(), der, StreamApi.blankToNull(Http.str(body, "decryptionKid"))));
    }

    Http.Reply convert(Http.Req r) {
        JsonObject body = r.json();
        byte[] der = limited(Http.b64(Http.requireStr(body, "pkcs7Data"), "pkcs7Data"));
        return Http.Reply.json(200, pkcs7.convert(r.tenant(), der, StreamApi.blankToNull(Http.str(body, "decryptionKid")),
                Http.str(body, "targetFormat"), Http.str(body, "serialization")));
    }
}
