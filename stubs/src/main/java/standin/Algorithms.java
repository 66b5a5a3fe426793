// Stand-in for the platform server: the algorithm catalogue and the BouncyCastle primitives behind it.
package standin;

import org.bouncycastle.jcajce.SecretKeyWithEncapsulation;
import org.bouncycastle.jcajce.spec.KEMExtractSpec;
import org.bouncycastle.jcajce.spec.KEMGenerateSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pqc.crypto.lms.LMOtsParameters;
import org.bouncycastle.pqc.crypto.lms.LMSigParameters;
import org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider;
import org.bouncycastle.pqc.jcajce.spec.BIKEParameterSpec;
import org.bouncycastle.pqc.jcajce.spec.FrodoParameterSpec;
import org.bouncycastle.pqc.jcajce.spec.HQCParameterSpec;
import org.bouncycastle.pqc.jcajce.spec.LMSKeyGenParameterSpec;
import org.bouncycastle.pqc.jcajce.spec.NTRUParameterSpec;
import org.bouncycastle.pqc.jcajce.spec.XMSSParameterSpec;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.List;
import java.util.Map;

/** What algorithms the stand-in offers, and how each one generates keys, wraps content keys and signs. */
final class Algorithms {

    static final String BC = "BC";
    static final String BCPQC = "BCPQC";

    static {
        if (Security.getProvider(BC) == null) Security.addProvider(new BouncyCastleProvider());
        if (Security.getProvider(BCPQC) == null) Security.addProvider(new BouncyCastlePQCProvider());
    }

    enum Family { AES, RSA, EC, KEM, HYBRID_KEM, SIG }

    /** Key material of one version: a secret key, or a key pair (plus the classical pair of a hybrid KEM). */
    record KeyParts(SecretKey secret, KeyPair pair, KeyPair classical) {
    }

    /** One catalogue entry. {@code gen} names the JCA key-pair algorithm, {@code op} the Signature or KEM name. */
    record Spec(String name, String kty, Family family, String category, String compositeMode, List<String> keyOps,
                Integer securityLevel, List<String> standards, String status, String sunsetDate, String advisory,
                String kdf, String jwsAlg, String jweAlg, String gen, AlgorithmParameterSpec genSpec, String op,
                String provider, String classicalGen, AlgorithmParameterSpec classicalSpec) {

        boolean canEncrypt() {
            return jweAlg != null;
        }

        boolean canSign() {
            return jwsAlg != null;
        }
    }

    private static final List<String> ENC = List.of("encrypt", "decrypt");
    private static final List<String> SIGN = List.of("sign", "verify");
    private static final List<String> BOTH = List.of("encrypt", "decrypt", "sign", "verify");
    private static final List<String> PQ_STD = List.of("NIST", "ENISA", "BSI");
    private static final String NOT_PQ = "Not quantum-safe: plan a migration to ML-KEM / ML-DSA";

