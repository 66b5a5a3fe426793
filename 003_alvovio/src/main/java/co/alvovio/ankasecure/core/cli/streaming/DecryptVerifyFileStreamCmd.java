/*
 * Command-line command that stream-decrypts a nested JWE(JWS) artifact into the output file and
 * verifies the inner signature in the same SDK call, then prints the verification result and the
 * file paths. The output path is checked first, before the SDK call.
 */
package co.alvovio.ankasecure.core.cli.streaming;

import co.alvovio.ankasecure.core.cli.base.BaseStreamFileCmd;
import co.alvovio.ankasecure.core.cli.crypto.DecryptVerifyFileCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;

import picocli.CommandLine;

@CommandLine.Command(
        name = "decrypt-verify-file-stream",
        mixinStandardHelpOptions = true,
        description = "Decrypt a streaming nested JWE(JWS) artifact and verify the inner signature (streaming)"
)
public final class DecryptVerifyFileStreamCmd extends BaseStreamFileCmd {

    /**
     * Optional; null when absent and handed to the SDK unchanged.
     */
    @CommandLine.Option(names = "--recipient-kid", paramLabel = "<kid>",
            description = "Recipient to decrypt with, for a JWE addressed to several keys")
    private String recipientKid;

    @Override public String commandName() { return "decrypt-verify-file-stream"; }

    @Override
    public void business() throws AnkaSecureSdkException, FileOutputGuard.FileOverwriteException {
        validateOutputPath();
        DecryptVerifyResult r = outputSdk(force).decryptThenVerifyFileStream(recipientKid, in, out);
        // Uses the printer of the non-streaming DecryptVerifyFileCmd, so both commands report the
        // result in the same way.
        DecryptVerifyFileCmd.printResult(r);
        CliIo.printFileIO(in, out);
    }
}
