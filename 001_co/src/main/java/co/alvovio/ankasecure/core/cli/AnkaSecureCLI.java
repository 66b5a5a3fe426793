package co.alvovio.ankasecure.core.cli;

import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.GenerateKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;
import co.alvovio.ankasecure.sdk.model.PatchKeySpec;
import co.alvovio.ankasecure.sdk.model.Pkcs12ImportSpec;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.util.FileIO;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.Spec;

/**
 * <h1>AnkaSecure – Command-Line Interface (CLI) (version&nbsp;2.0.1)</h1>
 *
 * <p>This class is the entry-point of the <strong>AnkaSecure CLI</strong>, a client that interacts with the
 * AnkaSecure API through the AnkaSecure SDK. It provides sub-commands for generating and managing
 * cryptographic keys, file encryption/decryption, signature creation/verification and their streaming
 * counterparts, including variants that use a caller-supplied public key instead of a stored one.</p>
 *
 * <h2>Initialisation and persistent credential store</h2>
 * <p>Before any other command can be executed, the CLI must be initialised. This step stores the
 * application’s <em>Client-ID</em> and <em>Client-Secret</em> in encrypted form so that subsequent
 * invocations do not need to prompt for credentials.</p>
 *
 * <p>Running:</p>
 *
 * <pre>{@code $ ankasecurecli init}</pre>
 *
 * <p>generates a random 16-byte salt, creates a random <em>Client-UUID</em>, derives a
 * <strong>256-bit AES&nbsp;key</strong> from the UUID&nbsp;+&nbsp;salt with <strong>PBKDF2WithHmacSHA256
 * (150&nbsp;000&nbsp;iterations)</strong>, and writes
 * the following keys into <code>cli.properties</code> (or the path provided via
 * <code>--config-path</code> or the <code>cli.config</code> system property):</p>
 *
 * <ul>
 *   <li><code>client.uuid</code>&nbsp;&nbsp;&nbsp;Hex&nbsp;UUID&nbsp;&ndash; used as part of the AES key seed</li>
 *   <li><code>client.salt</code>&nbsp;&nbsp;Hex&nbsp;salt&nbsp;&ndash; salt for the key derivation</li>
 *   <li><code>clientIdEnc&nbsp;&nbsp;</code>IV&nbsp;||&nbsp;ciphertext (Base-64)&nbsp;&ndash;
 *   the Client-ID encrypted with AES-GCM</li>
 *   <li><code>clientSecretEnc</code>IV&nbsp;||&nbsp;ciphertext (Base-64)&nbsp;&ndash;
 *   the Client-Secret encrypted with AES-GCM</li>
 * </ul>
 *
 * <p>On every subsequent execution, sub-commands decrypt the stored credentials and call
 * <code>authenticateApplication()</code> via the SDK. If the property file is missing or cannot be loaded
 * the CLI aborts with an error message.</p>
 *
 * <h2>Logging</h2>
 * <p>Two log channels are used:</p>
 *
 * <ul>
 *   <li><code>co.alvovio.cli.user</code> – operator-facing messages</li>
 *   <li><code>co.alvovio.cli.dev</code> – diagnostics and full exception stacks</li>
 * </ul>
 *
 * <h2>Algorithm discovery</h2>
 * <p><strong>get-supported-algorithms</strong> queries the server’s algorithm catalogue and prints each entry
 * including key type, algorithm, category, key operations, status, sunset date, advisory, security level
 * and standards references.</p>
 *
 * <h2>Error reporting</h2>
 * <p>The method <code>handleError()</code> maps <code>AnkaSecureSdkException</code> to localised messages
 * according to the HTTP status. If the exception has no HTTP status (negative value), the method prints the
 * underlying local error.</p>
 */


@Command(
        name = "AnkaSecureCLI",
        version = "2.0.1",
        mixinStandardHelpOptions = true,
        subcommands = {
            AnkaSecureCLI.InitCmd.class,
            /* key management */
            AnkaSecureCLI.GenerateKeyCmd.class,
            AnkaSecureCLI.ImportKeyCmd.class,
            AnkaSecureCLI.ImportKeyPkcs12Cmd.class,
            AnkaSecureCLI.ListKeysCmd.class,
            AnkaSecureCLI.ExportKeyCmd.class,
            AnkaSecureCLI.RemoveKeyCmd.class,
            AnkaSecureCLI.RevokeKeyCmd.class,
            AnkaSecureCLI.PatchKeyCmd.class,
            AnkaSecureCLI.CreateRotationCmd.class,
            AnkaSecureCLI.GetSupportedAlgorithmsCmd.class,
            /* file cryptography */
            AnkaSecureCLI.EncryptFileCmd.class,
            AnkaSecureCLI.DecryptFileCmd.class,
            AnkaSecureCLI.SignFileCmd.class,
            AnkaSecureCLI.VerifySignatureCmd.class,
            AnkaSecureCLI.ReencryptFileCmd.class,
            AnkaSecureCLI.ResignFileCmd.class,
            /* streaming */
            AnkaSecureCLI.EncryptFileStreamCmd.class,
            AnkaSecureCLI.DecryptFileStreamCmd.class,
            AnkaSecureCLI.SignFileStreamCmd.class,
            AnkaSecureCLI.VerifySignatureStreamCmd.class,
            AnkaSecureCLI.ResignFileStreamCmd.class,
            AnkaSecureCLI.ReencryptFileStreamCmd.class,
            AnkaSecureCLI.EncryptFilePublicKeyStreamCmd.class,
            AnkaSecureCLI.VerifySignaturePublicKeyStreamCmd.class
        }
)

public final class AnkaSecureCLI implements Runnable {

    /* ────────────────────────────────── static state ─────────────────────────────── */
    static final ResourceBundle messages = ResourceBundle.getBundle("messages");
    /**
     * Separate logger channels for end-users and developers.
     */
    static final Logger userLog = LoggerFactory.getLogger("co.alvovio.cli.user");
    static final Logger devLog = LoggerFactory.getLogger("co.alvovio.cli.dev");

    @Spec
    CommandSpec spec;

    /**
     * Entry-point method to launch the AnkaSecure CLI.
     */
    public static void main(String[] args) {
        // The exit code comes from picocli. It is call()'s own 0, 1 or 3, picocli's usage-error
        // code 2 for arguments that fail to parse, or 3 from the handler below.
        int exit = new CommandLine(new AnkaSecureCLI())
                .setCaseInsensitiveEnumValuesAllowed(true)
                .setExecutionExceptionHandler((ex, line, r) -> {
                    // Only exceptions that escape call() get here, since call() itself catches
                    // Exception. The stack trace goes to the dev channel and only the message goes
                    // to the user.
                    devLog.trace("Unhandled exception", ex);
                    userLog.error(MessageFormat.format(
                            messages.getString("errorExecutingCommandShort"),
                            ex.getMessage()));
                    return 3;
                })
                .execute(args);
        // Ends the JVM with picocli's result so calling scripts can test it.
        System.exit(exit);
    }

    /**
     * Prints the help if no sub-command is specified.
     * Called when this program is invoked without a sub-command.
     */
    @Override
    public void run() {
        /* Show help if no sub-command is provided. */
        spec.commandLine().usage(System.out);
    }

    /* ────────────────────── ctx & BaseCmd ──────────────────────────── */
    /**
     * Holds the loaded properties and an authenticated {@link AnkaSecureSdk}.
     */
    static final class Context {

        final Properties props;
        final AnkaSecureSdk sdk;

        /**
         * A plain holder; both fields are final and set once by ctx().
         */
        Context(Properties p, AnkaSecureSdk s) {
            this.props = p;
            this.sdk = s;
        }
    }

    /**
     * Parent of every sub‑command: loads / injects the {@link Context}.
     */
    abstract static class BaseCmd implements Callable<Integer> {

        @ParentCommand
        AnkaSecureCLI root;

        @Option(names = "--config-path", paramLabel = "< file>",
                description = "Override cli.properties location")
        String overrideConfigPath;

        /**
         * Internal cache initialised lazily by {@link #ctx()}.
         */
        private Context ctx;

        /**
         * Subclasses return the sub-command name used in error messages.
         */
        abstract String commandName();

        /**
         * Each sub‑command implements its logic here (runs in try/catch).
         */
        abstract void business() throws IOException;

        /**
         * Returns a live {@link Context}. Aborts with an {@link ExecutionException} (exit‑code 3)
         * if the CLI has not yet been initialised with {@code init}.
         */
        Context ctx() {
            // The Context is built at most once per command object. Later calls in the same run
            // reuse the loaded properties and the authenticated SDK.
            if (ctx == null) {
                // This throws IllegalStateException when no file is found or it cannot be read,
                // and call() turns that into exit code 3.
                Properties p = CliIo.loadPropertiesOrExit(overrideConfigPath);

                /* Allow only the {@code init} command to run when the CLI is NOT yet
                   initialised; block all others until real credentials are present. */
                if (!"init".equals(commandName()) && !CliIo.isCliInitialized(p)) {
                    System.err.println(messages.getString("cliNotInitialized"));
                    System.err.println(messages.getString("cliRunInitFirst"));
                    // The explanation is already on stderr. call() catches this ExecutionException
                    // and returns 3 without printing anything more.
                    throw new ExecutionException(root.spec.commandLine(), "CLI not initialised");
                }

                AnkaSecureSdk sdk = new AnkaSecureSdk(p);

                // Skip authentication during {@code init}; all other commands require it.
                if (!"init".equals(commandName())) {
                    // Authentication runs inside the first ctx() call, before the command's own
                    // SDK request. Any exception from it reaches call() just like one from
                    // business().
                    CliIo.authenticate(sdk, p);
                }

                ctx = new Context(p, sdk);
            }
            return ctx;
        }

