/*
 * Command-line command that stream-re-encrypts a ciphertext so that --new-kid protects it, writing
 * the new ciphertext to the output file. The output path is checked first, then the SDK call
 * receives the new kid, the optional source kid and both paths. Reporting goes through the
 * non-streaming ReencryptFileCmd printer, followed by the file paths.
 */
package co.alvovio.ankasecure.core.cli.streaming;

import co.alvovio.ankasecure.core.cli.base.BaseStreamFileCmd;
import co.alvovio.ankasecure.core.cli.crypto.ReencryptFileCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;

import java.util.ResourceBundle;

import picocli.CommandLine;

@CommandLine.Command(
        name = "reencrypt-file-stream",
        mixinStandardHelpOptions = true,
        description = "Stream-re-encrypt a ciphertext so that it becomes protected by newKid (no plaintext exposure)"
)
public final class ReencryptFileStreamCmd extends BaseStreamFileCmd {
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @CommandLine.Option(names = "--new-kid", required = true,
            description = "Public-key identifier that will protect the ciphertext after re-encryption")
    private String newKid;

    /**
     * Null when absent; it is passed unchanged to both the SDK and the result printer.
     */
    @CommandLine.Option(names = "--source-kid", paramLabel = "<kid>", description = {
            "Recipient this re-encryption replaces. Required when the JWE has several recipients",
            "or names none (legacy ciphertext); optional for a single-recipient JWE." })
    private String sourceKid;

    @Override public String commandName() { return "reencrypt-file-stream"; }

    @Override
    public void business() throws AnkaSecureSdkException, FileOutputGuard.FileOverwriteException {
        validateOutputPath();
        // Argument order is new kid first, then source kid.
        ReencryptResult r = outputSdk(force).reencryptFileStream(newKid, sourceKid, in, out);
        System.out.println(MSG.getString("reencryptFileStreamSuccess"));
        // Receives both kids as given on the command line, so a null sourceKid reaches the printer
        // too.
        ReencryptFileCmd.printResult(r, in, sourceKid, newKid);
        CliIo.printFileIO(in, out);
    }
}
