package co.alvovio.ankasecure.sdk.examples;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Accessor for the enveloped PKCS#7 sample fixture bundled on the classpath under {@code pkcs7/}.
 */
public final class Pkcs7ExampleFixture {

    /**
     * The leading slash makes the path absolute, so it resolves from the classpath root and not
     * from this class's package.
     */
    private static final String RESOURCE = "/pkcs7/enveloped-data-sample.p7m";
    private static final String TEMP_FILE_NAME = "enveloped-data-sample.p7m";

    private Pkcs7ExampleFixture() {}

    /** Raw PKCS#7 DER bytes of the enveloped fixture. */
    public static byte[] envelopedDataBytes() {
        try (InputStream in = Pkcs7ExampleFixture.class.getResourceAsStream(RESOURCE)) {
            // getResourceAsStream returns null instead of throwing when the resource is absent, so
            // a packaging gap is turned into a clear error here.
            if (in == null) {
                throw new IllegalStateException(
                        "PKCS#7 example fixture not found on the classpath: " + RESOURCE
                                + " \u2014 ensure src/main/resources/pkcs7/" + TEMP_FILE_NAME + " is packaged.");
            }
            // The resource is re-read on every call, so each caller gets its own array.
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read PKCS#7 example fixture " + RESOURCE, e);
        }
    }

    /** Base64 of the enveloped fixture. */
    public static String envelopedDataBase64() {
        return Base64.getEncoder().encodeToString(envelopedDataBytes());
    }

    /** Write the enveloped fixture to a scratch {@link File} under {@code ExampleUtil.TEMP_DIR}. */
    public static File materializeToTempFile() {
        try {
            // The directory must exist before the write, or Files.write fails.
            ExampleUtil.ensureTempDir();
            Path path = ExampleUtil.TEMP_DIR.resolve(TEMP_FILE_NAME);
            // With default options Files.write creates or truncates, so any earlier copy at this
            // path is replaced.
            Files.write(path, envelopedDataBytes());
            return path.toFile();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to materialize PKCS#7 example fixture to a temp file", e);
        }
    }
}
