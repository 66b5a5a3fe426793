/*
 * Re-signs a JWS with a new key. business checks the new output path, calls resignFileCompact with
 * or without an explicit serialization, then prints old and new key metadata and the signers of
 * the input. It then prints the signer change read from the old token, the serialization found in
 * the written file, and both paths. When --source-kid is omitted, the server's reported old key is
 * used to name the replaced signer.
 */
package co.alvovio.ankasecure.core.cli.crypto;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.core.cli.util.JwsOutputInspector;
import co.alvovio.ankasecure.core.cli.util.SerializationOptionConverter;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.ResignResult;

import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Verifies an existing JWS and replaces one of its signatures with one made by --new-kid. For
 * detached streaming signatures use resign-file-stream.
 */
@Command(
        name = "resign-file",
        mixinStandardHelpOptions = true,
        description = {
                "Verify an existing JWS and re-sign its payload with newKid.",
                "Suggested output: .jws"
        }
)
public final class ResignFileCmd extends BaseCmd {

    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @Option(names = "--new-kid", required = true, description = "Private-key identifier that will generate the new signature")
    private String newKid;

    @Option(names = "--source-kid", paramLabel = "<kid>", description = {
            "Signature this re-sign replaces. Required when the JWS is signed by several keys",
            "(every other signature is kept) or names none; optional for a JWS signed by one key." })
    private String sourceKid;

    @Option(names = "--old-jws-file", required = true, paramLabel = "< file>", description = "Existing JWS to be replaced")
    private Path oldJws;

    @Option(names = "--new-jws-file", required = true, paramLabel = "< file>", description = "Destination file that will receive the new JWS")
    private Path newJws;

    // SerializationOptionConverter parses this option. It stays null when omitted, and the null
    // selects the call overload that sends no serialization.
    @Option(names = "--serialization", paramLabel = "<compact|json>",
            converter = SerializationOptionConverter.class,
            description = {
                    "Optional JWS serialization of the new JWS: 'compact' or 'json' (case-insensitive).",
                    "When omitted, the server chooses the standards-correct form."
            })
    private JwsSerialization serialization;

    @Option(names = "--force", description = "Overwrite output file if it exists")
    private boolean force;

    @Override
    public String commandName() {
        return "resign-file";
    }

    @Override
    public void business() throws Exception {
        // Only the destination path is checked; oldJws is the input.
        FileOutputGuard.validateOutputPath(newJws, force, false);
        // One SDK instance, built with the force flag, serves both branches of the call below.
        final AuthenticatedSdk sdk = outputSdk(force);
        // Null serialization keeps the server's choice rather than sending a default.
        ResignResult r = serialization == null
                ? sdk.resignFileCompact(newKid, sourceKid, oldJws, newJws)
                : sdk.resignFileCompact(newKid, sourceKid, oldJws, newJws, serialization);
        System.out.println(MSG.getString("resignFileSuccess"));
        // The old-key section passes null warnings, so warnings appear once, under the new key.
        CliIo.printMeta("sectionOldKey", r.getOldKeyRequested(), r.getSourceMaterialVersion(),
                r.getOldKeyAlgorithmUsed(), null);
        CliIo.printMeta("sectionNewKey", r.getNewKeyRequested(), r.getTargetMaterialVersion(),
                r.getNewKeyAlgorithmUsed(), r.getWarnings());
        // These are the signers reported for the input JWS, printed before the replacement
        // summary.
        CliIo.printSigners("sectionInputSigners", r.getSignatureResults());
        // The signer change is read from the old token file. Example: with no --source-kid and old
        // key A reported, A is shown as replaced by newKid.
        CliIo.printResignedSignersFromToken(oldJws, sourceKid != null ? sourceKid : r.getOldKeyRequested(), newKid);
        // describeFile reads the file just written, so the line shows the form actually produced,
        // including the server's choice when --serialization was omitted.
        System.out.println("Serialization: " + JwsOutputInspector.describeFile(newJws));
        CliIo.printFileIO(oldJws, newJws);
    }
}
