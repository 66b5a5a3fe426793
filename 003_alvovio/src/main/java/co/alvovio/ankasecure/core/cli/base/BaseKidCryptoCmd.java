package co.alvovio.ankasecure.core.cli.base;

import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;

import java.nio.file.Path;

import picocli.CommandLine.Option;

/**
 * Base for the single-key file commands: {@code --kid}, {@code --input-file},
 * {@code --output-file} and {@code --force}. Other flags are declared by each command.
 */
public abstract class BaseKidCryptoCmd extends BaseCmd {

    @Option(names = "--kid", required = true, description = "Key identifier used by the operation")
    protected String kid;

    @Option(names = "--input-file", required = true, paramLabel = "< file>", description = "Source file for the operation")
    protected Path in;

    @Option(names = "--output-file", required = true, paramLabel = "< file>", description = "Destination file for the operation")
    protected Path out;

    @Option(names = "--force", description = "Overwrite output file if it exists")
    protected boolean force;

    /** Preflight: refuses an existing output without {@code --force}. */
    protected void validateOutputPath() throws FileOutputGuard.FileOverwriteException {
        FileOutputGuard.validateOutputPath(out, force, false);
    }
}
