/*
 * Maps the capability-grants subcommands onto the SDK's capabilityGrants operations. Each nested
 * command reads its picocli options and turns id options into UUIDs through uuid, passing the
 * option's name along. It then builds a query or request object and hands a lambda over the SDK
 * either to sdk, whose result print writes out, or to sdkRun when nothing is printed. create and
 * preview inherit one option set and one request builder from GrantDefinition. They therefore send
 * the same CreateCapabilityGrantRequest and differ only in the SDK method they call.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.PageOptions;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.ankasecure.keymanagement.cli.exception.CliException;
import co.alvovio.ankasecure.keymanagement.query.CapabilityGrantListQuery;
import co.alvovio.keymanagement.client.keymanagement.model.CreateCapabilityGrantRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ReplaceCapabilityGrantPolicyVersionRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeCapabilityGrantRequest;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

/**
 * picocli registers the subcommands in the order of this array, which is also the order the
 * group's usage help lists them in.
 */
@Command(name = "capability-grants", description = "Capability grants: list, read, preview, create, revoke, re-pin and their policy history.", subcommands = {
    CapabilityGrantsCmd.ListGrants.class, CapabilityGrantsCmd.Create.class, CapabilityGrantsCmd.Preview.class,
    CapabilityGrantsCmd.Get.class, CapabilityGrantsCmd.Revoke.class, CapabilityGrantsCmd.RePin.class,
    CapabilityGrantsCmd.PolicyAssignments.class, CapabilityGrantsCmd.EffectiveRestrictions.class,
        }, mixinStandardHelpOptions = true)
public final class CapabilityGrantsCmd extends GroupCommand {
    @Command(name = "list", description = "List capability grants.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "capabilityGrants", method = "list")
    static final class ListGrants extends KmCommand {
        /**
         * The four filters are optional; an omitted one stays null and reaches the query as null.
         */
        @Option(names = "--actor-id", paramLabel = "<uuid>", description = "Actor filter.") String actorId;
        @Option(names = "--asset-kid", description = "Key filter.") String assetKid;
        @Option(names = "--exchange-context-id", paramLabel = "<uuid>", description = "Exchange context filter.") String exchangeContextId;
        @Option(names = "--constraint-policy-id", paramLabel = "<uuid>", description = "Constraint policy filter.") String constraintPolicyId;
        @Mixin PageOptions paging;

        @Override
        protected Integer execute() {
            // Three filters are converted to UUIDs before the query is built, so a malformed
            // filter fails before any SDK call. assetKid is a key identifier and goes through as
            // the raw string.
            CapabilityGrantListQuery query = new CapabilityGrantListQuery(uuid(actorId, "--actor-id"), assetKid,
                uuid(exchangeContextId, "--exchange-context-id"), uuid(constraintPolicyId, "--constraint-policy-id"),
                paging.page, paging.size, paging.sortOrNull());
            // The query is final before the lambda captures it; the lambda only calls the SDK's
            // list method with it.
            return print(sdk(s -> s.capabilityGrants().list(query)));
        }
    }

    /** The fields {@code create} and {@code preview} share: the same body, a different effect. */
    abstract static class GrantDefinition extends KmCommand {
        @Option(names = "--actor-id", paramLabel = "<uuid>", description = "Actor the grant authorizes.") String actorId;
        @Option(names = "--context", paramLabel = "<uuid>", description = "Exchange context of the grant.") String context;
        /**
         * A repeatable List option left off the command line stays null in picocli, since the
         * field has no initializer. orNull is then applied to it before it goes into the body.
         */
        @Option(names = "--capability", paramLabel = "<capability>", description = "Capability (repeatable).") List<String> capabilities;
        @Option(names = "--asset-kid", paramLabel = "<kid>", description = "Key the grant names (repeatable).") List<String> assetKids;
        /**
         * Each value has the form sourceKid:targetKid, and the order given on the command line is
         * the order the pairs are passed to keyPairs.
         */
        @Option(names = "--pair", paramLabel = "<sourceKid:targetKid>",
            description = "Ordered key pair of a REENCRYPT or RESIGN grant (repeatable, in order).") List<String> pairs;
        @Option(names = "--constraint-policy-id", paramLabel = "<uuid>", description = "Constraint policy.") String constraintPolicyId;
        @Option(names = "--body-file", paramLabel = "<json|->", description = "Request body (- reads standard input).") String bodyFile;

        /**
         * Collects every option into a members map, null where an option was absent, and passes it
         * to body with bodyFile, which may be null when --body-file is omitted. The same method
         * serves both create and preview, so their requests cannot drift apart.
         */
        CreateCapabilityGrantRequest request() {
            // A LinkedHashMap is used because several members can be null, which Map.of rejects
            // with a NullPointerException; it also keeps the keys in insertion order.
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("actorId", uuid(actorId, "--actor-id"));
            members.put("exchangeContextId", uuid(context, "--context"));
            members.put("capabilities", orNull(capabilities));
            members.put("assetKids", orNull(assetKids));
            members.put("keyPairs", keyPairs(pairs, "--pair"));
            members.put("constraintPolicyId", uuid(constraintPolicyId, "--constraint-policy-id"));
            return body(bodyFile, CreateCapabilityGrantRequest.class, members);
        }
    }

    @Command(name = "create", description = "Create a capability grant (CreateCapabilityGrantRequest).", mixinStandardHelpOptions = true)
    @SdkOperation(group = "capabilityGrants", method = "create")
    static final class Create extends GrantDefinition {
        @Override
        protected Integer execute() {
            // The request is built before the SDK call, so option or body errors surface before
            // anything is sent.
            CreateCapabilityGrantRequest request = request();
            return print(sdk(s -> s.capabilityGrants().create(request)));
        }
    }

    @Command(name = "preview", description = "What a capability grant would confer, without creating it.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "capabilityGrants", method = "preview")
    static final class Preview extends GrantDefinition {
        @Override
        protected Integer execute() {
            // Same request as create; only the SDK method differs, so nothing is created.
            CreateCapabilityGrantRequest request = request();
            return print(sdk(s -> s.capabilityGrants().preview(request)));
        }
    }

    @Command(name = "get", description = "Read one capability grant.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "capabilityGrants", method = "get")
    static final class Get extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Capability grant id.") String id;

        @Override
        protected Integer execute() {
            // Here the UUID conversion runs inside the lambda, when the SDK call is made, not
            // before it.
            return print(sdk(s -> s.capabilityGrants().get(uuid(id, "--id"))));
        }
    }

    @Command(name = "revoke", description = "Revoke a capability grant (terminal).", mixinStandardHelpOptions = true)
    @SdkOperation(group = "capabilityGrants", method = "revoke")
    static final class Revoke extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Capability grant id.") String id;
        @Option(names = "--reason", required = true, description = "Why, recorded in the audit trail.") String reason;

        @Override
        protected Integer execute() {
            // The body comes only from options (file argument null). Map.of is usable because
            // --reason is required, so the value cannot be null.
            RevokeCapabilityGrantRequest request =
                body(null, RevokeCapabilityGrantRequest.class, Map.of("reason", reason));
            // sdkRun returns no result to print, so the command reports success through exit code
            // 0 alone.
            sdkRun(s -> s.capabilityGrants().revoke(uuid(id, "--id"), request));
            return 0;
        }
    }

    @Command(name = "re-pin",
        description = "Pin a grant to a constraint policy version, from its next request on. Uses made while no limit was pinned do not count toward the new limit.",
        mixinStandardHelpOptions = true)
    @SdkOperation(group = "capabilityGrants", method = "replacePolicyVersion")
    static final class RePin extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Capability grant id.") String id;
        @Option(names = "--constraint-policy-version-id", required = true, paramLabel = "<uuid>",
            description = "Constraint policy version id, as constraint-policies versions lists it.") String versionId;

        @Override
        protected Integer execute() {
            // The version id is converted and wrapped as the single constraintPolicyVersionId
            // member before the grant id is read.
            ReplaceCapabilityGrantPolicyVersionRequest request = body(null,
                ReplaceCapabilityGrantPolicyVersionRequest.class,
                Map.of("constraintPolicyVersionId", uuid(versionId, "--constraint-policy-version-id")));
            return print(sdk(s -> s.capabilityGrants().replacePolicyVersion(uuid(id, "--id"), request)));
        }
    }

