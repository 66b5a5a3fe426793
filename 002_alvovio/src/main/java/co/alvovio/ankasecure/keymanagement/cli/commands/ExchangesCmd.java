/*
 * Exposes the exchanges operations of the Key Management SDK as picocli subcommands, and each
 * nested class wraps the one SDK method named in its SdkOperation annotation. Every execute
 * follows the same path: option strings become UUIDs through the inherited uuid helper, which is
 * given the flag name, and request bodies come from body. That body is built from an optional JSON
 * file or standard input plus a map of members taken from options. The call runs inside sdk, whose
 * result is printed, or inside sdkRun, after which 0 is returned. StateChange holds the id,
 * expected-version and body-file options that activate, suspend, resume and revoke share.
 */
package co.alvovio.ankasecure.keymanagement.cli.commands;

import co.alvovio.ankasecure.keymanagement.cli.base.GroupCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.KmCommand;
import co.alvovio.ankasecure.keymanagement.cli.base.SdkOperation;
import co.alvovio.ankasecure.keymanagement.query.ExchangeListQuery;
import co.alvovio.keymanagement.client.keymanagement.model.ActivateRequest;
import co.alvovio.keymanagement.client.keymanagement.model.CloneRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeCreateRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeGrantRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ExchangeUpdateRequest;
import co.alvovio.keymanagement.client.keymanagement.model.ResumeExchangeRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeExchangeGrantRequest;
import co.alvovio.keymanagement.client.keymanagement.model.RevokeExchangeRequest;
import co.alvovio.keymanagement.client.keymanagement.model.SuspendExchangeRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import picocli.CommandLine;

/**
 * {@code exchanges}. The grants an exchange owns are managed
 * under {@code exchanges add-grant / revoke-grant}.
 */
@CommandLine.Command(
        name = "exchanges",
        mixinStandardHelpOptions = true,
        description = "Cryptographic exchanges: list, read, create, change and lifecycle.",
        subcommands = {
                ExchangesCmd.ListExchanges.class, ExchangesCmd.Create.class, ExchangesCmd.Get.class,
                ExchangesCmd.Update.class, ExchangesCmd.DiscardDraft.class, ExchangesCmd.CloneExchange.class,
                ExchangesCmd.Validate.class, ExchangesCmd.PreviewActivation.class, ExchangesCmd.Activate.class,
                ExchangesCmd.Suspend.class, ExchangesCmd.Resume.class, ExchangesCmd.Revoke.class,
                ExchangesCmd.AddGrant.class, ExchangesCmd.RevokeGrant.class })
public final class ExchangesCmd extends GroupCommand {

    // Every filter is optional, and any option left off stays null when it is passed to
    // ExchangeListQuery.
    @CommandLine.Command(name = "list", mixinStandardHelpOptions = true,
            description = "List exchanges.")
    @SdkOperation(group = "exchanges", method = "list")
    static final class ListExchanges extends KmCommand {
        @CommandLine.Option(names = "--status", description = "Exchange status filter.") String status;
        @CommandLine.Option(names = "--counterparty", description = "External counterparty contains, either endpoint.")
        String counterparty;
        @CommandLine.Option(names = "--application-id", paramLabel = "<uuid>", description = "Application at either endpoint.")
        String applicationId;
        @CommandLine.Option(names = "--relationship", paramLabel = "<SELF|INTERNAL|OUTBOUND|INBOUND>", description = "Relationship filter.")
        String relationship;
        @CommandLine.Option(names = "--exchange-context-id", paramLabel = "<uuid>", description = "Exchange context filter.")
        String exchangeContextId;
        @CommandLine.Option(names = "--owner-principal-id", paramLabel = "<uuid>", description = "Owner filter.")
        String ownerPrincipalId;
        @CommandLine.Option(names = "--name-search", description = "Name contains.") String nameSearch;
        /**
         * Page and size are Integer rather than int, so an omitted option stays null and differs
         * from an explicit 0.
         */
        @CommandLine.Option(names = "--page", paramLabel = "<n>", description = "Zero-based page number.") Integer page;
        @CommandLine.Option(names = "--size", paramLabel = "<n>", description = "Page size.") Integer size;
        @CommandLine.Option(names = "--sort-by", description = "Sort property.") String sortBy;
        @CommandLine.Option(names = "--sort-direction", paramLabel = "<asc|desc>", description = "Sort direction.") String sortDirection;

