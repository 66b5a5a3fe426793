package co.alvovio.ankasecure.core.cli.interactive.ui;

import co.alvovio.ankasecure.cli.common.interactive.InputReader;
import co.alvovio.ankasecure.cli.common.interactive.TerminalUtils;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

/**
 * Collects the input and output file of an operation. The input must be an existing file; the
 * output is suggested from the input's name and must not exist yet, since the SDK refuses to
 * overwrite. Every method returns null when the user cancels.
 */
public final class FileIOCollector {

    private FileIOCollector() {
    }

    /** The chosen input file and the output file to create. */
    public static final class FilePaths {
        private final Path inputFile;
        private final Path outputFile;

        FilePaths(Path inputFile, Path outputFile) {
            this.inputFile = inputFile;
            this.outputFile = outputFile;
        }

        public Path getInputFile() { return inputFile; }

        public Path getOutputFile() { return outputFile; }
    }

    /** A file to encrypt and its JWE; the output suggestion is the input name plus ".jwe". */
    public static FilePaths collectEncryptionPaths(InputReader input) {
        return collectEncryptionPaths(input, ".jwe");
    }

    /** As {@link #collectEncryptionPaths(InputReader)}, suggesting {@code extension} (e.g. ".jwet"). */
    public static FilePaths collectEncryptionPaths(InputReader input, String extension) {
        return collect(input, "File to encrypt: ", in -> renamed(in, name -> name + extension));
    }

    /** A JWE and the plaintext to write; "doc.txt.jwe" suggests "doc.txt", or "doc.txt.dec" if that exists. */
    public static FilePaths collectDecryptionPaths(InputReader input) {
        return collect(input, "Encrypted file (.jwe/.jwet): ", in -> {
            Path plain = renamed(in, name -> strip(name, ".jwe", ".jwet"));
            return Files.exists(plain) ? renamed(plain, name -> name + ".dec") : plain;
        });
    }

    /** A JWE and the re-encrypted JWE; "doc.jwe" suggests "doc.reencrypted.jwe". */
    public static FilePaths collectReencryptionPaths(InputReader input) {
        return collect(input, "Encrypted file (.jwe/.jwet): ", in -> renamed(in,
                name -> strip(name, ".jwe", ".jwet") + ".reencrypted" + (name.endsWith(".jwet") ? ".jwet" : ".jwe")));
    }

    /** A file to sign and its JWS; the output suggestion is the input name plus ".jws". */
    public static FilePaths collectSignaturePaths(InputReader input) {
        return collectSignaturePaths(input, ".jws");
    }

    /** As {@link #collectSignaturePaths(InputReader)}, suggesting {@code extension} (e.g. ".jwst"). */
    public static FilePaths collectSignaturePaths(InputReader input, String extension) {
        return collect(input, "File to sign: ", in -> renamed(in, name -> name + extension));
    }

    /** A JWS and the re-signed JWS; "doc.jws" suggests "doc.resigned.jws". */
    public static FilePaths collectResigningPaths(InputReader input) {
        return collect(input, "Signed file (.jws): ", in -> renamed(in, name -> strip(name, ".jws") + ".resigned.jws"));
    }

    private static FilePaths collect(InputReader input, String inputPrompt, UnaryOperator<Path> suggest) {
        Path in = input.readExistingFilePathWithCancel(inputPrompt);
        if (in == null) {
            return null;
        }
        Path suggestion = suggest.apply(in);

        while (true) {
            String answer = input.readLine("Output file [Enter=" + suggestion + "]: ");
            if (answer == null || answer.trim().equalsIgnoreCase("cancel")) {
                return null;
            }
            try {
                Path out = answer.isBlank() ? suggestion : Path.of(answer.trim());
                Path parent = out.toAbsolutePath().getParent();
                if (Files.exists(out)) {
                    TerminalUtils.printStatus("File already exists: " + out + ". Choose another name.",
                            TerminalUtils.StatusIcon.ERROR);
                } else if (parent != null && !Files.isDirectory(parent)) {
                    TerminalUtils.printStatus("Directory does not exist: " + parent, TerminalUtils.StatusIcon.ERROR);
                } else {
                    return new FilePaths(in, out);
                }
            } catch (InvalidPathException e) {
                TerminalUtils.printStatus("Invalid path: " + answer, TerminalUtils.StatusIcon.ERROR);
            }
        }
    }

    /** The file beside {@code path} whose name is {@code rename} applied to the path's name. */
    private static Path renamed(Path path, UnaryOperator<String> rename) {
        return path.resolveSibling(rename.apply(path.getFileName().toString()));
    }

    /** The name without the first of {@code extensions} it ends with. */
    private static String strip(String name, String... extensions) {
        for (String ext : extensions) {
            if (name.length() > ext.length() && name.endsWith(ext)) {
                return name.substring(0, name.length() - ext.length());
            }
        }
        return name;
    }
}
