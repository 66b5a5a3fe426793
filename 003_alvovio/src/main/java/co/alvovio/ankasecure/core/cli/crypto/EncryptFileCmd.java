/*
 * Encrypts one file into a JWE by passing the inherited key id, input path and output path to the
 * SDK, then prints a success message, key metadata and the file paths. The output path is checked
 * first. An authenticated SDK is then obtained with the inherited force flag. The --force-compact
 * flag alone decides between the compact-only call and the call that may switch to streaming.
 */
package co.alvovio.ankasecure.core.cli.crypto;

import co.alvovio.ankasecure.core.cli.base.BaseKidCryptoCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.EncryptResult;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(
        name = "encrypt-file",
        mixinStandardHelpOptions = true,
        description = {
                "Encrypt a file and write the resulting JWE (Compact; General JSON for composite KEM keys).",
                "Large files automatically stream (the SDK auto-selects from the server payload limit).",
                "Suggested output: .jwe (non-streaming), .jwet (streaming)"
        }
)
public final class EncryptFileCmd extends BaseKidCryptoCmd {

    private static final Logger USER_LOG = LoggerFactory.getLogger("co.alvovio.cli.user");
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    // CLI-level options. Everything else flows through the flags defined in BaseKidCryptoCmd.
    @Option(names = "--quiet", description = "Suppress informational messages")
    protected boolean quiet;

    @Option(names = "--force-compact",
            description = "Force the non-streaming endpoint even for large files (may cause HTTP 413); the JWE serialization still follows the key")
    protected boolean forceCompact;

    @Override
    public String commandName() {
        return "encrypt-file";
    }

    @Override
    public void business() throws Exception {
        // Preflight: validate the output path before any network or auth work.
        validateOutputPath();

        // The notice appears only when compact mode is forced and --quiet is absent; --quiet has
        // no other effect in this command.
        if (forceCompact && !quiet) {
            USER_LOG.info("Using the non-streaming endpoint (--force-compact). "
                    + "Large files may fail with HTTP 413.");
        }

        // Pick the SDK entry point:
        //   - forceCompact=true  -> sdk.encryptFileCompact(kid, in, out)
        //   - forceCompact=false -> sdk.encryptFile(kid, in, out)
        //     which auto-selects between compact and streaming.
        final AuthenticatedSdk sdk = outputSdk(force);
        // Both branches return an EncryptResult, so the reporting below is the same whichever
        // endpoint ran.
        final EncryptResult r = forceCompact
                ? sdk.encryptFileCompact(kid, in, out)
                : sdk.encryptFile(kid, in, out);

        System.out.println(MSG.getString("encryptFileSuccess"));
        // Prints the requested key next to the material version, algorithm and warnings that the
        // result carries back from the SDK.
        CliIo.printMeta(r.getKeyRequested(), r.getMaterialVersion(), r.getAlgorithmUsed(), r.getWarnings());
        CliIo.printFileIO(in, out);
    }
}
