/*
 * Runs the SDK examples against StandIn servers. cliProperties runs EncryptCredentials, captures
 * the lines it prints and adds the connection and demo key settings. One test passes those
 * properties to ExampleUtil.authenticate. The other writes them to cli.properties and runs
 * ExampleComplete in a separate JVM, then checks that it reports all 21 scenarios passed.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.StandIn;
import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The SDK examples against the stand-in platform server. */
class ExamplesTest {

    @Test
    void encryptCredentialsOutputIsReadByExampleUtil() throws Exception {
        StandIn server = StandIn.shared();
        Properties props = cliProperties(server);

        // System.out is swapped to capture what authenticate prints and is restored in finally, so
        // a failure cannot leave later output going to the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try (AuthenticatedSdk sdk = ExampleUtil.authenticate(props)) {
            assertNotNull(sdk);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Authenticated clientId=" + server.clientId));
    }

    @Test
    void completeSuitePassesEveryScenario(@TempDir Path dir) throws Exception {
        // This test starts its own server and closes it through try-with-resources, instead of
        // using the shared one.
        try (StandIn server = StandIn.start()) {
            Properties props = cliProperties(server);
            props.setProperty("pkcs7.decryptionKid", "demo-pkcs7-recipient");
            // The child process runs with dir as its working directory, which is where
            // cli.properties is written.
            try (var w = Files.newBufferedWriter(dir.resolve("cli.properties"))) {
                props.store(w, null);
            }
            // The child uses this JVM's java binary and class path. Its stdout is forced to UTF-8
            // to match how the output is decoded below.
            Process p = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dstdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                    ExampleComplete.class.getName()))
                    .directory(dir.toFile()).redirectErrorStream(true).start();
            // All output, with stderr merged in, is read before waitFor, so the child cannot stall
            // on a full pipe while this side waits.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // waitFor returns false if five minutes pass before the child exits.
            assertTrue(p.waitFor(5, TimeUnit.MINUTES));
            // The captured output is the failure message, so a failing run shows what the examples
            // printed.
            assertEquals(0, p.exitValue(), output);
            assertTrue(output.contains("Passed:          21 (100.0%)"), output);
            assertTrue(output.contains("ALL EXAMPLES PASSED SUCCESSFULLY"), output);
        }
    }

    /** cli.properties for the stand-in: connection, demo kids, and the lines EncryptCredentials prints. */
    private static Properties cliProperties(StandIn server) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // EncryptCredentials prints its result as properties lines, which are captured here
            // and then loaded with Properties.load.
            EncryptCredentials.main(new String[] {server.clientId, server.clientSecret});
        } finally {
            System.setOut(out);
        }
        Properties props = new Properties();
        props.load(new StringReader(printed.toString(StandardCharsets.UTF_8)));
        // These are set after loading, so they replace any connection values EncryptCredentials
        // printed.
        props.setProperty("openapi.scheme", "https");
        props.setProperty("openapi.host", server.host());
        props.setProperty("openapi.port", String.valueOf(server.port));
        props.setProperty("openapi.insecureSkipTlsVerify", "true");
        props.setProperty("ankasecure.demo.kids", server.demoKids);
        return props;
    }
}
