// Stand-in for the platform server: JWE (A256GCM content encryption) and JWS, Compact and General JSON forms.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import standin.KeyVault.Material;
import standin.KeyVault.StoredKey;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds and opens the JOSE objects the crypto API exchanges. */
final class Jose {

    static final SecureRandom RANDOM = new SecureRandom();
    /** Private header member naming the key's material version used. */
    static final String MATERIAL = "kmv";

    private Jose() {
    }

    /** A JWE in parts; {@code protectedB64} is the exact AAD. */
    record Jwe(String protectedB64, Map<String, Object> header, byte[] encryptedKey, byte[] iv, byte[] ciphertext,
               byte[] tag) {

        String compact() {
            return String.join(".", protectedB64, Http.b64u(encryptedKey), Http.b64u(iv), Http.b64u(ciphertext),
                    Http.b64u(tag));
        }

        Map<String, Object> general() {
            Map<String, Object> m = generalHeader();
            m.put("ciphertext", Http.b64u(ciphertext));
            m.put("tag", Http.b64u(tag));
            return m;
        }

        /** The General JSON form without ciphertext and tag: the header part of a JWET stream artifact. */
        Map<String, Object> generalHeader() {
            Map<String, Object> rh = new LinkedHashMap<>();
            rh.put("alg", header.get("alg"));
            rh.put("kid", header.get("kid"));
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("header", rh);
            rec.put("encrypted_key", Http.b64u(encryptedKey));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("protected", protectedB64);
            m.put("recipients", List.of(rec));
            m.put("iv", Http.b64u(iv));
            return m;
        }
    }

    /** A JWE opened with one of the tenant's keys. */
    record Opened(byte[] plaintext, StoredKey key, Material material, Map<String, Object> header) {
    }

    // ---------------------------------------------------------------- JWE

    static Jwe encrypt(StoredKey key, byte[] plaintext, String cty) {
        Material m = key.current();
        return encrypt(key.spec, m.parts(), key.kid, m.version(), plaintext, cty);
    }