    @Command(name = "policy-assignments",
        description = "The constraint policy versions a grant has been pinned to, oldest first.", mixinStandardHelpOptions = true)
    @SdkOperation(group = "capabilityGrants", method = "policyAssignments")
    static final class PolicyAssignments extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Capability grant id.") String id;

        @Override
        protected Integer execute() {
            return print(sdk(s -> s.capabilityGrants().policyAssignments(uuid(id, "--id"))));
        }
    }

    @Command(name = "effective-restrictions",
        description = "The constraint policy version in force for a grant at an instant (now by default).",
        mixinStandardHelpOptions = true)
    @SdkOperation(group = "capabilityGrants", method = "effectiveRestrictions")
    static final class EffectiveRestrictions extends KmCommand {
        @Option(names = "--id", required = true, paramLabel = "<uuid>", description = "Capability grant id.") String id;
        @Option(names = "--at", paramLabel = "<instant>", description = "ISO-8601 instant, e.g. 2026-11-02T09:15:00Z.") String at;

        @Override
        protected Integer execute() {
            // Parsing happens before the SDK call. When --at is omitted, null is passed on
            // unchanged, and the command's description says the instant then defaults to now.
            OffsetDateTime instant = instant(at);
            return print(sdk(s -> s.capabilityGrants().effectiveRestrictions(uuid(id, "--id"), instant)));
        }

        /**
         * OffsetDateTime.parse needs an offset: 2026-11-02T09:15:00Z parses, while
         * 2026-11-02T09:15:00 throws DateTimeParseException and ends in a CliException.
         */
        private static OffsetDateTime instant(String value) {
            if (value == null) return null;
            try {
                return OffsetDateTime.parse(value);
            } catch (DateTimeParseException e) {
                // The value is not echoed: a secret typed into the wrong option would be printed.
                throw new CliException("E_BAD_INSTANT",
                    "E_BAD_INSTANT: --at takes an ISO-8601 instant with an offset; the value given is not repeated, since a secret typed into the wrong option would be printed.", 1);
            }
        }
    }
}
