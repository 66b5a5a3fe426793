package co.alvovio.ankasecure.core.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.StandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each crypto CLI command run through main's command line against the stand-in server. */
class CliCommandsTest {

    /**
     * Static, so one directory serves the whole class and holds the config, data.txt and every
     * output file.
     */
    @TempDir
    static Path dir;
    /**
     * init reads host, port, client id and tenant from this field;
     * serverRefusalsGetTheCliMessageAndExitThree repoints it for a while.
     */
    static StandIn server;
    static String cfg;
    static Path data;

    @BeforeAll
    static void initialise() throws Exception {
        server = StandIn.shared();
        cfg = dir.resolve("home/config.properties").toString();
        // The config file only exists after init exits 0, and every later ok call depends on it.
        assertEquals(0, init(cfg, server.clientSecret).code());
        data = Files.writeString(dir.resolve("data.txt"), "hello post-quantum world");
    }

    /** {@code init} with the native client secret typed at the hidden prompt. */
    static CliRulesTest.Run init(String config, String secret) {
        // Keeps the real standard input so the finally block can restore it.
        InputStream in = System.in;
        // The hidden prompt that --client-secret opens reads the secret as one line from
        // System.in, so the newline is needed to end it.
        System.setIn(new ByteArrayInputStream((secret + "\n").getBytes(StandardCharsets.UTF_8)));
        try {
            return CliRulesTest.run("init", "--silent", "--url", "https://" + server.host() + ":" + server.port,
                    "--insecure", "--client-id", server.clientId, "--tenant", server.tenant, "--client-secret",
                    "--config-path", config);
        } finally {
            // Restores stdin even if run throws, so later reads of System.in do not see the
            // leftover secret bytes.
            System.setIn(in);
        }
    }

    /** Runs a command with the test configuration; asserts exit 0 and returns standard output. */
    static String ok(String... args) {
        // Pads the arguments with two extra slots; for three args the array has length 5, with
        // --config-path at index 3 and cfg at index 4.
        String[] all = java.util.Arrays.copyOf(args, args.length + 2);
        all[args.length] = "--config-path";
        all[args.length + 1] = cfg;
        CliRulesTest.Run r = CliRulesTest.run(all);
        // Puts stdout and stderr in the failure message so a non-zero exit shows what the command
        // printed.
        assertEquals(0, r.code(), r.out() + r.err());
        return r.out();
    }

    static String f(String name) {
        return dir.resolve(name).toString();
    }

    @Test
    void sessionAndKeyBrowsing() {
        assertTrue(ok("view-session").contains("NATIVE_CLIENT_SECRET"));
        assertTrue(ok("list-keys").contains("demo-ml-kem-768"));
        assertTrue(ok("get-key-metadata", "--kid", "demo-ml-dsa-65").contains("\"alg\": \"ML-DSA-65\""));
        assertTrue(ok("get-supported-algorithms", "--count").contains("Matching algorithms:"));
    }

    @Test
    void encryptDecryptReencrypt() throws Exception {
        // Encrypts with ML-KEM-768; the re-encrypt step then reads a.jwe, and decrypt reads b.jwe,
        // so the three steps must run in this order.
        assertTrue(ok("encrypt-file", "--kid", "demo-ml-kem-768", "--input-file", data.toString(),
                "--output-file", f("a.jwe")).contains("File encrypted successfully."));
        assertTrue(ok("reencrypt-file", "--new-kid", "demo-ml-kem-1024", "--input-file", f("a.jwe"),
                "--output-file", f("b.jwe")).contains("Entry 1: demo-ml-kem-1024 (new)"));
        assertTrue(ok("decrypt-file", "--input-file", f("b.jwe"), "--output-file", f("b.txt"))
                .contains("Key requested: demo-ml-kem-1024"));
        // The text decrypted after re-encryption under the 1024 key must match the original file
        // exactly.
        assertEquals(Files.readString(data), Files.readString(Path.of(f("b.txt"))));
    }

    @Test
    void signVerifyResign() {
        // Writes a.jws, which the next verify reads and resign-file then re-signs under ML-DSA-87
        // into b.jws.
        ok("sign-file", "--kid", "demo-ml-dsa-65", "--input-file", data.toString(), "--output-signature-file", f("a.jws"));
        assertTrue(ok("verify-signature", "--input-signature-file", f("a.jws")).contains("Signature: VALID"));
        assertTrue(ok("resign-file", "--new-kid", "demo-ml-dsa-87", "--old-jws-file", f("a.jws"),
                "--new-jws-file", f("b.jws")).contains("File re-signed successfully."));
        assertTrue(ok("verify-signature", "--jws-file", f("b.jws")).contains("Signer 1: demo-ml-dsa-87"));
    }

