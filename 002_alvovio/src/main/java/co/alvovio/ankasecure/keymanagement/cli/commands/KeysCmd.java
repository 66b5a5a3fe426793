/*
 * Defines the picocli subcommands for the tenant's keys: listing and reading, creating, patching,
 * importing single keys and keystores, exporting, algorithm discovery and lifecycle transitions.
 * Each subcommand collects option values, builds a query or a request body, makes one call on the
 * SDK's keys group, and either prints the result or returns 0 after sdkRun(). Request bodies come
 * from body(), which takes a --body-file (or "-" for standard input) and, in several commands, a
 * map of members set from options. Two abstract bases share options. KeystoreOptions resolves the
 * keystore password from standard input or the console and refuses to read standard input twice.
 * Transition collects the cause and reason members shared by suspend and revoke.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.PageOptions;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.ankasecure.keymanagement.cli.base.SecretInput;
import co.alvovio.ankasecure.keymanagement.query.KeyListQuery;
import co.alvovio.ankasecure.keymanagement.query.SupportedAlgorithmQuery;
import co.alvovio.ankasecure.keymanagement.security.SecretChars;
import co.alvovio.keymanagement.client.keymanagement.model.AdminKeyMergePatchRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ArchiveKeyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.KeyImportRequest;
import co.alvovio.keymanagement.client.keymanagement.model.OrchestrationKeyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeKeyRequest;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendKeyRequest;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

/**
 * The tenant's keys: list, read, create, import, export and lifecycle.
 */
@Command(name = "keys", mixinStandardHelpOptions = true,
        description = "The tenant's keys: list, read, create, import, export and lifecycle.",
        subcommands = {
                KeysCmd.ListKeys.class, KeysCmd.Get.class, KeysCmd.Create.class, KeysCmd.Update.class,
                KeysCmd.ImportKey.class, KeysCmd.ImportKeystore.class, KeysCmd.AnalyzeKeystore.class,
                KeysCmd.Export.class, KeysCmd.LifecycleCauseVerdicts.class,
                KeysCmd.SupportedAlgorithms.class, KeysCmd.Suspend.class, KeysCmd.Reactivate.class,
                KeysCmd.Revoke.class, KeysCmd.Archive.class })
public final class KeysCmd extends GroupCommand {

    // Every filter option is optional; each one left absent reaches KeyListQuery as null.
    @Command(name = "list", mixinStandardHelpOptions = true, description = "List the tenant's keys.")
    @SdkOperation(group = "keys", method = "list")
    static final class ListKeys extends KmCommand {
        @Option(names = "--status", description = "Key status filter.")
        String status;
        @Option(names = "--origin", description = "Key origin filter.")
        String origin;
        /**
         * A Boolean with arity 1 has three states: null applies no filter, while an explicit true
         * or false must be written after the flag.
         */
        @Option(names = "--restricted", arity = "1", paramLabel = "<true|false>",
                description = "Only restricted (true) or unrestricted (false) keys.")
        Boolean restricted;
        @Option(names = "--kty", description = "Key type filter.")
        String kty;
        @Option(names = "--conformance", description = "Algorithm-policy conformance filter.")
        String conformance;

        @Mixin
        PageOptions paging;

        @Override
        protected Integer execute() {
            // The argument order must match KeyListQuery's constructor: five filters, then page,
            // size and sort from the PageOptions mixin.
            KeyListQuery query = new KeyListQuery(status, origin, restricted, kty, conformance,
                    paging.page, paging.size, paging.sortOrNull());
            return print(sdk(s -> s.keys().list(query)));
        }
    }

    @Command(name = "get", mixinStandardHelpOptions = true, description = "Read one key.")
    @SdkOperation(group = "keys", method = "get")
    static final class Get extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;

