/*
 * Demonstrates key rotation. It generates an RSA-2048 encrypt/decrypt key and asks the SDK to
 * create an ML-KEM-768 successor for it. It then encrypts a short UTF-8 string while still naming
 * the original RSA kid, and prints the requested key, the key actually used and the algorithm from
 * the result. Showing requested and used keys side by side reveals whether the SDK switched to the
 * successor. main has the same shape as the other scenarios: create the temp directory,
 * authenticate, run, and send any exception to ExampleUtil.fatal.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.GenerateKeySpec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;

public final class ExampleScenario23 {

    /**
     * A timestamp suffix keeps the kid unique across runs; the "rsa" prefix keeps it distinct from
     * the successor kid built later.
     */
    private static final String RSA_KID = "scenario23_rsa_" + System.currentTimeMillis();

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 23 START =====");
        System.out.println("""
                Purpose :
                  * Provision an RSA-2048 key and rotate it to ML-KEM-768.
                  * Encrypt with original KID and observe successor selection.
                Steps   :
                  1) Generate RSA-2048 key
                  2) Rotate to ML-KEM-768 successor
                  3) Encrypt plaintext
                --------------------------------------------------------------""");
        try {
            Files.createDirectories(ExampleUtil.TEMP_DIR);
            runScenario(ExampleUtil.authenticate(ExampleUtil.loadProperties()));
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 23 failed", ex);
        }
        System.out.println("===== SCENARIO 23 END =====");
    }

    private static void runScenario(AnkaSecureSdk sdk) {
        sdk.generateKey(new GenerateKeySpec()
                .setKid(RSA_KID)
                .setKty("RSA")
                .setAlg("RSA-2048")
                .setKeyOps(List.of("encrypt", "decrypt")));
        System.out.println("[1] RSA-2048 key generated   -> kid = " + RSA_KID);

        // The different prefix means this kid can never equal RSA_KID, even if both timestamps
        // fall in the same millisecond.
        String successorKid = "scenario23_mlkem_" + System.currentTimeMillis();
        ExportedKeySpec successor = sdk.createRotation(
                RSA_KID,
                new GenerateKeySpec()
                        .setKid(successorKid)
                        .setKty("ML-KEM")
                        .setAlg("ML-KEM-768")
                        .setKeyOps(List.of("encrypt", "decrypt")));
        // If createRotation returns null, this throws NullPointerException with the given message,
        // which main's catch passes to ExampleUtil.fatal.
        Objects.requireNonNull(successor, "Rotation must return successor metadata");
        System.out.println("[2] Successor created        -> kid = " + successor.getKid());

        byte[] plain = "Post-rotation encryption demo".getBytes(StandardCharsets.UTF_8);
        // The old RSA kid is used on purpose; the printed fields below show which key the SDK
        // actually applied.
        EncryptResult enc = sdk.encrypt(RSA_KID, plain);
        System.out.println("[3] Encryption metadata");
        System.out.println("    Key requested  : " + ExampleUtil.nullSafe(enc.getKeyRequested()));
        System.out.println("    Key used       : " + ExampleUtil.nullSafe(enc.getActualKeyUsed()));
        System.out.println("    Algorithm used : " + ExampleUtil.nullSafe(enc.getAlgorithmUsed()));
    }

    private ExampleScenario23() {
    }
}