    static final List<Spec> CATALOGUE = List.of(
            aes("AES-GCM-128", 128, 1, "A128KW"),
            aes("AES-GCM-256", 256, 5, "A256KW"),
            rsa("RSA-2048", 2048), rsa("RSA-3072", 3072), rsa("RSA-4096", 4096),
            ec("EC-P256", "secp256r1", "ES256"), ec("EC-P384", "secp384r1", "ES384"), ec("EC-P521", "secp521r1", "ES512"),
            kem("ML-KEM-512", "ML-KEM", 1, PQ_STD, "RECOMMENDED", "ML-KEM-512", null, "ML-KEM", BC),
            kem("ML-KEM-768", "ML-KEM", 3, PQ_STD, "RECOMMENDED", "ML-KEM-768", null, "ML-KEM", BC),
            kem("ML-KEM-1024", "ML-KEM", 5, PQ_STD, "RECOMMENDED", "ML-KEM-1024", null, "ML-KEM", BC),
            sig("ML-DSA-44", "ML-DSA", 2, PQ_STD, "RECOMMENDED", "ML-DSA-44", null, "ML-DSA", BC, null),
            sig("ML-DSA-65", "ML-DSA", 3, PQ_STD, "RECOMMENDED", "ML-DSA-65", null, "ML-DSA", BC, null),
            sig("ML-DSA-87", "ML-DSA", 5, PQ_STD, "RECOMMENDED", "ML-DSA-87", null, "ML-DSA", BC, null),
            sig("SLH-DSA-SHA2-128S", "SLH-DSA", 1, PQ_STD, "RECOMMENDED", "SLH-DSA-SHA2-128S", null, "SLH-DSA", BC, null),
            sig("SLH-DSA-SHA2-128F", "SLH-DSA", 1, PQ_STD, "RECOMMENDED", "SLH-DSA-SHA2-128F", null, "SLH-DSA", BC, null),
            sig("SLH-DSA-SHA2-192S", "SLH-DSA", 3, PQ_STD, "RECOMMENDED", "SLH-DSA-SHA2-192S", null, "SLH-DSA", BC, null),
            sig("SLH-DSA-SHA2-256S", "SLH-DSA", 5, PQ_STD, "RECOMMENDED", "SLH-DSA-SHA2-256S", null, "SLH-DSA", BC, null),
            sig("FALCON-512", "FALCON", 1, List.of("NIST"), "EXPERIMENTAL", "FALCON-512", null, "FALCON", BCPQC,
                    "FN-DSA is not yet a final standard"),
            sig("FALCON-1024", "FALCON", 5, List.of("NIST"), "EXPERIMENTAL", "FALCON-1024", null, "FALCON", BCPQC,
                    "FN-DSA is not yet a final standard"),
            sig("XMSS", "XMSS", 5, List.of("NIST", "IETF", "BSI"), "RECOMMENDED", "XMSS",
                    new XMSSParameterSpec(6, XMSSParameterSpec.SHA256), "XMSS", BCPQC,
                    "Stateful hash-based signature: each key signs a limited number of times (64 here)"),
            sig("LMS", "LMS", 5, List.of("NIST", "IETF", "BSI"), "RECOMMENDED", "LMS",
                    new LMSKeyGenParameterSpec(LMSigParameters.lms_sha256_n32_h5, LMOtsParameters.sha256_n32_w4),
                    "LMS", BC, "Stateful hash-based signature: each key signs a limited number of times (32 here)"),
            kem("HQC-128", "HQC", 1, List.of("NIST"), "EXPERIMENTAL", "HQC", HQCParameterSpec.hqc128, "HQC", BCPQC),
            kem("HQC-192", "HQC", 3, List.of("NIST"), "EXPERIMENTAL", "HQC", HQCParameterSpec.hqc192, "HQC", BCPQC),
            kem("HQC-256", "HQC", 5, List.of("NIST"), "EXPERIMENTAL", "HQC", HQCParameterSpec.hqc256, "HQC", BCPQC),
            kem("FrodoKEM-640-AES", "FRODO", 1, List.of("BSI", "ANSSI"), "RECOMMENDED", "FRODO",
                    FrodoParameterSpec.frodokem640aes, "FRODO", BCPQC),
            kem("FrodoKEM-976-AES", "FRODO", 3, List.of("BSI", "ANSSI"), "RECOMMENDED", "FRODO",
                    FrodoParameterSpec.frodokem976aes, "FRODO", BCPQC),
            kem("BIKE-L1", "BIKE", 1, List.of("NIST"), "EXPERIMENTAL", "BIKE", BIKEParameterSpec.bike128, "BIKE", BCPQC),
            kem("BIKE-L3", "BIKE", 3, List.of("NIST"), "EXPERIMENTAL", "BIKE", BIKEParameterSpec.bike192, "BIKE", BCPQC),
            kem("NTRU-HPS-2048-677", "NTRU", 3, List.of("IEEE"), "EXPERIMENTAL", "NTRU",
                    NTRUParameterSpec.ntruhps2048677, "NTRU", BCPQC),
            hybridKem("ML-KEM-768+X25519", 3, "ML-KEM-768", "X25519", null),
            hybridKem("ML-KEM-1024+ECDH-P384", 5, "ML-KEM-1024", "EC", new ECGenParameterSpec("secp384r1")),
            compositeSig("MLDSA44-ECDSA-P256-SHA256", 2),
            compositeSig("MLDSA65-ECDSA-P384-SHA384", 3),
            compositeSig("MLDSA87-ECDSA-P384-SHA384", 5));

    private Algorithms() {
    }

