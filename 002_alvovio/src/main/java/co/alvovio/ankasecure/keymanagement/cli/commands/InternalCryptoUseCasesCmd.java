/*
 * Defines the picocli subcommands that list, read, provision, revoke, renew, suspend and resume
 * internal cryptographic use cases. Each subcommand turns its options into one call on the SDK's
 * internalCryptoUseCases group. The inherited KmCommand helpers do the shared work: body() builds
 * a request object from a file or standard input plus option values, and the --id text goes
 * through uuid() before the call. sdk() returns a result that print() writes out, while sdkRun()
 * is used where nothing is printed and the command returns 0. Create has extra steps because its
 * result carries a client secret that is merged into the printed JSON and then announced on
 * standard error.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.PageOptions;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.ankasecure.keymanagement.cli.output.OutputFormatter;
import co.alvovio.ankasecure.keymanagement.model.InternalCryptoUseCaseProvisioning;
import co.alvovio.ankasecure.keymanagement.query.InternalCryptoUseCaseListQuery;
import co.alvovio.ankasecure.keymanagement.security.SecretChars;
import co.alvovio.keymanagement.client.keymanagement.model.CreateInternalCryptoUseCaseRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeInternalCryptoUseCaseRequest;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendInternalCryptoUseCaseRequest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

/**
 * Internal cryptographic use cases: list, read, provision, revoke, renew, suspend and resume.
 */
@Command(name = "internal-crypto-use-cases", mixinStandardHelpOptions = true,
        description = "Internal cryptographic use cases: list, read, provision, revoke, renew, suspend and resume.",
        subcommands = {
                InternalCryptoUseCasesCmd.ListUseCases.class, InternalCryptoUseCasesCmd.Create.class,
                InternalCryptoUseCasesCmd.Get.class, InternalCryptoUseCasesCmd.Revoke.class,
                InternalCryptoUseCasesCmd.Renew.class, InternalCryptoUseCasesCmd.Suspend.class,
                InternalCryptoUseCasesCmd.Resume.class })
public final class InternalCryptoUseCasesCmd extends GroupCommand {

    @Command(name = "list", mixinStandardHelpOptions = true,
            description = "List internal cryptographic use cases.")
    @SdkOperation(group = "internalCryptoUseCases", method = "list")
    static final class ListUseCases extends KmCommand {
        /**
         * Left null when the option is absent; the value goes into the list query unchanged.
         */
        @Option(names = "--status", description = "Use case status filter.")
        String status;

        @Mixin
        PageOptions paging;

        @Override
        protected Integer execute() {
            // Page, size and sort come from the shared PageOptions mixin; sortOrNull() supplies
            // the sort value, which can be null.
            InternalCryptoUseCaseListQuery query = new InternalCryptoUseCaseListQuery(
                    status, paging.page, paging.size, paging.sortOrNull());
            return print(sdk(s -> s.internalCryptoUseCases().list(query)));
        }
    }

    @Command(name = "create", mixinStandardHelpOptions = true,
            description = "Provision a use case (CreateInternalCryptoUseCaseRequest). The client "
                    + "secret is printed once.")
    @SdkOperation(group = "internalCryptoUseCases", method = "create")
    static final class Create extends KmCommand {
        @Option(names = "--body-file", required = true, paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        @Override
        protected Integer execute() {
            // The body file is required here, so the whole CreateInternalCryptoUseCaseRequest
            // comes from the file or, with "-", from standard input.
            CreateInternalCryptoUseCaseRequest request = body(
                    bodyFile, CreateInternalCryptoUseCaseRequest.class);
            // try-with-resources closes the provisioning result when the block ends, including
            // when print or the secret merge throws.
            try (InternalCryptoUseCaseProvisioning provisioned =
                    sdk(s -> s.internalCryptoUseCases().create(request))) {
                // The use case is turned into a Gson tree rather than printed directly, so the
                // secret can be added to it before output.
                JsonElement tree = OutputFormatter.toTree(provisioned.useCase());
                Optional<SecretChars> secret = provisioned.clientSecret();
                // The client secret is written only here, into the printed tree's credential.
                if (secret.isPresent() && tree.isJsonObject()) {
                    JsonObject useCase = tree.getAsJsonObject();
                    // An existing credential object is reused so its members survive; a missing
                    // credential, or one that is JSON null or a primitive, is replaced by a new
                    // empty object.
                    JsonObject credential = useCase.has("credential")
                            && useCase.get("credential").isJsonObject()
                            ? useCase.getAsJsonObject("credential")
                            : new JsonObject();
                    credential.addProperty(
                            "clientSecret", new String(secret.get().chars()));
                    // add() puts the (possibly new) credential back under the same key, replacing
                    // any non-object value that was there.
                    useCase.add("credential", credential);
                }
                print(tree);
                // The warning goes to standard error, so standard output holds only the printed
                // tree and can be piped or parsed.
                if (secret.isPresent()) {
                    err().println(
                            "The client secret is shown only once: store it now.");
                    err().flush();
                }
                // Returns 0 directly; the value from print(tree) is not used.
                return 0;
            }
        }
    }

