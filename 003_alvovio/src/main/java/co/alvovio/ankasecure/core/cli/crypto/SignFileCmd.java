/*
 * Signs a file and writes a JWS to the signature path, choosing among three SDK calls based on the
 * --serialization and --force-compact options. The output path is validated before the
 * authenticated SDK is obtained. After signing, the command prints key metadata, the serialization
 * found in the written file, and the input and output paths. Unlike the encrypt command, this
 * class declares its own key id, paths and force flag instead of inheriting them.
 */
package co.alvovio.ankasecure.core.cli.crypto;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.core.cli.util.JwsOutputInspector;
import co.alvovio.ankasecure.core.cli.util.SerializationOptionConverter;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.SignResult;

import java.nio.file.Path;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(
        name = "sign-file",
        mixinStandardHelpOptions = true,
        description = {
                "Sign the specified file and emit a JWS (compact or JWS-JSON).",
                "Output is compact JWS or JWS-JSON depending on --serialization and the tenant "
                        + "timestamp policy (a required qualified timestamp yields JWS-JSON / JAdES).",
                "Large files automatically stream (the SDK auto-selects from the server payload limit).",
                "Suggested output: .jws (non-streaming), .jwst (streaming)"
        }
)
public final class SignFileCmd extends BaseCmd {

    // Uses the same fixed logger name as the other commands shown, so user-facing notices go to
    // one logger whatever class emits them.
    private static final Logger USER_LOG = LoggerFactory.getLogger("co.alvovio.cli.user");
    // Loaded when the class initialises; if the bundle lacks signFileSuccess, getString throws
    // MissingResourceException after the signature file has already been written.
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @Option(names = "--kid", required = true, description = "Private-key identifier used for signing")
    private String kid;

    // Bound directly as Path values, so they reach the guard, the SDK and the report without
    // conversion.
    @Option(names = "--input-file", required = true, paramLabel = "< file>", description = "Data file to sign")
    private Path in;

    @Option(names = "--output-signature-file", required = true, paramLabel = "< file>",
            description = "Destination file that will receive the JWS (compact or JWS-JSON)")
    private Path signatureOut;

    // Null when omitted; a non-null value takes precedence over --force-compact in business().
    @Option(names = "--serialization", paramLabel = "<compact|json>",
            converter = SerializationOptionConverter.class,
            description = {
                    "Optional JWS serialization: 'compact' or 'json' (case-insensitive).",
                    "When omitted, the server chooses the standards-correct form "
                            + "(compact when no timestamp is mandated, JWS-JSON when the "
                            + "tenant policy requires one).",
                    "Ignored for large files that stream (streaming always emits JWS-JSON)."
            })
    private JwsSerialization serialization;

    // Passed both to the preflight guard and to outputSdk.
    @Option(names = "--force", description = "Overwrite output file if it exists")
    private boolean force;

    @Option(names = "--quiet", description = "Suppress informational messages")
    protected boolean quiet;

    @Option(names = "--force-compact", description = "Force the non-streaming endpoint even for large files (may cause HTTP 413)")
    protected boolean forceCompact;

    /**
     * Short, hyphenated command name.
     */
    @Override
    public String commandName() {
        return "sign-file";
    }

    @Override
    public void business() throws Exception {
        // Preflight: validate the output path before any network or auth work.
        FileOutputGuard.validateOutputPath(signatureOut, force, false);

        final AuthenticatedSdk sdk = outputSdk(force);

        // Pick the SDK entry point:
        //   --serialization provided  -> sdk.signFileCompact(kid, in, out, serialization)
        //   --force-compact           -> sdk.signFileCompact(kid, in, out)
        //   otherwise (default)       -> sdk.signFile(kid, in, out)
        //                                which auto-selects between compact and streaming.
        final SignResult r;
        // An explicit serialization always selects the compact entry point, even when
        // --force-compact is also set, and in that case the HTTP 413 notice is not logged.
        if (serialization != null) {
            r = sdk.signFileCompact(kid, in, signatureOut, serialization);
        } else if (forceCompact) {
            // --quiet only suppresses this notice; the results below are printed regardless.
            if (!quiet) {
                USER_LOG.info("Using the non-streaming endpoint (--force-compact). "
                        + "Large files may fail with HTTP 413.");
            }
            r = sdk.signFileCompact(kid, in, signatureOut);
        } else {
            r = sdk.signFile(kid, in, signatureOut);
        }

        System.out.println(MSG.getString("signFileSuccess"));
        CliIo.printMeta(r.getKeyRequested(), r.getMaterialVersion(), r.getAlgorithmUsed(), r.getWarnings());
        // Print which wire format actually landed on disk so the user sees whether the output is
        // compact or JWS-JSON without having to inspect the file.
        System.out.println("Serialization: " + JwsOutputInspector.describeFile(signatureOut));
        CliIo.printFileIO(in, signatureOut);
    }
}
