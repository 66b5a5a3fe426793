/*
 * Defines the materials subcommands, each turning parsed options into one call on the SDK's
 * materials group and returning print's result as the exit code. Every subcommand is a KmCommand
 * whose execute builds its arguments and passes a lambda to sdk that receives the SDK client. The
 * SdkOperation annotation on each class pairs the command with the SDK group and method it
 * invokes. --kid is required on all three, and revoke is the only one that sends a request body.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.keymanagement.client.keymanagement.model.MaterialRevokeRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/** {@code materials} command group. */
@Command(name = "materials", mixinStandardHelpOptions = true,
        description = "The versions of a key: list, read and revoke one.",
        subcommands = {MaterialsCmd.ListMaterials.class, MaterialsCmd.Get.class, MaterialsCmd.Revoke.class})
public final class MaterialsCmd extends GroupCommand {

    @Command(name = "list", mixinStandardHelpOptions = true, description = "List a key's versions.")
    @SdkOperation(group = "materials", method = "list")
    static final class ListMaterials extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;

        @Override
        protected Integer execute() {
            return print(sdk(s -> s.materials().list(kid)));
        }
    }

    @Command(name = "get", mixinStandardHelpOptions = true, description = "Read one version of a key.")
    @SdkOperation(group = "materials", method = "get")
    static final class Get extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;
        /**
         * A primitive int, so the value can never be null, and picocli rejects text that is not an
         * integer before execute runs.
         */
        @Option(names = "--material-version", required = true, paramLabel = "<n>",
                description = "Version number of the key material.")
        int version;

        @Override
        protected Integer execute() {
            return print(sdk(s -> s.materials().get(kid, version)));
        }
    }

    @Command(name = "revoke", mixinStandardHelpOptions = true, description = "Revoke one version of a key.")
    @SdkOperation(group = "materials", method = "revoke")
    static final class Revoke extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;
        @Option(names = "--material-version", required = true, paramLabel = "<n>",
                description = "Version number of the key material.")
        int version;
        @Option(names = "--cause", description = "Lifecycle cause.")
        String cause;
        @Option(names = "--reason", description = "Why, recorded in the audit trail.")
        String reason;
        @Option(names = "--body-file", paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        @Override
        protected Integer execute() {
            // LinkedHashMap keeps cause before reason in insertion order. Both keys are put even
            // when their option is omitted, and the value is then null.
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("cause", cause);
            members.put("reason", reason);
            // The optional --body-file is read together with the cause and reason members. This
            // happens before sdk is entered, so if body throws, no SDK call is made.
            MaterialRevokeRequest request = body(bodyFile, MaterialRevokeRequest.class, members);
            return print(sdk(s -> s.materials().revoke(kid, version, request)));
        }
    }
}