        @Override protected Integer execute() {
            // Only the three id filters are converted with uuid here; status, relationship,
            // counterparty, name search and the sort options go through as raw strings with no
            // local check.
            ExchangeListQuery query = new ExchangeListQuery(status, counterparty,
                    uuid(applicationId, "--application-id"), relationship,
                    uuid(exchangeContextId, "--exchange-context-id"),
                    uuid(ownerPrincipalId, "--owner-principal-id"), nameSearch,
                    page, size, sortBy, sortDirection);
            // The query is built before sdk is entered, so the id conversions run before the SDK
            // call starts.
            return print(sdk(s -> s.exchanges().list(query)));
        }
    }

    @CommandLine.Command(name = "create", mixinStandardHelpOptions = true,
            description = "Create a draft exchange (ExchangeCreateRequest).")
    @SdkOperation(group = "exchanges", method = "create")
    static final class Create extends KmCommand {
        /**
         * Required here, unlike clone and the state changes, where the body file is optional and
         * the members map can stand in for it.
         */
        @CommandLine.Option(names = "--body-file", required = true, paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        @Override protected Integer execute() {
            // The body is read before the lambda runs, so reading the file or standard input
            // happens outside the SDK call.
            var request = body(bodyFile, ExchangeCreateRequest.class);
            return print(sdk(s -> s.exchanges().create(request)));
        }
    }

    @CommandLine.Command(name = "get", mixinStandardHelpOptions = true,
            description = "Read one exchange.")
    @SdkOperation(group = "exchanges", method = "get")
    static final class Get extends KmCommand {
        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange id.") String id;

        @Override protected Integer execute() {
            // The id is converted inside the lambda, so the conversion happens within sdk.
            return print(sdk(s -> s.exchanges().get(uuid(id, "--id"))));
        }
    }

    @CommandLine.Command(name = "update", mixinStandardHelpOptions = true,
            description = "Change a draft exchange (ExchangeUpdateRequest).")
    @SdkOperation(group = "exchanges", method = "update")
    static final class Update extends KmCommand {
        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange id.") String id;
        @CommandLine.Option(names = "--body-file", required = true, paramLabel = "<json|->",
                description = "Request body (- reads standard input).")
        String bodyFile;

        @Override protected Integer execute() {
            // The body file is read before --id is converted, because the uuid call sits inside
            // the lambda; with both inputs bad, the body is handled first.
            var request = body(bodyFile, ExchangeUpdateRequest.class);
            return print(sdk(s -> s.exchanges().update(uuid(id, "--id"), request)));
        }
    }

    @CommandLine.Command(name = "discard-draft", mixinStandardHelpOptions = true,
            description = "Discard a draft exchange.")
    @SdkOperation(group = "exchanges", method = "discardDraft")
    static final class DiscardDraft extends KmCommand {
        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange id.") String id;
        /**
         * A primitive int with required set, so picocli always has a number to pass; the
         * state-change commands instead take an optional Integer.
         */
        @CommandLine.Option(names = "--expected-version", required = true, paramLabel = "<n>",
                description = "The version read.") int version;

        @Override protected Integer execute() {
            // discardDraft is run through sdkRun and nothing is printed; reaching the return means
            // success with exit code 0.
            sdkRun(s -> s.exchanges().discardDraft(uuid(id, "--id"), version));
            return 0;
        }
    }

    @CommandLine.Command(name = "clone", mixinStandardHelpOptions = true,
            description = "Clone an exchange into a new draft.")
    @SdkOperation(group = "exchanges", method = "cloneExchange")
    static final class CloneExchange extends KmCommand {
        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange id.") String id;
        @CommandLine.Option(names = "--name", description = "Name of the clone.") String name;
        @CommandLine.Option(names = "--body-file", paramLabel = "<json|->",
                description = "Request body (- reads standard input).") String bodyFile;

