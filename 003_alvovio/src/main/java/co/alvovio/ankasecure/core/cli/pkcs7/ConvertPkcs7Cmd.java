/*
 * Implements convert-pkcs7, which converts a PKCS#7/CMS file to a JOSE token on the server and
 * writes it out. business checks the output path, builds the request from the file's Base64 DER
 * and the options, and calls the SDK. It then writes the returned token to the output file and
 * prints a summary. Target format and serialization are added to the request only when given, and
 * the validation flags are always sent.
 */
package co.alvovio.ankasecure.core.cli.pkcs7;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Converts a PKCS#7/CMS file to a JOSE token (JWS, JWE or nested JWE(JWS)) on the server and
 * writes the token. Decrypting enveloped data needs --decryption-kid.
 */
@Command(
        name = "convert-pkcs7",
        mixinStandardHelpOptions = true,
        description = {
                "Convert a PKCS#7/CMS file (DER or PEM) to JOSE (JWS, JWE or nested JWE(JWS)).",
                "For large files use convert-pkcs7-stream."
        }
)
public final class ConvertPkcs7Cmd extends BaseCmd {

    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    // Read through base64Der, so either DER or PEM input is accepted.
    @Option(names = "--input-file", required = true, paramLabel = "< file>", description = "PKCS#7/CMS file (DER or PEM)")
    private Path in;

    @Option(names = "--output-file", required = true, paramLabel = "< file>", description = "Destination file for the JOSE token")
    private Path out;

    // When omitted this stays null and is still passed to the request builder.
    @Option(names = "--decryption-kid", paramLabel = "<kid>", description = "Key that decrypts enveloped data")
    private String decryptionKid;

    @Option(names = "--target-format", paramLabel = "<format>",
            description = "Target JOSE form: ${COMPLETION-CANDIDATES} (default: AUTO)")
    private Pkcs7ConversionRequest.TargetFormatEnum targetFormat;

    @Option(names = "--serialization", paramLabel = "<serialization>",
            description = "Token serialization: ${COMPLETION-CANDIDATES} (default: AUTO)")
    private Pkcs7ConversionRequest.SerializationEnum serialization;

    // Boolean flags default to false and are always sent, so validation is off unless requested.
    @Option(names = "--validate-certificates", description = "Validate the signer certificates")
    private boolean validateCertificates;

    @Option(names = "--validate-timestamp", description = "Validate the signing timestamp")
    private boolean validateTimestamp;

    @Option(names = "--force", description = "Overwrite output file if it exists")
    private boolean force;

    @Override
    public String commandName() {
        return "convert-pkcs7";
    }

    @Override
    public void business() throws Exception {
        // The output path is checked before the file is read or anything is sent to the server.
        FileOutputGuard.validateOutputPath(out, force, false);
        // base64Der reads the whole file, so a missing input fails here with an
        // IllegalArgumentException, before the server is called.
        Pkcs7ConversionRequest request = new Pkcs7ConversionRequest()
                .pkcs7Data(AnalyzePkcs7Cmd.base64Der(in))
                .decryptionKid(decryptionKid)
                .validateCertificates(validateCertificates)
                .validateTimestamp(validateTimestamp);
        // Unset options keep the request model's defaults.
        if (targetFormat != null) {
            request.targetFormat(targetFormat);
        }
        if (serialization != null) {
            request.serialization(serialization);
        }
        // The force flag also goes to outputSdk.
        Pkcs7ConversionResponse r = outputSdk(force).convertPkcs7ToJose(request);
        // The token is written as UTF-8 text; Files.writeString creates the file or truncates an
        // existing one.
        Files.writeString(out, r.getJoseToken(), StandardCharsets.UTF_8);
        System.out.println(MSG.getString("convertPkcs7Success"));
        System.out.println("  Structure:     " + r.getStructure());
        System.out.println("  Serialization: " + r.getSerialization());
        // Warnings are printed only when the list is present and non-empty.
        if (r.getWarnings() != null && !r.getWarnings().isEmpty()) {
            System.out.println("  " + MSG.getString("cliWarnings") + ": " + r.getWarnings());
        }
        CliIo.printFileIO(in, out);
    }
}
