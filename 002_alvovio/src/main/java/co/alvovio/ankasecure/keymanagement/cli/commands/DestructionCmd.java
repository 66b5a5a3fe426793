/*
 * Maps the destruction subcommands onto the SDK's destruction operations for a whole key or one
 * material version of it. Keys are addressed by their kid string as given, and versions by kid
 * plus an int version number. The two request commands build their body from --reason and
 * --cooling-off-days through the shared members helper, merged with an optional body file. The
 * cancel and read commands send no body: cancel-key prints nothing and exits 0, while
 * cancel-version and orders print what the SDK returns.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.keymanagement.client.keymanagement.model.MarkForDestructionRequest;
import co.alvovio.keymanagement.client.keymanagement.model.MaterialMarkForDestructionRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Requesting destruction is not destroying: the request commands print the pending quorum request,
 * and a scheduled destruction can be cancelled after its approval and before it runs.
 */
@Command(name = "destruction", description = "Request or cancel the destruction of a key or a version, and read its destruction orders.", subcommands = {
    DestructionCmd.RequestKey.class, DestructionCmd.CancelKey.class, DestructionCmd.RequestVersion.class,
    DestructionCmd.CancelVersion.class, DestructionCmd.Orders.class
        }, mixinStandardHelpOptions = true)
public final class DestructionCmd extends GroupCommand {
    @Command(name = "request-key", description = "Request the destruction of a key. Prints the pending quorum request.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "destruction", method = "requestKey")
    static final class RequestKey extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.") String kid;
        @Option(names = "--reason", required = true, description = "Why, recorded in the audit trail.") String reason;
        /**
         * An Integer, not an int, so an omitted option stays null and is sent as null. The 7..365
         * range appears only in the help label, and this class makes no check on it.
         */
        @Option(names = "--cooling-off-days", paramLabel = "<7..365>", description = "Days between the approval and the destruction; the tenant's default when omitted.") Integer coolingOffDays;
        @Option(names = "--body-file", paramLabel = "<json|->", description = "Request body (- reads standard input).") String bodyFile;

        @Override
        protected Integer execute() {
            // The members map from options is handed to body together with the optional file, in
            // the same pattern the grant commands use.
            MarkForDestructionRequest request =
                body(bodyFile, MarkForDestructionRequest.class, members(reason, coolingOffDays));
            // kid is passed as the raw string; key identifiers are not converted to UUIDs.
            return print(sdk(s -> s.destruction().requestKey(kid, request)));
        }
    }

    @Command(name = "cancel-key", description = "Cancel a key's scheduled destruction, after its approval and before it runs. A destruction request still awaiting approval is withdrawn with quorum-requests cancel.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "destruction", method = "cancelKey")
    static final class CancelKey extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.") String kid;

        @Override
        protected Integer execute() {
            // sdkRun returns nothing, so success shows only as exit code 0. Cancelling a version,
            // by contrast, prints a result.
            sdkRun(s -> s.destruction().cancelKey(kid));
            return 0;
        }
    }

    @Command(name = "request-version", description = "Request the destruction of one version of a key. Prints the pending quorum request.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "destruction", method = "requestVersion")
    static final class RequestVersion extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.") String kid;
        /**
         * picocli converts the value to int and rejects a non-numeric value before execute runs.
         */
        @Option(names = "--material-version", required = true, paramLabel = "<n>", description = "Version number of the key material.") int version;
        @Option(names = "--reason", required = true, description = "Why, recorded in the audit trail.") String reason;
        @Option(names = "--cooling-off-days", paramLabel = "<7..365>", description = "Days between the approval and the destruction; the tenant's default when omitted.") Integer coolingOffDays;
        @Option(names = "--body-file", paramLabel = "<json|->", description = "Request body (- reads standard input).") String bodyFile;

        @Override
        protected Integer execute() {
            // The members are the same as for a whole key; the version number travels separately
            // as an SDK argument.
            MaterialMarkForDestructionRequest request =
                body(bodyFile, MaterialMarkForDestructionRequest.class, members(reason, coolingOffDays));
            return print(sdk(s -> s.destruction().requestVersion(kid, version, request)));
        }
    }

    @Command(name = "cancel-version", description = "Cancel the scheduled destruction a version belongs to (its own, or the whole key's), after its approval and before it runs. A request still awaiting approval is withdrawn with quorum-requests cancel.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "destruction", method = "cancelVersion")
    static final class CancelVersion extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.") String kid;
        @Option(names = "--material-version", required = true, paramLabel = "<n>", description = "Version number of the key material.") int version;

        @Override
        protected Integer execute() {
            // Unlike cancel-key, this cancel returns a result, and the result is printed.
            return print(sdk(s -> s.destruction().cancelVersion(kid, version)));
        }
    }

    @Command(name = "orders", description = "The key's destruction orders: what was approved, when it is due, and its outcome.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "destruction", method = "orders")
    static final class Orders extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.") String kid;

        @Override
        protected Integer execute() {
            // A read-only call for one key, printed as returned.
            return print(sdk(s -> s.destruction().orders(kid)));
        }
    }

    // Builds the request members in a LinkedHashMap because coolingOffDays may be null, which
    // Map.of would reject. For example, reason compromised with no days given yields
    // {reason=compromised, coolingOffDays=null}.
    private static Map<String, Object> members(String reason, Integer coolingOffDays) {
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("reason", reason);
        members.put("coolingOffDays", coolingOffDays);
        return members;
    }
}
