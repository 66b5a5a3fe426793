/*
 * Re-encrypts one file so that it is protected by a new key. business checks the output path,
 * passes newKid, the optional sourceKid and both paths to reencryptFile, then prints a success
 * line, the report and the paths. printResult prints an optional migration notice, metadata for
 * the old and new key, and the recipient list. When sourceKid is null, the listing names the old
 * key the server reports as the replaced recipient.
 */
package co.alvovio.ankasecure.core.cli.crypto;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;

import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Re-encrypts a JWE so that it is protected by --new-kid, without the plaintext leaving the
 * server. The SDK picks compact or streaming from the input's content.
 */
@Command(
        name = "reencrypt-file",
        mixinStandardHelpOptions = true,
        description = {
                "Re-encrypt a JWE so that it becomes protected by newKid (no plaintext exposure).",
                "Streaming .jwet inputs are re-encrypted by streaming automatically."
        }
)
public final class ReencryptFileCmd extends BaseCmd {

    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @Option(names = "--new-kid", required = true, description = "Public-key identifier that will protect the data after re-encryption")
    private String newKid;

    // This is null when omitted. reencryptFile receives the null, and the report then falls back
    // to the server's old key.
    @Option(names = "--source-kid", paramLabel = "<kid>", description = {
            "Recipient this re-encryption replaces. Required when the JWE has several recipients",
            "(every other recipient is kept) or names none; optional for a single-recipient JWE." })
    private String sourceKid;

    @Option(names = "--input-file", required = true, paramLabel = "< file>", description = "Source ciphertext file (JWE)")
    private Path in;

    @Option(names = "--output-file", required = true, paramLabel = "< file>", description = "Destination ciphertext file")
    private Path out;

    @Option(names = "--force", description = "Overwrite output file if it exists")
    private boolean force;

    @Override
    public String commandName() {
        return "reencrypt-file";
    }

    @Override
    public void business() throws Exception {
        FileOutputGuard.validateOutputPath(out, force, false);
        // The force flag is passed to outputSdk as well, matching the preflight check on the line
        // above.
        ReencryptResult r = outputSdk(force).reencryptFile(newKid, sourceKid, in, out);
        System.out.println(MSG.getString("reencryptFileSuccess"));
        printResult(r, in, sourceKid, newKid);
        CliIo.printFileIO(in, out);
    }

    /** Migration notice, old and new key metadata, and the recipients after re-encryption. */
    public static void printResult(ReencryptResult r, Path in, String sourceKid, String newKid) {
        // The notice is printed before both key sections, and only when the result reports
        // migration mode.
        if (r.isMigrationMode()) {
            System.out.println(MSG.getString("migrationModeNotice"));
        }
        // Warnings are printed once, in the new-key section.
        CliIo.printMeta("sectionOldKey", r.getOldKeyRequested(), r.getSourceMaterialVersion(),
                r.getOldKeyAlgorithmUsed(), null);
        // Source and target material versions are printed in separate sections, so a rotation
        // shows both.
        CliIo.printMeta("sectionNewKey", r.getNewKeyRequested(), r.getTargetMaterialVersion(),
                r.getNewKeyAlgorithmUsed(), r.getWarnings());
        // Example: with --source-kid omitted and the server reporting old key A, A is listed as
        // the recipient replaced by newKid. With --source-kid B, B is used even if the server
        // names another key.
        CliIo.printReencryptedRecipients(r.getRecipients(), in,
                sourceKid != null ? sourceKid : r.getOldKeyRequested(), newKid);
    }
}