    @Command(name = "get", mixinStandardHelpOptions = true,
            description = "Read one use case (no secret).")
    @SdkOperation(group = "internalCryptoUseCases", method = "get")
    static final class Get extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Use case id.")
        String id;

        @Override
        protected Integer execute() {
            // uuid() runs inside the lambda, so the id text is parsed only when sdk() invokes the
            // call.
            return print(sdk(s -> s.internalCryptoUseCases().get(uuid(id, "--id"))));
        }
    }

    @Command(name = "revoke", mixinStandardHelpOptions = true,
            description = "Revoke a use case and the identity, grants and credential it provisioned (terminal).")
    @SdkOperation(group = "internalCryptoUseCases", method = "revoke")
    static final class Revoke extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Use case id.")
        String id;
        @Option(names = "--reason", required = true, description = "Why, recorded in the audit trail.")
        String reason;

        @Override
        protected Integer execute() {
            // No body file is read: the request is built only from the reason. Map.of rejects null
            // values, which is acceptable here only because --reason is required.
            RevokeInternalCryptoUseCaseRequest request = body(
                    null, RevokeInternalCryptoUseCaseRequest.class, Map.of("reason", reason));
            // sdkRun is used because revoke prints nothing; success shows only as exit status 0.
            sdkRun(s -> s.internalCryptoUseCases().revoke(uuid(id, "--id"), request));
            return 0;
        }
    }

    @Command(name = "renew", mixinStandardHelpOptions = true,
            description = "Extend a use case's validity to one year after the later of now and its "
                    + "current end.")
    @SdkOperation(group = "internalCryptoUseCases", method = "renew")
    static final class Renew extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Use case id.")
        String id;

        @Override
        protected Integer execute() {
            // Renew takes no body; the use case's new validity comes back from the service and is
            // printed.
            return print(sdk(s -> s.internalCryptoUseCases().renew(uuid(id, "--id"))));
        }
    }

    @Command(name = "suspend", mixinStandardHelpOptions = true, description = "Suspend a use case.")
    @SdkOperation(group = "internalCryptoUseCases", method = "suspend")
    static final class Suspend extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Use case id.")
        String id;
        /**
         * Optional here, unlike revoke, so the value may be null.
         */
        @Option(names = "--reason", description = "Why, recorded in the audit trail.")
        String reason;
        @Option(names = "--body-file", paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        @Override
        protected Integer execute() {
            // A HashMap is used because Map.of would throw NullPointerException when --reason is
            // omitted and its value is null.
            Map<String, Object> members = new java.util.HashMap<>();
            members.put("reason", reason);
            // The body file and the reason member are both handed to body(); either may be absent.
            SuspendInternalCryptoUseCaseRequest request = body(
                    bodyFile, SuspendInternalCryptoUseCaseRequest.class, members);
            return print(sdk(s -> s.internalCryptoUseCases().suspend(uuid(id, "--id"), request)));
        }
    }

    @Command(name = "resume", mixinStandardHelpOptions = true, description = "Resume a suspended use case.")
    @SdkOperation(group = "internalCryptoUseCases", method = "resume")
    static final class Resume extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Use case id.")
        String id;

        @Override
        protected Integer execute() {
            // Resume sends only the id and prints the returned use case.
            return print(sdk(s -> s.internalCryptoUseCases().resume(uuid(id, "--id"))));
        }
    }
}
