/*
 * Decrypts one file from the command line. business first checks the output path, then hands the
 * optional recipient and both paths to the SDK's decryptFile. It then prints a success line, the
 * key metadata the call returns, and the input and output paths. picocli fills the fields before
 * business runs. recipientKid stays null when --recipient-kid is omitted and is passed on as null.
 */
package co.alvovio.ankasecure.core.cli.crypto;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;

import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Decrypts one JWE file. The SDK picks the path from the file's content: a streaming artifact is
 * decrypted by streaming, a Compact or General JSON JWE through the compact endpoint.
 */
@Command(
        name = "decrypt-file",
        mixinStandardHelpOptions = true,
        description = {
                "Decrypt a JWE (Compact or General JSON, or a streaming .jwet) and write the plaintext.",
                "The private key is resolved from the JWE; --recipient-kid picks one recipient of a multi-recipient JWE."
        }
)
public final class DecryptFileCmd extends BaseCmd {

    // The bundle is loaded once for the class. A key missing from it throws
    // MissingResourceException only when printing, which is after decryptFile has returned.
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @Option(names = "--input-file", required = true, paramLabel = "< file>", description = "Ciphertext file containing the JWE")
    private Path in;

    @Option(names = "--output-file", required = true, paramLabel = "< file>", description = "Destination file that will receive the plaintext bytes")
    private Path out;

    // This is optional and is left null when not given; decryptFile receives it unchanged.
    @Option(names = "--recipient-kid", paramLabel = "<kid>",
            description = "Recipient to decrypt with, for a JWE addressed to several keys")
    private String recipientKid;

    @Option(names = "--force", description = "Overwrite output file if it exists")
    private boolean force;

    @Override
    public String commandName() {
        return "decrypt-file";
    }

    @Override
    public void business() throws Exception {
        // Preflight: validate the output path before any network or auth work.
        FileOutputGuard.validateOutputPath(out, force, false);
        // The same force flag goes to outputSdk as to the preflight check, so both apply the same
        // overwrite choice.
        DecryptResultMetadata r = outputSdk(force).decryptFile(recipientKid, in, out);
        System.out.println(MSG.getString("decryptFileSuccess"));
        CliIo.printMeta(r.getKeyRequested(), r.getMaterialVersion(), r.getAlgorithmUsed(), r.getWarnings());
        // The paths are printed last, so the summary ends with where the plaintext was written.
        CliIo.printFileIO(in, out);
    }
}
