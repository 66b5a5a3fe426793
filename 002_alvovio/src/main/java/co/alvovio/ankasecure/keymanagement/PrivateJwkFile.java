package co.alvovio.ankasecure.keymanagement;

import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the tenant application's own private key from a JWK file — or a PEM PKCS#8 private key in a file, with
 * the RFC 7468 {@code -----BEGIN|END PRIVATE KEY-----} label (RSA or EC) — checking first that the file is
 * readable by its owner only.
 */
final class PrivateJwkFile {

    private static final Logger log = LoggerFactory.getLogger(PrivateJwkFile.class);

    /** The RSA key-size floor enforced at load. */
    static final int MIN_RSA_BITS = 2048;
    private static final String PKCS8_LABEL = "PRIVATE KEY";
    private static final String PEM_PKCS8_BEGIN = "-----BEGIN " + PKCS8_LABEL + "-----";
    private static final String PEM_PKCS8_END = "-----END " + PKCS8_LABEL + "-----";
    /**
     * The only principals besides the owner whose read access to a Windows key file is accepted: SYSTEM and the
     * Administrators group.
     */
    private static final Set<String> WINDOWS_TRUSTED_PRINCIPALS = Set.of(
            "nt authority\\system", "builtin\\administrators");
    /** A private key JWK or PEM is at most a few kilobytes; anything larger is not a key file. */
    private static final long MAX_FILE_BYTES = 64 * 1024;

    private PrivateJwkFile() {
    }

    /**
     * The loaded assertion private key. {@code keyId} is the JWK thumbprint, or {@code null} when it cannot be
     * derived (an EC key or a non-CRT RSA key not read from a JWK).
     */
    record AssertionKey(PrivateKey key, JWSAlgorithm algorithm, String keyId) {
    }

