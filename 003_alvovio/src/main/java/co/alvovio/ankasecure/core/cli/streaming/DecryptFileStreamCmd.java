/*
 * Command-line command that stream-decrypts the input file into the output file through the SDK,
 * then prints a success text, the key and algorithm metadata of the result and the input and
 * output paths. The output path is checked before the SDK call, so a refused destination stops the
 * command before any decryption starts.
 */
package co.alvovio.ankasecure.core.cli.streaming;

import co.alvovio.ankasecure.core.cli.base.BaseStreamFileCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;

import java.util.ResourceBundle;

import picocli.CommandLine;

@CommandLine.Command(
        name = "decrypt-file-stream",
        mixinStandardHelpOptions = true,
        description = "Stream-decrypt a large file; the private key is resolved from the JWE header"
)
public final class DecryptFileStreamCmd extends BaseStreamFileCmd {
    /**
     * Success text comes from the "messages" bundle under the key decryptFileStreamSuccess.
     */
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    /**
     * Optional; when the option is absent the field stays null and is passed to the SDK as null.
     */
    @CommandLine.Option(names = "--recipient-kid", paramLabel = "<kid>",
            description = "Recipient to decrypt with, for a JWE addressed to several keys")
    private String recipientKid;

    @Override public String commandName() { return "decrypt-file-stream"; }

    @Override
    public void business() throws AnkaSecureSdkException, FileOutputGuard.FileOverwriteException {
        validateOutputPath();
        // Output goes to the SDK from outputSdk(force), so the --force choice reaches the write
        // step as well as the preflight check.
        DecryptResultMetadata r = outputSdk(force).decryptFileStream(recipientKid, in, out);
        System.out.println(MSG.getString("decryptFileStreamSuccess"));
        CliIo.printMeta(r.getKeyRequested(), r.getMaterialVersion(), r.getAlgorithmUsed(), r.getWarnings());
        CliIo.printFileIO(in, out);
    }
}
