/*
 * Streams a data file and its existing binary signature through the SDK's resignFileStream, which
 * writes a replacement signature made with the --new-kid key to a separate file. business() checks
 * the destination path first, then calls the SDK, then prints a success line, key metadata for
 * both the replaced and the new signature, the signer change read from the old signature, and the
 * input and output paths.
 */
package co.alvovio.ankasecure.core.cli.streaming;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.ResignResult;

import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine;

@CommandLine.Command(
        name = "resign-file-stream",
        mixinStandardHelpOptions = true,
        description = "Verify an existing signature then re-sign the payload with newKid (streaming)"
)
public final class ResignFileStreamCmd extends BaseCmd {
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @CommandLine.Option(names = "--new-kid", required = true, description = "Private-key identifier used to generate the replacement signature")
    private String newKid;

    @CommandLine.Option(names = "--source-kid", paramLabel = "<kid>", description = {
            "Signature this re-sign replaces. Required when the JWS is signed by several keys",
            "(every other signature is kept) or names none; optional for a JWS signed by one key." })
    private String sourceKid;

    @CommandLine.Option(names = "--old-signature-file", paramLabel = "< file>", required = true, description = "Existing signature (binary)")
    private Path oldSig;

    @CommandLine.Option(names = "--input-file", paramLabel = "< file>", required = true, description = "Data file that was signed")
    private Path in;

    @CommandLine.Option(names = "--new-signature-file", paramLabel = "< file>", required = true, description = "Destination file for the new signature (binary)")
    private Path newSig;

    @CommandLine.Option(names = "--force", description = "Overwrite output file if it exists")
    private boolean force;

    @Override public String commandName() { return "resign-file-stream"; }

    @Override
    public void business() throws AnkaSecureSdkException, FileOutputGuard.FileOverwriteException {
        // Runs before the SDK call, so an existing destination without --force stops the command
        // before any signing work is started.
        FileOutputGuard.validateOutputPath(newSig, force, false);
        // sourceKid stays null when --source-kid is omitted; the SDK gets that null and decides
        // which signature is replaced.
        ResignResult r = outputSdk(force).resignFileStream(oldSig, newKid, sourceKid, in, newSig);
        System.out.println(MSG.getString("resignFileStreamSuccess"));
        // The old-key block passes null for warnings; only the new-key block below prints the
        // warnings the result carries.
        CliIo.printMeta("sectionOldKey", r.getOldKeyRequested(), r.getSourceMaterialVersion(),
                r.getOldKeyAlgorithmUsed(), null);
        CliIo.printMeta("sectionNewKey", r.getNewKeyRequested(), r.getTargetMaterialVersion(),
                r.getNewKeyAlgorithmUsed(), r.getWarnings());
        // Without --source-kid, the old key named in the result is used as the signer being
        // replaced, so the printed signer list still names the replaced key.
        CliIo.printResignedSignersFromToken(oldSig, sourceKid != null ? sourceKid : r.getOldKeyRequested(), newKid);
        CliIo.printFileIO(in, newSig);
    }
}
