/*
 * Implements analyze-pkcs7-stream, which uploads the file by streaming instead of reading it into
 * memory as Base64. The report is printed by the same printer as analyze-pkcs7, so both commands
 * show identical output.
 */
package co.alvovio.ankasecure.core.cli.pkcs7;

import co.alvovio.ankasecure.core.cli.base.BaseCmd;
import co.alvovio.ankasecure.core.cli.util.CliIo;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;

import java.nio.file.Path;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/** As analyze-pkcs7, with the file uploaded by streaming instead of inline. */
@Command(
        name = "analyze-pkcs7-stream",
        mixinStandardHelpOptions = true,
        description = "Analyze a large PKCS#7/CMS file by streaming: format, signers, recipients and migration path"
)
public final class AnalyzePkcs7StreamCmd extends BaseCmd {

    @Option(names = "--input-file", required = true, paramLabel = "< file>", description = "PKCS#7/CMS file")
    private Path in;

    @Override
    public String commandName() {
        return "analyze-pkcs7-stream";
    }

    @Override
    public void business() throws Exception {
        // The file is passed as-is, so no PEM handling from base64Der applies here.
        Pkcs7AnalysisResponse r = ctx().sdk.analyzePkcs7Stream(in.toFile());
        // The shared printer keeps this output identical to the inline command.
        AnalyzePkcs7Cmd.printAnalysis(r);
        CliIo.printFileIO(in, null);
    }
}