    private static Spec aes(String name, int bits, int level, String kw) {
        return new Spec(name, "oct", Family.AES, "CLASSICAL", null, ENC, level, List.of("NIST", "ENISA", "BSI"),
                "RECOMMENDED", null, null, null, null, kw, "AES", null, String.valueOf(bits), BC, null, null);
    }

    private static Spec rsa(String name, int bits) {
        return new Spec(name, "RSA", Family.RSA, "CLASSICAL", null, BOTH, 1, List.of("NIST", "IETF"), "LEGACY",
                "2030-12-31", NOT_PQ, null, "RS256", "RSA-OAEP-256", "RSA",
                new java.security.spec.RSAKeyGenParameterSpec(bits, java.security.spec.RSAKeyGenParameterSpec.F4),
                null, null, null, null);
    }

    private static Spec ec(String name, String curve, String jws) {
        return new Spec(name, "EC", Family.EC, "CLASSICAL", null, BOTH, 1, List.of("NIST", "IETF"), "LEGACY",
                "2030-12-31", NOT_PQ, "Concat-KDF-SHA256", jws, "ECDH-ES+A256KW", "EC", new ECGenParameterSpec(curve),
                null, null, null, null);
    }

    private static Spec kem(String name, String kty, int level, List<String> std, String status, String gen,
                            AlgorithmParameterSpec spec, String op, String provider) {
        return new Spec(name, kty, Family.KEM, "POST_QUANTUM", null, ENC, level, std, status, null, null, null, null,
                name, gen, spec, op, provider, null, null);
    }

    private static Spec sig(String name, String kty, int level, List<String> std, String status, String gen,
                            AlgorithmParameterSpec spec, String op, String provider, String advisory) {
        return new Spec(name, kty, Family.SIG, "POST_QUANTUM", null, SIGN, level, std, status, null, advisory, null,
                name, null, gen, spec, op, provider, null, null);
    }

    private static Spec hybridKem(String name, int level, String pq, String classical, AlgorithmParameterSpec cs) {
        return new Spec(name, "COMPOSITE_KEM_COMBINE", Family.HYBRID_KEM, "HYBRID", "COMPOSITE_KEM_COMBINE", ENC,
                level, List.of("IETF"), "EXPERIMENTAL", null, null, "SHA3-256", null, name, pq, null, "ML-KEM", BC,
                classical, cs);
    }

    private static Spec compositeSig(String name, int level) {
        return new Spec(name, "COMPOSITE_SIGNATURE", Family.SIG, "HYBRID", "COMPOSITE_SIGNATURE", SIGN, level,
                List.of("IETF"), "EXPERIMENTAL", null, null, null, name, null, name, null, name, BC, null, null);
    }

    /** The catalogue entry of {@code name} (case-insensitive), or null. */
    static Spec find(String name) {
        if (name == null) return null;
        for (Spec s : CATALOGUE) {
            if (s.name().equalsIgnoreCase(name)) return s;
        }
        return null;
    }

    // ---------------------------------------------------------------- key generation

    static KeyParts generate(Spec s) {
        try {
            if (s.family() == Family.AES) {
                KeyGenerator g = KeyGenerator.getInstance("AES");
                g.init(Integer.parseInt(s.op()));
                return new KeyParts(g.generateKey(), null, null);
            }
            KeyPair classical = null;
            if (s.classicalGen() != null) {
                KeyPairGenerator cg = KeyPairGenerator.getInstance(s.classicalGen(), BC);
                if (s.classicalSpec() != null) cg.initialize(s.classicalSpec());
                classical = cg.generateKeyPair();
            }
            return new KeyParts(null, pair(s.gen(), s.genSpec(), s.provider()), classical);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot generate " + s.name() + ": " + e.getMessage(), e);
        }
    }

    private static KeyPair pair(String alg, AlgorithmParameterSpec spec, String provider)
            throws GeneralSecurityException {
        // RSA and EC keys come from the JDK's own providers (much faster RSA generation); BouncyCastle uses them
        KeyPairGenerator g = provider == null ? KeyPairGenerator.getInstance(alg) : KeyPairGenerator.getInstance(alg, provider);
        if (spec != null) g.initialize(spec);
        return g.generateKeyPair();
    }

    // ---------------------------------------------------------------- content-key wrapping (JWE "alg")

