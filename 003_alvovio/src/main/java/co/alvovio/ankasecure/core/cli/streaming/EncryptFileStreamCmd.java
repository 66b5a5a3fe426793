/*
 * Command-line command that stream-encrypts the input file into the output file with the public
 * key stored under --kid, then prints a success text, the key and algorithm metadata and the
 * paths. The output path is checked before the SDK call.
 */
package co.alvovio.ankasecure.core.cli.streaming;

import co.alvovio.ankasecure.core.cli.base.BaseStreamFileCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.EncryptResult;

import java.util.ResourceBundle;

import picocli.CommandLine;

@CommandLine.Command(
        name = "encrypt-file-stream",
        mixinStandardHelpOptions = true,
        description = "Stream-encrypt a large file with the public key of the given kid (suggested output: .jwet)"
)
public final class EncryptFileStreamCmd extends BaseStreamFileCmd {
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    /**
     * Required; picocli rejects the command before business() runs when it is missing.
     */
    @CommandLine.Option(names = "--kid", required = true, description = "Public-key identifier used for encryption")
    private String kid;

    @Override public String commandName() { return "encrypt-file-stream"; }

    @Override
    public void business() throws AnkaSecureSdkException, FileOutputGuard.FileOverwriteException {
        validateOutputPath();
        // The result reports the key requested and the material version actually used, both
        // printed below.
        EncryptResult r = outputSdk(force).encryptFileStream(kid, in, out);
        System.out.println(MSG.getString("encryptFileStreamSuccess"));
        CliIo.printMeta(r.getKeyRequested(), r.getMaterialVersion(), r.getAlgorithmUsed(), r.getWarnings());
        CliIo.printFileIO(in, out);
    }
}
