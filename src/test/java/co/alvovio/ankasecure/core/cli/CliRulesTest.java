package co.alvovio.ankasecure.core.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.core.cli.util.CliConfigFile;
import co.alvovio.ankasecure.core.cli.util.CliInit;
import co.alvovio.ankasecure.core.cli.util.InitDeclaration;
import co.alvovio.ankasecure.sdk.auth.AuthSetting;
import co.alvovio.ankasecure.sdk.auth.TokenSourceChain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/** The crypto CLI's rules that need no server, run through the command line main builds. */
class CliRulesTest {

    /**
     * An instance field, so JUnit gives every test method a new empty folder and files from one
     * test never leak into another.
     */
    @TempDir
    Path dir;

    record Run(int code, String out, String err) {}

    /**
     * Swaps System.out and System.err for UTF-8 buffers with autoflush, runs one command and
     * returns its exit code with both texts. A new command line is built on every call so no
     * parsed state carries over between runs. The finally block puts the real streams back even if
     * execute throws.
     */
    static Run run(String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(e, true, StandardCharsets.UTF_8));
        try {
            // picocli's execute reports failures through its exit code instead of throwing, so
            // every outcome, including parse errors, arrives here as a number.
            int code = AnkaSecureCLI.commandLine().execute(args);
            return new Run(code, o.toString(StandardCharsets.UTF_8), e.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    /** A configuration with a server but no credential. */
    private String bareConfig() throws Exception {
        // Always writes the same file name, so calling this twice in one test just rewrites
        // identical content.
        Path cfg = dir.resolve("config.properties");
        Files.writeString(cfg, "openapi.scheme=https\nopenapi.host=127.0.0.1\nopenapi.port=9\n");
        return cfg.toString();
    }

    @Test
    void parseErrorsExitWithTwo() {
        // Both an unknown subcommand and encrypt-file given only --kid, without its other required
        // options, must end with the same parse-error code.
        assertEquals(AnkaSecureCLI.EXIT_COMMAND_NOT_FOUND, run("no-such-command").code());
        assertEquals(AnkaSecureCLI.EXIT_COMMAND_NOT_FOUND, run("encrypt-file", "--kid", "a").code());
    }

    @Test
    void everyCommandHasItsOwnDescription() {
        Run help = run("--help");
        assertEquals(AnkaSecureCLI.EXIT_SUCCESS, help.code());
        CommandLine root = AnkaSecureCLI.commandLine();
        String rootDescription = root.getCommandSpec().usageMessage().description()[0];
        // The exact count of subcommands: adding or removing a command means changing this number.
        assertEquals(27, root.getSubcommands().size());
        root.getSubcommands().forEach((name, sub) -> {
            assertTrue(help.out().contains(name), name);
            // Comparing only the first description line with the root's catches a subcommand that
            // shows the root text instead of a description of its own.
            assertNotEquals(rootDescription, sub.getCommandSpec().usageMessage().description()[0], name);
        });
    }

    @Test
    void commandsRefuseToRunBeforeInit() throws Exception {
        // The bare configuration names a server but holds no credential, so list-keys must stop
        // with the cliNotInitialized message on stderr.
        Run r = run("list-keys", "--config-path", bareConfig());
        assertEquals(AnkaSecureCLI.EXIT_EXECUTION_ERROR, r.code());
        assertTrue(r.err().contains(AnkaSecureCLI.MSG.getString("cliNotInitialized")), r.err());
    }

    @Test
    void existingOutputIsKeptWithoutForce() throws Exception {
        Path in = Files.writeString(dir.resolve("in.txt"), "data");
        Path out = Files.writeString(dir.resolve("out.jwe"), "keep");
        // The output file already holds "keep"; without --force the command must refuse, print
        // "already exists" on stdout and leave the file as it was.
        Run r = run("encrypt-file", "--kid", "k", "--input-file", in.toString(), "--output-file", out.toString(),
                "--config-path", bareConfig());
        assertEquals(AnkaSecureCLI.EXIT_EXECUTION_ERROR, r.code());
        assertTrue(r.out().contains("already exists"), r.out());
        assertEquals("keep", Files.readString(out));
        // With --force the guard lets it through; this configuration then stops it before any write.
        Run forced = run("encrypt-file", "--kid", "k", "--input-file", in.toString(), "--output-file", out.toString(),
                "--config-path", bareConfig(), "--force");
        // Only the guard message is checked here; the next line shows that the later failure also
        // left the existing output untouched.
        assertFalse(forced.out().contains("already exists"), forced.out());
        assertEquals("keep", Files.readString(out));
    }

    @Test
    void malformedTenantOverrideIsAnArgumentError() throws Exception {
        // The token file only needs the three dot-separated parts of a compact token. The cfg
        // subfolder does not exist yet, so the init run below must succeed and create it.
        Path token = Files.writeString(dir.resolve("token"), "header.payload.signature");
        String cfg = dir.resolve("cfg/config.properties").toString();
        assertEquals(AnkaSecureCLI.EXIT_SUCCESS, run("init", "--silent", "--url", "https://127.0.0.1:9",
                "--client-id", UUID.randomUUID().toString(), "--tenant", UUID.randomUUID().toString(),
                "--external-token-file", token.toString(), "--config-path", cfg).code());
        // --tenant is given at the root, before the subcommand, and a value that is not a UUID
        // must give the invalid-arguments code with its message on stdout.
        Run r = run("--tenant", "not-a-uuid", "list-keys", "--config-path", cfg);
        assertEquals(AnkaSecureCLI.EXIT_INVALID_ARGUMENTS, r.code());
        assertTrue(r.out().contains("--tenant must be a tenant UUID"), r.out());
    }

    @Test
    void initKeepsAStoredCredentialWithoutForce() throws Exception {
        // The credential is written through CliInit and CliConfigFile, so the file has the same
        // layout init reads back; "before" is a snapshot used to prove init changes nothing.
        Path cfg = dir.resolve("config.properties");
        Properties p = new Properties();
        p.setProperty("openapi.host", "127.0.0.1");
        CliInit.storeNativeCredential(p, UUID.randomUUID().toString(), "secret");
        CliConfigFile.write(cfg.toFile(), p);
        String before = Files.readString(cfg);
        // init without --force on an already initialized file must fail with cliAlreadyInitialized
        // on stderr and leave the file byte-for-byte as it was.
        Run r = run("init", "--url", "https://127.0.0.1:9", "--config-path", cfg.toString());
        assertEquals(AnkaSecureCLI.EXIT_EXECUTION_ERROR, r.code());
        assertTrue(r.err().contains(AnkaSecureCLI.MSG.getString("cliAlreadyInitialized")), r.err());
        assertEquals(before, Files.readString(cfg));
    }

    @Test
    void initRefusesEverySourceAtOnceByCount() {
        // Every token-source link contributes its credential setting with the value "x". Because
        // the map is an EnumMap, links that share a setting collapse into one entry, so the
        // expected count in the message matches the number of distinct settings. Passing two empty
        // sets leaves nothing that could make any of them usable.
        Map<AuthSetting, String> all = new EnumMap<>(AuthSetting.class);
        for (TokenSourceChain.Link source : TokenSourceChain.Link.values()) {
            all.put(source.credential(), "x");
        }
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> InitDeclaration.rejectUnusable(all, Set.of(), Set.of()));
        assertTrue(e.getMessage().startsWith("init was given six credentials"), e.getMessage());
    }
}