        @Override protected Integer execute() {
            // HashMap accepts null values, so an omitted --name still puts the key "name" with a
            // null value into the members.
            Map<String, Object> members = new HashMap<>();
            members.put("name", name);
            // Both --body-file and --name are optional, so body may receive a null file and only
            // the members map.
            var request = body(bodyFile, CloneRequest.class, members);
            return print(sdk(s -> s.exchanges().cloneExchange(uuid(id, "--id"), request)));
        }
    }

    @CommandLine.Command(name = "validate", mixinStandardHelpOptions = true,
            description = "Validate a draft exchange.")
    @SdkOperation(group = "exchanges", method = "validate")
    static final class Validate extends KmCommand {
        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange id.") String id;

        @Override protected Integer execute() {
            return print(sdk(s -> s.exchanges().validate(uuid(id, "--id"))));
        }
    }

    @CommandLine.Command(name = "preview-activation", mixinStandardHelpOptions = true,
            description = "What activating the exchange would grant.")
    @SdkOperation(group = "exchanges", method = "previewActivation")
    static final class PreviewActivation extends KmCommand {
        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange id.") String id;

        @Override protected Integer execute() {
            return print(sdk(s -> s.exchanges().previewActivation(uuid(id, "--id"))));
        }
    }

    /** Shared shape of the small state-transition commands. */
    abstract static class StateChange extends KmCommand {
        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange id.") String id;
        /**
         * Optional here; when left off, members() still adds the "version" key with a null value.
         */
        @CommandLine.Option(names = "--expected-version", paramLabel = "<n>",
                description = "The version read.") Integer version;
        @CommandLine.Option(names = "--body-file", paramLabel = "<json|->",
                description = "Request body (- reads standard input).") String bodyFile;

        /**
         * Builds a new mutable map on each call, so Suspend and Revoke can add "reason" to their
         * own copy without touching anything shared.
         */
        Map<String, Object> members() {
            Map<String, Object> members = new HashMap<>();
            members.put("version", version);
            return members;
        }
    }

    @CommandLine.Command(name = "activate", mixinStandardHelpOptions = true,
            description = "Activate a ready exchange.")
    @SdkOperation(group = "exchanges", method = "activate")
    static final class Activate extends StateChange {
        @Override protected Integer execute() {
            // Activate sends only the version member besides whatever the body file holds.
            var request = body(bodyFile, ActivateRequest.class, members());
            return print(sdk(s -> s.exchanges().activate(uuid(id, "--id"), request)));
        }
    }

    @CommandLine.Command(name = "suspend", mixinStandardHelpOptions = true,
            description = "Suspend an active exchange.")
    @SdkOperation(group = "exchanges", method = "suspend")
    static final class Suspend extends StateChange {
        @CommandLine.Option(names = "--reason", description = "Why, recorded in the audit trail.") String reason;

        @Override protected Integer execute() {
            Map<String, Object> members = members();
            // Adds the reason to the map from members(); it is null when --reason is omitted, as
            // the option is not required.
            members.put("reason", reason);
            var request = body(bodyFile, SuspendExchangeRequest.class, members);
            return print(sdk(s -> s.exchanges().suspend(uuid(id, "--id"), request)));
        }
    }

    @CommandLine.Command(name = "resume", mixinStandardHelpOptions = true,
            description = "Resume a suspended exchange.")
    @SdkOperation(group = "exchanges", method = "resume")
    static final class Resume extends StateChange {
        @Override protected Integer execute() {
            // Resume adds nothing to the version member, like Activate.
            var request = body(bodyFile, ResumeExchangeRequest.class, members());
            return print(sdk(s -> s.exchanges().resume(uuid(id, "--id"), request)));
        }
    }

    @CommandLine.Command(name = "revoke", mixinStandardHelpOptions = true,
            description = "Revoke an exchange (terminal).")
    @SdkOperation(group = "exchanges", method = "revoke")
    static final class Revoke extends StateChange {
        @CommandLine.Option(names = "--reason", description = "Why, recorded in the audit trail.") String reason;

