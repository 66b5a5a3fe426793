/*
 * Command-line command that stream-signs a data file with a private kid and writes a detached JWS
 * to a separate signature file. It extends BaseCmd rather than BaseStreamFileCmd, so it declares
 * its own input, signature and --force options and checks the signature path itself. After signing
 * it prints the metadata, the serialization found in the written file and the paths.
 */
package co.alvovio.ankasecure.core.cli.streaming;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.core.cli.util.JwsOutputInspector;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.SignResult;

import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine;

/** Signs a large file by streaming; the data stays separate from the written (detached) JWS. */
@CommandLine.Command(
        name = "sign-file-stream",
        mixinStandardHelpOptions = true,
        description = "Stream-sign a large file with the given private kid into a detached JWS-JSON (suggested output: .jwst)"
)
public final class SignFileStreamCmd extends BaseCmd {
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @CommandLine.Option(names = "--kid", required = true, description = "Private-key identifier used for signing")
    private String kid;

    @CommandLine.Option(names = "--input-file", paramLabel = "< file>", required = true, description = "Data file to sign")
    private Path in;

    @CommandLine.Option(names = "--output-signature-file", paramLabel = "< file>", required = true,
            description = "Destination file for the detached signature")
    private Path sig;

    /**
     * Used twice: for the preflight check of the signature path and for outputSdk.
     */
    @CommandLine.Option(names = "--force", description = "Overwrite output file if it exists")
    private boolean force;

    @Override public String commandName() { return "sign-file-stream"; }

    @Override
    public void business() throws AnkaSecureSdkException, FileOutputGuard.FileOverwriteException {
        // With createParents false, a missing parent directory is refused rather than created; an
        // existing file is refused unless --force; a directory is always refused. All of this
        // happens before the SDK call.
        FileOutputGuard.validateOutputPath(sig, force, false);
        SignResult r = outputSdk(force).signFileStream(kid, in, sig);
        System.out.println(MSG.getString("signFileStreamSuccess"));
        CliIo.printMeta(r.getKeyRequested(), r.getMaterialVersion(), r.getAlgorithmUsed(), r.getWarnings());
        // Reads the signature file just written, so it must come after signFileStream.
        System.out.println("Serialization: " + JwsOutputInspector.describeFile(sig));
        CliIo.printFileIO(in, sig);
    }
}
