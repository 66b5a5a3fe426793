/*
 * Signs a file with the --sign-kid key and then encrypts the signed result for the --encrypt-kid
 * key, streaming into one nested JWE(JWS) file through the SDK's signThenEncryptFileStream. The
 * input path, output path and force flag are not declared here and come from BaseStreamFileCmd.
 * business() validates the output path, runs the SDK call, then prints signing and encryption
 * metadata and the file paths.
 */
package co.alvovio.ankasecure.core.cli.streaming;

import co.alvovio.ankasecure.core.cli.base.BaseStreamFileCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;

import java.util.ResourceBundle;

import picocli.CommandLine;

@CommandLine.Command(
        name = "sign-encrypt-file-stream",
        mixinStandardHelpOptions = true,
        description = "Sign then encrypt large files (streaming) into a nested JWE(JWS) artifact"
)
public final class SignEncryptFileStreamCmd extends BaseStreamFileCmd {
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @CommandLine.Option(names = "--sign-kid", required = true, description = "Private key identifier for signing (inner JWS)")
    private String signKid;

    @CommandLine.Option(names = "--encrypt-kid", required = true, description = "Public key identifier for encryption (outer JWE)")
    private String encryptKid;

    @Override public String commandName() { return "sign-encrypt-file-stream"; }

    @Override
    public void business() throws AnkaSecureSdkException, FileOutputGuard.FileOverwriteException {
        // Checked first so an existing output file without --force fails before the SDK opens any
        // stream.
        validateOutputPath();
        SignEncryptResult result = outputSdk(force).signThenEncryptFileStream(signKid, encryptKid, in, out);
        System.out.println(MSG.getString("signEncryptSuccess"));
        // Signing and encryption each report their own material version, algorithm and warnings,
        // so they are printed as two separate sections.
        CliIo.printMeta("sectionSign", result.getSignKeyRequested(), result.getSignMaterialVersion(),
                result.getSignAlgorithmUsed(), result.getSignWarnings());
        CliIo.printMeta("sectionEncrypt", result.getEncryptKeyRequested(), result.getEncryptMaterialVersion(),
                result.getEncryptAlgorithmUsed(), result.getEncryptWarnings());
        CliIo.printFileIO(in, out);
    }
}
