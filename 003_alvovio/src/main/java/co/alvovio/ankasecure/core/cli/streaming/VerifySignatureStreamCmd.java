/*
 * Command-line command that stream-verifies a detached signature file over a large data file and
 * prints the verdict and the input path. No key option exists; the SDK call gets only the two
 * paths.
 */
package co.alvovio.ankasecure.core.cli.streaming;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.crypto.VerifySignatureCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;

import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine;

/** Verifies a detached signature over a large file by streaming; the verdict does not change the exit code. */
@CommandLine.Command(
        name = "verify-signature-stream",
        mixinStandardHelpOptions = true,
        description = "Stream-verify a detached JWS signature over a large file; the kid is read from the signature"
)
public final class VerifySignatureStreamCmd extends BaseCmd {
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @CommandLine.Option(names = "--input-file", paramLabel = "< file>", required = true,
            description = "Data file whose signature will be verified")
    private Path in;

    @CommandLine.Option(names = "--input-signature-file", paramLabel = "< file>", required = true,
            description = "Detached signature file")
    private Path sig;

    @Override public String commandName() { return "verify-signature-stream"; }

    @Override
    public void business() throws AnkaSecureSdkException {
        // Nothing is written, so there is no output-path check and the plain context SDK is used.
        var r = ctx().sdk.verifySignatureStream(in, sig);
        System.out.println(MSG.getString("verifySignatureStreamSuccess"));
        VerifySignatureCmd.printVerification(r);
        // null stands for the absent output file.
        CliIo.printFileIO(in, null);
    }
}
