/*
 * Signs a file with one key and encrypts the signed result with another, producing a nested JWE
 * around a JWS, always through the SDK's compact sign-then-encrypt call. Paths arrive as File
 * options and are turned into Path values. The output is validated before the SDK is obtained. The
 * optional --serialization choice only changes which overload is called. Afterwards it prints a
 * success line, a serialization label, separate sign and encrypt metadata sections and the file
 * paths.
 */
package co.alvovio.ankasecure.core.cli.crypto;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.ankasecure.core.cli.util.SerializationOptionConverter;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "sign-encrypt-file",
        mixinStandardHelpOptions = true,
        description = {
                "Sign data with signKid then encrypt with encryptKid (nested JWE(JWS)).",
                "Note: Streaming mode not available for this operation.",
                "Suggested output: .jwe (nested JWE containing JWS)"
        })
public final class SignEncryptFileCmd extends BaseCmd {

    private static final Logger USER_LOG = LoggerFactory.getLogger("co.alvovio.cli.user");
    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    // Both key ids are required and passed unchanged. signKid comes first in the SDK call, so
    // swapping the two changes which key signs and which encrypts.
    @Option(names = "--sign-kid", required = true, description = "Private key identifier for signing")
    private String signKid;

    @Option(names = "--encrypt-kid", required = true, description = "Public key identifier for encryption")
    private String encryptKid;

    @Option(names = "--input-file", paramLabel = "< file>", required = true, description = "Input file to sign and encrypt")
    private File inputFile;

    @Option(names = "--output-file", paramLabel = "< file>", required = true, description = "Output file for nested JWE(JWS) token")
    private File outputFile;

    // Null when the flag is omitted; otherwise SerializationOptionConverter has already turned the
    // text into a JwsSerialization value.
    @Option(names = "--serialization", paramLabel = "<compact|json>",
            converter = SerializationOptionConverter.class,
            description = {
                    "Optional inner-JWS serialization: 'compact' or 'json' (case-insensitive).",
                    "When omitted, the server chooses the standards-correct form for the inner "
                            + "JWS before it is encrypted (JWS-JSON when the tenant policy requires a "
                            + "qualified timestamp)."
            })
    private JwsSerialization serialization;

    @Option(names = "--force", description = "Overwrite output file if it exists")
    private boolean force;

    @Option(names = "--quiet", description = "Suppress informational messages")
    protected boolean quiet;

    /**
     * Short, hyphenated command name.
     */
    @Override
    public String commandName() {
        return "sign-encrypt-file";
    }

    @Override
    public void business() throws Exception {
        // Converting once here lets the same Path objects feed the guard, the SDK call and the
        // final file report.
        Path input = inputFile.toPath();
        Path output = outputFile.toPath();

        // Preflight: validate the output path before any network or auth work.
        FileOutputGuard.validateOutputPath(output, force, false);

        // The same force flag given to the preflight guard is also passed to outputSdk.
        final AuthenticatedSdk sdk = outputSdk(force);

        // The --serialization choice, when given, is forwarded for the inner JWS.
        final SignEncryptResult result;
        if (serialization == null) {
            // Omit the inner-JWS serialization so the server picks the standards-correct form
            // (JWS-JSON when the tenant policy requires a qualified timestamp).
            result = sdk.signThenEncryptFileCompact(signKid, encryptKid, input, output);
        } else {
            result = sdk.signThenEncryptFileCompact(signKid, encryptKid, input, output, serialization);
        }

        System.out.println(MSG.getString("signEncryptSuccess"));
        // The label comes from the option, not from the written file. With no flag it reports a
        // server choice; otherwise it prints the enum name lowercased with Locale.ROOT, so the
        // result does not depend on the default locale.
        System.out.println("Inner JWS serialization: "
                + (serialization == null ? "Automatic (server-chosen)"
                                        : serialization.name().toLowerCase(Locale.ROOT)));
        // The result holds separate key, version, algorithm and warnings for each step, so the two
        // sets are printed under their own section keys.
        CliIo.printMeta("sectionSign",
                result.getSignKeyRequested(), result.getSignMaterialVersion(),
                result.getSignAlgorithmUsed(), result.getSignWarnings());
        CliIo.printMeta("sectionEncrypt",
                result.getEncryptKeyRequested(), result.getEncryptMaterialVersion(),
                result.getEncryptAlgorithmUsed(), result.getEncryptWarnings());
        CliIo.printFileIO(input, output);
    }
}