    static Jwe encrypt(Algorithms.Spec spec, Algorithms.KeyParts parts, String kid, Integer version, byte[] plaintext,
                       String cty) {
        try {
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("alg", spec.jweAlg());
            h.put("enc", "A256GCM");
            if (kid != null) h.put("kid", kid);
            if (version != null) h.put(MATERIAL, version);
            if (cty != null) h.put("cty", cty);
            byte[] cek = new byte[32];
            RANDOM.nextBytes(cek);
            byte[] ek = Algorithms.wrapCek(spec, parts, cek, h);
            String p = Http.b64u(Http.GSON.toJson(h).getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, iv));
            c.updateAAD(p.getBytes(StandardCharsets.US_ASCII));
            byte[] out = c.doFinal(plaintext);
            return new Jwe(p, h, ek, iv, Arrays.copyOf(out, out.length - 16),
                    Arrays.copyOfRange(out, out.length - 16, out.length));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("JWE encryption failed: " + e, e);
        }
    }

    /** Parses a Compact JWE string, or a General / Flattened JSON JWE (object or its text). */
    static List<Jwe> parseJwe(JsonElement token) {
        if (token == null || token.isJsonNull()) throw Http.badRequest("'jweToken' is required");
        if (token.isJsonPrimitive()) {
            String s = token.getAsString().trim();
            if (s.startsWith("{")) return parseJwe(JsonParser.parseString(s));
            String[] p = s.split("\\.", -1);
            if (p.length != 5) throw Http.badRequest("a Compact JWE has 5 segments; got " + p.length);
            return List.of(new Jwe(p[0], header(p[0]), Http.unb64u(p[1]), Http.unb64u(p[2]), Http.unb64u(p[3]),
                    Http.unb64u(p[4])));
        }
        JsonObject o = token.getAsJsonObject();
        String prot = Http.str(o, "protected");
        if (prot == null) throw Http.badRequest("JWE has no 'protected' header");
        byte[] iv = Http.unb64u(req(o, "iv"));
        byte[] ct = o.has("ciphertext") ? Http.unb64u(req(o, "ciphertext")) : new byte[0];
        byte[] tag = o.has("tag") ? Http.unb64u(req(o, "tag")) : new byte[0];
        Map<String, Object> base = header(prot);
        if (o.has("unprotected")) base.putAll(toMap(o.getAsJsonObject("unprotected")));
        List<Jwe> out = new ArrayList<>();
        JsonArray recipients = o.has("recipients") ? o.getAsJsonArray("recipients") : null;
        if (recipients == null) {
            JsonObject flat = new JsonObject();
            if (o.has("header")) flat.add("header", o.get("header"));
            if (o.has("encrypted_key")) flat.add("encrypted_key", o.get("encrypted_key"));
            recipients = new JsonArray();
            recipients.add(flat);
        }
        for (JsonElement r : recipients) {
            JsonObject ro = r.getAsJsonObject();
            Map<String, Object> h = new LinkedHashMap<>(base);
            if (ro.has("header")) h.putAll(toMap(ro.getAsJsonObject("header")));
            String ek = Http.str(ro, "encrypted_key");
            out.add(new Jwe(prot, h, ek == null ? new byte[0] : Http.unb64u(ek), iv, ct, tag));
        }
        return out;
    }

    /**
     * Opens a JWE with the tenant's key: the recipient named by {@code recipientKid}, else the first recipient
     * whose kid the tenant holds. {@code kidOverride} replaces the kid named in the token.
     */
    static Opened decrypt(KeyVault vault, String tenant, List<Jwe> recipients, String recipientKid,
                          String kidOverride) {
        Jwe chosen = null;
        for (Jwe j : recipients) {
            Object kid = j.header().get("kid");
            if (recipientKid != null ? recipientKid.equals(kid)
                    : kidOverride != null || (kid != null && vault.keys(tenant).containsKey(kid.toString()))) {
                chosen = j;
                break;
            }
        }
        if (chosen == null) {
            if (recipientKid != null) throw Http.notFound("the JWE has no recipient with kid '" + recipientKid + "'");
            Object kid = recipients.isEmpty() ? null : recipients.get(0).header().get("kid");
            throw Http.notFound("key '" + kid + "' not found");
        }
        String kid = kidOverride != null ? kidOverride : String.valueOf(chosen.header().get("kid"));
        StoredKey key = vault.forUnprotect(tenant, kid, "decrypt");
        if (!key.spec.canEncrypt()) throw Http.badRequest("key '" + kid + "' is not an encryption key");
        Material m = key.material(kidOverride == null ? version(chosen.header()) : null);
        byte[] cek = Algorithms.unwrapCek(key.spec, m.parts(), chosen.header(), chosen.encryptedKey());
        return new Opened(open(chosen, cek), key, m, chosen.header());
    }

    /** Thrown when the AES-GCM tag does not match. */
    static final class TagMismatch extends Http.ApiError {
        TagMismatch() {
            super(400, "Integrity check failed", "JWE authentication tag mismatch: the ciphertext was altered");
        }
    }

    private static byte[] open(Jwe j, byte[] cek) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, j.iv()));
            c.updateAAD(j.protectedB64().getBytes(StandardCharsets.US_ASCII));
            c.update(j.ciphertext());
            return c.doFinal(j.tag());
        } catch (AEADBadTagException e) {
            throw new TagMismatch();
        } catch (GeneralSecurityException e) {
            throw Http.badRequest("the JWE cannot be decrypted: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- JWS

    /** A parsed JWS signature: header, signing input and signature bytes. */
    record JwsSig(String protectedB64, Map<String, Object> header, byte[] signature) {
    }

    /** A parsed JWS: the Base64URL payload as sent and its signatures. */
    record Jws(String payloadB64, List<JwsSig> signatures) {

        byte[] payload() {
            return Http.unb64u(payloadB64);
        }
    }

    /** Signs {@code payload}; a detached JWS has an empty payload segment (RFC 7515 appendix F). */
    static String sign(StoredKey key, byte[] payload, Long validityDays, boolean detached, boolean json) {
        Material m = key.current();
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("alg", key.spec.jwsAlg());
        h.put("kid", key.kid);
        h.put(MATERIAL, m.version());
        long now = Instant.now().getEpochSecond();
        h.put("iat", now);
        if (validityDays != null && validityDays > 0) h.put("exp", now + validityDays * 86400);
        String p = Http.b64u(Http.GSON.toJson(h).getBytes(StandardCharsets.UTF_8));
        String pl = Http.b64u(payload);
        byte[] sig = Algorithms.sign(key.spec.jwsAlg(), key.privateKey(m),
                (p + "." + pl).getBytes(StandardCharsets.US_ASCII));
        if (json) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("protected", p);
            s.put("signature", Http.b64u(sig));
            Map<String, Object> root = new LinkedHashMap<>();
            if (!detached) root.put("payload", pl);
            root.put("signatures", List.of(s));
            return Http.GSON.toJson(root);
        }
        return p + "." + (detached ? "" : pl) + "." + Http.b64u(sig);
    }

    /** Parses a Compact JWS string or a General / Flattened JSON JWS (object or text). */
    static Jws parseJws(JsonElement token) {
        if (token == null || token.isJsonNull()) throw Http.badRequest("'jwsToken' is required");
        if (token.isJsonPrimitive()) {
            String s = token.getAsString().trim();
            if (s.startsWith("{")) return parseJws(JsonParser.parseString(s));
            String[] p = s.split("\\.", -1);
            if (p.length != 3) throw Http.badRequest("a Compact JWS has 3 segments; got " + p.length);
            return new Jws(p[1], List.of(new JwsSig(p[0], header(p[0]), Http.unb64u(p[2]))));
        }
        JsonObject o = token.getAsJsonObject();
        String payload = o.has("payload") ? Http.str(o, "payload") : "";
        JsonArray sigs = o.has("signatures") ? o.getAsJsonArray("signatures") : null;
        if (sigs == null) {
            sigs = new JsonArray();
            sigs.add(o);
        }
        List<JwsSig> out = new ArrayList<>();
        for (JsonElement e : sigs) {
            JsonObject so = e.getAsJsonObject();
            String prot = req(so, "protected");
            Map<String, Object> h = header(prot);
            if (so.has("header")) h.putAll(toMap(so.getAsJsonObject("header")));
            out.add(new JwsSig(prot, h, Http.unb64u(req(so, "signature"))));
        }
        return new Jws(payload, out);
    }

    /** Outcome of checking one JWS signature. */
    record Checked(JwsSig sig, StoredKey key, Material material, boolean verified, String note) {

        Map<String, Object> result() {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("kid", key != null ? key.kid : sig.header().get("kid"));
            r.put("algorithm", key != null ? key.spec.name() : sig.header().get("alg"));
            r.put("materialVersion", material != null ? material.version() : null);
            r.put("verified", verified);
            return r;
        }
    }

    /**
     * Checks each signature of {@code jws} against {@code payloadB64} (the token's own payload, or the detached
     * data) with the tenant's keys; {@code kidOverride} replaces the signer kid named in the token.
     */
    static List<Checked> verify(KeyVault vault, String tenant, Jws jws, String payloadB64, String kidOverride) {
        if (jws.signatures().isEmpty()) throw Http.badRequest("the JWS has no signature");
        List<Checked> out = new ArrayList<>();
        for (JwsSig s : jws.signatures()) {
            Object kidObj = kidOverride != null ? kidOverride : s.header().get("kid");
            if (kidObj == null) throw Http.badRequest("the JWS header names no 'kid'");
            StoredKey key = vault.forUnprotect(tenant, kidObj.toString(), "verify");
            if (!key.spec.canSign()) throw Http.badRequest("key '" + key.kid + "' is not a signature key");
            Material m = key.material(kidOverride == null ? version(s.header()) : null);
            byte[] input = (s.protectedB64() + "." + payloadB64).getBytes(StandardCharsets.US_ASCII);
            String alg = String.valueOf(s.header().get("alg"));
            boolean ok = Algorithms.verify(alg, key.publicKey(m), input, s.signature());
            String note = null;
            Object exp = s.header().get("exp");
            if (ok && exp instanceof Number n && n.longValue() < Instant.now().getEpochSecond()) {
                ok = false;
                note = "Signature validity period has ended";
            }
            out.add(new Checked(s, key, m, ok, note));
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> header(String b64) {
        try {
            return toMap(JsonParser.parseString(new String(Http.unb64u(b64), StandardCharsets.UTF_8))
                    .getAsJsonObject());
        } catch (RuntimeException e) {
            if (e instanceof Http.ApiError a) throw a;
            throw Http.badRequest("the JOSE protected header is not Base64URL JSON");
        }
    }

    static Map<String, Object> toMap(JsonObject o) {
        return Http.GSON.fromJson(o, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
    }

    private static Integer version(Map<String, Object> h) {
        return h.get(MATERIAL) instanceof Number n ? n.intValue() : null;
    }

    private static String req(JsonObject o, String key) {
        String v = Http.str(o, key);
        if (v == null) throw Http.badRequest("JOSE object has no '" + key + "'");
        return v;
    }
}
