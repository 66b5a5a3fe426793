/*
 * Runs each SDK job end to end against the shared StandIn server: sign-in by every credential
 * source, then encrypt, sign, sign-then-encrypt, re-encrypt, re-sign, utility streams, key
 * listing, PKCS#7 and error translation. A single AuthenticatedSdk is built once in signIn and
 * shared by most tests. Each test writes its inputs and outputs into its own TempDir.
 * properties(boolean) supplies the connection settings for every sign-in, and its flag switches
 * PQC transport on for one test.
 */
package co.alvovio.ankasecure.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.StandIn;
import co.alvovio.ankasecure.sdk.auth.AuthSetting;
import co.alvovio.ankasecure.sdk.auth.AuthSettings;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.DestinationExistsException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;
import co.alvovio.ankasecure.sdk.exception.StreamIntegrityException;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.KeyFilters;
import co.alvovio.ankasecure.sdk.model.KeyPage;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.security.SecretChars;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.AnkaSecureOpenApiClient;

/** Each SDK job through AnkaSecureSdk -> AuthenticatedSdk against the stand-in platform server. */
class SdkJobsStandInTest {

    static final String ENC = "demo-ml-kem-768";
    static final String ENC2 = "demo-ml-kem-1024";
    static final String SIG = "demo-ml-dsa-65";
    static final String SIG2 = "demo-ml-dsa-87";
    /**
     * The payload holds a CRLF and a line starting with "--", like a multipart boundary, so any
     * boundary framing of streamed results must pass it through byte for byte.
     */
    static final byte[] PLAIN = "Post-quantum hello \r\n--with a boundary-like line".getBytes(StandardCharsets.UTF_8);

    /**
     * Static so that the BeforeAll sign-in and the static helpers can reach the server and the SDK
     * without a test instance.
     */
    static StandIn server;
    static AuthenticatedSdk sdk;

    @TempDir
    Path dir;

    @BeforeAll
    static void signIn() throws Exception {
        server = StandIn.shared();
        sdk = signIn(properties(false));
    }

    /**
     * TLS verification is skipped because the SDK connects to the StandIn server by host and port
     * only. The pqc flag is written as "true" or "false" into pqc.transport.enabled.
     */
    static Properties properties(boolean pqc) {
        Properties p = new Properties();
        p.setProperty("openapi.scheme", "https");
        p.setProperty("openapi.host", server.host());
        p.setProperty("openapi.port", String.valueOf(server.port));
        p.setProperty("openapi.insecureSkipTlsVerify", "true");
        p.setProperty("pqc.transport.enabled", String.valueOf(pqc));
        return p;
    }

    static AuthenticatedSdk signIn(Properties p) {
        return new AnkaSecureSdk(p).authenticateApplication(server.clientId,
                new SecretChars(server.clientSecret.toCharArray()));
    }

    /**
     * The file lands in this test's temp directory, and the returned path is the one written.
     */
    private Path file(String name, byte[] content) throws Exception {
        return Files.write(dir.resolve(name), content);
    }

    @Test
    void authenticateWithTheDeclaredNativeCredential() {
        // The secret is supplied lazily through a supplier, so AuthSettings builds the SecretChars
        // only when it asks for the secret.
        AuthSettings settings = AuthSettings.builder()
                .put(AuthSetting.CLIENT_ID, server.clientId)
                .putLazySecret(AuthSetting.CLIENT_SECRET, () -> new SecretChars(server.clientSecret.toCharArray()))
                .build();
        AuthenticatedSdk viaSettings = new AnkaSecureSdk(properties(false)).authenticate(settings);
        assertFalse(viaSettings.isTokenExpiredLocally());
        // A fresh token alone does not prove the sign-in worked, so a full encrypt and decrypt
        // round trip follows.
        assertArrayEquals(PLAIN, viaSettings.decrypt(viaSettings.encrypt(ENC, PLAIN).getJweToken()).getDecryptedData());
    }

    // External credential sources: the SDK exchanges their subject token at the stand-in for a platform token.

