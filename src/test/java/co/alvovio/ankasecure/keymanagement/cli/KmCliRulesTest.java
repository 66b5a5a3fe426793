/*
 * Checks ankasecure-km rules that need no server: usage errors, how SDK failures become exit
 * codes, an unreachable server, body-file validation and text output. Before each test user.home
 * points at a new temporary folder, so no configuration exists unless the test writes one, and the
 * real home is restored afterwards. run builds a new command line, discards stdout and keeps
 * stderr in err for the assertions.
 */
package co.alvovio.ankasecure.keymanagement.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.output.OutputFormatter;
import co.alvovio.ankasecure.keymanagement.exception.KeyManagementSdkException;
import co.alvovio.ankasecure.keymanagement.exception.TenantBindingRequiredException;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/** The rules the ankasecure-km commands rest on, checked without a server. */
class KmCliRulesTest {

    @TempDir
    Path home;

    private String savedHome;
    private StringWriter err;

    @BeforeEach
    void pointHomeAtTemp() {
        savedHome = System.getProperty("user.home");
        // Per test, so a configuration written by one test is never seen by another.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    private int run(String... args) {
        CommandLine cli = AnkaSecureKeyManagementCLI.commandLine();
        err = new StringWriter();
        cli.setOut(new PrintWriter(new StringWriter(), true));
        cli.setErr(new PrintWriter(err, true));
        return AnkaSecureKeyManagementCLI.run(cli, args);
    }

    @Test
    void usageMistakesExitOneWithoutRepeatingTheValue() {
        // A group with no subcommand exits 1 and prints its usage.
        assertEquals(1, run("keys"));
        assertTrue(err.toString().contains("Usage: ankasecure-km keys"));
        // A bad option value exits 1 with E_USAGE. The message must not repeat the value, shown
        // here with a secret-looking string.
        assertEquals(1, run("keys", "list", "--page", "s3cret"));
        assertTrue(err.toString().startsWith("E_USAGE: Invalid value for option '--page'"));
        assertFalse(err.toString().contains("s3cret"));
        // A workload id that is not a UUID fails with E_BAD_UUID, again without echoing the value.
        assertEquals(1, run("init", "--url", "https://km.example", "--workload-id", "s3cret",
                "--token-file", "t"));
        assertTrue(err.toString().startsWith("E_BAD_UUID"));
    }

    @Test
    void sdkFailuresMapToTheirExitCodes() {
        // 401 and 403 map to 2 and 409 maps to 3; the message gets the E_KM_409 prefix and a retry
        // suffix built from the 30-second Duration in refusal. A tenant-binding failure maps to 1.
        assertEquals(2, KmCommand.mapSdkException(refusal(401)).exitCode());
        assertEquals(2, KmCommand.mapSdkException(refusal(403)).exitCode());
        assertEquals(3, KmCommand.mapSdkException(refusal(409)).exitCode());
        assertTrue(KmCommand.mapSdkException(refusal(409)).getMessage().startsWith("E_KM_409: "));
        assertTrue(KmCommand.mapSdkException(refusal(409)).getMessage().endsWith(". Retry after 30 seconds."));
        assertEquals(1, KmCommand.mapSdkException(new TenantBindingRequiredException("Key")).exitCode());
    }

    @Test
    void unreachableServerExitsFour() throws IOException {
        int port;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so the command's connection fails with E_NETWORK and exit 4.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path config = home.resolve(".ankasecure-km/config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "api.url=http://127.0.0.1:" + port + "\nauth.mode=WORKLOAD\n"
                + "workload.id=5b0e1c1e-0000-4000-8000-000000000001\nworkload.token-file=" + home.resolve("t") + "\n");
        assertEquals(4, run("keys", "list"));
        assertTrue(err.toString().startsWith("E_NETWORK"));
    }

    @Test
    void bodyFileMembersAreCheckedAfterTheFlagsMergeIn() throws IOException {
        Path body = home.resolve("body.json");
        // An unknown member makes the body invalid: E_BAD_BODY names the member.
        Files.writeString(body, "{\"kid\":\"k1\",\"colour\":\"red\"}");
        assertEquals(1, run("keys", "create", "--body-file", body.toString()));
        assertTrue(err.toString().startsWith("E_BAD_BODY"));
        assertTrue(err.toString().contains("(member `colour`)"));

        // exportable as the string "yes" is rejected by its type.
        Files.writeString(body, "{\"kid\":\"k1\",\"exportable\":\"yes\"}");
        assertEquals(1, run("keys", "create", "--body-file", body.toString()));
        assertTrue(err.toString().contains("(member `exportable`)"));
        // The flag replaces the document's member, so the body is valid and the command goes on
        // to look for its configuration.
        assertEquals(1, run("keys", "create", "--body-file", body.toString(), "--exportable", "true"));
        assertTrue(err.toString().startsWith("E_CONFIG_MISSING"));
    }

    @Test
    void textFormatKeepsEmptyArraysAndObjects() {
        OutputFormatter formatter = new OutputFormatter();
        // Text mode prints one "key: value" line per member joined by "\n", shows empty arrays and
        // objects as [] and {}, and prints an empty top-level array as [].
        assertEquals("kid: k1\nreasons: []\nlabels: {}",
                formatter.format(JsonParser.parseString("{\"kid\":\"k1\",\"reasons\":[],\"labels\":{}}"),
                        OutputFormatter.Mode.TEXT));
        assertEquals("[]", formatter.format(JsonParser.parseString("[]"), OutputFormatter.Mode.TEXT));
    }

    private static KeyManagementSdkException refusal(int status) {
        // Only the status and the 30-second retry delay carry values; the other arguments are null
        // or an empty map.
        return new KeyManagementSdkException("Key read failed (HTTP " + status + ")", status, null, null, null,
                null, null, Map.of(), null, Duration.ofSeconds(30));
    }
}
