/*
 * Verifies one JWS file. business calls verifySignature on the file, prints the report through
 * printVerification, then prints the file's serialization and the input path. An INVALID verdict
 * is printed like any other result, and business returns normally for it. printVerification is
 * public and static and needs only the result.
 */
package co.alvovio.ankasecure.core.cli.crypto;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.JwsOutputInspector;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Verifies one JWS file (Compact or JWS-JSON). The verdict is printed; as in earlier versions, an
 * INVALID verdict is a result, not an error, so the exit code stays 0.
 */
@Command(
        name = "verify-signature",
        mixinStandardHelpOptions = true,
        description = {
                "Verify a JWS (Compact or JWS-JSON) and display the verdict and signer metadata.",
                "The signing keys are read from the JWS."
        }
)
public final class VerifySignatureCmd extends BaseCmd {

    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    // Both option names fill this one field, so either may be given.
    @Option(names = {"--input-signature-file", "--jws-file"}, required = true, paramLabel = "< file>",
            description = "File containing the JWS to verify")
    private Path jwsFile;

    @Override
    public String commandName() {
        return "verify-signature";
    }

    @Override
    public void business() throws Exception {
        // The SDK comes straight from ctx(). No file is written here, so there is no preflight
        // check and no force flag.
        VerifySignatureResult r = ctx().sdk.verifySignature(jwsFile);
        printVerification(r);
        System.out.println("Serialization: " + JwsOutputInspector.describeFile(jwsFile));
        // The output path is null because this command writes no file.
        CliIo.printFileIO(jwsFile, null);
    }

    /** Verdict, key metadata, per-signer lines and timestamp evidence of a verification. */
    public static void printVerification(VerifySignatureResult r) {
        System.out.println(MSG.getString("verifySignatureIsValidQuestion") + ": "
                + MSG.getString(r.isValid() ? "cliVerdictValid" : "cliVerdictInvalid"));
        // Key metadata is printed right after the verdict, before the per-signer lines.
        CliIo.printMeta(r.getKeyRequested(), r.getMaterialVersion(), r.getAlgorithmUsed(), r.getWarnings());
        CliIo.printSigners("sectionSigners", r.getSignatureResults());
        // A null timestamp summary means nothing to print, so the line is skipped.
        String qt = JwsOutputInspector.qualifiedTimestampSummary(r.getQualifiedTimestamp());
        if (qt != null) {
            System.out.println(qt);
        }
    }
}
