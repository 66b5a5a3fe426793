// Stand-in for the platform server: keystore analysis and import (multipart PKCS#12 / JKS upload).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import standin.Algorithms.KeyParts;
import standin.Algorithms.Spec;
import standin.KeyVault.StoredKey;

import javax.crypto.SecretKey;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code POST T/keys/import-keystore[/analyze]}: multipart parts {@code metadata} (JSON), {@code keystore} (PKCS#12
 * or JKS bytes) and optional {@code password} (UTF-8 bytes). The metadata document names the entries to import:
 * <pre>{"entries":[{"alias":"signer","kid":"my-signer","keyOps":["sign","verify"],"exportable":false}]}</pre>
 * An entry it does not name keeps its alias as kid; when it names entries, only those are imported.
 */
final class KmKeystore {

    private final KmKeys keys;

    KmKeystore(KmKeys keys) {
        this.keys = keys;
    }

    /** One keystore entry as analysed. */
    private record Entry(String alias, String entryType, Spec spec, KeyPair pair, SecretKey secret, String kid,
                         JsonObject settings, String problem) {
    }

    Object upload(KmApi.Call c, boolean importing) {
        Map<String, Multipart.Part> parts = Multipart.parse(c.req().header("Content-Type"), c.req().body());
        byte[] store = Multipart.require(parts, "keystore").data();
        byte[] meta = Multipart.require(parts, "metadata").data();
        byte[] pw = parts.containsKey("password") ? parts.get("password").data() : null;
        char[] password = pw == null ? new char[0] : new String(pw, StandardCharsets.UTF_8).toCharArray();
        Map<String, JsonObject> named = metadata(meta);
        List<Entry> entries;
        try {
            entries = analyse(c.t(), load(store, password), password, named);
        } finally {
            Arrays.fill(password, '\0');
        }
        if (!importing) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Entry e : entries) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("alias", e.alias());
                m.put("entryType", e.entryType());
                m.put("algorithm", e.spec() == null ? null : e.spec().name());
                m.put("hasPrivateKey", e.pair() != null || e.secret() != null);
                m.put("importable", e.problem() == null);
                m.put("kid", e.kid());
                m.put("reason", e.problem());
                out.add(m);
            }
            return Map.of("entries", out);
        }
        List<Map<String, Object>> imported = new ArrayList<>();
        List<Map<String, Object>> skipped = new ArrayList<>();
        for (Entry e : entries) {
            String problem = e.problem();
            if (problem == null && !named.isEmpty() && !named.containsKey(e.alias())) {
                problem = "not named in the metadata document";
            }
            if (problem == null) {
                try {
                    KmKeys.Wanted w = KmKeys.wantedFor(e.spec(), e.settings());
                    if (e.secret() != null) {
                        keys.put(c.t(), new StoredKey(c.t().id, e.kid(), e.spec(), new KeyParts(e.secret(), null, null)), w);
                    } else {
                        keys.store(c.t(), e.kid(), w, e.pair());
                    }
                } catch (Http.ApiError err) {
                    problem = err.getMessage();
                }
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("alias", e.alias());
            if (problem == null) {
                m.put("kid", e.kid());
                m.put("algorithm", e.spec().name());
                imported.add(m);
            } else {
                m.put("reason", problem);
                skipped.add(m);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("imported", imported);
        out.put("skipped", skipped);
        return KmApi.json(imported.isEmpty() ? 200 : 201, out);
    }

    private static Map<String, JsonObject> metadata(byte[] meta) {
        JsonElement doc;
        try {
            doc = JsonParser.parseString(new String(meta, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw Http.badRequest("the metadata part is not JSON");
        }
        if (!doc.isJsonObject()) throw Http.badRequest("the metadata document must be a JSON object");
        Map<String, JsonObject> named = new LinkedHashMap<>();
        var list = KmApi.array(doc.getAsJsonObject(), "entries");
        if (list == null) return named;
        for (JsonElement e : list) {
            if (!e.isJsonObject()) throw Http.badRequest("`entries` must hold objects");
            JsonObject o = e.getAsJsonObject().deepCopy();
            String alias = KmApi.required(o, "alias");
            o.remove("alias");
            named.put(alias, o);
        }
        return named;
    }

    private static KeyStore load(byte[] bytes, char[] password) {
        for (String[] type : new String[][]{{"PKCS12", null}, {"PKCS12", Algorithms.BC}, {"JKS", null}}) {
            try {
                KeyStore ks = type[1] == null ? KeyStore.getInstance(type[0]) : KeyStore.getInstance(type[0], type[1]);
                ks.load(new ByteArrayInputStream(bytes), password);
                return ks;
            } catch (Exception e) {
                // try the next keystore type
            }
        }
        throw KmApi.unprocessable("the keystore is neither PKCS#12 nor JKS, or the password is wrong");
    }

    private List<Entry> analyse(KmTenant t, KeyStore ks, char[] password, Map<String, JsonObject> named) {
        List<Entry> out = new ArrayList<>();
        try {
            for (String alias : Collections.list(ks.aliases())) {
                JsonObject settings = named.getOrDefault(alias, new JsonObject());
                String kid = KmApi.str(settings, "kid");
                if (kid == null) kid = alias;
                settings.remove("kid");
                if (ks.isCertificateEntry(alias)) {
                    Certificate cert = ks.getCertificate(alias);
                    out.add(new Entry(alias, "TRUSTED_CERTIFICATE", KmKeys.specFor(cert.getPublicKey()), null, null,
                            kid, settings, "a certificate without a private key"));
                    continue;
                }
                Key key;
                try {
                    key = ks.getKey(alias, password);
                } catch (java.security.UnrecoverableKeyException e) {
                    out.add(new Entry(alias, "PRIVATE_KEY", null, null, null, kid, settings,
                            "the entry cannot be opened with the keystore password"));
                    continue;
                }
                String problem = keys.taken(t, kid) ? "kid '" + kid + "' is taken" : null;
                if (key instanceof SecretKey secret) {
                    int bits = secret.getEncoded().length * 8;
                    Spec spec = "AES".equalsIgnoreCase(secret.getAlgorithm()) ? Algorithms.find("AES-GCM-" + bits) : null;
                    out.add(new Entry(alias, "SECRET_KEY", spec, null, secret, kid, settings,
                            spec == null ? "secret key " + secret.getAlgorithm() + "/" + bits + " is not supported"
                                    : problem));
                } else if (key instanceof PrivateKey priv) {
                    Certificate cert = ks.getCertificate(alias);
                    KeyPair pair = cert == null ? null : KmKeys.bouncyCastle(cert.getPublicKey(), priv);
                    Spec spec = pair == null ? null : KmKeys.specFor(pair.getPublic());
                    if (pair == null) problem = "the private key has no certificate";
                    else if (spec == null) problem = pair.getPublic().getAlgorithm() + " keys are not supported";
                    else {
                        try {
                            KmKeys.proveWorking(spec, new KeyParts(null, pair, null));
                        } catch (Http.ApiError e) {
                            problem = e.getMessage();
                        }
                    }
                    out.add(new Entry(alias, "PRIVATE_KEY", spec, pair, null, kid, settings, problem));
                }
            }
        } catch (java.security.GeneralSecurityException e) {
            throw KmApi.unprocessable("the keystore cannot be read: " + e.getMessage());
        }
        return out;
    }
}
