// Stand-in for the platform server: key-management keys (list, create, patch, import, export, lifecycle, catalogue).
package standin;

import com.google.gson.JsonObject;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider;
import standin.Algorithms.Family;
import standin.Algorithms.KeyParts;
import standin.Algorithms.Spec;
import standin.KeyVault.StoredKey;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** {@code T/keys...} and {@code T/supported-algorithms}: the keys of the shared {@link KeyVault}, seen as an admin. */
final class KmKeys {

    /** Lifecycle causes: which transition each one drives. */
    static final Map<String, String> CAUSES = new LinkedHashMap<>();

    static {
        CAUSES.put("SUSPECTED_COMPROMISE", "SUSPEND");
        CAUSES.put("ADMINISTRATIVE_HOLD", "SUSPEND");
        CAUSES.put("KEY_COMPROMISE", "REVOKE");
        CAUSES.put("SUPERSEDED", "REVOKE");
        CAUSES.put("CESSATION_OF_OPERATION", "REVOKE");
        CAUSES.put("PRIVILEGE_WITHDRAWN", "REVOKE");
    }

    private final KmApi api;

    KmKeys(KmApi api) {
        this.api = api;
    }

    void routes() {
        String k = KmApi.T + "/keys/{kid}";
        api.on("GET", KmApi.T + "/keys", this::list);
        api.on("POST", KmApi.T + "/keys", this::create);
        api.on("POST", KmApi.T + "/keys/import", this::importKey);
        api.on("POST", KmApi.T + "/keys/import-keystore", c -> new KmKeystore(this).upload(c, true));
        api.on("POST", KmApi.T + "/keys/import-keystore/analyze", c -> new KmKeystore(this).upload(c, false));
        api.on("GET", k, c -> view(c.t(), key(c)));
        api.on("PATCH", k, this::patch);
        api.on("GET", k + "/export", this::export);
        api.on("GET", k + "/lifecycle-cause-verdicts", this::verdicts);
        api.on("POST", k + "/suspend", c -> transition(c, "SUSPEND", List.of("ACTIVE"), "SUSPENDED"));
        api.on("POST", k + "/reactivate", c -> transition(c, null, List.of("SUSPENDED"), "ACTIVE"));
        api.on("POST", k + "/revoke", c -> transition(c, "REVOKE", List.of("ACTIVE", "SUSPENDED"), "REVOKED"));
        api.on("POST", k + "/archive", c -> transition(c, null, List.of("REVOKED"), "ARCHIVED"));
        api.on("GET", KmApi.T + "/supported-algorithms",
                c -> new CatalogApi(api.vault, 0).supportedAlgorithms(c.req()));
    }

    // ---------------------------------------------------------------- shared with the other key-management parts

    /** The key named by the call's first path value; scheduled rotations that fell due are run first. */
    StoredKey key(KmApi.Call c) {
        StoredKey k = api.vault.get(c.t().id, c.p(0));
        KmRotation.catchUp(c.t(), k);
        return k;
    }

    static Map<String, Object> view(KmTenant t, StoredKey k) {
        KmTenant.KeyMeta m = t.meta(k.kid);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("kid", k.kid);
        v.put("algorithm", k.spec.name());
        v.put("kty", k.spec.kty());
        v.put("purpose", m.purpose != null ? m.purpose : purpose(k.keyOps));
        v.put("keyOps", k.keyOps);
        v.put("exportable", k.exportable);
        v.put("restricted", k.restricted);
        v.put("status", k.status);
        v.put("origin", k.origin);
        v.put("conformance", conformance(k.spec));
        v.put("currentVersion", k.current().version());
        v.put("description", m.description);
        v.put("expiresAt", KmApi.iso(k.expiresAt));
        v.put("createdAt", KmApi.iso(k.createdAt));
        v.put("updatedAt", KmApi.iso(m.updatedAt));
        return v;
    }

    static String conformance(Spec s) {
        return switch (s.status()) {
            case "RECOMMENDED" -> "CONFORMANT";
            case "LEGACY" -> "NON_CONFORMANT";
            default -> s.status();
        };
    }

    private static String purpose(List<String> ops) {
        boolean enc = ops.contains("encrypt") || ops.contains("decrypt");
        boolean sig = ops.contains("sign") || ops.contains("verify");
        return enc && sig ? "GENERAL" : enc ? "ENCRYPTION" : "SIGNATURE";
    }

