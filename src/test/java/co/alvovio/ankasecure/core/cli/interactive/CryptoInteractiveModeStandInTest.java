/*
 * Drives CryptoInteractiveMode end to end by typing a scripted session into a swapped System.in
 * and capturing System.out, against the shared StandIn server. Each test builds a list of answers,
 * one per prompt, and joins them with newlines. run points the cli.config property at the test's
 * temporary folder, starts the mode and then restores stdin, stdout and the property. Assertions
 * check the printed messages and the files each operation wrote. The answers must follow the
 * prompts in exactly the order they appear, because one missing or extra answer shifts every later
 * answer onto the wrong prompt.
 */
package co.alvovio.ankasecure.core.cli.interactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.StandIn;
import co.alvovio.ankasecure.core.cli.util.CliIo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Types one session into the interactive mode against the stand-in server: first-time login, a
 * wrong choice and an empty answer, then one pass through every main-menu entry.
 */
class CryptoInteractiveModeStandInTest {

    /**
     * Key ids used as the encryption key (ENC) and the signing key (SIG). The key-list assertion
     * expects the StandIn server to already hold both.
     */
    private static final String ENC = "demo-ml-kem-768";
    private static final String SIG = "demo-ml-dsa-65";

    @TempDir
    Path dir;

    @Test
    void everyMainMenuEntryRunsItsOperation() throws Exception {
        StandIn server = StandIn.shared();
        String plain = "interactive mode over the stand-in\n";
        Path data = Files.writeString(dir.resolve("data.txt"), plain);
        // A PKCS#7 file signed by StandIn over the same plaintext, fed to main-menu entry 8 for
        // analysis.
        Path p7s = Files.write(dir.resolve("data.p7s"), StandIn.signedData(plain.getBytes(StandardCharsets.UTF_8)));
        // Output paths are built as d plus a file name, so every artifact lands in the temporary
        // folder where the assertions read it.
        String d = dir + "/";

        // The first seven answers go through the first-time login. Each later group opens a
        // main-menu entry and ends with "0" to return to the main menu, and the last "0" leaves
        // the mode.
        List<String> lines = List.of(
                "y", "https://" + server.host() + ":" + server.port, "y", server.clientId, server.clientSecret, "y", "",
                "42", "",                                                   // wrong choice, empty answer
                "1", "1", "", "0",                                          // session
                "2", "2", "1", "1", "", "0",                                // hybrid algorithms, details of #1
                "3", "1", "", "", "", "0",                                  // key list
                "4", "1", ENC, data.toString(), d + "a.jwe", "",            // encrypt, decrypt
                "2", d + "a.jwe", d + "a.out", "", "0",
                "5", "1", SIG, data.toString(), d + "a.jws", "", "",        // sign, verify
                "2", d + "a.jws", "", "0",
                "6", "1", SIG, ENC, data.toString(), d + "b.jwe", "", "",   // sign+encrypt, decrypt+verify
                "2", d + "b.jwe", d + "b.out", "", "0",
                "7", "1", ENC, data.toString(), d + "c.jwet", "",           // streaming encrypt, decrypt
                "2", d + "c.jwet", d + "c.out", "", "0",
                "8", "1", p7s.toString(), "", "0",                          // PKCS#7 analysis
                "9", "2", "", "0",                                          // clear algorithm cache
                "0");
        // The trailing newline makes the final "0" a complete line for the reader.
        String out = run(String.join("\n", lines) + "\n");

        assertTrue(out.contains("Logged in successfully"), out);
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
        // the occurrences: one re-ask for "42" and one for the empty answer gives 2.
        assertEquals(2, out.split("Enter a number from 0 to 9", -1).length - 1, "wrong choice and empty answer re-asked");
        assertTrue(out.contains("ML-KEM-768+X25519") && out.contains("Algorithm Details"), out);
        assertTrue(out.contains(ENC + " ") && out.contains(SIG + " "), "key list");
        assertEquals(plain, Files.readString(dir.resolve("a.out")));
        assertTrue(out.contains("Signature is VALID!"), out);
        assertTrue(out.contains("Decrypt & Verify Completed Successfully!"), out);
        assertEquals(plain, Files.readString(dir.resolve("b.out")));
        // Only the first two bytes are read as ASCII; the streaming encrypt's file must start with
        // "--", which sets it apart from the a.jwe output of entry 4.
        assertEquals("--", new String(Files.readAllBytes(dir.resolve("c.jwet")), 0, 2, StandardCharsets.US_ASCII), "a streaming artifact");
        assertEquals(plain, Files.readString(dir.resolve("c.out")));
        assertTrue(out.contains("SIGNED_DATA"), out);
        assertTrue(out.contains("Algorithm cache cleared") && out.contains("Thank you for using"), out);
    }

    @Test
    void aFailedReAuthenticationKeepsTheStoredLogin() throws Exception {
        StandIn server = StandIn.shared();
        String url = "https://" + server.host() + ":" + server.port;
        // The first session logs in and saves config.properties; its exact text is kept so the
        // second session can be shown not to change it.
        run(String.join("\n", "y", url, "y", server.clientId, server.clientSecret, "y", "", "0") + "\n");
        String stored = Files.readString(dir.resolve("config.properties"));

        // The script opens a re-login to an address where no server answers and cancels it, views
        // the session, then re-authenticates with a wrong secret. Neither attempt may replace the
        // stored login.
        String out = run(String.join("\n",
                "", "1", "2", "https://127.0.0.1:9", "y", "cancel", "1", "",    // new server, cancel, session view
                "2", url, "y", server.clientId, "mistyped", "y", "", "0", "0") + "\n");  // wrong secret

        assertTrue(out.contains("Authentication failed"), out);
        // The input is not echoed to the captured output, so the address can only appear there if
        // the session took it up.
        assertFalse(out.contains("127.0.0.1:9"), "the cancelled server stays out of the session");
        assertEquals(stored, Files.readString(dir.resolve("config.properties")));
    }

    /** Runs the interactive mode on {@code script} with a config in the temp folder; returns its output. */
    private String run(String script) {
        InputStream in = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Set before the mode loads its properties, so the session writes config.properties into
        // the temporary folder; the second test reads that file back.
        System.setProperty("cli.config", dir.resolve("config.properties").toString());
        System.setIn(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            new CryptoInteractiveMode(CliIo.loadPropertiesForInteractive(null)).start();
        } finally {
            System.setIn(in);
            System.setOut(stdout);
            // Cleared so later tests in the same JVM do not inherit this folder as their
            // configuration path.
            System.clearProperty("cli.config");
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
