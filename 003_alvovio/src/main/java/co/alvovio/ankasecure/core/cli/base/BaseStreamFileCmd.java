package co.alvovio.ankasecure.core.cli.base;

import co.alvovio.ankasecure.core.cli.util.FileOutputGuard;

import java.nio.file.Path;

import picocli.CommandLine.Option;

/**
 * Base for the file-to-file streaming commands: {@code --input-file}, {@code --output-file} and
 * {@code --force}. Key options are declared by each command.
 */
public abstract class BaseStreamFileCmd extends BaseCmd {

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