    @Test
    void signEncryptThenDecryptVerify() throws Exception {
        ok("sign-encrypt-file", "--sign-kid", "demo-ml-dsa-65", "--encrypt-kid", "demo-ml-kem-768",
                "--input-file", data.toString(), "--output-file", f("n.jwe"));
        assertTrue(ok("decrypt-verify-file", "--input-file", f("n.jwe"), "--output-file", f("n.txt"))
                .contains("Signature: VALID"));
        assertEquals(Files.readString(data), Files.readString(Path.of(f("n.txt"))));
    }

    @Test
    void streamingCommands() throws Exception {
        // 300,000 zero bytes, so the streaming commands carry a body far larger than the text
        // file.
        Path big = Files.write(dir.resolve("big.bin"), new byte[300_000]);
        ok("encrypt-file-stream", "--kid", "demo-ml-kem-768", "--input-file", big.toString(), "--output-file", f("s.jwet"));
        ok("reencrypt-file-stream", "--new-kid", "demo-ml-kem-1024", "--input-file", f("s.jwet"), "--output-file", f("t.jwet"));
        assertTrue(ok("decrypt-file-stream", "--input-file", f("t.jwet"), "--output-file", f("t.bin"))
                .contains("Key requested: demo-ml-kem-1024"));
        // A byte-for-byte comparison, because the binary content cannot be compared as a string.
        assertArrayEquals(Files.readAllBytes(big), Files.readAllBytes(Path.of(f("t.bin"))));

        assertTrue(ok("sign-file-stream", "--kid", "demo-ml-dsa-65", "--input-file", big.toString(),
                "--output-signature-file", f("s.jwst")).contains("Serialization: JWS-JSON"));
        // The same input file is passed alongside the old signature, and the verify step below
        // also reads it with t.jwst.
        ok("resign-file-stream", "--new-kid", "demo-ml-dsa-87", "--old-signature-file", f("s.jwst"),
                "--input-file", big.toString(), "--new-signature-file", f("t.jwst"));
        assertTrue(ok("verify-signature-stream", "--input-file", big.toString(), "--input-signature-file", f("t.jwst"))
                .contains("Signer 1: demo-ml-dsa-87"));

        ok("sign-encrypt-file-stream", "--sign-kid", "demo-ml-dsa-65", "--encrypt-kid", "demo-ml-kem-768",
                "--input-file", big.toString(), "--output-file", f("se.jwet"));
        String dv = ok("decrypt-verify-file-stream", "--input-file", f("se.jwet"), "--output-file", f("se.bin"));
        // Besides the VALID line, the output must not print the text null anywhere, which catches
        // a verdict field that was never filled.
        assertTrue(dv.contains("Signature: VALID") && !dv.contains("null"), dv);
        assertArrayEquals(Files.readAllBytes(big), Files.readAllBytes(Path.of(f("se.bin"))));
    }

    @Test
    void callerSuppliedPublicKeys() throws Exception {
        // Registers BouncyCastle so that getInstance with provider "BC" resolves the ML-KEM and
        // ML-DSA algorithms for these locally generated key pairs.
        Security.addProvider(new BouncyCastleProvider());
        KeyPair kem = KeyPairGenerator.getInstance("ML-KEM-768", "BC").generateKeyPair();
        KeyPair dsa = KeyPairGenerator.getInstance("ML-DSA-65", "BC").generateKeyPair();
        Signature s = Signature.getInstance("ML-DSA-65", "BC");
        s.initSign(dsa.getPrivate());
        s.update(Files.readAllBytes(data));
        // A raw ML-DSA-65 signature over data.txt; the server only sees the public key, given
        // through a JSON file.
        Files.write(dir.resolve("data.sig"), s.sign());
        assertTrue(ok("encrypt-file-publickey-stream", "--kty", "ML-KEM", "--alg", "ML-KEM-768",
                "--public-key", publicKeyJson("kem.json", kem), "--input-file", data.toString(), "--output-file", f("pk.jwet"))
                .contains("Algorithm used: ML-KEM-768"));
        String dsaJson = publicKeyJson("dsa.json", dsa);
        assertTrue(ok("verify-signature-publickey-stream", "--kty", "ML-DSA", "--alg", "ML-DSA-65", "--public-key", dsaJson,
                "--input-signature-file", f("data.sig"), "--input-file", data.toString()).contains("Signature: VALID"));
        // Different content under the same signature: the command still exits 0 (ok asserts it)
        // but must report INVALID.
        Path other = Files.writeString(dir.resolve("other.txt"), "tampered");
        assertTrue(ok("verify-signature-publickey-stream", "--kty", "ML-DSA", "--alg", "ML-DSA-65", "--public-key", dsaJson,
                "--input-signature-file", f("data.sig"), "--input-file", other.toString()).contains("Signature: INVALID"));
    }

