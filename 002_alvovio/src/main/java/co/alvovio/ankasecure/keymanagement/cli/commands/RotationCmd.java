/*
 * Groups the rotation subcommands for one key: rotate it, check whether rotation is allowed now,
 * read or replace its rotation schedule, and list schedule executions. Each subcommand requires
 * --kid, makes one call on the SDK's rotation group inside the sdk lambda, and returns print's
 * result. Rotate and replace-schedule are the two that read a request body, and only
 * replace-schedule requires --body-file. Rotate may also pass an idempotency key, and executions
 * pages through results with optional page and size.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.ankasecure.keymanagement.query.RotationExecutionListQuery;
import co.alvovio.keymanagement.client.keymanagement.model.KeyRotationScheduleRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RotationRequest;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/** {@code rotation} command group. */
@Command(name = "rotation", mixinStandardHelpOptions = true,
        description = "Rotate a key, check whether it may rotate, and manage its rotation schedule.",
        subcommands = {RotationCmd.Rotate.class, RotationCmd.Admissibility.class,
                RotationCmd.Schedule.class, RotationCmd.ReplaceSchedule.class, RotationCmd.Executions.class})
public final class RotationCmd extends GroupCommand {

    @Command(name = "rotate", mixinStandardHelpOptions = true,
            description = "Rotate a key to a new version (RotationRequest). "
                    + "A gated rotation waits for quorum approval.")
    @SdkOperation(group = "rotation", method = "rotate")
    static final class Rotate extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;
        /**
         * Optional here, unlike in replace-schedule. When it is omitted, body receives null for
         * the path.
         */
        @Option(names = "--body-file", paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;
        /**
         * Sent only when the option is given; a null value selects the rotate overload without the
         * key (see execute).
         */
        @Option(names = "--idempotency-key", paramLabel = "<key>",
                description = "Idempotency-Key: a repeated request with the same key rotates once.")
        String idempotencyKey;

        @Override
        protected Integer execute() {
            // The body is read before sdk is entered, so if body throws, no rotation request is
            // made.
            RotationRequest request = body(bodyFile, RotationRequest.class);
            // The overload depends on whether --idempotency-key was supplied: absent means the
            // two-argument rotate; present means the three-argument one. For example,
            // --idempotency-key abc sends rotate(kid, request, "abc").
            return print(sdk(s -> idempotencyKey == null
                    ? s.rotation().rotate(kid, request)
                    : s.rotation().rotate(kid, request, idempotencyKey)));
        }
    }

    @Command(name = "admissibility", mixinStandardHelpOptions = true, description = "Whether the key may rotate now.")
    @SdkOperation(group = "rotation", method = "admissibility")
    static final class Admissibility extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;

        @Override
        protected Integer execute() {
            return print(sdk(s -> s.rotation().admissibility(kid)));
        }
    }

    @Command(name = "schedule", mixinStandardHelpOptions = true, description = "Read the key's rotation schedule.")
    @SdkOperation(group = "rotation", method = "schedule")
    static final class Schedule extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;

        @Override
        protected Integer execute() {
            return print(sdk(s -> s.rotation().schedule(kid)));
        }
    }

    @Command(name = "replace-schedule", mixinStandardHelpOptions = true,
            description = "Replace the key's rotation schedule (KeyRotationScheduleRequest).")
    @SdkOperation(group = "rotation", method = "replaceSchedule")
    static final class ReplaceSchedule extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;
        /**
         * Required, so picocli rejects the command before execute when it is missing.
         */
        @Option(names = "--body-file", required = true, paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        @Override
        protected Integer execute() {
            // The schedule body is read before sdk is entered, so if body throws, the schedule is
            // not touched.
            KeyRotationScheduleRequest request = body(bodyFile, KeyRotationScheduleRequest.class);
            return print(sdk(s -> s.rotation().replaceSchedule(kid, request)));
        }
    }

    @Command(name = "executions", mixinStandardHelpOptions = true,
            description = "The key's rotation schedule and the executions of it.")
    @SdkOperation(group = "rotation", method = "listExecutions")
    static final class Executions extends KmCommand {
        @Option(names = "--kid", required = true, description = "Key identifier.")
        String kid;
        /**
         * Integer, so an omitted paging option stays null rather than zero; --page counts from
         * zero per its description.
         */
        @Option(names = "--page", paramLabel = "<n>", description = "Zero-based page number.")
        Integer page;
        @Option(names = "--size", paramLabel = "<n>", description = "Page size.")
        Integer size;

        @Override
        protected Integer execute() {
            // Only page and size go into RotationExecutionListQuery; the key is passed separately
            // as the first argument.
            return print(sdk(s -> s.rotation().listExecutions(kid, new RotationExecutionListQuery(page, size))));
        }
    }
}