        @Override protected Integer execute() {
            Map<String, Object> members = members();
            // Same member map as Suspend: version plus an optional reason that may be null.
            members.put("reason", reason);
            var request = body(bodyFile, RevokeExchangeRequest.class, members);
            return print(sdk(s -> s.exchanges().revoke(uuid(id, "--id"), request)));
        }
    }

    @CommandLine.Command(name = "add-grant", mixinStandardHelpOptions = true,
            description = "Add a capability grant owned by the exchange, in its exchange context (ExchangeGrantRequest).")
    @SdkOperation(group = "exchanges", method = "createGrant")
    static final class AddGrant extends KmCommand {
        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange id.") String id;
        @CommandLine.Option(names = "--actor-id", paramLabel = "<uuid>",
                description = "Actor of the origin or destination application.") String actorId;
        @CommandLine.Option(names = "--capability", paramLabel = "<capability>",
                description = "Capability (repeatable).") List<String> capabilities;
        @CommandLine.Option(names = "--asset-kid", paramLabel = "<kid>",
                description = "Key the grant names (repeatable).") List<String> assetKids;
        @CommandLine.Option(names = "--pair", paramLabel = "<sourceKid:targetKid>",
                description = "Ordered key pair of a REENCRYPT or RESIGN grant (repeatable, in order).")
        List<String> pairs;
        @CommandLine.Option(names = "--constraint-policy-id", paramLabel = "<uuid>",
                description = "Constraint policy.") String constraintPolicyId;
        @CommandLine.Option(names = "--body-file", paramLabel = "<json|->",
                description = "Request body (- reads standard input).") String bodyFile;

        @Override protected Integer execute() {
            // LinkedHashMap keeps the members in the order they are put: actorId, capabilities,
            // assetKids, keyPairs, constraintPolicyId.
            Map<String, Object> members = new LinkedHashMap<>();
            // The id options are optional and are passed to uuid as given, which is null when
            // omitted, together with the flag name.
            members.put("actorId", uuid(actorId, "--actor-id"));
            // picocli gathers each repeated --capability and --asset-kid into a list in
            // command-line order; each list goes through orNull before being stored.
            members.put("capabilities", orNull(capabilities));
            members.put("assetKids", orNull(assetKids));
            // Each --pair value has the form sourceKid:targetKid; keyPairs gets the list in
            // command-line order plus the flag name, and that order is what the description
            // requires.
            members.put("keyPairs", keyPairs(pairs, "--pair"));
            members.put("constraintPolicyId", uuid(constraintPolicyId, "--constraint-policy-id"));
            var request = body(bodyFile, ExchangeGrantRequest.class, members);
            return print(sdk(s -> s.exchanges().createGrant(uuid(id, "--id"), request)));
        }
    }

    @CommandLine.Command(name = "revoke-grant", mixinStandardHelpOptions = true,
            description = "Revoke one grant the exchange owns; its other grants are unchanged.")
    @SdkOperation(group = "exchanges", method = "revokeGrant")
    static final class RevokeGrant extends KmCommand {
        @CommandLine.Option(names = "--id", required = true, paramLabel = "<uuid>",
                description = "Exchange id.") String id;
        @CommandLine.Option(names = "--grant-id", required = true, paramLabel = "<uuid>",
                description = "Capability grant id.") String grantId;
        @CommandLine.Option(names = "--reason", required = true, description = "Why, recorded in the audit trail.")
        String reason;

        @Override protected Integer execute() {
            // No body-file option exists, so null is passed and the body comes only from the
            // reason. Map.of rejects null values, and --reason is required, so picocli has
            // supplied it before execute runs.
            var request = body(null, RevokeExchangeGrantRequest.class, java.util.Map.of("reason", reason));
            // Both ids are converted inside the lambda; the command prints nothing and returns 0
            // once sdkRun completes.
            sdkRun(s -> s.exchanges().revokeGrant(uuid(id, "--id"), uuid(grantId, "--grant-id"), request));
            return 0;
        }
    }
}
