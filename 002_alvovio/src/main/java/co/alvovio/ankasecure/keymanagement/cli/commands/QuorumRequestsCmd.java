/*
 * Exposes the quorum-requests subcommands: list with optional filters and paging, and get and
 * cancel for a single request by id. Each execute gathers its options, makes one call on the SDK's
 * quorumRequests group inside the sdk lambda, and returns print's result. There is no approve
 * command here; the group description leaves approval to the console.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.ankasecure.keymanagement.query.QuorumRequestListQuery;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/** {@code quorum-requests} command group — the workload's own quorum requests. */
@Command(name = "quorum-requests", mixinStandardHelpOptions = true,
        description = "The workload's own quorum requests: list, read and cancel (approval is a console operation).",
        subcommands = {QuorumRequestsCmd.ListRequests.class, QuorumRequestsCmd.Get.class,
                QuorumRequestsCmd.Cancel.class})
public final class QuorumRequestsCmd extends GroupCommand {

    @Command(name = "list", mixinStandardHelpOptions = true, description = "List the workload's quorum requests.")
    @SdkOperation(group = "quorumRequests", method = "list")
    static final class ListRequests extends KmCommand {
        @Option(names = "--status", description = "Request status filter.")
        String status;
        @Option(names = "--operation",
                description = "Gated operation filter, for example KEY_MARK_FOR_DESTRUCTION.")
        String operation;
        @Option(names = "--target", description = "Target filter, for example a Key ID.")
        String target;
        /**
         * page and size are Integer rather than int, so an omitted option stays null instead of
         * becoming zero. All five filters reach QuorumRequestListQuery as given, with null for
         * each one not set.
         */
        @Option(names = "--page", paramLabel = "<n>", description = "Zero-based page number.")
        Integer page;
        @Option(names = "--size", paramLabel = "<n>", description = "Page size.")
        Integer size;

        @Override
        protected Integer execute() {
            // Arguments go in the order status, operation, target, page, size, which must match
            // the constructor's parameter order, since the first three are all Strings and a swap
            // would still compile.
            return print(sdk(s -> s.quorumRequests()
                    .list(new QuorumRequestListQuery(status, operation, target, page, size))));
        }
    }

    @Command(name = "get", mixinStandardHelpOptions = true, description = "Read one quorum request.")
    @SdkOperation(group = "quorumRequests", method = "get")
    static final class Get extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Quorum request id.")
        String id;

        @Override
        protected Integer execute() {
            // The id arrives as a String and is turned into a UUID through uuid, which also
            // receives the option name "--id". That conversion runs inside the sdk lambda.
            return print(sdk(s -> s.quorumRequests().get(uuid(id, "--id"))));
        }
    }

    @Command(name = "cancel", mixinStandardHelpOptions = true,
            description = "Withdraw a quorum request that still waits.")
    @SdkOperation(group = "quorumRequests", method = "cancel")
    static final class Cancel extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Quorum request id.")
        String id;

        @Override
        protected Integer execute() {
            // Uses the same id handling as get. Per the description, only requests that still wait
            // can be withdrawn.
            return print(sdk(s -> s.quorumRequests().cancel(uuid(id, "--id"))));
        }
    }
}
