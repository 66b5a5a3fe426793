/*
 * Implements convert-pkcs7-stream, which streams the input file to the server and writes the
 * returned token into the output file. Compared with convert-pkcs7 it sends only the decryption
 * kid and an optional target format. It has no serialization or validation options. The output
 * path is checked first and the written file is reported at the end.
 */
package co.alvovio.ankasecure.core.cli.pkcs7;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import java.io.File;
import java.nio.file.Path;
import java.util.ResourceBundle;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/** As convert-pkcs7, streaming the file to the server and the token into the output file. */
@Command(
        name = "convert-pkcs7-stream",
        mixinStandardHelpOptions = true,
        description = "Convert a large PKCS#7/CMS file to JOSE by streaming (JWS, JWE or nested JWE(JWS))"
)
public final class ConvertPkcs7StreamCmd extends BaseCmd {

    private static final ResourceBundle MSG = ResourceBundle.getBundle("messages");

    @Option(names = "--input-file", required = true, paramLabel = "< file>", description = "PKCS#7/CMS file")
    private Path in;

    @Option(names = "--output-file", required = true, paramLabel = "< file>", description = "Destination file for the JOSE token")
    private Path out;

    @Option(names = "--decryption-kid", paramLabel = "<kid>", description = "Key that decrypts enveloped data")
    private String decryptionKid;

    @Option(names = "--target-format", paramLabel = "<format>",
            description = "Target JOSE form: ${COMPLETION-CANDIDATES} (default: AUTO)")
    private Pkcs7ConversionStreamRequest.TargetFormatEnum targetFormat;

    @Option(names = "--force", description = "Overwrite output file if it exists")
    private boolean force;

    @Override
    public String commandName() {
        return "convert-pkcs7-stream";
    }

    @Override
    public void business() throws Exception {
        // The output path is checked before the upload starts.
        FileOutputGuard.validateOutputPath(out, force, false);
        // The kid may be null; no certificate or timestamp validation flags exist on this request.
        Pkcs7ConversionStreamRequest request = new Pkcs7ConversionStreamRequest().decryptionKid(decryptionKid);
        // The target format is set only when given, otherwise the request model keeps its default.
        if (targetFormat != null) {
            request.targetFormat(targetFormat);
        }
        // The SDK takes both files and writes the token to the output itself; no token string is
        // returned here.
        File written = outputSdk(force).convertPkcs7ToJoseStream(request, in.toFile(), out.toFile());
        System.out.println(MSG.getString("convertPkcs7Success"));
        // The reported path is the file the SDK returned, falling back to the requested output
        // when it returns null.
        CliIo.printFileIO(in, written != null ? written.toPath() : out);
    }
}