    @Test
    void pkcs7AnalysisAndConversion() throws Exception {
        // A fresh CMS SignedData that embeds data.txt, signed by a self-signed EC certificate.
        Path p7 = Files.write(dir.resolve("signed.p7s"), StandIn.signedData(Files.readAllBytes(data)));
        assertTrue(ok("analyze-pkcs7", "--input-file", p7.toString()).contains("Structure:     SIGNED_DATA"));
        assertTrue(ok("analyze-pkcs7-stream", "--input-file", p7.toString()).contains("Signers:       1"));
        assertTrue(ok("convert-pkcs7", "--input-file", p7.toString(), "--output-file", f("c.jws"),
                "--decryption-kid", "demo-ml-dsa-65", "--target-format", "jws").contains("Structure:     JWS"));
        ok("convert-pkcs7-stream", "--input-file", p7.toString(), "--output-file", f("d.jws"), "--decryption-kid", "demo-ml-dsa-65");
        assertTrue(ok("verify-signature", "--jws-file", f("d.jws")).contains("Signature: VALID"));
    }

    @Test
    void serverRefusalsGetTheCliMessageAndExitThree() throws Exception {
        // An unknown kid makes the server refuse, and the CLI maps that to exit code 3 with the
        // command name in the error.
        CliRulesTest.Run unknown = CliRulesTest.run("get-key-metadata", "--kid", "no-such-kid", "--config-path", cfg);
        assertEquals(3, unknown.code());
        assertTrue(unknown.err().contains("Error in get-key-metadata") && unknown.err().contains("no-such-kid"), unknown.err());

        String wrong = dir.resolve("wrong/config.properties").toString();
        // init exits 0 even with the wrong secret; the refusal only shows up as a 401 on the first
        // server call.
        assertEquals(0, init(wrong, "not-the-secret").code());
        CliRulesTest.Run refused = CliRulesTest.run("list-keys", "--config-path", wrong);
        assertEquals(3, refused.code());
        assertTrue(refused.err().contains("401"), refused.err());

        // 4000 bytes, over the 1000-byte plaintext limit of the private server started below.
        Path big = Files.write(dir.resolve("toolarge.bin"), new byte[4000]);
        // A private server with a 1000-byte plaintext limit that also refuses
        // convert-pkcs7-to-jose; try-with-resources stops its process at the end.
        try (StandIn small = StandIn.start("--max-plaintext", "1000", "--deny", "convert-pkcs7-to-jose")) {
            String smallCfg = dir.resolve("small/config.properties").toString();
            StandIn shared = server;
            // init builds its command line from the static server field, so it is pointed at the
            // private server only while init runs.
            server = small;
            try {
                assertEquals(0, init(smallCfg, small.clientSecret).code());
            } finally {
                // Restored in finally so the other tests still reach the shared server even if
                // init fails.
                server = shared;
            }
            CliRulesTest.Run tooLarge = CliRulesTest.run("encrypt-file", "--kid", "demo-ml-kem-768", "--force-compact",
                    "--input-file", big.toString(), "--output-file", f("toolarge.jwe"), "--config-path", smallCfg);
            assertEquals(3, tooLarge.code());
            assertTrue(tooLarge.err().contains("Error in encrypt-file") && tooLarge.err().contains("limit"), tooLarge.err());

            Path p7 = Files.write(dir.resolve("denied.p7s"), StandIn.signedData(Files.readAllBytes(data)));
            CliRulesTest.Run denied = CliRulesTest.run("convert-pkcs7", "--input-file", p7.toString(), "--output-file",
                    f("denied.jws"), "--config-path", smallCfg);
            assertEquals(3, denied.code());
            // Expects a 403 whose message names the Capability Grant, kept apart from the 401 of a
            // bad secret.
            assertTrue(denied.err().contains("403") && denied.err().contains("Capability Grant"), denied.err());
        }
    }

    /**
     * Writes the Base64 of the key's standard JCA encoding as the publicKey field and returns the
     * path for --public-key.
     */
    private static String publicKeyJson(String name, KeyPair pair) throws Exception {
        return Files.writeString(dir.resolve(name), "{\"publicKey\":\""
                + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + "\"}").toString();
    }
}
