/*
 * Runs encrypt-then-decrypt and sign-then-verify entirely in memory on one byte array, with no
 * files. The HQC-128 kid encrypts the bytes into a compact JWE token, and decrypt turns that token
 * back into bytes. The SLH-DSA-SHA2-128S kid signs the same bytes into a compact JWS token, which
 * is then verified. main skips the working-directory step the file scenarios use. It loads
 * properties, authenticates, resolves keys and passes any exception to ExampleUtil.fatal.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * ExampleScenario14 – In-memory compact JWE and JWS round-trip using
 * pre-provisioned HQC-128 and SLH-DSA-SHA2-128S keys.
 */
public final class ExampleScenario14 {

    private ExampleScenario14() { }

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 14 START =====");
        System.out.println("""
                           Purpose :
                             * 100 % in-memory encrypt \u279c decrypt and sign \u279c verify.
                             * Operates on pre-provisioned playground keys.
                           Steps   :
                             1) Resolve pre-provisioned HQC-128 key (encrypt/decrypt).
                             2) Resolve pre-provisioned SLH-DSA-SHA2-128S key (sign/verify).
                             3) Encrypt plaintext -> Compact JWE.
                             4) Decrypt Compact JWE.
                             5) Sign plaintext -> Compact JWS.
                             6) Verify Compact JWS signature.
                           --------------------------------------------------------------""");
        // No file is written here, so the working directory is never prepared.
        try {
            var props = ExampleUtil.loadProperties();
            var sdk   = ExampleUtil.authenticate(props);
            runScenario(sdk, ExamplePlaygroundKeys.from(props, sdk));
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 14 failed", ex);
        }
        System.out.println("===== SCENARIO 14 END =====");
    }

    /**
     * Only SDK exceptions can arise because no file I/O is done, so the throws clause is narrower
     * than in the file-based scenarios.
     */
    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys)
            throws AnkaSecureSdkException {

        // The printed length counts UTF-8 bytes, not characters. "Hello PQC world " is 16 bytes,
        // the en dash 3, and " Scenario 14" 12, so 31 bytes for 29 characters.
        byte[] clear = "Hello PQC world \u2013 Scenario 14"
                .getBytes(StandardCharsets.UTF_8);
        System.out.println("[0] Plaintext prepared      (" + clear.length + " bytes)");

        // Both kids are resolved before any SDK operation, so a missing algorithm in the key set
        // stops the run before anything is encrypted.
        String encryptionKid = keys.kidForAlgorithm("HQC-128");
        System.out.println("[1] Using pre-provisioned key -> kid = " + encryptionKid);

        String signKid = keys.kidForAlgorithm("SLH-DSA-SHA2-128S");
        System.out.println("[2] Using pre-provisioned key -> kid = " + signKid);

        /* ---------- encrypt & decrypt ---------- */
        EncryptResult encRes = sdk.encrypt(encryptionKid, clear);
        // The token is a String, and its printed length is in characters of the compact
        // serialization.
        String jwe = encRes.getJweToken();
        System.out.println("[3] JWE created             (length = " + jwe.length() + ")");
        ExampleUtil.printEncryptMeta(encRes);

        // Decrypt is given only the token, with no kid.
        DecryptResult decRes = sdk.decrypt(jwe);
        byte[] recovered = decRes.getDecryptedData();
        System.out.println("[4] Decrypted text          : "
                + new String(recovered, StandardCharsets.UTF_8));
        ExampleUtil.printDecryptMeta(decRes);

        /* ---------- sign & verify ---------- */
        SignResult signRes = sdk.sign(signKid, clear);
        // The signature covers the same clear bytes that were encrypted above, not the decrypted
        // copy.
        String jws = signRes.getJwsToken();
        System.out.println("[5] JWS created             (length = " + jws.length() + ")");
        ExampleUtil.printSignMeta(signRes);

        // Only the JWS string is passed, so verification relies on what the token itself carries.
        VerifySignatureResult verifyRes = sdk.verifySignature(jws);
        System.out.println("[6] Signature valid?        -> " + verifyRes.isValid());
        ExampleUtil.printVerifyMeta(verifyRes);

        /* ---------- integrity check ---------- */
        boolean equal = Objects.equals(
                new String(clear, StandardCharsets.UTF_8),
                new String(recovered, StandardCharsets.UTF_8));
        // SUCCESS depends only on the decrypted text matching the original; the verify result
        // above is printed but does not affect this line.
        System.out.println(equal
                ? "SUCCESS - round-trip data matches."
                : "FAILURE - data mismatch!");
    }
}