        @Override
        protected Integer execute() {
            // The kid is passed as given, with no uuid() parsing, unlike the use-case commands.
            return print(sdk(s -> s.keys().get(kid)));
        }
    }

    @Command(name = "create", mixinStandardHelpOptions = true,
            description = "Create a key. The body is an OrchestrationKeyRequest; the options set its "
                    + "members.")
    @SdkOperation(group = "keys", method = "create")
    static final class Create extends KmCommand {
        /**
         * Optional: without it the request is built only from the options below.
         */
        @Option(names = "--body-file", paramLabel = "<json|->", description = "Request body (- reads standard input).")
        String bodyFile;

        @Option(names = "--kid", description = "Key identifier.") String kid;
        @Option(names = "--algorithm", description = "Algorithm, e.g. ML-DSA-65.") String algorithm;
        @Option(names = "--kty", description = "Key type.") String kty;
        @Option(names = "--purpose", description = "Key purpose.") String purpose;
        @Option(names = "--key-ops", split = ",", paramLabel = "<op>",
                description = "Key operations (comma-separated).")
        List<String> keyOps;
        @Option(names = "--exportable", arity = "1", paramLabel = "<true|false>",
                description = "Whether the key is exportable.")
        Boolean exportable;

        @Override
        protected Integer execute() {
            // LinkedHashMap keeps the members in insertion order and, unlike Map.of, accepts the
            // null values of options that were not given.
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("kid", kid);
            members.put("algorithm", algorithm);
            members.put("kty", kty);
            members.put("purpose", purpose);
            // An unset --key-ops list is null; orNull() is applied to it before it goes into the
            // map.
            members.put("keyOps", orNull(keyOps));
            members.put("exportable", exportable);
            // body() combines the optional body file with the member map into one
            // OrchestrationKeyRequest.
            OrchestrationKeyRequest request = body(bodyFile, OrchestrationKeyRequest.class, members);
            return print(sdk(s -> s.keys().create(request)));
        }
    }

    @Command(name = "update", mixinStandardHelpOptions = true,
            description = "Change a key's metadata with a JSON Merge Patch (AdminKeyMergePatchRequest). "
                    + "A change that weakens the key may wait for quorum approval.")
    @SdkOperation(group = "keys", method = "update")
    static final class Update extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;
        @Option(names = "--body-file", required = true, paramLabel = "<json|->", description = "Merge patch (- reads standard input).")
        String bodyFile;

        @Override
        protected Integer execute() {
            // The patch comes only from the required file or standard input; no option sets its
            // members.
            AdminKeyMergePatchRequest patch = body(bodyFile, AdminKeyMergePatchRequest.class);
            // Nothing is printed for an update; success shows as exit status 0.
            sdkRun(s -> s.keys().update(kid, patch));
            return 0;
        }
    }

    @Command(name = "import-key", mixinStandardHelpOptions = true, description = "Import one key (KeyImportRequest).")
    @SdkOperation(group = "keys", method = "importKey")
    static final class ImportKey extends KmCommand {
        @Option(names = "--body-file", required = true, paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        @Override
        protected Integer execute() {
            // The whole KeyImportRequest comes from the required body file.
            KeyImportRequest request = body(bodyFile, KeyImportRequest.class);
            return print(sdk(s -> s.keys().importKey(request)));
        }
    }

    // Shared by import-keystore and analyze-keystore, so both take the same keystore, metadata and
    // password options and resolve the password the same way.
    abstract static class KeystoreOptions extends KmCommand {
        @Option(names = "--keystore-file", required = true, paramLabel = "<path>",
                description = "PKCS#12 or JKS keystore.")
        Path keystore;
        /**
         * The metadata is read as text through document(), and "-" takes it from standard input.
         */
        @Option(names = "--metadata-file", required = true, paramLabel = "<json|->",
                description = "Import metadata document (Key IDs and policies of the entries; "
                        + "- reads standard input).")
        String metadataFile;

        /**
         * Exclusive, so picocli rejects both password flags together; when neither is given the
         * group field stays null.
         */
        @ArgGroup(exclusive = true)
        PasswordSource password;

        static final class PasswordSource {
            @Option(names = "--password-stdin",
                    description = "Read the keystore password from standard input.")
            boolean stdin;
            @Option(names = "--password-prompt",
                    description = "Ask for the keystore password on the console.")
            boolean prompt;
        }

        /**
         * Returns null when no password source was chosen. The callers pass that null to
         * try-with-resources, which allows a null resource and then calls no close().
         */
        SecretChars password() {
            if (password == null) {
                return null;
            }
            // The group is non-null only when one of its flags matched, so if this branch is not
            // taken, --password-prompt is the one that was set.
            if (password.stdin) {
                // Both sources claim standard input: reading the document first would leave
                // the password nothing to read.
                if ("-".equals(metadataFile)) {
                    throw new co.alvovio.ankasecure.keymanagement.cli.exception.CliException(
                            "E_STDIN_TWICE", "E_STDIN_TWICE: --metadata-file - and "
                                    + "--password-stdin cannot both read standard input.", 1);
                }
                // The keystore password comes only from standard input here, so it never appears
                // among the command-line arguments.
                return SecretInput.fromStdin(stdin, "--password-stdin");
            }
            // Reached only for --password-prompt; the console prompt is "Keystore password: ".
            return SecretInput.fromConsole("Keystore password: ", "--password-prompt");
        }
    }

    @Command(name = "import-keystore", mixinStandardHelpOptions = true,
            description = "Import the private keys and certificates of a keystore. The password is "
                    + "never an option value.")
    @SdkOperation(group = "keys", method = "importKeystore")
    static final class ImportKeystore extends KeystoreOptions {
        @Override
        protected Integer execute() {
            // The metadata is read before password(), so a "-" metadata file has already consumed
            // standard input when the E_STDIN_TWICE check runs.
            String metadata = document(metadataFile, "--metadata-file");
            // The secret is closed as soon as the SDK call and printing finish, or when either
            // throws.
            try (SecretChars secret = password()) {
                return print(sdk(s -> s.keys().importKeystore(keystore, metadata, secret)));
            }
        }
    }

    @Command(name = "analyze-keystore", mixinStandardHelpOptions = true,
            description = "Analyse a keystore without importing anything.")
    @SdkOperation(group = "keys", method = "analyzeKeystore")
    static final class AnalyzeKeystore extends KeystoreOptions {
        @Override
        protected Integer execute() {
            String metadata = document(metadataFile, "--metadata-file");
            // Same option handling and order as import-keystore; only the SDK method differs, and
            // the description says nothing is imported.
            try (SecretChars secret = password()) {
                return print(sdk(s -> s.keys().analyzeKeystore(keystore, metadata, secret)));
            }
        }
    }

    @Command(name = "export", mixinStandardHelpOptions = true, description = "Export a key's public part.")
    @SdkOperation(group = "keys", method = "export")
    static final class Export extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;

        @Override
        protected Integer execute() {
            // Prints whatever the SDK returns for the key's export.
            return print(sdk(s -> s.keys().export(kid)));
        }
    }

    @Command(name = "lifecycle-cause-verdicts", mixinStandardHelpOptions = true,
            description = "What each lifecycle cause would do to the key's material.")
    @SdkOperation(group = "keys", method = "lifecycleCauseVerdicts")
    static final class LifecycleCauseVerdicts extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;

        @Override
        protected Integer execute() {
            // Read-only: prints the verdict for each lifecycle cause without changing the key.
            return print(sdk(s -> s.keys().lifecycleCauseVerdicts(kid)));
        }
    }

    @Command(name = "supported-algorithms", mixinStandardHelpOptions = true,
            description = "The algorithms the tenant may use for keys.")
    @SdkOperation(group = "keys", method = "supportedAlgorithms")
    static final class SupportedAlgorithms extends KmCommand {
        @Option(names = "--category", description = "Algorithm category.") String category;
        @Option(names = "--status", description = "Algorithm status.") String status;
        /**
         * Integer rather than int, so an unset bound stays null instead of becoming 0.
         */
        @Option(names = "--min-security-level", paramLabel = "<n>",
                description = "Lowest security level.")
        Integer minSecurityLevel;
        @Option(names = "--max-security-level", paramLabel = "<n>",
                description = "Highest security level.")
        Integer maxSecurityLevel;
        @Option(names = "--key-ops", split = ",", paramLabel = "<op>", description = "Key operations (comma-separated).")
        List<String> keyOps;
        @Option(names = "--standards", split = ",", paramLabel = "<standard>", description = "Standards (comma-separated).")
        List<String> standards;
        @Option(names = "--kty", split = ",", paramLabel = "<kty>", description = "Key types (comma-separated).")
        List<String> kty;
        @Option(names = "--alg", split = ",", paramLabel = "<alg>", description = "Algorithms (comma-separated).")
        List<String> alg;
        @Option(names = "--composite-mode", split = ",", paramLabel = "<mode>",
                description = "Composite modes (comma-separated).")
        List<String> compositeMode;

        @Override
        protected Integer execute() {
            // Each list option is converted by set() before it goes into the query, so absent or
            // empty lists arrive as null.
            SupportedAlgorithmQuery query = new SupportedAlgorithmQuery(category, status,
                    minSecurityLevel, maxSecurityLevel, set(keyOps), set(standards), set(kty),
                    set(alg), set(compositeMode));
            return print(sdk(s -> s.keys().supportedAlgorithms(query)));
        }

        private static java.util.Set<String> set(List<String> values) {
            // Null and empty lists both become null. Otherwise a LinkedHashSet drops duplicates
            // and keeps first-seen order: "--kty EC,RSA,EC" gives [EC, RSA].
            return values == null || values.isEmpty() ? null : new java.util.LinkedHashSet<>(values);
        }
    }

    // Holds the kid, cause, reason and body-file options used by suspend and revoke; reactivate
    // and archive do not extend it.
    abstract static class Transition extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;
        @Option(names = "--cause", description = "Lifecycle cause.")
        String cause;
        @Option(names = "--reason", description = "Why, recorded in the audit trail.")
        String reason;
        @Option(names = "--body-file", paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        /**
         * The members common to the suspend and revoke bodies, in insertion order.
         */
        Map<String, Object> members() {
            // LinkedHashMap is needed because cause and reason are optional and may be null, which
            // Map.of would reject.
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("cause", cause);
            members.put("reason", reason);
            return members;
        }
    }

    @Command(name = "suspend", mixinStandardHelpOptions = true, description = "Suspend a key.")
    @SdkOperation(group = "keys", method = "suspend")
    static final class Suspend extends Transition {
        @Override
        protected Integer execute() {
            // Cause and reason become members of the SuspendKeyRequest, combined with any body
            // file.
            SuspendKeyRequest request = body(bodyFile, SuspendKeyRequest.class, members());
            sdkRun(s -> s.keys().suspend(kid, request));
            return 0;
        }
    }

    @Command(name = "reactivate", mixinStandardHelpOptions = true, description = "Reactivate a suspended key.")
    @SdkOperation(group = "keys", method = "reactivate")
    static final class Reactivate extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;

        @Override
        protected Integer execute() {
            // Reactivate sends no body; only the kid identifies the key.
            sdkRun(s -> s.keys().reactivate(kid));
            return 0;
        }
    }

    @Command(name = "revoke", mixinStandardHelpOptions = true, description = "Revoke a key.")
    @SdkOperation(group = "keys", method = "revoke")
    static final class Revoke extends Transition {
        @Override
        protected Integer execute() {
            // Builds the RevokeKeyRequest from the same members as suspend and prints nothing
            // afterwards.
            RevokeKeyRequest request = body(bodyFile, RevokeKeyRequest.class, members());
            sdkRun(s -> s.keys().revoke(kid, request));
            return 0;
        }
    }

    @Command(name = "archive", mixinStandardHelpOptions = true, description = "Archive a revoked key.")
    @SdkOperation(group = "keys", method = "archive")
    static final class Archive extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;
        @Option(names = "--reason", required = true, description = "Why, recorded in the audit trail.")
        String reason;

        @Override
        protected Integer execute() {
            // Map.of is usable here only because --reason is required and therefore never null; no
            // body file is accepted.
            ArchiveKeyRequest request = body(null, ArchiveKeyRequest.class, Map.of("reason", reason));
            sdkRun(s -> s.keys().archive(kid, request));
            return 0;
        }
    }
}
