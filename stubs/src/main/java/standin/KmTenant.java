// Stand-in for the platform server: one tenant's key-management state (everything but the key material).
package standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the key-management API keeps for one tenant besides the keys in {@link KeyVault}: key metadata, quorum
 * requests, destruction orders, exchange contexts, exchanges, capability grants, constraint policies, internal
 * crypto use cases and the (read-only) directory. Records are JSON-shaped maps; access is serialised per tenant.
 */
final class KmTenant {

    final String id;

    /** Key-management metadata of one key of the vault. */
    static final class KeyMeta {
        String description;
        String purpose;
        Instant updatedAt = Instant.now();
        final Map<Integer, Map<String, Object>> versions = new HashMap<>();
        final Map<String, Object> schedule = new LinkedHashMap<>();
        final List<Map<String, Object>> executions = new ArrayList<>();
    }

    final Map<String, KeyMeta> keys = new HashMap<>();
    final Map<String, Map<String, Object>> rotations = new HashMap<>();
    final Map<String, Map<String, Object>> quorum = new LinkedHashMap<>();
    final List<Map<String, Object>> orders = new ArrayList<>();
    final Map<String, Map<String, Object>> contexts = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> exchanges = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> grants = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> assignments = new HashMap<>();
    final Map<String, Map<String, Object>> policies = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> policyVersions = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> useCases = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> applications = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> actors = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> counterpartyTypes = new LinkedHashMap<>();

    KmTenant(String id) {
        this.id = id;
        String created = KmApi.iso(Instant.now());
        String payments = application("payments-service", "Card payments back end", created);
        String ledger = application("ledger-service", "General ledger", created);
        actor(payments, "payments-signer", "SERVICE");
        actor(payments, "payments-batch", "BATCH_JOB");
        actor(ledger, "ledger-writer", "SERVICE");
        counterparty("BANK", "Bank", "A bank exchanging payment files");
        counterparty("REGULATOR", "Regulator", "A supervisory authority receiving reports");
        counterparty("PARTNER", "Business partner", "Any other external organisation");
    }

    /** Directory ids are derived from the tenant and the name, so they are the same on every start. */
    private String stableId(String kind, String name) {
        return UUID.nameUUIDFromBytes((id + "/" + kind + "/" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String application(String name, String description, String created) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", stableId("application", name));
        a.put("name", name);
        a.put("description", description);
        a.put("status", "ACTIVE");
        a.put("createdAt", created);
        applications.put((String) a.get("id"), a);
        return (String) a.get("id");
    }

    private void actor(String applicationId, String name, String type) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", stableId("actor", name));
        a.put("applicationId", applicationId);
        a.put("name", name);
        a.put("actorType", type);
        a.put("status", "ACTIVE");
        actors.put((String) a.get("id"), a);
    }

    private void counterparty(String code, String name, String description) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", stableId("counterparty-type", code));
        c.put("code", code);
        c.put("name", name);
        c.put("description", description);
        counterpartyTypes.put((String) c.get("id"), c);
    }

    KeyMeta meta(String kid) {
        return keys.computeIfAbsent(kid, k -> new KeyMeta());
    }

    /** The record {@code id} of {@code map}, or 404 naming {@code what}. */
    static Map<String, Object> find(Map<String, Map<String, Object>> map, Object id, String what) {
        Map<String, Object> m = id == null ? null : map.get(id.toString());
        if (m == null) throw KmApi.notFound(what + " '" + id + "'");
        return m;
    }
}