    @Test
    void authenticateWithAnExternalToken() throws Exception {
        // The token comes from the server's own client-credentials grant, so the server accepts it
        // when the SDK exchanges it.
        assertSignsIn(AuthSettings.builder().put(AuthSetting.EXTERNAL_TOKEN, standInToken()));
    }

    @Test
    void authenticateWithAnExternalTokenFile() throws Exception {
        Path token = file("token.jwt", standInToken().getBytes(StandardCharsets.UTF_8));
        assertSignsIn(AuthSettings.builder().put(AuthSetting.EXTERNAL_TOKEN_FILE, token.toString()));
    }

    /** Needs ANKASECURE_ALLOW_EXTERNAL_TOKEN_COMMAND=1, which the build sets for the tests. */
    @Test
    void authenticateWithAnExternalTokenCommand() throws Exception {
        Path token = file("token.jwt", standInToken().getBytes(StandardCharsets.UTF_8));
        // The path is quoted so that the command tokenizer keeps it as one argument even if the
        // temp path holds spaces.
        assertSignsIn(AuthSettings.builder().put(AuthSetting.EXTERNAL_TOKEN_COMMAND, "cat \"" + token + "\""));
    }

    /** The stand-in is the external issuer too: OpenID discovery, then its client-credentials grant. */
    @Test
    void authenticateWithExternalClientCredentials() throws Exception {
        // The external issuer is reached with the JVM's default trust, so the server's certificate
        // is added to that trust first.
        trustStandInByDefault();
        try {
            assertSignsIn(AuthSettings.builder().put(AuthSetting.EXTERNAL_ISSUER, "https://localhost:" + server.port)
                    .put(AuthSetting.EXTERNAL_CLIENT_ID, server.clientId)
                    .put(AuthSetting.EXTERNAL_CLIENT_SECRET, server.clientSecret));
        } finally {
            // The trust-store properties are cleared in finally so that later tests in the same
            // JVM do not inherit the temporary store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void authenticateWithTheActorKeyPair() {
        assertSignsIn(actor(server.actorId));
    }

    @Test
    void unregisteredActorIsRefused() {
        AnkaSecureSdkException e = assertThrows(AnkaSecureSdkException.class,
                () -> assertSignsIn(actor(UUID.randomUUID().toString())));
        assertEquals(401, e.getHttpStatus());
    }

    private static void assertSignsIn(AuthSettings.Builder settings) {
        AuthenticatedSdk viaExchange = new AnkaSecureSdk(properties(false))
                .authenticate(settings.put(AuthSetting.TENANT, server.tenant).build());
        // Reading key metadata is an authenticated call, so a correct algorithm proves the
        // exchanged token is accepted.
        assertEquals("ML-KEM-768", viaExchange.getKeyMetadata(ENC).getAlg());
    }

    private static AuthSettings.Builder actor(String actorId) {
        // The actor signs in with its key file, its actor id given as the client id, and the
        // server's own URL as the expected audience.
        return AuthSettings.builder().put(AuthSetting.ACTOR_KEY_FILE, server.actorKey.toString())
                .put(AuthSetting.CLIENT_ID, actorId).put(AuthSetting.EXPECTED_AUDIENCE, "https://localhost:" + server.port);
    }

    /** A token the stand-in issues by its client-credentials grant, to present as an external token. */
    private static String standInToken() throws Exception {
        return new AnkaSecureOpenApiClient(ResourceBundle.getBundle("messages-sdk"), properties(false), true)
                .authenticateApplication2(server.clientId, new SecretChars(server.clientSecret.toCharArray()));
    }

    /** Makes the JVM's default trust, which the SDK uses towards an external issuer, accept the stand-in's certificate. */
    private void trustStandInByDefault() throws Exception {
        // The accept-all trust manager is used only for this probe connection, which reads the
        // server's certificate; it is never installed for the SDK.
        SSLContext any = SSLContext.getInstance("TLS");
        any.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String auth) { }
            public void checkServerTrusted(X509Certificate[] chain, String auth) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (SSLSocket s = (SSLSocket) any.getSocketFactory().createSocket("localhost", server.port)) {
            // The first peer certificate is the server's own leaf certificate, and it is stored as
            // a trusted entry.
            trust.setCertificateEntry("stand-in", s.getSession().getPeerCertificates()[0]);
        }
        try (var out = Files.newOutputStream(dir.resolve("trust.p12"))) {
            // The password written here must match the javax.net.ssl.trustStorePassword set just
            // below.
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Test
    void encryptAndDecryptInEveryForm() throws Exception {
        assertArrayEquals(PLAIN, sdk.decrypt(sdk.encrypt(ENC, PLAIN).getJweToken()).getDecryptedData());

        Path in = file("plain.bin", PLAIN);
        // decryptFile is given both the compact ".jwe" and the streamed ".jwet" output and reads
        // either one.
        sdk.encryptFileCompact(ENC, in, dir.resolve("c.jwe"));
        sdk.decryptFile(dir.resolve("c.jwe"), dir.resolve("c.out"));
        sdk.encryptFileStream(ENC, in, dir.resolve("s.jwet"));
        assertEquals(ENC, sdk.decryptFile(dir.resolve("s.jwet"), dir.resolve("s.out")).getKeyRequested());
        assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("c.out")));
        assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("s.out")));

        // Overwrite policy through the program: refused by default, replaced with withOverwrite().
        assertThrows(DestinationExistsException.class, () -> sdk.decryptFile(dir.resolve("s.jwet"), dir.resolve("c.out")));
        sdk.withOverwrite().decryptFile(dir.resolve("s.jwet"), dir.resolve("c.out"));
        assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("c.out")));
    }

    @Test
    void signAndVerifyInEveryForm() throws Exception {
        assertTrue(sdk.verifySignature(sdk.sign(SIG, PLAIN).getJwsToken()).isValid());
        Path in = file("data.bin", PLAIN);
        sdk.signFileCompact(SIG, in, dir.resolve("c.jws"));
        assertTrue(sdk.verifySignature(dir.resolve("c.jws")).isValid());
        sdk.signFileStream(SIG, in, dir.resolve("d.jws"));
        // The streamed signature is detached, so verification takes the original data as well.
        // Different data yields isValid false rather than an exception.
        assertTrue(sdk.verifySignatureStream(in, dir.resolve("d.jws")).isValid());
        assertFalse(sdk.verifySignatureStream(file("other.bin", "tampered".getBytes()), dir.resolve("d.jws")).isValid());
    }

    @Test
    void signThenEncryptAndDecryptThenVerifyInEveryForm() throws Exception {
        DecryptVerifyResult bytes = sdk.decryptThenVerify(sdk.signThenEncrypt(SIG, ENC, PLAIN).getJweToken());
        assertArrayEquals(PLAIN, bytes.getDecryptedData());
        assertTrue(bytes.isSignatureValid());

        Path in = file("plain.bin", PLAIN);
        sdk.signThenEncryptFileCompact(SIG, ENC, in, dir.resolve("c.jwe"));
        sdk.decryptThenVerifyFileCompact(dir.resolve("c.jwe"), dir.resolve("c.out"));
        assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("c.out")));

        sdk.signThenEncryptFileStream(SIG, ENC, in, dir.resolve("s.jwet"));
        DecryptVerifyResult streamed = sdk.decryptThenVerifyFileStream(dir.resolve("s.jwet"), dir.resolve("s.out"));
        assertTrue(streamed.isSignatureValid());
        // Besides the signature verdict, the streamed path reports the GCM tag verdict of the
        // decrypted content.
        assertEquals("VALID", streamed.getGcmTagVerdict());
        assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("s.out")));
    }

    @Test
    void tamperedStreamFailsClosedWithNothingWritten() throws Exception {
        Path in = file("plain.bin", PLAIN);
        sdk.signThenEncryptFileStream(SIG, ENC, in, dir.resolve("s.jwet"));
        byte[] artifact = Files.readAllBytes(dir.resolve("s.jwet"));
        // The byte at 60% of the artifact is inverted, for example index 600 of a 1000-byte file.
        // The bitwise complement changes all eight bits of that byte.
        int at = (int) (artifact.length * 0.6);
        artifact[at] = (byte) ~artifact[at];
        Path tampered = file("t.jwet", artifact);
        StreamIntegrityException e = assertThrows(StreamIntegrityException.class,
                () -> sdk.decryptThenVerifyFileStream(tampered, dir.resolve("t.out")));
        assertEquals("INVALID", e.getVerdict());
        // On an integrity failure neither the destination nor its ".part" sidecar may remain.
        assertFalse(Files.exists(dir.resolve("t.out")));
        assertFalse(Files.exists(dir.resolve("t.out.part")));
    }

    @Test
    void reencryptInEveryForm() throws Exception {
        ReencryptResult r = sdk.reencrypt(ENC2, sdk.encrypt(ENC, PLAIN).getJweToken());
        assertEquals(ENC2, r.getNewKeyRequested());
        assertArrayEquals(PLAIN, sdk.decrypt(r.getJweToken()).getDecryptedData());

        Path in = file("plain.bin", PLAIN);
        sdk.encryptFileCompact(ENC, in, dir.resolve("c.jwe"));
        // The compact file form is also told the old key ENC, while the streamed form below takes
        // only the new key.
        sdk.reencryptFile(ENC2, ENC, dir.resolve("c.jwe"), dir.resolve("c2.jwe"));
        sdk.encryptFileStream(ENC, in, dir.resolve("s.jwet"));
        assertEquals(ENC2, sdk.reencryptFile(ENC2, dir.resolve("s.jwet"), dir.resolve("s2.jwet")).getNewKeyRequested());
        assertEquals(ENC2, sdk.decryptFile(dir.resolve("c2.jwe"), dir.resolve("c.out")).getKeyRequested());
        sdk.decryptFile(dir.resolve("s2.jwet"), dir.resolve("s.out"));
        assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("c.out")));
        assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("s.out")));
    }

    @Test
    void resignInEveryForm() throws Exception {
        String jws = sdk.resign(SIG2, sdk.sign(SIG, PLAIN).getJwsToken()).getJwsToken();
        assertEquals(SIG2, sdk.verifySignature(jws).getKeyRequested());

        Path in = file("data.bin", PLAIN);
        sdk.signFileCompact(SIG, in, dir.resolve("c.jws"));
        sdk.resignFileCompact(SIG2, SIG, dir.resolve("c.jws"), dir.resolve("c2.jws"));
        assertTrue(sdk.verifySignature(dir.resolve("c2.jws")).isValid());

        sdk.signFileStream(SIG, in, dir.resolve("d.jws"));
        // Re-signing a stream needs the detached signature and the original data, and the new
        // signature is then checked against that same data.
        assertEquals(SIG2, sdk.resignFileStream(dir.resolve("d.jws"), SIG2, in, dir.resolve("d2.jws")).getNewKeyRequested());
        assertTrue(sdk.verifySignatureStream(in, dir.resolve("d2.jws")).isValid());
    }

    @Test
    void utilityStreamsWithCallerPublicKeys() throws Exception {
        Path in = file("plain.bin", PLAIN);
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair recipient = rsa.generateKeyPair();
        String rsaPub = Base64.getEncoder().encodeToString(recipient.getPublic().getEncoded());
        // The utility stream encrypts to a public key the caller supplies, so the result is opened
        // locally with the matching private key through Nimbus.
        String jwe = sdk.encryptFileUtilityStream("RSA", "RSA-OAEP-256", rsaPub, in, dir.resolve("u.jwe")).getJweToken();
        // trim removes any surrounding whitespace in the returned token before the compact JWE is
        // parsed.
        JWEObject opened = JWEObject.parse(jwe.trim());
        opened.decrypt(new RSADecrypter(recipient.getPrivate()));
        assertArrayEquals(PLAIN, opened.getPayload().toBytes());

        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        KeyPair signer = ec.generateKeyPair();
        // The signature is made locally, and the server only checks it against the caller's public
        // key.
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(signer.getPrivate());
        s.update(PLAIN);
        String sig = Base64.getEncoder().encodeToString(s.sign());
        String ecPub = Base64.getEncoder().encodeToString(signer.getPublic().getEncoded());
        assertTrue(sdk.verifySignatureUtilityStream("EC", "ES256", ecPub, sig, in).isValid());
        assertFalse(sdk.verifySignatureUtilityStream("EC", "ES256", ecPub, sig, file("x", "x".getBytes())).isValid());
    }

    @Test
    void keysMetadataAndAlgorithmCatalogue() {
        // The first page, of size 3, must be full, so the server must hold at least three keys.
        KeyPage page = sdk.listKeys(KeyFilters.none(), 0, 3);
        assertEquals(3, page.content().size());
        // listAllKeys must return exactly the total that the paged listing reports.
        assertEquals(page.totalElements(), sdk.listAllKeys(KeyFilters.none()).size());
        assertEquals("ML-KEM-768", sdk.getKeyMetadata(ENC).getAlg());
        List<AlgorithmInfo> algorithms = sdk.getSupportedAlgorithms();
        assertTrue(algorithms.stream().anyMatch(a -> "ML-DSA-65".equals(a.getAlg())));
    }

    @Test
    void pkcs7AnalysisConversionAndMigrationWorkflow() throws Exception {
        byte[] der = StandIn.signedData(PLAIN);
        String b64 = Base64.getEncoder().encodeToString(der);
        var compact = sdk.analyzePkcs7(new Pkcs7AnalysisRequest().pkcs7Data(b64));
        Path p7 = file("data.p7s", der);
        var streamed = sdk.analyzePkcs7Stream(p7.toFile());
        assertEquals(1, compact.getSigners().size());
        // String.valueOf lets a null structure on either side compare as "null" rather than throw.
        assertEquals(String.valueOf(compact.getDetectedFormat().getStructure()),
                String.valueOf(streamed.getDetectedFormat().getStructure()));

        assertNotNull(sdk.convertPkcs7ToJose(new Pkcs7ConversionRequest().pkcs7Data(b64)).getJoseToken());
        // An empty conversion request is enough here, and the test needs only a non-empty output
        // file and an analysis.
        MigrationWorkflowResult wf = sdk.performMigrationWorkflow(p7.toFile(), new Pkcs7ConversionStreamRequest(),
                dir.resolve("out.jose").toFile());
        assertTrue(Files.size(dir.resolve("out.jose")) > 0);
        assertNotNull(wf.getAnalysis());
    }

    @Test
    void compactCallsWorkOverPqcTransport() {
        // A separate sign-in turns PQC transport on, and the shared SDK stays on plain transport.
        AuthenticatedSdk pqc = signIn(properties(true));
        assertArrayEquals(PLAIN, pqc.decrypt(pqc.encrypt(ENC, PLAIN).getJweToken()).getDecryptedData());
    }

    @Test
    void errorsAreTranslated() {
        AnkaSecureSdkException unknownKey = assertThrows(AnkaSecureSdkException.class,
                () -> sdk.encrypt("no-such-key", PLAIN));
        // The exact status for an unknown key is not pinned; any client or server error status is
        // accepted.
        assertTrue(unknownKey.getHttpStatus() >= 400, "status " + unknownKey.getHttpStatus());
        AnkaSecureSdkException malformed = assertThrows(AnkaSecureSdkException.class, () -> sdk.decrypt("not.a.jwe"));
        // A malformed compact JWE maps to MALFORMED_JOSE_INPUT, whatever HTTP status comes with
        // it.
        assertEquals(SdkErrorCode.MALFORMED_JOSE_INPUT, malformed.getErrorCode());
    }
}