    /** Wraps {@code cek} for the key; may add header members (ECDH-ES "epk"). Returns the JWE encrypted_key. */
    static byte[] wrapCek(Spec s, KeyParts k, byte[] cek, Map<String, Object> header) throws GeneralSecurityException {
        return switch (s.family()) {
            case AES -> aesWrap(k.secret(), cek);
            case RSA -> rsaOaep(Cipher.ENCRYPT_MODE, k.pair().getPublic(), cek);
            case EC -> {
                ECPublicKey pub = (ECPublicKey) k.pair().getPublic();
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
                g.initialize(pub.getParams());
                KeyPair eph = g.generateKeyPair();
                header.put("epk", ecJwk((ECPublicKey) eph.getPublic()));
                yield aesWrap(concatKdf(agree("ECDH", eph.getPrivate(), pub), s.jweAlg()), cek);
            }
            case KEM -> {
                SecretKeyWithEncapsulation ss = encapsulate(s, k.pair().getPublic());
                yield pack(ss.getEncapsulation(), aesWrap(ss, cek));
            }
            case HYBRID_KEM -> {
                SecretKeyWithEncapsulation ss = encapsulate(s, k.pair().getPublic());
                PublicKey cPub = k.classical().getPublic();
                KeyPairGenerator g = KeyPairGenerator.getInstance(s.classicalGen(), BC);
                if (s.classicalSpec() != null) g.initialize(s.classicalSpec());
                KeyPair eph = g.generateKeyPair();
                byte[] z = agree(agreement(s), eph.getPrivate(), cPub);
                byte[] ct2 = eph.getPublic().getEncoded();
                SecretKey kek = combine(ss.getEncoded(), z, ss.getEncapsulation(), ct2);
                yield pack(ss.getEncapsulation(), ct2, aesWrap(kek, cek));
            }
            case SIG -> throw Http.badRequest("algorithm " + s.name() + " cannot encrypt");
        };
    }

    /** Reverses {@link #wrapCek}; any failure is reported as a wrong key or damaged JWE. */
    static byte[] unwrapCek(Spec s, KeyParts k, Map<String, Object> header, byte[] encryptedKey) {
        try {
            return switch (s.family()) {
                case AES -> aesUnwrap(k.secret(), encryptedKey);
                case RSA -> rsaOaep(Cipher.DECRYPT_MODE, k.pair().getPrivate(), encryptedKey);
                case EC -> {
                    ECPublicKey pub = (ECPublicKey) k.pair().getPublic();
                    Object epk = header.get("epk");
                    if (!(epk instanceof Map<?, ?> jwk)) throw Http.badRequest("JWE header has no 'epk'");
                    ECPublicKey eph = ecFromJwk(jwk, pub);
                    yield aesUnwrap(concatKdf(agree("ECDH", k.pair().getPrivate(), eph), s.jweAlg()), encryptedKey);
                }
                case KEM -> {
                    byte[][] p = unpack(encryptedKey, 2);
                    yield aesUnwrap(decapsulate(s, k.pair().getPrivate(), p[0]), p[1]);
                }
                case HYBRID_KEM -> {
                    byte[][] p = unpack(encryptedKey, 3);
                    SecretKey ss = decapsulate(s, k.pair().getPrivate(), p[0]);
                    PublicKey eph = KeyFactory.getInstance(s.classicalGen(), BC)
                            .generatePublic(new java.security.spec.X509EncodedKeySpec(p[1]));
                    byte[] z = agree(agreement(s), k.classical().getPrivate(), eph);
                    yield aesUnwrap(combine(ss.getEncoded(), z, p[0], p[1]), p[2]);
                }
                case SIG -> throw Http.badRequest("algorithm " + s.name() + " cannot decrypt");
            };
        } catch (GeneralSecurityException | RuntimeException e) {
            if (e instanceof Http.ApiError a) throw a;
            throw Http.badRequest("the JWE cannot be opened with key material of " + s.name()
                    + " (wrong key or damaged token)");
        }
    }

    private static String agreement(Spec s) {
        return "X25519".equals(s.classicalGen()) ? "X25519" : "ECDH";
    }

    private static SecretKeyWithEncapsulation encapsulate(Spec s, PublicKey pub) throws GeneralSecurityException {
        KeyGenerator g = KeyGenerator.getInstance(s.op(), s.provider());
        g.init(new KEMGenerateSpec(pub, "AES", 256));
        return (SecretKeyWithEncapsulation) g.generateKey();
    }

