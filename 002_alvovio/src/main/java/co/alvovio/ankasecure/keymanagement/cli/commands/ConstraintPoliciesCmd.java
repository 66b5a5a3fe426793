/*
 * Maps the constraint-policies subcommands onto the SDK's constraintPolicies operations, one
 * nested command per operation. Each reads its options, converts id options to UUIDs through uuid,
 * loads a request body from a file or standard input where one is needed, calls the SDK through
 * sdk or sdkRun, and prints any result. Policies are addressed by UUID. A single version is
 * addressed by policy id plus version number, while compare-versions takes two version UUIDs.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.PageOptions;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.ankasecure.keymanagement.query.ConstraintPolicyListQuery;
import co.alvovio.keymanagement.client.keymanagement.model.CreateConstraintPolicyRequest;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

/**
 * The subcommands array sets the order picocli registers them in and the order the usage help
 * lists them in.
 */
@Command(name = "constraint-policies", description = "Constraint policies: list, read, create, change, delete and their versions.", subcommands = {
    ConstraintPoliciesCmd.ListPolicies.class, ConstraintPoliciesCmd.Create.class,
    ConstraintPoliciesCmd.Get.class, ConstraintPoliciesCmd.Update.class, ConstraintPoliciesCmd.Delete.class,
    ConstraintPoliciesCmd.Versions.class, ConstraintPoliciesCmd.Version.class,
    ConstraintPoliciesCmd.CompareVersions.class,
        }, mixinStandardHelpOptions = true)
public final class ConstraintPoliciesCmd extends GroupCommand {
    @Command(name = "list", description = "List constraint policies.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "constraintPolicies", method = "list")
    static final class ListPolicies extends KmCommand {
        /**
         * Only paging is offered; the query carries no filters.
         */
        @Mixin PageOptions paging;

        @Override
        protected Integer execute() {
            // sortOrNull supplies null when no sort was requested, so the query is built the same
            // way with or without sorting.
            ConstraintPolicyListQuery query = new ConstraintPolicyListQuery(paging.page, paging.size, paging.sortOrNull());
            return print(sdk(s -> s.constraintPolicies().list(query)));
        }
    }

    @Command(name = "create", description = "Create a constraint policy (CreateConstraintPolicyRequest).", mixinStandardHelpOptions = true)
    @SdkOperation(group = "constraintPolicies", method = "create")
    static final class Create extends KmCommand {
        /**
         * Required, unlike the grant commands: the whole policy comes from the body, since no
         * option supplies any of its fields.
         */
        @Option(names = "--body-file", required = true, paramLabel = "<json|->", description = "Request body (- reads standard input).") String bodyFile;

        @Override
        protected Integer execute() {
            // The two-argument body has no members map, so the request is exactly what the file or
            // standard input holds.
            CreateConstraintPolicyRequest request = body(bodyFile, CreateConstraintPolicyRequest.class);
            return print(sdk(s -> s.constraintPolicies().create(request)));
        }
    }

    @Command(name = "get", description = "Read one constraint policy.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "constraintPolicies", method = "get")
    static final class Get extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Constraint policy id.") String id;

        @Override
        protected Integer execute() {
            return print(sdk(s -> s.constraintPolicies().get(uuid(id, "--id"))));
        }
    }

    @Command(name = "update", description = "Change a constraint policy (CreateConstraintPolicyRequest).", mixinStandardHelpOptions = true)
    @SdkOperation(group = "constraintPolicies", method = "update")
    static final class Update extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Constraint policy id.") String id;
        @Option(names = "--body-file", required = true, paramLabel = "<json|->", description = "Request body (- reads standard input).") String bodyFile;

        @Override
        protected Integer execute() {
            // Update sends the same CreateConstraintPolicyRequest type as create; the policy id
            // travels separately as the first SDK argument.
            CreateConstraintPolicyRequest request = body(bodyFile, CreateConstraintPolicyRequest.class);
            return print(sdk(s -> s.constraintPolicies().update(uuid(id, "--id"), request)));
        }
    }

    @Command(name = "delete", description = "Delete a constraint policy.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "constraintPolicies", method = "delete")
    static final class Delete extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Constraint policy id.") String id;

        @Override
        protected Integer execute() {
            // delete has no result to print, so exit code 0 is the only success signal.
            sdkRun(s -> s.constraintPolicies().delete(uuid(id, "--id")));
            return 0;
        }
    }

    // Lists every version; a version number from this listing feeds --policy-version, and a
    // version id feeds compare-versions.
    @Command(name = "versions", description = "Every version of a constraint policy, oldest first, with its live grant count.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "constraintPolicies", method = "versions")
    static final class Versions extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Constraint policy id.") String id;

        @Override
        protected Integer execute() {
            return print(sdk(s -> s.constraintPolicies().versions(uuid(id, "--id"))));
        }
    }

    @Command(name = "version", description = "Read one version of a constraint policy.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "constraintPolicies", method = "version")
    static final class Version extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Constraint policy id.") String id;
        /**
         * picocli converts the value to int before execute runs, so a non-numeric value is
         * rejected at parse time.
         */
        @Option(names = "--policy-version", required = true, paramLabel = "<n>", description = "Version number.") int version;

        @Override
        protected Integer execute() {
            // The version number is passed as is; only the policy id goes through uuid.
            return print(sdk(s -> s.constraintPolicies().version(uuid(id, "--id"), version)));
        }
    }

    @Command(name = "compare-versions", description = "The fields that differ between two versions of one constraint policy.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "constraintPolicies", method = "compareVersions")
    static final class CompareVersions extends KmCommand {
        /**
         * Both options take version UUIDs, not version numbers.
         */
        @Option(names = "--base-version-id", required = true, paramLabel = "<uuid>", description = "Base version id.") String baseVersionId;
        @Option(names = "--target-version-id", required = true, paramLabel = "<uuid>", description = "Target version id.") String targetVersionId;

        @Override
        protected Integer execute() {
            // The base id is converted before the target id, so when both are malformed the base
            // is the one reported first.
            return print(sdk(s -> s.constraintPolicies().compareVersions(
                uuid(baseVersionId, "--base-version-id"), uuid(targetVersionId, "--target-version-id"))));
        }
    }
}