    static String pem(Object key) {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter p = new JcaPEMWriter(w)) {
            p.writeObject(key);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return w.toString();
    }

    // ---------------------------------------------------------------- list, create, patch

    private Object list(KmApi.Call c) {
        Http.Req r = c.req();
        String status = r.param("status");
        String origin = r.param("origin");
        String restricted = r.param("restricted");
        String kty = r.param("kty");
        String conformance = r.param("conformance");
        List<Map<String, Object>> out = new ArrayList<>();
        for (StoredKey k : api.vault.all(c.t().id)) {
            KmRotation.catchUp(c.t(), k);
            if (status != null && !status.equalsIgnoreCase(k.status)) continue;
            if (origin != null && !origin.equalsIgnoreCase(k.origin)) continue;
            if (restricted != null && Boolean.parseBoolean(restricted) != k.restricted) continue;
            if (kty != null && !kty.equalsIgnoreCase(k.spec.kty())) continue;
            if (conformance != null && !conformance.equalsIgnoreCase(conformance(k.spec))) continue;
            out.add(view(c.t(), k));
        }
        return KmApi.page(out, r);
    }

    /** The algorithm, key operations and purpose a create or import request asks for, checked against each other. */
    record Wanted(Spec spec, List<String> keyOps, String purpose, boolean exportable) {
    }

    private static Wanted wanted(JsonObject b) {
        String algorithm = KmApi.required(b, "algorithm");
        Spec spec = Algorithms.find(algorithm);
        if (spec == null) {
            throw KmApi.unprocessable("algorithm '" + algorithm + "' is not supported; see supported-algorithms");
        }
        String kty = KmApi.str(b, "kty");
        if (kty != null && !kty.equalsIgnoreCase(spec.kty())) {
            throw KmApi.unprocessable("algorithm " + spec.name() + " has kty " + spec.kty() + ", not " + kty);
        }
        String purpose = KmApi.str(b, "purpose");
        if (purpose != null) purpose = purpose.toUpperCase(Locale.ROOT);
        List<String> ops = KmApi.strings(b, "keyOps");
        List<String> allowed = switch (purpose == null ? "" : purpose) {
            case "ENCRYPTION" -> List.of("encrypt", "decrypt");
            case "SIGNATURE" -> List.of("sign", "verify");
            case "", "GENERAL" -> spec.keyOps();
            default -> throw KmApi.unprocessable("purpose must be ENCRYPTION, SIGNATURE or GENERAL");
        };
        if (ops == null) {
            ops = spec.keyOps().stream().filter(allowed::contains).toList();
        } else {
            ops = ops.stream().map(o -> o.toLowerCase(Locale.ROOT)).distinct().toList();
        }
        if (ops.isEmpty()) throw KmApi.unprocessable(spec.name() + " offers no key operation for purpose " + purpose);
        for (String op : ops) {
            if (!spec.keyOps().contains(op) || !allowed.contains(op)) {
                throw KmApi.unprocessable("key operation '" + op + "' is not possible with " + spec.name()
                        + (purpose == null ? "" : " for purpose " + purpose) + " (possible: " + spec.keyOps() + ")");
            }
        }
        Boolean exportable = KmApi.bool(b, "exportable");
        return new Wanted(spec, ops, purpose, exportable != null && exportable);
    }

    private static String kid(JsonObject b) {
        String kid = KmApi.str(b, "kid");
        if (kid == null) return "key-" + UUID.randomUUID();
        if (kid.isBlank() || kid.length() > 200) throw Http.badRequest("`kid` must be 1..200 characters");
        return kid;
    }

    private Object create(KmApi.Call c) {
        JsonObject b = c.body();
        String kid = kid(b);
        Wanted w = wanted(b);
        StoredKey k = api.vault.create(c.t().id, kid, w.spec());
        settle(c.t(), k, w);
        return KmApi.json(201, view(c.t(), k));
    }

    private static void settle(KmTenant t, StoredKey k, Wanted w) {
        k.keyOps = w.keyOps();
        k.exportable = w.exportable();
        KmTenant.KeyMeta m = t.meta(k.kid);
        m.purpose = w.purpose();
        m.updatedAt = Instant.now();
    }