    /**
     * Loads the private key of a permission-checked key file (a private JWK or a PEM PKCS#8 private key,
     * selected by the file's content) as an RSA or EC key; nothing else (symmetric keys, a public JWK) is
     * accepted.
     */
    static AssertionKey read(Path file, boolean warnOnWindowsAcl) {
        checkPermissions(file, warnOnWindowsAcl);
        final String content;
        try {
            if (Files.size(file) > MAX_FILE_BYTES) {
                throw new KeyManagementSdkException("The private key file is larger than "
                        + MAX_FILE_BYTES + " bytes: " + file, null);
            }
            content = Files.readString(file, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new KeyManagementSdkException("The private key file cannot be read: " + file, e);
        }
        if (content.startsWith("{")) {
            return fromJwk(content, file);
        }
        if (content.startsWith(PEM_PKCS8_BEGIN)) {
            return fromPrivateKey(pkcs8(content, file));
        }
        throw new KeyManagementSdkException("The private key file holds neither a private JWK nor a PEM"
                + " PKCS#8 private key (RFC 7468 label " + PKCS8_LABEL + "): " + file, null);
    }

    /**
     * Wraps an in-memory private key (RSA ≥ 2048 bits, or EC on P-256/P-384/P-521) for the client-assertion
     * flows.
     */
    static AssertionKey fromPrivateKey(PrivateKey key) {
        if (key instanceof RSAPrivateKey rsa) {
            if (rsa.getModulus().bitLength() < MIN_RSA_BITS) {
                throw new KeyManagementSdkException(
                        "The RSA private key is shorter than " + MIN_RSA_BITS + " bits", null);
            }
            return new AssertionKey(key, JWSAlgorithm.RS256, rsaThumbprint(rsa));
        }
        if (key instanceof ECPrivateKey ec) {
            // An unrecognised curve yields null here, which ecAlgorithm rejects.
            Curve curve = Curve.forECParameterSpec(ec.getParams());
            return new AssertionKey(key, ecAlgorithm(curve), null);
        }
        throw new KeyManagementSdkException(
                "The private key is neither RSA nor EC (" + key.getAlgorithm() + ")", null);
    }

    /**
     * Accepts a key file readable by its owner only: group and others must hold no read bit.
     */
    static void requireOwnerOnly(Set<PosixFilePermission> permissions, Path file) {
        List<String> offending = new ArrayList<>();
        if (permissions.contains(PosixFilePermission.GROUP_READ)) {
            offending.add("its group");
        }
        if (permissions.contains(PosixFilePermission.OTHERS_READ)) {
            offending.add("others");
        }
        if (!offending.isEmpty()) {
            throw new KeyManagementSdkException("The private key file " + file + " is readable by "
                    + String.join(" and ", offending) + "; restrict it to its owner (chmod 600)"
                    + " before using it", null);
        }
    }

    /**
     * The principals other than the owner granted read access by the file's access list. The owner, SYSTEM and
     * the Administrators group are trusted and never reported.
     */
    static List<String> foreignReaders(List<AclEntry> acl, UserPrincipal owner) {
        List<String> readers = new ArrayList<>();
        for (AclEntry entry : acl) {
            if (entry.type() != AclEntryType.ALLOW
                    || !entry.permissions().contains(AclEntryPermission.READ_DATA)) {
                continue;
            }
            UserPrincipal principal = entry.principal();
            if (!principal.equals(owner)
                    && !WINDOWS_TRUSTED_PRINCIPALS.contains(principal.getName().toLowerCase(Locale.ROOT))
                    && !readers.contains(principal.getName())) {
                readers.add(principal.getName());
            }
        }
        return readers;
    }

    /**
     * POSIX systems: the file must grant group and others no read bit. Without a POSIX view the ACL is never
     * rejected — with {@code warnOnWindowsAcl}, the readers the access list grants beyond the owner are logged.
     * Elsewhere (no POSIX view, no ACL view) there is nothing to verify.
     */
    private static void checkPermissions(Path file, boolean warnOnWindowsAcl) {
        try {
            PosixFileAttributeView posix = Files.getFileAttributeView(file, PosixFileAttributeView.class);
            if (posix != null) {
                requireOwnerOnly(posix.readAttributes().permissions(), file);
                return;
            }
            AclFileAttributeView acl = Files.getFileAttributeView(file, AclFileAttributeView.class);
            if (acl != null && warnOnWindowsAcl) {
                List<String> readers = foreignReaders(acl.getAcl(), acl.getOwner());
                if (!readers.isEmpty()) {
                    log.warn("The private key file {} can be read by {}; restrict its access list"
                            + " to its owner", file, readers);
                }
            }
        } catch (IOException e) {
            throw new KeyManagementSdkException("The private key file's permissions cannot be read: " + file, e);
        }
    }

    private static AssertionKey fromJwk(String json, Path file) {
        final JWK jwk;
        try {
            jwk = JWK.parse(json);
        } catch (ParseException e) {
            throw new KeyManagementSdkException("The private key file does not hold a valid JWK: " + file, null);
        }
        if (!jwk.isPrivate()) {
            throw new KeyManagementSdkException("The JWK in " + file
                    + " is a public key; the private key is required", null);
        }
        final String thumbprint;
        try {
            thumbprint = jwk.computeThumbprint().toString();
            if (jwk instanceof RSAKey rsa) {
                if (rsa.size() < MIN_RSA_BITS) {
                    throw new KeyManagementSdkException(
                            "The RSA key in " + file + " is shorter than " + MIN_RSA_BITS + " bits", null);
                }
                return new AssertionKey(rsa.toPrivateKey(), JWSAlgorithm.RS256, thumbprint);
            }
            if (jwk instanceof ECKey ec) {
                return new AssertionKey(ec.toECPrivateKey(), ecAlgorithm(ec.getCurve()), thumbprint);
            }
        } catch (JOSEException e) {
            throw new KeyManagementSdkException("The JWK in " + file + " cannot be used as a private key", null);
        }
        throw new KeyManagementSdkException("The JWK in " + file + " has key type " + jwk.getKeyType()
                + "; an RSA or EC key is required", null);
    }

    /** Decodes the base64 body of the RFC 7468 {@code PRIVATE KEY} block into an RSA or EC key. */
    private static PrivateKey pkcs8(String pem, Path file) {
        int end = pem.indexOf(PEM_PKCS8_END);
        if (end < 0) {
            throw new KeyManagementSdkException("The PEM private key in " + file + " has no end line", null);
        }
        final byte[] der;
        try {
            der = Base64.getMimeDecoder().decode(pem.substring(PEM_PKCS8_BEGIN.length(), end));
        } catch (IllegalArgumentException e) {
            throw new KeyManagementSdkException("The PEM private key in " + file + " is not valid base64", null);
        }
        for (String algorithm : List.of("RSA", "EC")) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (GeneralSecurityException rejected) {
                // not this key type's encoding — try the next
            }
        }
        throw new KeyManagementSdkException("The PEM private key in " + file
                + " is neither an RSA nor an EC PKCS#8 key", null);
    }

    /** The registered signature algorithm for the key's curve. */
    private static JWSAlgorithm ecAlgorithm(Curve curve) {
        if (Curve.P_256.equals(curve)) {
            return JWSAlgorithm.ES256;
        }
        if (Curve.P_384.equals(curve)) {
            return JWSAlgorithm.ES384;
        }
        if (Curve.P_521.equals(curve)) {
            return JWSAlgorithm.ES512;
        }
        throw new KeyManagementSdkException("The EC private key is on an unsupported curve ("
                + curve + "); P-256, P-384 or P-521 is required", null);
    }

    /**
     * The JWK thumbprint of the matching public key for a CRT private key; {@code null} for a bare key without
     * the public exponent, or when the thumbprint cannot be computed.
     */
    private static String rsaThumbprint(RSAPrivateKey rsa) {
        if (rsa instanceof RSAPrivateCrtKey crt) {
            try {
                BigInteger modulus = crt.getModulus();
                RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                        .generatePublic(new RSAPublicKeySpec(modulus, crt.getPublicExponent()));
                return new RSAKey.Builder(publicKey).build().computeThumbprint().toString();
            } catch (GeneralSecurityException | JOSEException e) {
                return null;
            }
        }
        return null;
    }
}
