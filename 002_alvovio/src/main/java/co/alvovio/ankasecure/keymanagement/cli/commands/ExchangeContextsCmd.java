/*
 * Defines the picocli command group exchange-contexts, whose eight subcommands each map to one
 * call on the SDK's exchangeContexts client. List and get build their argument from options alone.
 * Create and update read a request body from a file, or from standard input when the value is -,
 * through body. Suspend and close merge command-line values such as the reason into the request
 * through a members map passed to body. Every subcommand except delete prints the SDK's return
 * value; delete runs through sdkRun and returns 0 itself.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.PageOptions;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.ankasecure.keymanagement.query.ExchangeContextListQuery;
import co.alvovio.keymanagement.client.keymanagement.model.CloseExchangeContextRequest;
import co.alvovio.keymanagement.client.keymanagement.model.CreateExchangeContextRequest;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendExchangeContextRequest;
import co.alvovio.keymanagement.client.keymanagement.model.UpdateExchangeContextRequest;

import java.util.HashMap;
import java.util.Map;

import picocli.CommandLine;

/**
 * {@code exchange-contexts}: the tenant's exchange contexts and their
 * lifecycle.
 */
@CommandLine.Command(
        name = "exchange-contexts",
        mixinStandardHelpOptions = true,
        description = "The tenant's exchange contexts: list, read, create, change and lifecycle.",
        subcommands = {
                ExchangeContextsCmd.ListContexts.class,
                ExchangeContextsCmd.Get.class,
                ExchangeContextsCmd.Create.class,
                ExchangeContextsCmd.Update.class,
                ExchangeContextsCmd.Delete.class,
                ExchangeContextsCmd.Suspend.class,
                ExchangeContextsCmd.Resume.class,
                ExchangeContextsCmd.Close.class
        }
)
public final class ExchangeContextsCmd extends GroupCommand {

    // The group and method in SdkOperation match the exchangeContexts().list call in execute;
    // renaming one means renaming the other, and new commands must also join the subcommands list
    // above.
    @CommandLine.Command(name = "list", mixinStandardHelpOptions = true,
            description = "List the tenant's exchange contexts.")
    @SdkOperation(group = "exchangeContexts", method = "list")
    static final class ListContexts extends KmCommand {

        @CommandLine.Mixin
        PageOptions paging;

        @Override
        protected Integer execute() {
            // Paging values come from the PageOptions mixin, and the query is fixed before the SDK
            // call, so the lambda captures only the finished object.
            final ExchangeContextListQuery query =
                    new ExchangeContextListQuery(paging.page, paging.size, paging.sortOrNull());
            return print(sdk(s -> s.exchangeContexts().list(query)));
        }
    }

    @CommandLine.Command(name = "get", mixinStandardHelpOptions = true,
            description = "Read one exchange context.")
    @SdkOperation(group = "exchangeContexts", method = "get")
    static final class Get extends KmCommand {

        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange context id.")
        String id;

        @Override
        protected Integer execute() {
            return print(sdk(s -> s.exchangeContexts().get(uuid(id, "--id"))));
        }
    }

    @CommandLine.Command(name = "create", mixinStandardHelpOptions = true,
            description = "Create an exchange context owned by the tenant (CreateExchangeContextRequest).")
    @SdkOperation(group = "exchangeContexts", method = "create")
    static final class Create extends KmCommand {

        @CommandLine.Option(names = "--body-file", required = true, paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        @Override
        protected Integer execute() {
            // The body is read into the CreateExchangeContextRequest model outside the lambda, so
            // reading it happens before sdk is invoked.
            final CreateExchangeContextRequest request =
                    body(bodyFile, CreateExchangeContextRequest.class);
            return print(sdk(s -> s.exchangeContexts().create(request)));
        }
    }

    @CommandLine.Command(name = "update", mixinStandardHelpOptions = true,
            description = "Change an exchange context (UpdateExchangeContextRequest).")
    @SdkOperation(group = "exchangeContexts", method = "update")
    static final class Update extends KmCommand {

        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange context id.")
        String id;

        @CommandLine.Option(names = "--body-file", required = true, paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        @Override
        protected Integer execute() {
            // The body is read before the id is converted: uuid sits inside the lambda, so it runs
            // only when sdk invokes it, after body has already returned.
            final UpdateExchangeContextRequest request =
                    body(bodyFile, UpdateExchangeContextRequest.class);
            return print(sdk(s -> s.exchangeContexts().update(uuid(id, "--id"), request)));
        }
    }

    @CommandLine.Command(name = "delete", mixinStandardHelpOptions = true,
            description = "Delete an exchange context.")
    @SdkOperation(group = "exchangeContexts", method = "delete")
    static final class Delete extends KmCommand {

        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange context id.")
        String id;

        @Override
        protected Integer execute() {
            // Uses sdkRun instead of sdk with print, so nothing is printed for a delete, and the
            // method supplies its own return value of 0.
            sdkRun(s -> s.exchangeContexts().delete(uuid(id, "--id")));
            return 0;
        }
    }

    @CommandLine.Command(name = "suspend", mixinStandardHelpOptions = true,
            description = "Suspend an exchange context.")
    @SdkOperation(group = "exchangeContexts", method = "suspend")
    static final class Suspend extends KmCommand {

        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange context id.")
        String id;

        /**
         * Not required, so reason is null when the flag is absent, and that null still goes into
         * the members map.
         */
        @CommandLine.Option(names = "--reason", description = "Why, recorded in the audit trail.")
        String reason;

        /**
         * Optional here, unlike in create and update, so a suspend can be driven by the flags
         * alone.
         */
        @CommandLine.Option(names = "--body-file", paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        @Override
        protected Integer execute() {
            // A HashMap is used because reason may be null and Map.of rejects null values. The map
            // is passed to body along with the possibly null body file.
            final Map<String, Object> members = new HashMap<>();
            members.put("reason", reason);
            final SuspendExchangeContextRequest request =
                    body(bodyFile, SuspendExchangeContextRequest.class, members);
            return print(sdk(s -> s.exchangeContexts().suspend(uuid(id, "--id"), request)));
        }
    }

    @CommandLine.Command(name = "resume", mixinStandardHelpOptions = true,
            description = "Resume a suspended exchange context.")
    @SdkOperation(group = "exchangeContexts", method = "resume")
    static final class Resume extends KmCommand {

        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange context id.")
        String id;

        @Override
        protected Integer execute() {
            // Resume sends only the id, with no request body and no reason, so it has no
            // counterpart to the members map used by suspend.
            return print(sdk(s -> s.exchangeContexts().resume(uuid(id, "--id"))));
        }
    }

    @CommandLine.Command(name = "close", mixinStandardHelpOptions = true,
            description = "Close an exchange context (terminal): revokes its exchanges and retires its grants.")
    @SdkOperation(group = "exchangeContexts", method = "close")
    static final class Close extends KmCommand {

        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange context id.")
        String id;

        /**
         * Required, so picocli rejects the command when the flag is missing, and reason is never
         * null when execute runs; Map.of below depends on that.
         */
        @CommandLine.Option(names = "--reason", required = true,
                description = "Why, recorded in the audit trail.")
        String reason;

        @Override
        protected Integer execute() {
            // Close has no --body-file option, so null goes in the file position and the reason is
            // supplied only through the members map.
            final CloseExchangeContextRequest request = body(
                    null, CloseExchangeContextRequest.class, Map.of("reason", reason));
            return print(sdk(s -> s.exchangeContexts().close(uuid(id, "--id"), request)));
        }
    }
}