    /** JSON Merge Patch of the metadata; making a key exportable waits for quorum approval. */
    private Object patch(KmApi.Call c) {
        StoredKey k = key(c);
        JsonObject b = c.body();
        if (List.of("ARCHIVED", "DESTROYED").contains(k.status)) {
            throw KmApi.conflict("key '" + k.kid + "' is " + k.status + "; its metadata no longer changes");
        }
        for (String member : b.keySet()) {
            if (!List.of("description", "keyOps", "exportable", "restricted", "expiresAt").contains(member)) {
                throw Http.badRequest("`" + member + "` cannot be patched");
            }
        }
        String description = KmApi.str(b, "description");
        List<String> ops = KmApi.strings(b, "keyOps");
        if (ops != null) {
            ops = ops.stream().map(o -> o.toLowerCase(Locale.ROOT)).distinct().toList();
            if (ops.isEmpty() || !k.spec.keyOps().containsAll(ops)) {
                throw KmApi.unprocessable("keyOps must be a non-empty subset of " + k.spec.keyOps());
            }
        }
        Boolean exportable = KmApi.bool(b, "exportable");
        Boolean restricted = KmApi.bool(b, "restricted");
        Instant expiresAt = KmApi.instant(KmApi.str(b, "expiresAt"), "`expiresAt`");
        if (expiresAt != null && expiresAt.isBefore(Instant.now())) {
            throw KmApi.unprocessable("expiresAt must lie in the future");
        }
        if (Boolean.TRUE.equals(exportable) && !k.exportable) {
            Map<String, Object> q = KmRotation.quorumRequest(c, "KEY_METADATA_UPDATE", k.kid, "make the key exportable");
            return KmApi.pending(c.t().id, q);
        }
        KmTenant.KeyMeta m = c.t().meta(k.kid);
        if (b.has("description")) m.description = description;
        if (b.has("keyOps")) {
            if (ops == null) throw Http.badRequest("`keyOps` cannot be removed");
            k.keyOps = ops;
        }
        if (exportable != null) k.exportable = exportable;
        if (b.has("restricted")) k.restricted = restricted != null && restricted;
        if (b.has("expiresAt")) k.expiresAt = expiresAt;
        m.updatedAt = Instant.now();
        return null;
    }

    // ---------------------------------------------------------------- import and export

    /** {@code POST T/keys/import}: a PKCS#8 private key (and its SPKI public key) checked to form one working pair. */
    private Object importKey(KmApi.Call c) {
        JsonObject b = c.body();
        String kid = kid(b);
        Wanted w = wanted(b);
        KeyPair pair = pair(KmApi.required(b, "privateKeyPem"), KmApi.str(b, "publicKeyPem"));
        StoredKey k = store(c.t(), kid, w, pair);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kid", k.kid);
        out.put("algorithm", k.spec.name());
        out.put("kty", k.spec.kty());
        out.put("materialVersion", k.current().version());
        out.put("publicKeyPem", pem(pair.getPublic()));
        return KmApi.json(201, out);
    }

    /** Stores imported material as a new key of origin IMPORTED after proving the pair works with its algorithm. */
    StoredKey store(KmTenant t, String kid, Wanted w, KeyPair pair) {
        Spec spec = w.spec();
        Spec actual = specFor(pair.getPublic());
        if (actual != spec) {
            throw KmApi.unprocessable("the key material is " + (actual == null ? pair.getPublic().getAlgorithm()
                    : actual.name()) + ", not " + spec.name());
        }
        KeyParts parts = new KeyParts(null, pair, null);
        proveWorking(spec, parts);
        return put(t, new StoredKey(t.id, kid, spec, parts), w);
    }

    /** Adds an imported key to the vault; a kid already in use answers 409. */
    StoredKey put(KmTenant t, StoredKey k, Wanted w) {
        k.origin = "IMPORTED";
        if (api.vault.keys(t.id).putIfAbsent(k.kid, k) != null) {
            throw KmApi.conflict("a key with kid '" + k.kid + "' already exists");
        }
        settle(t, k, w);
        return k;
    }

    boolean taken(KmTenant t, String kid) {
        return api.vault.keys(t.id).containsKey(kid);
    }

    /** Wanted settings of an imported keystore entry. */
    static Wanted wantedFor(Spec spec, JsonObject entry) {
        JsonObject b = entry.deepCopy();
        b.add("algorithm", KmApi.text(spec.name()));
        return wanted(b);
    }

