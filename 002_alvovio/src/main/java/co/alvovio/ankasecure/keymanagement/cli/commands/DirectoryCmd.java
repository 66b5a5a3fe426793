/*
 * Defines the picocli command group directory, whose seven nested subcommands each make one read
 * through the SDK's directory client and print what it returns. Each subcommand extends KmCommand
 * and overrides execute. It turns its options into one argument: either a list query built from
 * the PageOptions mixin, or an id passed through uuid. It then runs one call inside an sdk lambda
 * and hands the returned value to print. Picocli fills the annotated option fields while parsing,
 * before the command runs. No field is shared between subcommands.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.PageOptions;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.ankasecure.keymanagement.query.ActorListQuery;
import co.alvovio.ankasecure.keymanagement.query.ApplicationListQuery;

import picocli.CommandLine;

/**
 * {@code directory}: read-only lookups of the tenant shape: applications,
 * actors and counterparty types.
 */
@CommandLine.Command(
        name = "directory",
        mixinStandardHelpOptions = true,
        description = "Read-only lookups: applications, actors and counterparty types.",
        subcommands = {
                DirectoryCmd.ListApplications.class,
                DirectoryCmd.GetApplication.class,
                DirectoryCmd.ListActors.class,
                DirectoryCmd.ListApplicationActors.class,
                DirectoryCmd.GetActor.class,
                DirectoryCmd.ListCounterpartyTypes.class,
                DirectoryCmd.GetCounterpartyType.class
        }
)
public final class DirectoryCmd extends GroupCommand {

    // Only classes named in the subcommands list above are registered with picocli, so a new
    // nested command must be added there too. The SdkOperation annotation repeats the group and
    // method that execute calls, so the two must be kept in step when either changes.
    @CommandLine.Command(name = "list-applications", mixinStandardHelpOptions = true,
            description = "List the tenant's applications.")
    @SdkOperation(group = "directory", method = "listApplications")
    static final class ListApplications extends KmCommand {

        /**
         * The mixin adds the shared paging options to this command, so every paginated list
         * command takes the same flags.
         */
        @CommandLine.Mixin
        PageOptions paging;

        @Override
        protected Integer execute() {
            // The query is built outside the lambda from the parsed page, size and sort values, so
            // the lambda captures only the finished query object.
            final ApplicationListQuery query =
                    new ApplicationListQuery(paging.page, paging.size, paging.sortOrNull());
            return print(sdk(s -> s.directory().listApplications(query)));
        }
    }

    @CommandLine.Command(name = "get-application", mixinStandardHelpOptions = true,
            description = "Read one application.")
    @SdkOperation(group = "directory", method = "getApplication")
    static final class GetApplication extends KmCommand {

        @CommandLine.Option(names = "--application-id", required = true, paramLabel = "<uuid>",
                description = "Application id.")
        String applicationId;

        @Override
        protected Integer execute() {
            // The id text goes through uuid inside the lambda, together with the flag name, so the
            // conversion happens only when sdk invokes the lambda.
            return print(sdk(s ->
                    s.directory().getApplication(uuid(applicationId, "--application-id"))));
        }
    }

    @CommandLine.Command(name = "list-actors", mixinStandardHelpOptions = true,
            description = "List the tenant's actors.")
    @SdkOperation(group = "directory", method = "listActors")
    static final class ListActors extends KmCommand {

        @CommandLine.Mixin
        PageOptions paging;

        @Override
        protected Integer execute() {
            final ActorListQuery query =
                    new ActorListQuery(paging.page, paging.size, paging.sortOrNull());
            return print(sdk(s -> s.directory().listActors(query)));
        }
    }

    // Unlike list-actors, this command has no paging options: the application id is the only
    // argument of the SDK call.
    @CommandLine.Command(name = "list-application-actors", mixinStandardHelpOptions = true,
            description = "List an application's actors.")
    @SdkOperation(group = "directory", method = "listApplicationActors")
    static final class ListApplicationActors extends KmCommand {

        @CommandLine.Option(names = "--application-id", required = true, paramLabel = "<uuid>",
                description = "Application id.")
        String applicationId;

        @Override
        protected Integer execute() {
            // As in get-application, the id is converted inside the lambda rather than before the
            // sdk call.
            return print(sdk(s ->
                    s.directory().listApplicationActors(uuid(applicationId, "--application-id"))));
        }
    }

    @CommandLine.Command(name = "get-actor", mixinStandardHelpOptions = true,
            description = "Read one actor.")
    @SdkOperation(group = "directory", method = "getActor")
    static final class GetActor extends KmCommand {

        @CommandLine.Option(names = "--actor-id", required = true, paramLabel = "<uuid>",
                description = "Actor id.")
        String actorId;

        @Override
        protected Integer execute() {
            return print(sdk(s -> s.directory().getActor(uuid(actorId, "--actor-id"))));
        }
    }

    @CommandLine.Command(name = "list-counterparty-types", mixinStandardHelpOptions = true,
            description = "List the tenant's counterparty types.")
    @SdkOperation(group = "directory", method = "listCounterpartyTypes")
    static final class ListCounterpartyTypes extends KmCommand {

        /**
         * Takes no options beyond the standard help ones, because the SDK call takes no query, so
         * no paging is applied here.
         */
        @Override
        protected Integer execute() {
            return print(sdk(s -> s.directory().listCounterpartyTypes()));
        }
    }

    @CommandLine.Command(name = "get-counterparty-type", mixinStandardHelpOptions = true,
            description = "Read one counterparty type.")
    @SdkOperation(group = "directory", method = "getCounterpartyType")
    static final class GetCounterpartyType extends KmCommand {

        /**
         * This option is named --id rather than after the entity, unlike get-application and
         * get-actor, so scripts must use this exact flag.
         */
        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Counterparty type id.")
        String id;

        @Override
        protected Integer execute() {
            return print(sdk(s -> s.directory().getCounterpartyType(uuid(id, "--id"))));
        }
    }
}