    private static SecretKey decapsulate(Spec s, PrivateKey priv, byte[] enc) throws GeneralSecurityException {
        KeyGenerator g = KeyGenerator.getInstance(s.op(), s.provider());
        g.init(new KEMExtractSpec(priv, enc, "AES", 256));
        return g.generateKey();
    }

    private static SecretKey combine(byte[] ss1, byte[] ss2, byte[] ct1, byte[] ct2) throws GeneralSecurityException {
        MessageDigest d = MessageDigest.getInstance("SHA3-256", BC);
        d.update(ss1);
        d.update(ss2);
        d.update(ct1);
        d.update(ct2);
        return new SecretKeySpec(d.digest(), "AES");
    }

    private static byte[] agree(String alg, PrivateKey priv, PublicKey pub) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance(alg, BC);
        ka.init(priv);
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }

    /** RFC 7518 4.6.2 Concat KDF (SHA-256), empty apu/apv, 256-bit output. */
    private static SecretKey concatKdf(byte[] z, String alg) throws GeneralSecurityException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        d.update(new byte[]{0, 0, 0, 1});
        d.update(z);
        byte[] a = alg.getBytes(StandardCharsets.US_ASCII);
        d.update(ByteBuffer.allocate(4).putInt(a.length).array());
        d.update(a);
        d.update(new byte[8]);
        d.update(ByteBuffer.allocate(4).putInt(256).array());
        return new SecretKeySpec(d.digest(), "AES");
    }

    static Map<String, Object> ecJwk(ECPublicKey pub) {
        int len = (pub.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        String crv = switch (len) {
            case 32 -> "P-256";
            case 48 -> "P-384";
            default -> "P-521";
        };
        return new java.util.LinkedHashMap<>(Map.of("kty", "EC", "crv", crv,
                "x", Http.b64u(fixed(pub.getW().getAffineX(), len)), "y", Http.b64u(fixed(pub.getW().getAffineY(), len))));
    }

    private static ECPublicKey ecFromJwk(Map<?, ?> jwk, ECPublicKey sameCurve) throws GeneralSecurityException {
        BigInteger x = new BigInteger(1, Http.unb64u(String.valueOf(jwk.get("x"))));
        BigInteger y = new BigInteger(1, Http.unb64u(String.valueOf(jwk.get("y"))));
        return (ECPublicKey) KeyFactory.getInstance("EC", BC)
                .generatePublic(new ECPublicKeySpec(new ECPoint(x, y), sameCurve.getParams()));
    }

    private static byte[] fixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        if (b.length == len) return b;
        byte[] out = new byte[len];
        int n = Math.min(len, b.length);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    private static byte[] aesWrap(SecretKey kek, byte[] cek) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AESWrap", BC);
        c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek.getEncoded(), "AES"));
        return c.wrap(new SecretKeySpec(cek, "AES"));
    }

    private static byte[] aesUnwrap(SecretKey kek, byte[] wrapped) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AESWrap", BC);
        c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek.getEncoded(), "AES"));
        return c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
    }

    private static byte[] rsaOaep(int mode, java.security.Key key, byte[] in) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("RSA/NONE/OAEPPadding", BC);
        c.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT));
        return c.doFinal(in);
    }

    /** Length-prefixed (u32) concatenation of the parts. */
    static byte[] pack(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(ByteBuffer.allocate(4).putInt(p.length).array());
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    static byte[][] unpack(byte[] in, int n) {
        ByteBuffer b = ByteBuffer.wrap(in);
        byte[][] out = new byte[n][];
        for (int i = 0; i < n; i++) {
            int len = b.getInt();
            if (len < 0 || len > b.remaining()) throw Http.badRequest("malformed encrypted_key");
            out[i] = new byte[len];
            b.get(out[i]);
        }
        if (b.hasRemaining()) throw Http.badRequest("malformed encrypted_key");
        return out;
    }

    // ---------------------------------------------------------------- signatures (JWS "alg")

    /** The JCA signature name and provider for a JWS algorithm name. */
    private static String[] jcaSignature(String jwsAlg) {
        return switch (jwsAlg) {
            case "RS256" -> new String[]{"SHA256withRSA", BC};
            case "RS384" -> new String[]{"SHA384withRSA", BC};
            case "RS512" -> new String[]{"SHA512withRSA", BC};
            case "PS256" -> new String[]{"SHA256withRSAandMGF1", BC};
            case "PS384" -> new String[]{"SHA384withRSAandMGF1", BC};
            case "PS512" -> new String[]{"SHA512withRSAandMGF1", BC};
            case "ES256" -> new String[]{"SHA256withPLAIN-ECDSA", BC};
            case "ES384" -> new String[]{"SHA384withPLAIN-ECDSA", BC};
            case "ES512" -> new String[]{"SHA512withPLAIN-ECDSA", BC};
            default -> {
                Spec s = find(jwsAlg);
                if (s == null || !s.canSign()) throw Http.badRequest("unsupported signature algorithm '" + jwsAlg + "'");
                // RSA and EC catalogue names (e.g. EC-P256) sign with their JWS algorithm
                yield s.op() == null ? jcaSignature(s.jwsAlg()) : new String[]{s.op(), s.provider()};
            }
        };
    }

    static byte[] sign(String jwsAlg, PrivateKey key, byte[] input) {
        String[] j = jcaSignature(jwsAlg);
        try {
            synchronized (key) { // stateful hash-based keys advance their state on every signature
                Signature sig = Signature.getInstance(j[0], j[1]);
                sig.initSign(key);
                sig.update(input);
                return sig.sign();
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            if (e instanceof Http.ApiError a) throw a;
            String msg = String.valueOf(e.getMessage()).toLowerCase();
            if (msg.contains("exhausted") || msg.contains("no usages")) { // BC's LMS / XMSS wording
                throw new Http.ApiError(409, "Stateful key exhausted", "the stateful key has no signatures left",
                        "https://docs.alvovio.co/errors/stateful-key-exhausted", Map.of());
            }
            throw new IllegalStateException("signing with " + jwsAlg + " failed: " + e, e);
        }
    }

    static boolean verify(String jwsAlg, PublicKey key, byte[] input, byte[] signature) {
        String[] j = jcaSignature(jwsAlg);
        if (check(j[0], j[1], key, input, signature)) return true;
        // ECDSA signatures made outside JOSE are often DER-encoded rather than r||s
        return j[0].contains("PLAIN-ECDSA") && check(j[0].replace("PLAIN-ECDSA", "ECDSA"), j[1], key, input, signature);
    }

    private static boolean check(String alg, String provider, PublicKey key, byte[] input, byte[] signature) {
        try {
            Signature sig = Signature.getInstance(alg, provider);
            sig.initVerify(key);
            sig.update(input);
            return sig.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Decodes a caller-supplied Base64 X.509 SubjectPublicKeyInfo with whichever provider knows its OID. */
    static PublicKey publicKey(String base64) {
        byte[] der = Http.b64(base64, "publicKey");
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(der);
            PublicKey k = BouncyCastleProvider.getPublicKey(spki);
            if (k == null) k = BouncyCastlePQCProvider.getPublicKey(spki);
            if (k == null) throw Http.badRequest("publicKey algorithm is not supported");
            return k;
        } catch (java.io.IOException | RuntimeException e) {
            if (e instanceof Http.ApiError a) throw a;
            throw Http.badRequest("publicKey is not a Base64 X.509 SubjectPublicKeyInfo");
        }
    }

    /** Finds the catalogue entry for a caller-supplied public key (interoperability endpoints). */
    static Spec specForPublicKey(String kty, String alg, PublicKey key) {
        Spec byName = find(alg);
        if (byName != null) return byName;
        for (Spec s : CATALOGUE) {
            boolean algMatches = alg != null && (alg.equals(s.jweAlg()) || alg.equals(s.jwsAlg()));
            boolean ktyMatches = kty == null || kty.equalsIgnoreCase(s.kty());
            if (algMatches && ktyMatches) {
                if (s.family() == Family.EC && key instanceof ECPublicKey ec) {
                    String want = (String) ecJwk(ec).get("crv");
                    if (!s.name().endsWith(want.replace("-", ""))) continue;
                }
                if (s.family() == Family.RSA && key instanceof java.security.interfaces.RSAPublicKey rsa
                        && !s.name().endsWith("-" + rsa.getModulus().bitLength())) continue;
                return s;
            }
        }
        throw Http.badRequest("unsupported kty/alg combination: " + kty + "/" + alg);
    }
}