    /** Encrypts-then-decrypts a content key, or signs-then-verifies, with the pair; 422 when it does not work. */
    static void proveWorking(Spec spec, KeyParts parts) {
        byte[] probe = UUID.randomUUID().toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        try {
            boolean ok;
            if (spec.canEncrypt()) {
                byte[] cek = java.util.Arrays.copyOf(probe, 32);
                Map<String, Object> header = new HashMap<>();
                ok = java.util.Arrays.equals(cek, Algorithms.unwrapCek(spec, parts, header,
                        Algorithms.wrapCek(spec, parts, cek, header)));
            } else {
                PrivateKey priv = parts.pair().getPrivate();
                ok = Algorithms.verify(spec.jwsAlg(), parts.pair().getPublic(), probe,
                        Algorithms.sign(spec.jwsAlg(), priv, probe));
            }
            if (!ok) throw new IllegalStateException();
        } catch (Exception e) {
            throw KmApi.unprocessable("the private and public key do not form a working " + spec.name() + " pair");
        }
    }

    /** The catalogue entry of a public key: RSA by modulus size, EC by curve, the rest by its algorithm name. */
    static Spec specFor(PublicKey pub) {
        if (pub instanceof RSAKey rsa) return Algorithms.find("RSA-" + rsa.getModulus().bitLength());
        if (pub instanceof ECKey ec) {
            int bits = ec.getParams().getCurve().getField().getFieldSize();
            return Algorithms.find("EC-P" + bits);
        }
        Spec s = Algorithms.find(pub.getAlgorithm());
        return s != null && s.family() != Family.HYBRID_KEM ? s : null;
    }

    private static KeyPair pair(String privatePem, String publicPem) {
        PrivateKey priv;
        PublicKey pub = null;
        try (PEMParser p = new PEMParser(new StringReader(privatePem))) {
            Object o = p.readObject();
            PrivateKeyInfo info = o instanceof PEMKeyPair kp ? kp.getPrivateKeyInfo() : (PrivateKeyInfo) o;
            priv = BouncyCastleProvider.getPrivateKey(info);
            if (priv == null) priv = BouncyCastlePQCProvider.getPrivateKey(info);
            if (o instanceof PEMKeyPair kp) pub = publicKey(kp.getPublicKeyInfo());
        } catch (Exception e) {
            throw Http.badRequest("`privateKeyPem` is not a PEM private key (PKCS#8)");
        }
        if (priv == null) throw KmApi.unprocessable("the private key's algorithm is not supported");
        if (publicPem != null) {
            try (PEMParser p = new PEMParser(new StringReader(publicPem))) {
                pub = publicKey((SubjectPublicKeyInfo) p.readObject());
            } catch (Exception e) {
                throw Http.badRequest("`publicKeyPem` is not a PEM public key (SubjectPublicKeyInfo)");
            }
        }
        if (pub == null) pub = derivePublic(priv);
        if (pub == null) throw Http.badRequest("`publicKeyPem` is required for a " + priv.getAlgorithm() + " key");
        return new KeyPair(pub, priv);
    }

    /** The pair as BouncyCastle keys (a keystore may hand out the platform's own key classes). */
    static KeyPair bouncyCastle(PublicKey pub, PrivateKey priv) {
        try {
            PublicKey p = publicKey(SubjectPublicKeyInfo.getInstance(pub.getEncoded()));
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(priv.getEncoded());
            PrivateKey k = BouncyCastleProvider.getPrivateKey(info);
            if (k == null) k = BouncyCastlePQCProvider.getPrivateKey(info);
            return p == null || k == null ? new KeyPair(pub, priv) : new KeyPair(p, k);
        } catch (java.io.IOException | RuntimeException e) {
            return new KeyPair(pub, priv);
        }
    }

    private static PublicKey publicKey(SubjectPublicKeyInfo spki) throws java.io.IOException {
        PublicKey k = BouncyCastleProvider.getPublicKey(spki);
        return k != null ? k : BouncyCastlePQCProvider.getPublicKey(spki);
    }