        @Override
        public final Integer call() {
            // Exit codes are 0 for success, 1 for a parameter error and 3 for everything else. The
            // picocli exceptions are caught ahead of the final Exception clause, which would
            // otherwise report them with the generic message.
            try {
                business();
                return 0;
            } catch (ParameterException pe) {
                // Picocli already printed the details.
                return 1;
            } catch (ExecutionException ee) {
                /* Command requires prior {@code init}. */
                return 3;
            } catch (AnkaSecureSdkException sdkEx) {
                // SDK errors get status-specific messages. Any other exception shows only its
                // message, with the stack trace at trace level on the dev channel.
                CliIo.handleError(commandName(), sdkEx);
                return 3;
            } catch (Exception ex) {
                devLog.trace("Unhandled exception in {}", commandName(), ex);
                userLog.error(MessageFormat.format(
                        messages.getString("errorExecutingCommandShort"), ex.getMessage()));
                return 3;
            }
        }
    }

    /* ─────────────────────────────────────── init ───────────────────────────────────────────── */
    /**
     * The command that performs the AnkaSecure CLI initialisation.
     */
    @Command(name = "init", mixinStandardHelpOptions = true,
            description = "Securely initialise the credential store used to authenticate against the Anka Secure API")
    static final class InitCmd extends BaseCmd {

        /**
         * Overwrite existing configuration.
         */
        @Option(names = "--force",
                description = "Overwrite existing credentials, even if the CLI is already initialised")
        boolean force;

        /**
         * Run without interactive prompts.
         */
        @Option(names = "--silent",
                description = "Run non\u2011interactive; all required values must be supplied on the command line")
        boolean silent;

        /* Silent‑mode credentials */
        /**
         * Specify the Client‑ID issued by Anka Secure used to authenticate the client application.
         */
        @Option(names = "--client-id", paramLabel = "<id>",
                description = "Client\u2011ID issued by Anka\u00a0Secure (required when --silent)")
        String clientId;

        /**
         * Specify the Client‑Secret issued by Anka Secure used to authenticate the client application.
         */
        @Option(names = "--client-secret", paramLabel = "<secret>",
                description = "Client\u2011secret issued by Anka\u00a0Secure (required when --silent)")
        String clientSecret;

        /**
         * @return the command name.
         */
        @Override
        String commandName() {
            return "init";
        }

