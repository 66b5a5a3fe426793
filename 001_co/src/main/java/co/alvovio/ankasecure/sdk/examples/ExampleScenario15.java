/*
 * Re-encrypts a compact JWE from one key to another without the caller decrypting it. runScenario
 * resolves the source and target kids by grant name, encrypts a short message under the source
 * kid, and asks the SDK to re-encrypt that token under the target kid. It then compares the
 * decoded protected headers of the two tokens. protectedHeader base64url-decodes the part of a
 * token before its first dot, and returns a fixed marker string on malformed input. main loads
 * properties and authenticates without preparing a working directory, because nothing is written
 * to disk.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

/**
 * ExampleScenario15 – RSA-3072 \u279c ML-KEM-768 re-encrypt of a compact JWE
 * in memory, using the granted <code>cli-reencrypt2-*</code> key pair.
 */
public final class ExampleScenario15 {

    private ExampleScenario15() { }

    public static void main(String[] args) {

        System.out.println("===== SCENARIO 15 START =====");
        System.out.println("""
                Purpose :
                  * Rotate a Compact JWE from RSA-3072 to ML-KEM-768.
                  * Uses the pre-provisioned granted cross-kid pair
                    (cli-reencrypt2-source / cli-reencrypt2-target)
                Steps   :
                  1) Resolve granted RSA-3072 source + ML-KEM-768 target kids.
                  2) Encrypt plaintext \u279c Compact JWE (RSA).
                  3) Re-encrypt JWE \u279c Compact JWE (ML-KEM).
                  4) Compare headers & print metadata.
                --------------------------------------------------------------""");

        try {
            var props = ExampleUtil.loadProperties();
            var sdk   = ExampleUtil.authenticate(props);
            runScenario(sdk, ExamplePlaygroundKeys.from(props, sdk));
        } catch (Exception ex) {
            ExampleUtil.fatal("Scenario 15 failed", ex);
        }
        System.out.println("===== SCENARIO 15 END =====");
    }

    private static void runScenario(AuthenticatedSdk sdk, ExamplePlaygroundKeys keys)
            throws AnkaSecureSdkException {

        // Both grant names must be present in the key set; the source kid encrypts and the target
        // kid receives the rotated token.
        String srcKid = keys.requireKid("cli-reencrypt2-source");
        String dstKid = keys.requireKid("cli-reencrypt2-target");
        System.out.println("[1] Source kid (RSA-3072)    -> " + srcKid);
        System.out.println("[1] Target kid (ML-KEM-768)  -> " + dstKid);

        String msg  = "Compact-token rotation demo";
        // Only the token string is kept from the encrypt result; its metadata is not printed.
        String jwe1 = sdk.encrypt(srcKid, msg.getBytes(StandardCharsets.UTF_8))
                .getJweToken();
        System.out.println("[2] Original JWE header    = "
                + protectedHeader(jwe1));

        // reencrypt is given the target kid and the existing token, and the plaintext is never
        // supplied again.
        ReencryptResult reenc = sdk.reencrypt(dstKid, jwe1);
        String jwe2 = reenc.getJweToken();
        System.out.println("[3] Rotated  JWE header    = "
                + protectedHeader(jwe2));
        ExampleUtil.printReencryptMeta(reenc);

        // Both headers pass through protectedHeader, so if both tokens were malformed, both would
        // give "(invalid)" and compare equal, reporting FAILURE.
        boolean changed = !Objects.equals(
                protectedHeader(jwe1),
                protectedHeader(jwe2));
        System.out.println(changed
                ? "[\u2714] SUCCESS \u2013 header changed as expected."
                : "[\u2718] FAILURE \u2013 header did not change!");
    }

    /* Extract protected header JSON (Base64URL at the token head). */
    private static String protectedHeader(String jwe) {
        // In a compact token the base64url protected header comes before the first dot, so the
        // text up to that dot is the header.
        int dot = jwe.indexOf('.');
        // indexOf gives -1 when there is no dot and 0 when the header part is empty; either case
        // returns the marker without decoding.
        if (dot <= 0) return "(invalid)";
        try {
            // The URL-safe decoder does not require '=' padding, so unpadded segments decode.
            // Characters outside the base64url alphabet raise IllegalArgumentException.
            byte[] headBytes = Base64.getUrlDecoder().decode(jwe.substring(0, dot));
            return new String(headBytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A bad header becomes a marker string instead of an exception, so the comparison and
            // printing still run.
            return "(decode error)";
        }
    }
}