    /** The public half, where the private key holds it (RSA CRT, EC, ML-KEM, ML-DSA, SLH-DSA). */
    private static PublicKey derivePublic(PrivateKey priv) {
        try {
            if (priv instanceof RSAPrivateCrtKey rsa) {
                return KeyFactory.getInstance("RSA", Algorithms.BC)
                        .generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
            }
            if (priv instanceof org.bouncycastle.jce.interfaces.ECPrivateKey ec) {
                var params = ec.getParameters();
                return KeyFactory.getInstance("EC", Algorithms.BC).generatePublic(
                        new org.bouncycastle.jce.spec.ECPublicKeySpec(params.getG().multiply(ec.getD()).normalize(),
                                params));
            }
            if (priv instanceof org.bouncycastle.jcajce.interfaces.MLDSAPrivateKey k) return k.getPublicKey();
            if (priv instanceof org.bouncycastle.jcajce.interfaces.MLKEMPrivateKey k) return k.getPublicKey();
            if (priv instanceof org.bouncycastle.jcajce.interfaces.SLHDSAPrivateKey k) return k.getPublicKey();
        } catch (java.security.GeneralSecurityException e) {
            return null;
        }
        return null;
    }

    /** {@code GET T/keys/{kid}/export}: the current public part as PEM, and as Base64 DER for the public-key commands. */
    private Object export(KmApi.Call c) {
        StoredKey k = key(c);
        if ("DESTROYED".equals(k.status)) throw KmApi.conflict("key '" + k.kid + "' is destroyed");
        KeyParts parts = k.current().parts();
        if (parts.pair() == null) {
            throw KmApi.unprocessable("key '" + k.kid + "' is symmetric (" + k.spec.name() + "); it has no public part");
        }
        String pem = pem(parts.pair().getPublic());
        if (parts.classical() != null) pem += pem(parts.classical().getPublic());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kid", k.kid);
        out.put("algorithm", k.spec.name());
        out.put("kty", k.spec.kty());
        out.put("materialVersion", k.current().version());
        out.put("publicKeyPem", pem);
        out.put("publicKey", Http.b64(parts.pair().getPublic().getEncoded()));
        return out;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Moves the key {@code from} one of the states to {@code to}; other states answer 409. */
    private Object transition(KmApi.Call c, String causeKind, List<String> from, String to) {
        StoredKey k = key(c);
        JsonObject b = c.body();
        if (causeKind != null) cause(KmApi.str(b, "cause"), causeKind);
        if (!from.contains(k.status)) {
            throw KmApi.conflict("key '" + k.kid + "' is " + k.status + "; only a key that is " + String.join(" or ", from)
                    + " can become " + to);
        }
        k.status = to;
        c.t().meta(k.kid).updatedAt = Instant.now();
        return null;
    }

    /** Checks a lifecycle cause against the transition it is given for (null is allowed). */
    static void cause(String cause, String kind) {
        if (cause == null) return;
        String driven = CAUSES.get(cause.toUpperCase(Locale.ROOT));
        if (driven == null || !driven.equals(kind)) {
            List<String> fit = CAUSES.entrySet().stream().filter(e -> e.getValue().equals(kind)).map(Map.Entry::getKey)
                    .toList();
            throw KmApi.unprocessable("cause '" + cause + "' does not apply here; use one of " + fit);
        }
    }

    /** {@code GET T/keys/{kid}/lifecycle-cause-verdicts}: what each cause would do to the key in its current state. */
    private Object verdicts(KmApi.Call c) {
        StoredKey k = key(c);
        int versions = k.materials.size();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, String> e : CAUSES.entrySet()) {
            boolean suspend = e.getValue().equals("SUSPEND");
            boolean allowed = suspend ? k.status.equals("ACTIVE") : List.of("ACTIVE", "SUSPENDED").contains(k.status);
            String detail = !allowed ? "not applicable: the key is " + k.status
                    : suspend ? "suspend: all " + versions + " material version(s) stop encrypting, signing, decrypting"
                    + " and verifying until the key is reactivated"
                    : "revoke: all " + versions + " material version(s) stop encrypting and signing for good; "
                    + "existing data still decrypts and verifies";
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("cause", e.getKey());
            v.put("verdict", allowed ? e.getValue() : "NOT_APPLICABLE");
            v.put("detail", detail);
            out.add(v);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kid", k.kid);
        body.put("status", k.status);
        body.put("verdicts", out);
        return body;
    }
}