        /**
         * {@inheritDoc } Calls the CliInit.execute method with the given arguments.
         */
        @Override
        void business() {
            // This does not call ctx(), so init does not authenticate. It can therefore run before
            // any cli.properties exists. An existing target file is loaded so that execute() can
            // see stored credentials; the Properties object then collects the generated values
            // that store() writes out.
            Properties existing = new Properties();
            String target = (overrideConfigPath != null && !overrideConfigPath.isBlank())
                    ? overrideConfigPath
                    : System.getProperty("cli.config", "cli.properties");
            File file = new File(target);
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    existing.load(fis);
                } catch (IOException ex) {
                    throw new IllegalStateException("Cannot load CLI properties", ex);
                }
            }
            CliInit.execute(existing, force, silent, clientId, clientSecret, overrideConfigPath);
        }
    }

    /* ─────────────────── generate-key ─────────────────── */
    /**
     * Command that creates a new key.
     */
    @Command(name = "generate-key", mixinStandardHelpOptions = true,
            description = "Generate a new cryptographic key (classical, symmetric, or post-quantum) on the server")
    static final class GenerateKeyCmd extends BaseCmd {

        /* Key identification. */
        @Option(names = "--kid", required = true,
                description = "Unique identifier for the key to be created")
        String kid;

        /* Algorithm information. */
        @Option(names = "--kty", required = true,
                description = "Key type (see get-supported-algorithms)")
        String kty;

        /* Algorithm definition. */
        @Option(names = "--alg", required = true,
                description = "Algorithm / parameter set (see get-supported-algorithms)")
        String alg;

        /* Optional key operations (comma separated, e.g. encrypt,decrypt). */
        @Option(names = "--key-ops", split = ",",
                description = "Comma\u2011separated list of permitted key operations (e.g. encrypt,decrypt)")
        List<String> keyOps;

        /* Optional exportable flag. */
        @Option(names = "--exportable",
                description = "Mark the key as exportable")
        Boolean exportable;

        /* Optional policy limits: hard usage limit. */
        @Option(names = "--max-usage-limit",
                description = "Hard usage limit; 0 means unlimited")
        Integer maxUsageLimit;

        /* Optional policy limits: soft usage limit. */
        @Option(names = "--soft-usage-limit",
                description = "Soft usage limit that triggers warnings before the hard limit")
        Integer softUsageLimit;

        /* Optional policy limits: hard validity window, specified in days. */
        @Option(names = "--validity-days",
                description = "Hard expiry in days from now")
        Integer validityDays;

        /* Optional policy limits: soft-limit expiry date in days from now. */
        @Option(names = "--soft-validity-days",
                description = "Soft\u2011limit expiry in days from now (warnings begin past this point)")
        Integer softValidityDays;

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "generate-key";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        void business() {
            /* Translate CLI options into a server-side {@link GenerateKeySpec}. */
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(kid);
            spec.setKty(kty);
            spec.setAlg(alg);

            /* Optional key operations only if supplied. */
            if (keyOps != null && !keyOps.isEmpty()) {
                spec.setKeyOps(keyOps);
            }
            /* Optional flags passed as-is when provided on the command line. */
            if (exportable != null) {
                // The Boolean is null when the flag is absent and true when it is given. Only an
                // explicit --exportable changes the spec.
                spec.setExportable(exportable);
            }
            /* Optional policy limits for usage only when provided on the command line. */
            if (maxUsageLimit != null) {
                // The value is passed as given, including 0 and negative numbers; their meaning is
                // decided by the server.
                spec.setMaxUsageLimit(maxUsageLimit);
            }
            if (softUsageLimit != null) {
                spec.setSoftUsageLimit(softUsageLimit);
            }

            /* Convert day-based validity inputs into absolute timestamps. */
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            // One "now" serves both limits, so they share a base instant. Zero, negative or absent
            // days leave the timestamp unset. Example: --validity-days 30 gives now plus 30 days
            // in UTC.
            if (validityDays != null && validityDays.intValue() > 0) {
                spec.setExpiresAt(now.plusDays(validityDays.intValue()));
            }
            if (softValidityDays != null && softValidityDays.intValue() > 0) {
                spec.setSoftLimitExpiration(now.plusDays(softValidityDays.intValue()));
            }

            /* Issue the key-generation request through the SDK. */
            ctx().sdk.generateKey(spec);

            /* Success feedback. */
            System.out.println(MessageFormat.format(
                    messages.getString("generateKeySuccess"), kid, kty, alg));
        }
    }

    /* ──────────────────────── import-key ──────────────────────── */
    /**
     * Command for importing a key.
     */
    @Command(name = "import-key", mixinStandardHelpOptions = true,
            description = "Import an existing key (symmetric, classical, or post\u2011quantum) from a JSON document")
    static final class ImportKeyCmd extends BaseCmd {

        /**
         * File containing the JSON description of the key to import.
         */
        @Option(names = "--json-file", paramLabel = "< file>", required = true,
                description = "Path to a JSON file containing a KeyImportRequest or ExportedKeySpec")
        File jsonFile;

        /**
         * @return the command name.
         */
        @Override
        String commandName() {
            return "import-key";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        void business() throws IOException {

            /* Read the entire JSON blob as UTF‑8. */
            String json = FileIO.readUtf8(jsonFile.toPath());

            /* Deserialise the JSON blob into an ImportKeySpec structure. */
            ObjectMapper m = new ObjectMapper()
                    .registerModule(new JavaTimeModule())
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Unknown properties are ignored, so both a KeyImportRequest and an ExportedKeySpec
            // document can bind to ImportKeySpec through their shared field names. JavaTimeModule
            // lets java.time values in the JSON bind. Malformed JSON throws from readValue and
            // ends with exit code 3 before any authentication.
            ImportKeySpec spec = m.readValue(json, ImportKeySpec.class);

            /* Delegate to the SDK helper. */
            ctx().sdk.importKey(spec);

            // The success line echoes kid, kty and alg as read from the file.
            System.out.println(MessageFormat.format(
                    messages.getString("importKeySuccess"),
                    spec.getKid(), spec.getKty(), spec.getAlg()));
        }
    }

    /* ───────────────── import-key-pkcs12 ───────────────── */

    /**
     * Command that imports a key from PKCS12.
     */
    @Command(name = "import-key-pkcs12", mixinStandardHelpOptions = true,
            description = "Import a private key from a Base64\u2011encoded PKCS#12 bundle (.p12/.pfx)")
    static final class ImportKeyPkcs12Cmd extends BaseCmd {

        /* CLI options for the import-key-pkcs12 command. */
        @Option(names = "--kid", required = true,
                description = "Identifier under which the private key will be stored")
        String kid;

        /**
         * Input PKCS12 bundle containing the key to import.
         */
        @Option(names = "--p12-file", paramLabel = "< file>", required = true,
                description = "Path to the PKCS#12 bundle (will be Base64\u2011encoded automatically)")
        File p12;

        /**
         * (Optional) the password to use if the PKCS12 is password-protected. Only used if given on
         * the command-line.
         */
        @Option(names = "--p12-password", paramLabel = "<pwd>",
                description = "Password protecting the PKCS#12 bundle, if any")
        String pwd;

        /**
         * @return the command name.
         */
        @Override
        String commandName() {
            return "import-key-pkcs12";
        }

        /**
         * {@inheritDoc }
         *
         * @throws IOException if the PKCS#12 file cannot be read.
         */
        @Override
        void business() throws IOException {

            /* Read the PKCS#12 file from disk into memory; it is Base64‑encoded below. */
            byte[] bytes = Files.readAllBytes(p12.toPath());

            /* Build the import request object. */
            Pkcs12ImportSpec req = new Pkcs12ImportSpec();
            // By now the bundle has been read. A missing or unreadable file has already ended the
            // command with an IOException, before any authentication.
            req.setKid(kid);
            // The whole bundle is held in memory, and Base64 grows it by a third: a 3 000-byte
            // .p12 becomes a 4 000-character string.
            req.setP12FileBase64(Base64.getEncoder().encodeToString(bytes));
            // The password is set only when the option is given.
            if (pwd != null) {
                req.setP12Password(pwd);
            }

            /* Forward the request through the SDK. */
            ctx().sdk.importPrivateKeyPkcs12(req);

            System.out.println(MessageFormat.format(messages.getString("importPrivateKeyDone"), kid));
        }
    }

    /* ───────────────────────────── list-keys ───────────────────────────── */
    /**
     * Command that lists keys.
     */
    @Command(name = "list-keys", mixinStandardHelpOptions = true,
            description = "List all keys (metadata only) currently stored on the server")
    static final class ListKeysCmd extends BaseCmd {

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "list-keys";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        void business() {
            /* Fetch the list of keys from the SDK. */
            System.out.println(ctx().sdk.listKeys());
        }
    }

    /* ───────────────────────────── export-key ───────────────────────────── */
    /**
     * Action that exports a key.
     */
    @Command(name = "export-key", mixinStandardHelpOptions = true,
            description = "Export a key\u2019s public portion plus metadata to a JSON file")
    static final class ExportKeyCmd extends BaseCmd {

        /**
         * The key identifier (kid) of the key to export.
         */
        @Option(names = "--kid", required = true,
                description = "Identifier of the key to export")
        String kid;

        /**
         * The destination file (JSON).
         */
        @Option(names = "--output-file", paramLabel = "< file>", required = true,
                description = "Destination file that will receive the exported JSON")
        Path out;

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "export-key";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        void business() {
            // The parent directory is created before ctx() runs, so it exists even if
            // authentication or the export then fails. A bare file name has no parent and lands in
            // the working directory.
            Path parentPath = out.getParent();
            if (parentPath != null) {
                try {
                    Files.createDirectories(parentPath);
                } catch (IOException ex) {
                    // The exception is wrapped because business() declares no IOException; call()
                    // reports it with exit code 3.
                    throw new IllegalStateException("Cannot create output directory: " + parentPath, ex);
                }
            }

            ctx().sdk.exportKey(kid, out);
            System.out.println(MessageFormat.format(
                    messages.getString("exportPublicKeySuccess"), kid, out));
        }
    }

    /* ───────────────────────────── remove-key ───────────────────────────── */
    /**
     * Action that deletes a key.
     */
    @Command(name = "remove-key", mixinStandardHelpOptions = true,
            description = "Permanently delete a key from the keystore")
    static final class RemoveKeyCmd extends BaseCmd {

        /**
         * The key identifier (kid) of the key to remove.
         */
        @Option(names = "--kid", required = true,
                description = "Identifier of the key to remove")
        String kid;

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "remove-key";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        void business() {
            ctx().sdk.removeKey(kid);
            System.out.println(MessageFormat.format(messages.getString("removeKeySuccess"), kid));
        }
    }

    /* ───────────── revoke-key ───────────── */
    /**
     * Action that revokes a key.
     */
    @Command(name = "revoke-key", mixinStandardHelpOptions = true,
            description = "Revoke a key (status set to REVOKED); the key becomes unusable")
    static final class RevokeKeyCmd extends BaseCmd {

        /**
         * The key identifier (kid) of the key to revoke.
         */
        @Option(names = "--kid", required = true, description = "Identifier of the key to revoke")
        String kid;

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "revoke-key";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        void business() {
            ctx().sdk.revokeKey(kid);
            System.out.println(MessageFormat.format(
                    messages.getString("revokeKeySuccess"), kid));
        }
    }

    /* ───────────────── patch-key ──────────────── */
    /**
     * Action that modifies the soft and hard limit on an existing key.
     */
    @Command(name = "patch-key", mixinStandardHelpOptions = true,
            description = "Update a key's expiry and usage limits via JSON Merge-Patch")
    static final class PatchKeyCmd extends BaseCmd {

        /**
         * The key identifier (kid) of the key to patch.
         */
        @Option(names = "--kid", required = true,
                description = "Identifier of the key to patch")
        String kid;

        /* Optional options for patching a key (JSON merge-patch). */
        @Option(names = "--expires-at", paramLabel = "<RFC3339-timestamp>",
                description = "New absolute expiry (e.g. 2030-05-31T23:59:59Z)")
        String expiresAt;

        @Option(names = "--soft-limit-expiration", paramLabel = "<RFC3339-timestamp>",
                description = "New soft-limit expiry (e.g. 2029-12-31T23:59:59Z)")
        String softLimitExpiration;

        @Option(names = "--soft-usage-limit", paramLabel = "<count>",
                description = "New soft usage cap (integer)")
        Integer softUsageLimit;

        @Option(names = "--max-usage-limit", paramLabel = "<count>",
                description = "New hard usage cap (integer)")
        Integer maxUsageLimit;

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "patch-key";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        void business() {
            // This is checked before ctx(), so a call with nothing to change fails without
            // authenticating. The IllegalArgumentException ends with exit code 3.
            if (expiresAt == null && softLimitExpiration == null && softUsageLimit == null && maxUsageLimit == null) {
                throw new IllegalArgumentException(
                        "At least one of --expires-at, --soft-limit-expiration, --soft-usage-limit or --max-usage-limit must be set");
            }

            /* Build the Merge-Patch payload from the supplied CLI options. */
            PatchKeySpec.Builder b = new PatchKeySpec.Builder();
            // Only the options actually supplied are set on the builder.
            if (expiresAt != null) {
                // Instant.parse expects an ISO-8601 instant such as 2030-05-31T23:59:59Z. A value
                // with no zone designator throws DateTimeParseException before anything is sent.
                b.expiresAt(Instant.parse(expiresAt));
            }
            if (softLimitExpiration != null) {
                b.softLimitExpiration(Instant.parse(softLimitExpiration));
            }
            if (softUsageLimit != null) {
                b.softUsageLimit(softUsageLimit);
            }
            if (maxUsageLimit != null) {
                b.maxUsageLimit(maxUsageLimit);
            }

            /* Delegate the patch operation to the AnkaSecure key-store service. */
            ctx().sdk.patchKey(kid, b.build());
            System.out.println(MessageFormat.format(
                    messages.getString("patchKeySuccess"), kid));
        }
    }

    /* ─────────────────── create-rotation ──────────────────── */
    /**
     * Action that initiates a key rotation.
     */
    @Command(name = "create-rotation", mixinStandardHelpOptions = true,
            description = "Create or schedule a key rotation, generating the successor key and linking it to the current key")
    static final class CreateRotationCmd extends BaseCmd {

        /**
         * The current key identifier (kid) of the key to rotate.
         */
        @Option(names = "--kid", required = true, description = "Identifier of the key to rotate")
        String currentKid;

        /**
         * Options to create the successor key specs.
         */
        @Option(names = "--successor-kid", required = true, description = "Identifier to assign to the successor key")
        String successorKid;

        @Option(names = "--kty", required = true, description = "Key type for the successor key")
        String kty;

        @Option(names = "--alg", required = true, description = "Algorithm / parameter set for the successor key")
        String alg;

        @Option(names = "--key-ops", split = ",",
                description = "Comma\u2011separated list of permitted operations for the successor key")
        List<String> keyOps;

        @Option(names = "--exportable", description = "Mark the successor key as exportable")
        Boolean exportable;

        @Option(names = "--max-usage-limit", description = "Hard usage limit for the successor key (0 = unlimited)")
        Integer maxUsage;

        @Option(names = "--soft-usage-limit", description = "Soft usage limit that triggers warnings")
        Integer softUsage;

        @Option(names = "--validity-days", description = "Hard expiry (days from now) for the successor key")
        Integer validity;

        @Option(names = "--soft-validity-days",
                description = "Soft\u2011limit expiry (days from now) for the successor key")
        Integer softValidity;

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "create-rotation";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        void business() {

            /* Compose a GenerateKeySpec for the successor key the same way GenerateKeyCmd does. */
            GenerateKeySpec successor = new GenerateKeySpec();
            // This mirrors GenerateKeyCmd option by option. Keeping the two in step keeps rotation
            // successors and freshly generated keys configured alike.
            successor.setKid(successorKid);
            successor.setKty(kty);
            successor.setAlg(alg);
            if (keyOps != null && !keyOps.isEmpty()) {
                successor.setKeyOps(keyOps);
            }
            if (exportable != null) {
                successor.setExportable(exportable);
            }
            if (maxUsage != null) {
                successor.setMaxUsageLimit(maxUsage);
            }
            if (softUsage != null) {
                successor.setSoftUsageLimit(softUsage);
            }
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            // Unboxing happens only after the null check. Zero or negative days leave the expiry
            // unset.
            if (validity != null && validity > 0) {
                successor.setExpiresAt(now.plusDays(validity));
            }
            if (softValidity != null && softValidity > 0) {
                successor.setSoftLimitExpiration(now.plusDays(softValidity));
            }

            /* Forward the request through the SDK. */
            var key = ctx().sdk.createRotation(currentKid, successor);

            // The kid and alg printed here come from the returned key, not from the options.
            System.out.println(MessageFormat.format(messages.getString("createRotationImmediateSuccess"),
                    currentKid, key.getKid(), key.getAlg()));
        }
    }

    /* ─────────── get-supported-algorithms ────────────── */
    /**
     * Action that lists supported server algorithms.
     */
    @Command(name = "get-supported-algorithms", mixinStandardHelpOptions = true,
            description = "Retrieve the list of (kty, alg) combinations currently supported by the server")
    static final class GetSupportedAlgorithmsCmd extends BaseCmd {

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "get-supported-algorithms";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        @SuppressWarnings("unchecked")
        void business() {
            /* Fetch the list once to avoid multiple HTTP round-trips. */
            var algorithms = ctx().sdk.getSupportedAlgorithms();

            System.out.println("Supported Algorithms:");

            // A null or empty catalogue prints the header and a note, then returns without the
            // closing separator.
            if (algorithms == null || algorithms.isEmpty()) {
                System.out.println("  (No supported algorithms found)");
                return;
            }

            /* Iterate through each algorithm. */
            for (AlgorithmInfo info : algorithms) {
                System.out.println("--------------------------------------------------");
                System.out.println("Key Type       : " + info.getKty());
                System.out.println("Algorithm      : " + info.getAlg());
                // Missing optional fields print placeholders ("UNKNOWN", "N/A", "None") instead of
                // the text "null".
                System.out.println("Category       : " + (info.getCategory() != null ? info.getCategory() : "UNKNOWN"));

                /* Key operations are returned as list of strings. */
                System.out.println("Key Operations : " + String.join(", ", info.getKeyOps()));

                /* Advisory fields. */
                System.out.println("Status         : " + (info.getStatus()      != null ? info.getStatus()      : "UNKNOWN"));
                System.out.println("Sunset Date    : " + (info.getSunsetDate()  != null ? info.getSunsetDate()  : "N/A"));
                System.out.println("Advisory       : " + (info.getAdvisory()    != null ? info.getAdvisory()    : "None"));
                System.out.println("Security Level : " + (info.getSecurityLevel()!= null ? info.getSecurityLevel(): "N/A"));
                System.out.println("Standards      : " + (!info.getStandards().isEmpty() ? String.join(", ", info.getStandards()) : "None"));
            }
            // This closes the last entry, since each entry opens with its own separator.
            System.out.println("--------------------------------------------------");
        }
    }

    /* ═════════════════════════ File cryptography ════════════════════════ */
    /**
     * Base class for {@code file / key} operations that share the common
     * {@code --kid}, {@code --input-file}, and {@code --output-file}
     * parameters.  Sub-commands that do <em>not</em> need the {@code kid}
     * should inherit directly from {@link BaseCmd} and declare only the
     * I/O flags they use.
     */
    abstract static class BaseKidCryptoCmd extends BaseCmd {

        /* Key identifier used by the operation. */
        @Option(names = "--kid", required = true, description = "Key identifier used by the operation")
        String kid;

        /* Source file consumed by the operation. */
        @Option(names = "--input-file", required = true, paramLabel = "< file>",
                description = "Source file for the operation")
        Path in;

        /* Destination file produced by the operation. */
        @Option(names = "--output-file", required = true, paramLabel = "< file>",
                description = "Destination file for the operation")
        Path out;
    }

    /* ───────────────────────────── encrypt-file ───────────────────────────── */
    /**
     * Command that encrypts the specified file using the specified kid.
     */
    @Command(name = "encrypt-file", mixinStandardHelpOptions = true,
            description = "Encrypt a file and write the resulting Compact JWE")
    static final class EncryptFileCmd extends BaseKidCryptoCmd {

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "encrypt-file";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        void business() {
            // The banner names the key actually used. printMeta then shows it next to the
            // requested kid.
            EncryptResult res = ctx().sdk.encryptFile(kid, in, out);
            /* Success banner emitted on STDOUT. */
            System.out.println(MessageFormat.format(
                    messages.getString("encryptFileSuccess"),
                    res.getActualKeyUsed(), in, out));
            /* Print common metadata (requested kid vs. actual kid, alg, warnings). */
            CliIo.printMeta(res.getKeyRequested(),
                    res.getActualKeyUsed(),
                    res.getAlgorithmUsed(),
                    res.getWarnings());
        }
    }

    /* ───────────────────────────── decrypt-file ───────────────────────────── */
    /**
     * Command that decrypts the specified file.
     */
    @Command(name = "decrypt-file", mixinStandardHelpOptions = true,
            description = "Decrypt a Compact JWE and restore the plaintext file")
    static final class DecryptFileCmd extends BaseCmd {

        /**
         * The source, encrypted input file.
         */
        @Option(names = "--input-file", required = true, paramLabel = "< file>",
                description = "Ciphertext file containing a Compact JWE")
        Path in;

        /**
         * The destination file.
         */
        @Option(names = "--output-file", required = true, paramLabel = "< file>",
                description = "Destination file that will receive the plaintext bytes")
        Path out;

        @Override
        String commandName() {
            return "decrypt-file";
        }

        @Override
        void business() {
            // There is no kid option; only the input and output paths go to the SDK.
            DecryptResultMetadata res = ctx().sdk.decryptFile(in, out);
            System.out.println(MessageFormat.format(
                    messages.getString("decryptFileSuccess"),
                    res.getActualKeyUsed(), in, out));
            CliIo.printMeta(res.getKeyRequested(),
                    res.getActualKeyUsed(),
                    res.getAlgorithmUsed(),
                    res.getWarnings());
        }
    }

    /* ────────────────────────────── sign-file ─────────────────────────────── */
    /**
     * Command that signs the specified file.
     */
    @Command(name = "sign-file", mixinStandardHelpOptions = true,
            description = "Generate a Compact JWS by signing the specified file")
    static final class SignFileCmd extends BaseCmd {

        /**
         * The identifier of the private key used to perform the signature.
         */
        @Option(names = "--kid", required = true, description = "Private-key identifier used for signing")
        String kid;

        /**
         * The file to sign.
         */
        @Option(names = "--input-file", required = true, paramLabel = "< file>", description = "Data file to sign")
        Path in;

        /**
         * The file to receive the signature.
         */
        @Option(names = "--output-jws-file", required = true, paramLabel = "< file>",
                description = "Destination file that will receive the Compact JWS")
        Path jwsOut;

        @Override
        String commandName() {
            return "sign-file";
        }

        @Override
        void business() {
            SignResult res = ctx().sdk.signFile(kid, in, jwsOut);
            System.out.println(MessageFormat.format(
                    messages.getString("signFileSuccess"),
                    res.getActualKeyUsed(), in, jwsOut));
            CliIo.printMeta(res.getKeyRequested(),
                    res.getActualKeyUsed(),
                    res.getAlgorithmUsed(),
                    res.getWarnings());
        }
    }

    /* ─────────────────────────── verify-signature ─────────────────────────── */
    /**
     * Command that performs signature verification.
     */
    @Command(name = "verify-signature", mixinStandardHelpOptions = true,
            description = "Verify a Compact JWS and display validation metadata")
    static final class VerifySignatureCmd extends BaseCmd {

        /**
         * The input file containing the JWS.
         */
        @Option(names = "--jws-file", required = true, paramLabel = "< file>",
                description = "Text file containing the Compact JWS to verify")
        Path jwsFile;

        @Override
        String commandName() {
            return "verify-signature";
        }

        @Override
        void business() {
            VerifySignatureResult res = ctx().sdk.verifySignature(jwsFile);
            // An invalid signature prints "false" here, but business() still returns normally and
            // the exit code stays 0.
            System.out.println(messages.getString("verifySignatureIsValidQuestion") + ": " + res.isValid());

            CliIo.printMeta(res.getKeyRequested(),
                    res.getActualKeyUsed(),
                    res.getAlgorithmUsed(),
                    res.getWarnings());
        }
    }

    /* ─────────────────────────── reencrypt-file ──────────── */
    /**
     * Command that performs a rotation of an encrypted file.
     */
    @Command(name = "reencrypt-file", mixinStandardHelpOptions = true,
            description = "Re-encrypt a ciphertext so that it becomes protected by newKid")
    static final class ReencryptFileCmd extends BaseCmd {

        /**
         * The identifier of the new key.
         */
        @Option(names = "--new-kid", required = true,
                description = "Public-key identifier that will protect the data after rotation")
        String newKid;

        /**
         * The input, encrypted file.
         */
        @Option(names = "--input-file", required = true, paramLabel = "< file>",
                description = "Source ciphertext file (Compact JWE)")
        Path in;

        /**
         * The output, re-encrypted file.
         */
        @Option(names = "--output-file", required = true, paramLabel = "< file>",
                description = "Destination ciphertext file (refreshed Compact JWE)")
        Path out;

        @Override
        String commandName() {
            return "reencrypt-file";
        }

        @Override
        void business() {
            ReencryptResult res = ctx().sdk.reencryptFile(newKid, in, out);
            System.out.println(MessageFormat.format(
                    messages.getString("reencryptFileDone"), res.getOldKeyUsed(), res.getNewKeyUsed()));
            // Warnings go only with the new key (null for the old one), so they print once.
            // "oldKey" and "newKey" are bundle keys used as section labels.
            CliIo.printMeta("oldKey", res.getOldKeyRequested(), res.getOldKeyUsed(), res.getOldKeyAlgorithmUsed(),
                    null);
            CliIo.printMeta("newKey", res.getNewKeyRequested(), res.getNewKeyUsed(), res.getNewKeyAlgorithmUsed(),
                    res.getWarnings());
        }
    }

    /* ─────────────────────── resign-file ────────────────── */
    /**
     * Command that performs a re-signature of a file.
     */
    @Command(name = "resign-file", mixinStandardHelpOptions = true,
            description = "Verify an existing JWS and re-sign its payload with newKid")
    static final class ResignFileCmd extends BaseCmd {

        /**
         * The identifier of the new key.
         */
        @Option(names = "--new-kid", required = true,
                description = "Private-key identifier that will generate the new signature")
        String newKid;

        /**
         * File containing the old JWS.
         */
        @Option(names = "--old-jws-file", required = true, paramLabel = "< file>",
                description = "Existing Compact JWS to be replaced")
        Path oldJws;

        /**
         * Output file that will receive the new JWS.
         */
        @Option(names = "--new-jws-file", required = true, paramLabel = "< file>",
                description = "Destination file that will receive the refreshed Compact JWS")
        Path newJws;

        @Override
        String commandName() {
            return "resign-file";
        }

        @Override
        void business() {
            ResignResult res = ctx().sdk.resignFile(newKid, oldJws, newJws);
            System.out.println(MessageFormat.format(
                    messages.getString("resignFileSuccess"), res.getOldKeyUsed(), res.getNewKeyUsed()));
            // Same split as reencrypt-file: the old-key section gets no warnings, and the labels
            // are bundle keys.
            CliIo.printMeta("oldKey", res.getOldKeyRequested(), res.getOldKeyUsed(),
                res.getOldKeyAlgorithmUsed(), null);
            CliIo.printMeta("newKey", res.getNewKeyRequested(), res.getNewKeyUsed(),
                res.getNewKeyAlgorithmUsed(), res.getWarnings());
        }
    }

    /* ───────────────── counterpart streaming CLI commands ─────────────────── */
    /**
     * Base command class for all stream file commands.
     */
    abstract static class BaseStreamFileCmd extends BaseCmd {

        /**
         * The source file.
         */
        @Option(names = "--input-file", paramLabel = "< file>", required = true,
                description = "Source file for the operation")
        Path in;

        /**
         * The destination file of the operation.
         */
        @Option(names = "--output-file", paramLabel = "< file>", required = true,
                description = "Destination file for the operation")
        Path out;
    }

    /**
     * Command that encrypts a big file with a provided key ID.
     */
    @Command(name = "encrypt-file-stream", mixinStandardHelpOptions = true,
            description = "Stream-encrypt a large file with the public key associated with the given kid")
    static final class EncryptFileStreamCmd extends BaseStreamFileCmd {

        /**
         * The key identifier.
         */
        @Option(names = "--kid", required = true, description = "Public-key identifier used on the server")
        String kid;

        @Override
        String commandName() {
            return "encrypt-file-stream";
        }

        @Override
        void business() {
            EncryptResult res = ctx().sdk.encryptFileStream(kid, in, out);
            System.out.println(MessageFormat.format(
                    messages.getString("encryptFileStreamSuccess"), res.getActualKeyUsed(), in, out));
            CliIo.printMeta(res.getKeyRequested(), res.getActualKeyUsed(), res.getAlgorithmUsed(), res.getWarnings());
        }
    }

    /**
     * Command that decrypts a big file.
     */
    @Command(name = "decrypt-file-stream", mixinStandardHelpOptions = true,
            description = "Stream-decrypt a large file \u2013 the required private key is resolved from the JWE header")
    static final class DecryptFileStreamCmd extends BaseStreamFileCmd {

        @Override
        String commandName() {
            return "decrypt-file-stream";
        }

        @Override
        void business() {
            DecryptResultMetadata res = ctx().sdk.decryptFileStream(in, out);
            System.out.println(MessageFormat.format(
                    messages.getString("decryptFileStreamSuccess"), res.getActualKeyUsed(), in, out));
            CliIo.printMeta(res.getKeyRequested(),
                    res.getActualKeyUsed(),
                    res.getAlgorithmUsed(),
                    res.getWarnings());
        }
    }

    /* ───────────────── streaming sign / verify ─────────────────── */
    /**
     * Command that streams and signs a big file.
     */
    @Command(name = "sign-file-stream", mixinStandardHelpOptions = true,
            description = "Stream-sign a large file with the given private kid")
    static final class SignFileStreamCmd extends BaseCmd {

        /**
         * The identifier of the key used for the signature.
         */
        @Option(names = "--kid", required = true, description = "Private-key identifier used for signing")
        String kid;

        /**
         * The file to sign.
         */
        @Option(names = "--input-file", paramLabel = "< file>", required = true, description = "Data file to sign")
        Path in;

        /**
         * The destination file that will receive the signature.
         */
        @Option(names = "--output-signature-file", paramLabel = "< file>", required = true,
                description = "Destination file for the detached signature")
        Path sig;

        @Override
        String commandName() {
            return "sign-file-stream";
        }

        @Override
        void business() {
            SignResult res = ctx().sdk.signFileStream(kid, in, sig);
            System.out.println(MessageFormat.format(
                    messages.getString("signFileStreamSuccess"), res.getActualKeyUsed(), in, sig));
            CliIo.printMeta(res.getKeyRequested(), res.getActualKeyUsed(), res.getAlgorithmUsed(), res.getWarnings());
        }
    }

    /**
     * Action that verifies the signature.
     */
    @Command(name = "verify-signature-stream", mixinStandardHelpOptions = true,
            description = "Stream-verify a detached JWS signature; the kid is read from the JWS header")
    static final class VerifySignatureStreamCmd extends BaseCmd {

        /**
         * The file to verify.
         */
        @Option(names = "--input-file", paramLabel = "< file>", required = true,
                description = "Data file whose signature will be verified")
        Path in;

        /**
         * The file containing the signature.
         */
        @Option(names = "--input-signature-file", paramLabel = "< file>", required = true,
                description = "Detached signature file (binary)")
        Path sig;

        @Override
        String commandName() {
            return "verify-signature-stream";
        }

        @Override
        void business() {
            VerifySignatureResult res = ctx().sdk.verifySignatureStream(in, sig);
            // As in verify-signature, an invalid result is only printed, and the exit code stays
            // 0.
            System.out.println(MessageFormat.format(
                    messages.getString("verifySignatureStreamSuccess"), res.getActualKeyUsed(), in, sig));
            System.out.println(MessageFormat.format(
                    messages.getString("verifySignatureIsValidQuestion"), res.isValid()));

            CliIo.printMeta(res.getKeyRequested(),
                    res.getActualKeyUsed(),
                    res.getAlgorithmUsed(),
                    res.getWarnings());
        }
    }

    /* ────────────────────── resign-file-stream ────────────────────────────── */
    /**
     * Action that resigns a file with streaming enabled.
     */
    @Command(name = "resign-file-stream", mixinStandardHelpOptions = true,
            description = "Verify an existing signature then re-sign the payload with newKid (streaming)")
    static final class ResignFileStreamCmd extends BaseCmd {

        /**
         * The key identifier used for the new signature.
         */
        @Option(names = "--new-kid", required = true,
                description = "Private-key identifier used to generate the replacement signature")
        String newKid;

        /**
         * Signature file that contains the old signature.
         */
        @Option(names = "--old-signature-file", paramLabel = "< file>", required = true,
                description = "Existing signature (binary)")
        Path oldSig;

        /**
         * File that was signed.
         */
        @Option(names = "--input-file", paramLabel = "< file>", required = true, description = "Data file that was signed")
        Path in;

        /**
         * The new signature file.
         */
        @Option(names = "--new-signature-file", paramLabel = "< file>", required = true,
                description = "Destination file for the new signature (binary)")
        Path newSig;

        @Override
        String commandName() {
            return "resign-file-stream";
        }

        @Override
        void business() {
            ResignResult res = ctx().sdk.resignFileStream(newKid, oldSig, in, newSig);
            System.out.println(MessageFormat.format(
                    messages.getString("resignFileStreamSuccess"), res.getOldKeyUsed(), res.getNewKeyUsed()));
            CliIo.printMeta("oldKey", res.getOldKeyRequested(), res.getOldKeyUsed(),
                res.getOldKeyAlgorithmUsed(), null);
            CliIo.printMeta("newKey", res.getNewKeyRequested(), res.getNewKeyUsed(), res.getNewKeyAlgorithmUsed(),
                res.getWarnings());
        }
    }

    /* ───────────────────── reencrypt-file-stream ──────────────────────────── */
    /**
     * Action that reencrypts a file with a new kid.
     */
    @Command(name = "reencrypt-file-stream", mixinStandardHelpOptions = true,
            description = "Stream-re-encrypt a ciphertext so that it becomes protected by newKid (no plaintext exposure)")
    static final class ReencryptFileStreamCmd extends BaseStreamFileCmd {

        /**
         * The key identifier used for re-encryption.
         */
        @Option(names = "--new-kid", required = true,
                description = "Public-key identifier that will protect the ciphertext after rotation")
        String newKid;

        /**
         * The key ID to use if the source does not have one.
         */
        @Option(names = "--source-kid-override", required = false,
                description = "Optional kid to decrypt legacy ciphertext that lacks a kid in its JWE header")
        String sourceKidOverride;

        @Override
        String commandName() {
            return "reencrypt-file-stream";
        }

        @Override
        void business() {
            // sourceKidOverride stays null unless the option is given, and it is passed through as
            // is.
            ReencryptResult res = ctx().sdk.reencryptFileStream(newKid, sourceKidOverride, in, out);
            System.out.println(MessageFormat.format(
                    messages.getString("reencryptFileStreamSuccess"), res.getOldKeyUsed(), res.getNewKeyUsed()));
            // The notice is printed only when the SDK reports migration mode; the metadata lines
            // follow either way.
            if (res.isMigrationMode()) {
                System.out.println(messages.getString("migrationModeNotice"));
            }
            CliIo.printMeta("oldKey", res.getOldKeyRequested(), res.getOldKeyUsed(), res.getOldKeyAlgorithmUsed(),
                    null);
            CliIo.printMeta("newKey", res.getNewKeyRequested(), res.getNewKeyUsed(), res.getNewKeyAlgorithmUsed(),
                    res.getWarnings());
        }
    }

    /* ────────────────── stream-encrypt-with-public-key-stateless ────────── */
    /**
     * Command that encrypts a big file using a provided public key.
     * - kty (--kty) and algorithm (--alg) for the public key
     * - Path to an ExportedKeySpec JSON file that contains the public key (--public-key)
     * - Input/output file paths
     */
    @Command(name = "encrypt-file-publickey-stream", mixinStandardHelpOptions = true,
            description = "Stream-encrypt with a caller-supplied public key (no server-side lookup)")
    static final class EncryptFilePublicKeyStreamCmd extends BaseCmd {

        /**
         * The key type. Together with the algorithm it identifies the public key
         * that must be used to encrypt the file.
         */
        @Option(names = "--kty", required = true) String kty;

        /**
         * The algorithm.  Together with the key type it identifies the public key
         * that must be used to encrypt the file.
         */
        @Option(names = "--alg", required = true) String alg;

        /**
         * The JSON file holding an ExportedKeySpec whose public key is used to encrypt.
         */
        @Option(names = "--public-key", paramLabel = "<json>", required = true,
                description = "JSON file containing an ExportedKeySpec with a Base64 publicKey")
        Path pkJson;

        /**
         * The file to encrypt.
         */
        @Option(names = "--input-file", paramLabel = "< file>", required = true) Path in;

        /**
         * The encrypted data.
         */
        @Option(names = "--output-file", paramLabel = "< file>", required = true) Path out;

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "encrypt-file-publickey-stream";
        }

        /**
         * {@inheritDoc }
         */
        @Override
        void business() {
            // The try also covers ctx(). An uninitialised CLI or a failed authentication passes
            // through the rethrow below instead of being wrapped.
            try {
                /* Read the entire JSON blob that holds the public key and extract the Base-64 string. */
                ObjectMapper m = new ObjectMapper()
                        .registerModule(new JavaTimeModule())
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // Only getPublicKey() of the parsed spec is used. kty and alg come from the
                // options, not from the JSON.
                ExportedKeySpec spec = m.readValue(Files.readAllBytes(pkJson), ExportedKeySpec.class);

                /* Delegate to the SDK helper. */
                EncryptResult result = ctx().sdk.encryptFileUtilityStream(
                        kty,
                        alg,
                        spec.getPublicKey(),
                        in,
                        out);

                System.out.println(MessageFormat.format(
                        messages.getString("encryptFilePublicKeyStreamSuccess"),
                        kty,
                        alg,
                        pkJson,
                        in,
                        out));

                // No stored key is involved, so both kid fields print as null.
                CliIo.printMeta(null,
                        null,
                        result.getAlgorithmUsed(),
                        result.getWarnings());
            } catch (Throwable ex) {
                // Everything caught here is rethrown unchanged, including the ExecutionException
                // from ctx() and any AnkaSecureSdkException. call() therefore still picks its
                // usual branch and exit code for it.
                throw rethrowUnchecked(ex);
            }
        }

        /**
         * Unchecked hack: lets us throw a checked exception from a method that does not declare it.
         *
         * @param <T>   type of the captured exception.
         * @param cause the exception to be re-thrown.
         * @throws T the same exception, unchanged.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable cause) throws T {
            // Generic rethrow: at the call site T is inferred as RuntimeException, so the compiler
            // asks for no throws clause. The cast is erased at run time, so the original checked
            // exception (for example an IOException from Files.readAllBytes) leaves unchanged. The
            // method always throws. The RuntimeException return type only lets the caller write
            // "throw rethrowUnchecked(ex)", so the compiler sees that branch end.
            throw (T) cause;
        }
    }

    /* ────────────────────────── verify-signature-publickey-stream ────────────── */
    /**
     * Command that verifies a signature over a big file using a provided public key.
     * - kty and algorithm for the public key.
     * - Path to an ExportedKeySpec JSON file that contains the public key.
     * - The signature file (binary).
     * - The signed payload.
     */
    @Command(name = "verify-signature-publickey-stream", mixinStandardHelpOptions = true,
            description = "Stream-verify a signature with a caller-supplied public key")
    static final class VerifySignaturePublicKeyStreamCmd extends BaseCmd {

        /**
         * The key type. Together with the algorithm it identifies the public key that must be used to
         * verify the file.
         */
        @Option(names = "--kty", required = true) String kty;
        /**
         * The algorithm.  Together with the key type it identifies the public key
         * that must be used to verify the file.
         */
        @Option(names = "--alg", required = true) String alg;

        /**
         * The JSON file holding an ExportedKeySpec whose public key is used to verify.
         */
        @Option(names = "--public-key", paramLabel = "<json>", required = true,
                description = "JSON file with ExportedKeySpec.publicKey")
        Path pkJson;

        /**
         * The signature file.
         */
        @Option(names = "--input-signature-file", paramLabel = "< file>", required = true) Path sig;

        /**
         * The file to verify.
         */
        @Option(names = "--input-file", paramLabel = "< file>", required = true) Path in;

        /**
         * @return the command name.
         */
        @Override String commandName() {
            return "verify-signature-publickey-stream";
        }

        /**
         * {@inheritDoc }
         */
        @Override void business() {
            try {
                // Jackson mapper settings
                ObjectMapper m = new ObjectMapper()
                        .registerModule(new JavaTimeModule())
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                /* Read the entire JSON blob that holds the public key and extract the Base-64 string. */
                ExportedKeySpec spec = m.readValue(Files.readAllBytes(pkJson), ExportedKeySpec.class);

                /* Convert binary signature to Base‑64 string (JSON friendly). */
                String sigB64 = Base64.getEncoder().encodeToString(Files.readAllBytes(sig));

                /* Delegate to the SDK helper. */
                VerifySignatureResult result = ctx().sdk.verifySignatureUtilityStream(
                        kty,
                        alg,
                        spec.getPublicKey(), /* Base-64 encoded */
                        sigB64, /* Base-64 encoded */
                        in);

                // The success line is printed whatever the verification outcome. The next line
                // shows the outcome, and the exit code stays 0 for an invalid signature.
                System.out.println(MessageFormat.format(
                        messages.getString("verifySignaturePublicKeyStreamSuccess"),
                        alg, pkJson, in, sig));

                System.out.println(MessageFormat.format(
                        messages.getString("verifySignatureIsValidQuestion"), result.isValid()));

                CliIo.printMeta(result.getKeyRequested(),
                        result.getActualKeyUsed(),
                        result.getAlgorithmUsed(),
                        result.getWarnings());
            } catch (Throwable ex) {
                // The exception keeps its own type. call() sends an SDK failure through
                // handleError and maps anything else to exit code 3.
                throw rethrowUnchecked(ex);
            }

        }

        /**
         * Unchecked hack: lets us throw a checked exception from a method that does not declare it.
         *
         * @param <T>   type of the captured exception.
         * @param cause the exception to be re-thrown.
         * @throws T the same exception, unchanged.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable cause) throws T {
            // Same generic rethrow as in encrypt-file-publickey-stream. T becomes RuntimeException
            // at the call site, the erased cast does nothing at run time, and the caught Throwable
            // propagates as its own type. It never returns normally.
            throw (T) cause;
        }
    }

    /* ───────────────────────────────── helpers ─────────────────────────────── */
    /**
     * Common I/O & UI utilities: loading properties, credential decryption, pretty errors.
     */
    static final class CliIo {

        /**
         * Default private constructor not used.
         */
        private CliIo() {
        }

        /* ────────────────  properties / credential support ────────────────────── */
        /**
         * Loads <code>cli.properties</code>. When <code>overridePath</code> is provided
         * it takes precedence over the <code>cli.config</code> system property.
         */
        static Properties loadPropertiesOrExit(String overridePath) {
            final String confPath;
            String sysProp = System.getProperty("cli.config");
            // The precedence is --config-path, then -Dcli.config, then cli.properties in the
            // working directory; a blank value counts as absent. An explicit path is not checked
            // for existence here, so a missing file fails in the load below.
            if (overridePath != null && !overridePath.isBlank()) {
                confPath = overridePath;
            } else if (sysProp != null && !sysProp.isBlank()) {
                confPath = sysProp;
            } else if (new File("cli.properties").exists()) {
                confPath = "cli.properties";
            } else {
                userLog.error(messages.getString("missingCliProperties"));
                // Both failure paths log first and then throw IllegalStateException, which call()
                // ends with exit code 3.
                throw new IllegalStateException("cli.properties missing");
            }
            try (FileInputStream fis = new FileInputStream(confPath)) {
                Properties p = new Properties();
                // Properties.load(InputStream) reads ISO-8859-1. The stored credential values are
                // hex and Base64, which are plain ASCII.
                p.load(fis);
                return p;
            } catch (Exception ex) {
                userLog.error(MessageFormat.format(
                        messages.getString("unableLoadCliProperties"), confPath), ex);
                throw new IllegalStateException("Cannot load CLI properties", ex);
            }
        }

        /**
         * Package‑private helper used by {@link BaseCmd#ctx()} to decide whether the
         * {@code init} bootstrap step has already been executed.
         */
        static boolean isCliInitialized(Properties p) {
            // All three of client.uuid, clientIdEnc and clientSecretEnc must be present and
            // non-blank. client.salt is not checked, so a file that lacks only the salt passes
            // here and then fails in deriveKey.
            return p.getProperty("client.uuid") != null && !p.getProperty("client.uuid").isBlank()
                    && p.getProperty("clientIdEnc") != null && !p.getProperty("clientIdEnc").isBlank()
                    && p.getProperty("clientSecretEnc") != null && !p.getProperty("clientSecretEnc").isBlank();
        }

        /**
         * Authenticates the given SDK instance.
         */
        static void authenticate(AnkaSecureSdk sdk, Properties p) {
            String uuid = p.getProperty("client.uuid");
            String saltHex = p.getProperty("client.salt");
            String encId = p.getProperty("clientIdEnc");
            String encSec = p.getProperty("clientSecretEnc");
            // The key is derived again on every run from the stored uuid and salt; no derived key
            // is written to disk.
            byte[] key = CryptoUtil.deriveKey(uuid, saltHex);
            // A decryption failure surfaces as a RuntimeException from CryptoUtil and ends the
            // command with exit code 3 through call().
            sdk.authenticateApplication(CryptoUtil.decryptValue(encId, key),
                    CryptoUtil.decryptValue(encSec, key));
        }

        /* ─────────────────────────── centralised error handler ───────────────── */
        /**
         * Standardised error dispatcher used by every command.
         */
        static void handleError(String cmd, AnkaSecureSdkException ex) {
            final int http = ex.getHttpStatus();
            // The two placeholders take cmd and http, so SLF4J treats the trailing ex as the
            // throwable and logs its stack trace.
            devLog.error("Error in cmd={}, status={}", cmd, http, ex);

            // Context entries are cast to String, and an absent entry gives null. printHttp treats
            // a null kid as absent, and the jobId line is skipped for null.
            String kid = (String) ex.getContext().get("kid");
            String jobId = (String) ex.getContext().get("jobId");

            /* ────────────────────────────────────────────────────────
             * Local-only error (no HTTP status)
             * ──────────────────────────────────────────────────────── */
            if (http < 0) {
                // A negative status marks a failure that produced no HTTP response. The SDK
                // message is shown instead of a status text, and the jobId hint below is not
                // printed.
                System.err.println(MessageFormat.format(
                        messages.getString("localError"), cmd, ex.getMessage()));
                return;
            }

            /* ────────────────────────────────────────────────────────
             * HTTP-status-driven logic
             * ──────────────────────────────────────────────────────── */
            switch (http) {
            /* Authentication / authorisation ---------------------------------- */
                case 401 -> printHttp("http401Error", kid);
                case 403 -> printHttp("http403Error", kid);
                case 409 -> printHttp("http409Error", kid);
                case 404 -> printHttp("http404Error", kid);
                case 400 -> printHttp("http400Error", kid);
                case 422 -> printHttp("http422Error", kid);
                case 500 -> printHttp("http500Error", kid);
                // Status 0 has its own message key, separate from the negative-status branch
                // above.
                case 0 -> printHttp("http0Error", kid);
                // Any other status in 400–499 or 500–599 gets the generic text with the number
                // filled in. Anything outside those ranges, such as a 3xx, falls back to
                // httpFallbackError with only the number.
                default -> {
                    if (http >= 400 && http < 500) {
                        printHttp("http4xxGenericError", kid, http);
                    } else if (http >= 500 && http < 600) {
                        printHttp("http5xxGenericError", kid, http);
                    } else {
                        System.err.println(MessageFormat.format(
                                messages.getString("httpFallbackError"), http));
                    }
                }
            }

            /* Extra job-tracking hint (only when present). */
            if (jobId != null) {
                // This is printed after the status message, and only when the exception context
                // carries a jobId.
                System.err.println("jobId=" + jobId);
            }
        }

        /* ────────────────────────── public helper ──────────────────────────
            Convenience overload for metadata without a label.
        */
        static void printMeta(String reqKid, String usedKid,
                String alg, List<String> warnings) {
            // A null label selects the unlabelled layout.
            printMeta(null, reqKid, usedKid, alg, warnings);   // «null» logical for no label
        }

        /**
         * Prints common "metadata" after every REST‑backed operation.
         */
        public static void printMeta(
                String logicalLabel,
                String requestedKid,
                String actualKid,
                String alg,
                List<String> warnings) {
            // A null or blank label prints no header. Otherwise the label is a bundle key, not
            // literal text, and ResourceBundle.getString throws MissingResourceException for an
            // unknown key.
            if (logicalLabel != null && !logicalLabel.isBlank()) {
                System.out.println(messages.getString(logicalLabel) + ":");
            }
            System.out.println("  " + messages.getString("cliKeyRequested") + ": " + requestedKid);
            System.out.println("  " + messages.getString("cliActualKeyUsed") + ": " + actualKid);
            System.out.println("  " + messages.getString("cliAlgorithmUsed") + ": " + alg);
            if (warnings != null && !warnings.isEmpty()) {
                // Warnings print in List.toString form, for example "[w1, w2]". A null or empty
                // list prints nothing.
                System.out.println("  " + messages.getString("cliWarnings") + ": " + warnings);
            }
        }

        /**
         * Internal shortcut for {@link #handleError(String, AnkaSecureSdkException)}.
         *
         * @param key   the message key.
         * @param kid   the identifier of the key.
         * @param extra optional HTTP status as first element.
         */
        private static void printHttp(String key, String kid, Object... extra) {
            String tmpl = messages.getString(key);
            Object[] args;
            boolean hasStatus = extra.length > 0;
            // A blank kid counts as absent.
            boolean hasKid = kid != null && !kid.isBlank();

            // Templates must expect this argument layout. With a status, {0} is 1 or 0 for whether
            // a kid is present, {1} is the status and {2} is the kid. Without a status, {0} is the
            // kid, or there is no argument at all. Example: status 418 with kid "k1" gives {1,
            // 418, "k1"}; without a kid it gives {0, 418}.
            if (hasStatus) {
                int status = (Integer) extra[0];
                /* First argument flags whether a kid is present (1) or not (0). */
                args = hasKid
                        ? new Object[] { 1, status, kid }
                        : new Object[] { 0, status };
            } else {
                // The fixed-status templates therefore receive at most one argument, the kid.
                args = hasKid ? new Object[] { kid }
                        : new Object[0];
            }
            System.err.println(MessageFormat.format(tmpl, args));
        }
    }

    /* ─────────────────────────── crypto helpers (persistent store) ───────────────────────── */
    /**
     * Utility class that provide encryption and decryption capabilities.
     */
    static final class CryptoUtil {
        /**
         * AES algorithm.
         */
        private static final String ALG = "AES";
        /**
         * AES algorithm and mode.
         */
        private static final String MODE = "AES/GCM/NoPadding";
        /**
         * Key derivation algorithm.
         */
        private static final String PBKDF2 = "PBKDF2WithHmacSHA256";
        /**
         * Iteration count, key size and GCM tag size.
         */
        private static final int ITER = 150_000, KEY_BITS = 256, TAG_BITS = 128;

        /**
         * Default private constructor not used.
         */
        private CryptoUtil() {
        }

        /**
         * Each call costs 150 000 PBKDF2 iterations. It runs once in init and once per other
         * command, because ctx() caches the Context for the rest of the run. Every checked JCA
         * exception becomes one RuntimeException, so callers need no throws clause.
         */
        static byte[] deriveKey(String pass, String saltHex) {
            try {
                byte[] salt = hexToBytes(saltHex);
                // The hex UUID is the PBKDF2 password and the hex salt is the salt; both come from
                // the properties file. ITER and KEY_BITS must stay the same between init and later
                // runs. Otherwise a later derivation yields a different key and every stored value
                // fails its tag check. KEY_BITS = 256 gives a 32-byte AES key.
                PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, ITER, KEY_BITS);
                return SecretKeyFactory.getInstance(PBKDF2).generateSecret(spec).getEncoded();
            } catch (Exception e) {
                throw new RuntimeException("Key derivation failed", e);
            }
        }

        static String encryptValue(String plain, byte[] key) {
            // An empty plaintext is stored as an empty string, not as ciphertext. decryptValue
            // maps blank input back to "", so the pair round-trips. An empty stored value also
            // makes isCliInitialized report the CLI as not initialised.
            if (plain == null || plain.isEmpty()) {
                return "";
            }
            try {
                SecretKeySpec ks = new SecretKeySpec(key, ALG);
                Cipher c = Cipher.getInstance(MODE);
                // Each value gets a fresh 12-byte IV, because GCM needs an IV that never repeats
                // under one key. Each init derives a new key from a new UUID and salt, so one key
                // only ever encrypts the Client-ID and the Client-Secret.
                byte[] iv = new byte[12];
                ThreadLocalRandom.current().nextBytes(iv);
                c.init(Cipher.ENCRYPT_MODE, ks, new GCMParameterSpec(TAG_BITS, iv));
                // doFinal returns the plaintext length plus TAG_BITS / 8 = 16 bytes of
                // authentication tag.
                byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
                // The output is IV || ciphertext || tag. Example: a 20-byte UTF-8 Client-ID gives
                // 12 + 20 + 16 = 48 bytes, which Base64 encodes to 64 characters.
                byte[] all = new byte[iv.length + ct.length];
                System.arraycopy(iv, 0, all, 0, iv.length);
                System.arraycopy(ct, 0, all, iv.length, ct.length);
                return Base64.getEncoder().encodeToString(all);
            } catch (Exception e) {
                throw new RuntimeException("Encrypt failed", e);
            }
        }

        static String decryptValue(String b64, byte[] key) {
            // Blank input returns "" without touching the cipher. This is the counterpart of
            // encryptValue's empty-plaintext case.
            if (b64 == null || b64.isBlank()) {
                return "";
            }
            try {
                byte[] all = Base64.getDecoder().decode(b64);
                // The stored layout is the IV in the first 12 bytes, then the ciphertext with the
                // 16-byte GCM tag at its end. These offsets must match encryptValue. If the input
                // decodes to fewer than 12 bytes, the second copyOfRange throws. A wrong key or
                // any altered byte fails the tag check in doFinal. Both cases surface as "Decrypt
                // failed".
                byte[] iv = Arrays.copyOfRange(all, 0, 12);
                byte[] ct = Arrays.copyOfRange(all, 12, all.length);
                SecretKeySpec ks = new SecretKeySpec(key, ALG);
                Cipher c = Cipher.getInstance(MODE);
                c.init(Cipher.DECRYPT_MODE, ks, new GCMParameterSpec(TAG_BITS, iv));
                byte[] pt = c.doFinal(ct);
                return new String(pt, StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new RuntimeException("Decrypt failed", e);
            }
        }

        private static byte[] hexToBytes(String h) {
            int n = h.length();
            byte[] b = new byte[n / 2];
            for (int i = 0; i < n; i += 2) {
                // Each pair of hex digits becomes one byte, high nibble first. Example: "a5" gives
                // (10 << 4) + 5 = 165, stored as (byte) -91. The length must be even, because an
                // odd length makes charAt(i + 1) throw on the last pair. A null string throws at
                // length(). deriveKey reports both as "Key derivation failed".
                b[i / 2] = (byte) ((Character.digit(h.charAt(i), 16) << 4) + Character.digit(h.charAt(i + 1), 16));
            }
            return b;
        }
    }

    /* ───────────────────────── initialisation helper ─────────────────────────────── */
    /**
     * Contains the logic used by the <code>init</code> command: generates salt, stores
     * encrypted credentials into <code>cli.properties</code>.
     */
    static final class CliInit {

        /**
         * Default private constructor.
         */
        private CliInit() {
        }

        /**
         * Executes the initialisation process.
         *
         * @param p          the properties object that receives the credential properties.
         * @param force      overwrite existing credentials.
         * @param silent     run without prompts; client ID and secret must be supplied.
         * @param id         the client ID.
         * @param secret     the client secret.
         * @param configPath the configuration file used to store the credentials.
         */
        static void execute(Properties p, boolean force, boolean silent, String id, String secret, String configPath) {
            // This refuses to overwrite when p already carries complete credentials and --force is
            // absent. The exception reaches BaseCmd.call and ends with exit code 3. In silent mode
            // the explanatory lines are not printed.
            if (CliIo.isCliInitialized(p) && !force) {
                if (!silent) {
                    System.err.println(messages.getString("cliAlreadyInitialized"));
                    System.err.println(messages.getString("cliUseForceToOverwrite"));
                }
                throw new IllegalStateException("Already initialised");
            }
            // Silent mode never prompts, so both values must be non-blank before anything else
            // happens.
            if (silent && (id == null || id.isBlank() || secret == null || secret.isBlank())) {
                throw new IllegalStateException(messages.getString("cliInitSilentCredentialError"));
            }
            // Only a missing or blank value triggers a prompt. A value given on the command line
            // is used as is.
            if (id == null || id.isBlank()) {
                if (!silent) {
                    System.out.print(messages.getString("enterClientIdPrompt") + ": ");
                }
                id = readLine(silent);
            }
            if (secret == null || secret.isBlank()) {
                if (!silent) {
                    System.out.print(messages.getString("enterClientSecretPrompt") + ": ");
                }
                secret = readPwd(silent);
            }
            // This is 32 hex characters: the random UUID with its dashes removed. It is stored in
            // plain text next to the salt and is the only password input to the key derivation.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String saltHex = genSalt();
            byte[] key = CryptoUtil.deriveKey(uuid, saltHex);
            p.setProperty("client.uuid", uuid);
            p.setProperty("client.salt", saltHex);
            p.setProperty("clientIdEnc", CryptoUtil.encryptValue(id, key));
            p.setProperty("clientSecretEnc", CryptoUtil.encryptValue(secret, key));
            // The file is written only after both values are collected and both encryptions have
            // succeeded. A failure earlier in init leaves any existing file unchanged.
            store(p, configPath);
            if (!silent) {
                System.out.println(messages.getString("cliInitCompleted"));
            }
        }

        /* ─────────────────── helpers ─────────────────── */
        private static String readLine(boolean silent) {
            // In silent mode nothing is read and "" is returned.
            if (silent) {
                return "";
            }
            // System.console() is null when there is no interactive terminal, for example with
            // redirected input, so a prompt could not be answered.
            if (System.console() == null) {
                throw new IllegalStateException(messages.getString("noConsoleAvailable"));
            }
            return System.console().readLine();
        }

        private static String readPwd(boolean silent) {
            if (silent) {
                return "";
            }
            if (System.console() == null) {
                throw new IllegalStateException(messages.getString("noConsoleAvailable"));
            }
            // readPassword does not echo and returns null at end of input. Null becomes "", which
            // encryptValue stores as an empty value.
            char[] pwd = System.console().readPassword();
            return pwd == null ? "" : new String(pwd);
        }

        private static String genSalt() {
            byte[] s = new byte[16];
            ThreadLocalRandom.current().nextBytes(s);
            StringBuilder sb = new StringBuilder(32);
            for (byte b : s) {
                // %02x on a byte prints its unsigned value in two digits, so -91 prints "a5".
                // Sixteen bytes therefore always give exactly 32 hex characters, which hexToBytes
                // reads back as the same 16 bytes.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }

        private static void store(Properties p, String configPath) {
            // The target choice follows loadPropertiesOrExit but has no existence check. With
            // neither --config-path nor cli.config set, cli.properties in the working directory is
            // used and created if absent.
            String target = (configPath != null && !configPath.isBlank())
                    ? configPath
                    : System.getProperty("cli.config", "cli.properties");
            var file = new File(target);
            List<String> lines = new ArrayList<>();
            // A missing file starts from an empty list, so the result holds only the credential
            // block.
            if (file.exists()) {
                // The existing file is read as raw lines rather than through Properties.load. This
                // keeps comments, ordering and the formatting of unrelated entries as they were.
                try (var br = new BufferedReader(new FileReader(file))) {
                    br.lines().forEach(lines::add);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to read existing properties file", e);
                }
            }

            /* Strip previous credential keys. */
            final Set<String> K = Set.of(
                    "client.uuid", "client.salt",
                    "clientIdEnc", "clientSecretEnc",
                    "clientId", "clientSecret");
            // Other properties keep their lines and their order. Only the six credential keys are
            // removed, including plain clientId and clientSecret entries, so no plain-text copy of
            // those values stays next to the encrypted block.
            List<String> out = new ArrayList<>();
            for (String ln : lines) {
                String t = ln.trim();
                // Comments and blank lines are always kept, so the text around the credential
                // block survives a re-init.
                if (t.startsWith("#") || t.isEmpty()) {
                    out.add(ln);
                    continue;
                }
                // The key is the text before the first '=' or ':', trimmed. Both "clientSecret =
                // abc" and "client.uuid:123" therefore match and are dropped.
                String k = t.split("[=:]", 2)[0].trim();
                if (!K.contains(k)) {
                    out.add(ln);
                }
            }
            /* Appends new credential block. */
            out.add("");
            out.add("# The following credential properties are used for AnkaSecure API authentication:");
            out.add("client.uuid=" + p.getProperty("client.uuid"));
            out.add("client.salt=" + p.getProperty("client.salt"));
            out.add("clientIdEnc=" + p.getProperty("clientIdEnc"));
            out.add("clientSecretEnc=" + p.getProperty("clientSecretEnc"));

            /* Rewrites full file. */
            try (var pw = new PrintWriter(new FileWriter(file))) {
                // The whole file is rewritten from the collected lines, and the new credential
                // block always comes last.
                out.forEach(pw::println);
            } catch (IOException e) {
                throw new RuntimeException("Failed to write updated properties file", e);
            }
        }
    }
}
