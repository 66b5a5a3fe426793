/*
 * Decrypts a nested token and verifies its inner signature in one SDK call. business checks the
 * output path, calls decryptThenVerifyFileCompact with the optional recipient, then prints the
 * report through printResult and the two paths. printResult is public and static and reads only
 * the result and the message bundle, so any caller holding a DecryptVerifyResult can print the
 * same report.
 */
package co.alvovio.ankasecure.core.cli.crypto;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.core.cli.util.JwsOutputInspector;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;

import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Decrypts a nested JWE(JWS) and verifies the inner signature. Like sign-encrypt-file, this is
 * the non-streaming form only; decrypt-verify-file-stream handles streaming artifacts.
 */
@Command(
        name = "decrypt-verify-file",
        mixinStandardHelpOptions = true,
        description = {
                "Decrypt a nested JWE(JWS) and verify the inner signature; the payload is written to the output.",
                "Note: Streaming mode not available for this operation (use decrypt-verify-file-stream)."
        }
)
public final class DecryptVerifyFileCmd extends BaseCmd {

    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    // This is the nested token to read; only the payload, not the token, is written to
    // --output-file.
    @Option(names = "--input-file", required = true, paramLabel = "< file>", description = "Nested JWE(JWS) token file")
    private Path in;

    @Option(names = "--output-file", required = true, paramLabel = "< file>", description = "Destination file for the verified payload")
    private Path out;

    @Option(names = "--recipient-kid", paramLabel = "<kid>",
            description = "Recipient to decrypt with, for a JWE addressed to several keys")
    private String recipientKid;

    @Option(names = "--force", description = "Overwrite output file if it exists")
    private boolean force;

    @Override
    public String commandName() {
        return "decrypt-verify-file";
    }

    @Override
    public void business() throws Exception {
        FileOutputGuard.validateOutputPath(out, force, false);
        // Only the compact call is made here. force reaches outputSdk as well as the preflight
        // check above.
        DecryptVerifyResult r = outputSdk(force).decryptThenVerifyFileCompact(recipientKid, in, out);
        printResult(r);
        CliIo.printFileIO(in, out);
    }

    /** Decryption metadata, the verdict, verification metadata when reported, signers and timestamp evidence. */
    public static void printResult(DecryptVerifyResult r) {
        System.out.println(MSG.getString("decryptVerifySuccess"));
        // The decryption section comes first and carries its own warnings, kept apart from the
        // verification warnings printed further down.
        CliIo.printMeta("sectionDecrypt", r.getDecryptKeyRequested(), r.getDecryptMaterialVersion(),
                r.getDecryptAlgorithmUsed(), r.getDecryptWarnings());
        // An invalid signature is printed as a verdict. Nothing in this method throws for it, so
        // business finishes normally either way.
        System.out.println(MSG.getString("verifySignatureIsValidQuestion") + ": "
                + MSG.getString(r.isSignatureValid() ? "cliVerdictValid" : "cliVerdictInvalid"));
        // The streaming form reports no verifying key (its header names the decryption key only).
        if (r.getSigningKey() != null) {
            CliIo.printMeta("sectionVerify", r.getSigningKey(), r.getVerifyMaterialVersion(),
                    r.getSignAlgorithmUsed(), r.getVerifyWarnings());
        }
        // Signers are printed whether or not a signing key was reported above.
        CliIo.printSigners("sectionSigners", r.getSignatureResults());
        // A null summary means there is nothing to print, so the line is skipped.
        String qt = JwsOutputInspector.qualifiedTimestampSummary(r.getQualifiedTimestamp());
        if (qt != null) {
            System.out.println(qt);
        }
    }
}
