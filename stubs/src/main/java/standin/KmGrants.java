// Stand-in for the platform server: capability grants (conflicts, policy pinning) and versioned constraint policies.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.KeyVault.StoredKey;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * {@code T/capability-grants...} and {@code T/constraint-policies...}, {@code T/constraint-policy-versions/compare}.
 * A grant confers (capability, key) pairs to an actor; a live grant of the same actor and context that confers one
 * of them already is a conflict (409 with {@code conflictingGrantIds}). A policy change makes a new version; grants
 * stay pinned to the version they were given until re-pinned.
 */
final class KmGrants {

    /** Capability -> the key operation each key of the grant must allow (pairs: source op, target op). */
    static final Map<String, List<String>> CAPABILITIES = Map.of(
            "ENCRYPT", List.of("encrypt"), "DECRYPT", List.of("decrypt"), "SIGN", List.of("sign"),
            "VERIFY", List.of("verify"), "REENCRYPT", List.of("decrypt", "encrypt"), "RESIGN", List.of("verify", "sign"));
    private static final List<String> LIVE = List.of("ACTIVE", "PENDING");
    private static final List<String> POLICY_FIELDS = List.of("name", "description", "maxUses", "validFrom", "validUntil");

    private final KmApi api;

    KmGrants(KmApi api) {
        this.api = api;
    }

    void routes() {
        String g = KmApi.T + "/capability-grants";
        api.on("GET", g, this::list);
        api.on("POST", g, c -> KmApi.json(201, grant(c, c.body(), null, "ACTIVE")));
        api.on("POST", g + "/preview", this::preview);
        api.on("GET", g + "/{id}", c -> KmTenant.find(c.t().grants, c.id(0), "capability grant"));
        api.on("POST", g + "/{id}/revoke", this::revoke);
        api.on("PUT", g + "/{id}/policy-version", this::repin);
        api.on("GET", g + "/{id}/policy-assignments", c -> c.t().assignments.getOrDefault(
                KmTenant.find(c.t().grants, c.id(0), "capability grant").get("id").toString(), List.of()));
        api.on("GET", g + "/{id}/effective-restrictions", this::restrictions);
        String p = KmApi.T + "/constraint-policies";
        api.on("GET", p, c -> KmApi.page(new ArrayList<>(c.t().policies.values()), c.req()));
        api.on("POST", p, c -> KmApi.json(201, savePolicy(c, null)));
        api.on("GET", p + "/{id}", c -> policy(c));
        api.on("PUT", p + "/{id}", c -> savePolicy(c, policy(c)));
        api.on("DELETE", p + "/{id}", this::deletePolicy);
        api.on("GET", p + "/{id}/versions", c -> versions(c.t(), policy(c)));
        api.on("GET", p + "/{id}/versions/{version}", this::version);
        api.on("GET", KmApi.T + "/constraint-policy-versions/compare", this::compare);
    }

    // ---------------------------------------------------------------- grants

    private Object list(KmApi.Call c) {
        Http.Req r = c.req();
        String actor = r.param("actorId");
        String kid = r.param("assetKid");
        String ctx = r.param("exchangeContextId");
        String policy = r.param("constraintPolicyId");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> g : c.t().grants.values()) {
            if (actor != null && !actor.equalsIgnoreCase((String) g.get("actorId"))) continue;
            if (kid != null && conferred(g).stream().noneMatch(x -> kid.equals(x.get("assetKid"))
                    || kid.equals(x.get("targetKid")))) continue;
            if (ctx != null && !ctx.equalsIgnoreCase(String.valueOf(g.get("exchangeContextId")))) continue;
            if (policy != null && !policy.equalsIgnoreCase(String.valueOf(g.get("constraintPolicyId")))) continue;
            out.add(g);
        }
        return KmApi.page(out, r);
    }

    /** Checks a grant request, then stores it (409 with {@code conflictingGrantIds} on conflict). */
    Map<String, Object> grant(KmApi.Call c, JsonObject b, String exchangeId, String status) {
        Map<String, Object> g = draft(c, b, exchangeId, status);
        List<String> conflicts = conflicts(c.t(), g);
        if (!conflicts.isEmpty()) {
            throw new KmApi.Problem(409, "Conflict", "the grant confers what live grants of the actor confer already",
                    Map.of("conflictingGrantIds", conflicts));
        }
        c.t().grants.put((String) g.get("id"), g);
        if (g.get("constraintPolicyVersionId") != null) assign(c.t(), g, (String) g.get("constraintPolicyVersionId"));
        return g;
    }

    private Object preview(KmApi.Call c) {
        Map<String, Object> g = draft(c, c.body(), null, "ACTIVE");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("conferred", conferred(g));
        out.put("conflictingGrantIds", conflicts(c.t(), g));
        return out;
    }

    private Map<String, Object> draft(KmApi.Call c, JsonObject b, String exchangeId, String status) {
        KmTenant t = c.t();
        UUID actor = KmApi.uuid(b, "actorId");
        if (actor == null) throw Http.badRequest("`actorId` is required");
        if (!t.actors.containsKey(actor.toString())) throw KmApi.unprocessable("actor " + actor + " does not exist");
        UUID ctx = KmApi.uuid(b, "exchangeContextId");
        if (ctx != null) {
            Map<String, Object> x = t.contexts.get(ctx.toString());
            if (x == null) throw KmApi.unprocessable("exchange context " + ctx + " does not exist");
            if (!"ACTIVE".equals(x.get("status"))) throw KmApi.conflict("exchange context " + ctx + " is " + x.get("status"));
        }
        List<String> caps = KmApi.strings(b, "capabilities");
        if (caps == null || caps.isEmpty()) throw Http.badRequest("`capabilities` must name at least one capability");
        caps = caps.stream().map(s -> s.toUpperCase(Locale.ROOT)).distinct().toList();
        List<String> kids = KmApi.strings(b, "assetKids");
        kids = kids == null ? List.of() : kids.stream().distinct().toList();
        List<Map<String, Object>> pairs = pairs(KmApi.array(b, "keyPairs"));
        for (String cap : caps) {
            List<String> ops = CAPABILITIES.get(cap);
            if (ops == null) throw KmApi.unprocessable("capability '" + cap + "' is not one of " + CAPABILITIES.keySet());
            if (ops.size() == 2) {
                if (pairs.isEmpty()) throw KmApi.unprocessable(cap + " needs keyPairs (sourceKid:targetKid)");
                for (Map<String, Object> p : pairs) {
                    allows(t, (String) p.get("sourceKid"), ops.get(0), cap);
                    allows(t, (String) p.get("targetKid"), ops.get(1), cap);
                }
            } else {
                if (kids.isEmpty()) throw KmApi.unprocessable(cap + " needs assetKids");
                for (String kid : kids) allows(t, kid, ops.get(0), cap);
            }
        }
        UUID policy = KmApi.uuid(b, "constraintPolicyId");
        Map<String, Object> pol = null;
        if (policy != null) {
            pol = t.policies.get(policy.toString());
            if (pol == null) throw KmApi.unprocessable("constraint policy " + policy + " does not exist");
        }
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("id", UUID.randomUUID().toString());
        g.put("actorId", actor.toString());
        g.put("exchangeContextId", ctx == null ? null : ctx.toString());
        g.put("exchangeId", exchangeId);
        g.put("capabilities", caps);
        g.put("assetKids", kids);
        g.put("keyPairs", pairs);
        g.put("constraintPolicyId", pol == null ? null : pol.get("id"));
        g.put("constraintPolicyVersionId", pol == null ? null : currentVersionId(t, pol));
        g.put("status", status);
        g.put("createdAt", KmApi.now());
        g.put("revokedAt", null);
        return g;
    }

    private static List<Map<String, Object>> pairs(JsonArray array) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (array == null) return out;
        for (JsonElement e : array) {
            if (!e.isJsonObject()) throw Http.badRequest("`keyPairs` must hold {sourceKid, targetKid} objects");
            String source = KmApi.required(e.getAsJsonObject(), "sourceKid");
            String target = KmApi.required(e.getAsJsonObject(), "targetKid");
            if (source.equals(target)) throw KmApi.unprocessable("a key pair joins two different keys (" + source + ")");
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("sourceKid", source);
            p.put("targetKid", target);
            out.add(p);
        }
        return out;
    }

    private void allows(KmTenant t, String kid, String op, String cap) {
        StoredKey k = api.vault.keys(t.id).get(kid);
        if (k == null) throw KmApi.unprocessable("key '" + kid + "' does not exist");
        if (!k.keyOps.contains(op)) {
            throw KmApi.unprocessable(cap + " needs key '" + kid + "' to allow '" + op + "' (it allows " + k.keyOps + ")");
        }
    }

    /** The (capability, key[, target key]) triples a grant confers. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> conferred(Map<String, Object> g) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String cap : (List<String>) g.get("capabilities")) {
            if (CAPABILITIES.get(cap).size() == 2) {
                for (Map<String, Object> p : (List<Map<String, Object>>) g.get("keyPairs")) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("capability", cap);
                    m.put("assetKid", p.get("sourceKid"));
                    m.put("targetKid", p.get("targetKid"));
                    out.add(m);
                }
            } else {
                for (String kid : (List<String>) g.get("assetKids")) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("capability", cap);
                    m.put("assetKid", kid);
                    out.add(m);
                }
            }
        }
        return out;
    }

    private static List<String> conflicts(KmTenant t, Map<String, Object> g) {
        Set<Map<String, Object>> wanted = new LinkedHashSet<>(conferred(g));
        List<String> out = new ArrayList<>();
        for (Map<String, Object> other : t.grants.values()) {
            if (!LIVE.contains(other.get("status")) || !other.get("actorId").equals(g.get("actorId"))
                    || !Objects.equals(other.get("exchangeContextId"), g.get("exchangeContextId"))) continue;
            if (conferred(other).stream().anyMatch(wanted::contains)) out.add((String) other.get("id"));
        }
        return out;
    }

    /** Ends a live grant (revoke, or retirement with its exchange or context). */
    static void retire(Map<String, Object> g) {
        if (!LIVE.contains(g.get("status"))) return;
        g.put("status", "REVOKED");
        g.put("revokedAt", KmApi.now());
    }

    private Object revoke(KmApi.Call c) {
        Map<String, Object> g = KmTenant.find(c.t().grants, c.id(0), "capability grant");
        KmApi.required(c.body(), "reason");
        if (!LIVE.contains(g.get("status"))) throw KmApi.conflict("capability grant " + g.get("id") + " is " + g.get("status"));
        retire(g);
        return null;
    }

    private static Map<String, Object> assign(KmTenant t, Map<String, Object> g, String versionId) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("grantId", g.get("id"));
        a.put("constraintPolicyVersionId", versionId);
        a.put("assignedAt", KmApi.now());
        t.assignments.computeIfAbsent((String) g.get("id"), k -> new ArrayList<>()).add(a);
        return a;
    }

    private Object repin(KmApi.Call c) {
        Map<String, Object> g = KmTenant.find(c.t().grants, c.id(0), "capability grant");
        UUID versionId = KmApi.uuid(c.body(), "constraintPolicyVersionId");
        if (versionId == null) throw Http.badRequest("`constraintPolicyVersionId` is required");
        Map<String, Object> v = c.t().policyVersions.get(versionId.toString());
        if (v == null) throw KmApi.unprocessable("constraint policy version " + versionId + " does not exist");
        if (!LIVE.contains(g.get("status"))) throw KmApi.conflict("capability grant " + g.get("id") + " is " + g.get("status"));
        if (!c.t().policies.containsKey((String) v.get("policyId"))) {
            throw KmApi.conflict("the policy of version " + versionId + " was deleted");
        }
        g.put("constraintPolicyId", v.get("policyId"));
        g.put("constraintPolicyVersionId", v.get("id"));
        return assign(c.t(), g, (String) v.get("id"));
    }

    /** The pinned version in force at {@code at} (the last assignment not after it). */
    private Object restrictions(KmApi.Call c) {
        Map<String, Object> g = KmTenant.find(c.t().grants, c.id(0), "capability grant");
        Instant at = KmApi.instant(c.req().param("at"), "query parameter 'at'");
        if (at == null) at = Instant.now();
        Map<String, Object> version = null;
        for (Map<String, Object> a : c.t().assignments.getOrDefault((String) g.get("id"), List.of())) {
            if (!Instant.parse((String) a.get("assignedAt")).isAfter(at)) {
                version = c.t().policyVersions.get((String) a.get("constraintPolicyVersionId"));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("grantId", g.get("id"));
        out.put("at", KmApi.iso(at));
        out.put("constraintPolicyVersionId", version == null ? null : version.get("id"));
        for (String f : List.of("maxUses", "validFrom", "validUntil")) out.put(f, version == null ? null : version.get(f));
        return out;
    }

    // ---------------------------------------------------------------- constraint policies

    private static Map<String, Object> policy(KmApi.Call c) {
        return KmTenant.find(c.t().policies, c.id(0), "constraint policy");
    }

    /** Create ({@code p} null) or full update: either way a new version. */
    private Object savePolicy(KmApi.Call c, Map<String, Object> p) {
        JsonObject b = c.body();
        String name = KmApi.required(b, "name");
        Integer maxUses = KmApi.integer(b, "maxUses");
        if (maxUses != null && maxUses < 1) throw KmApi.unprocessable("maxUses must be at least 1");
        Instant from = KmApi.instant(KmApi.str(b, "validFrom"), "`validFrom`");
        Instant until = KmApi.instant(KmApi.str(b, "validUntil"), "`validUntil`");
        if (from != null && until != null && !from.isBefore(until)) throw KmApi.unprocessable("validFrom must precede validUntil");
        String now = KmApi.now();
        if (p == null) {
            p = new LinkedHashMap<>();
            p.put("id", UUID.randomUUID().toString());
            p.put("currentVersion", 0);
            p.put("createdAt", now);
            c.t().policies.put((String) p.get("id"), p);
        }
        p.put("name", name);
        p.put("description", KmApi.str(b, "description"));
        p.put("currentVersion", ((Number) p.get("currentVersion")).intValue() + 1);
        p.put("maxUses", maxUses);
        p.put("validFrom", KmApi.iso(from));
        p.put("validUntil", KmApi.iso(until));
        p.put("updatedAt", now);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", UUID.randomUUID().toString());
        v.put("policyId", p.get("id"));
        v.put("version", p.get("currentVersion"));
        for (String f : POLICY_FIELDS) v.put(f, p.get(f));
        v.put("createdAt", now);
        c.t().policyVersions.put((String) v.get("id"), v);
        return p;
    }

    private static String currentVersionId(KmTenant t, Map<String, Object> p) {
        for (Map<String, Object> v : t.policyVersions.values()) {
            if (p.get("id").equals(v.get("policyId")) && p.get("currentVersion").equals(v.get("version"))) {
                return (String) v.get("id");
            }
        }
        throw new IllegalStateException("policy " + p.get("id") + " has no current version");
    }

    private static List<Map<String, Object>> versions(KmTenant t, Map<String, Object> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> v : t.policyVersions.values()) {
            if (p.get("id").equals(v.get("policyId"))) out.add(withLiveCount(t, v));
        }
        return out;
    }

    private static Map<String, Object> withLiveCount(KmTenant t, Map<String, Object> v) {
        Map<String, Object> out = new LinkedHashMap<>(v);
        out.put("liveGrantCount", t.grants.values().stream()
                .filter(g -> LIVE.contains(g.get("status")) && v.get("id").equals(g.get("constraintPolicyVersionId")))
                .count());
        return out;
    }

    private Object version(KmApi.Call c) {
        Map<String, Object> p = policy(c);
        return versions(c.t(), p).stream().filter(v -> String.valueOf(v.get("version")).equals(c.p(1))).findFirst()
                .orElseThrow(() -> KmApi.notFound("version " + c.p(1) + " of constraint policy '" + p.get("id") + "'"));
    }

    private Object deletePolicy(KmApi.Call c) {
        Map<String, Object> p = policy(c);
        List<String> live = c.t().grants.values().stream()
                .filter(g -> LIVE.contains(g.get("status")) && p.get("id").equals(g.get("constraintPolicyId")))
                .map(g -> (String) g.get("id")).toList();
        if (!live.isEmpty()) {
            throw new KmApi.Problem(409, "Conflict", "live grants are pinned to constraint policy " + p.get("id"),
                    Map.of("conflictingGrantIds", live));
        }
        c.t().policies.remove((String) p.get("id"));
        return null;
    }

    private Object compare(KmApi.Call c) {
        UUID baseId = KmApi.uuid(required(c.req(), "baseVersionId"), "baseVersionId");
        UUID targetId = KmApi.uuid(required(c.req(), "targetVersionId"), "targetVersionId");
        Map<String, Object> base = KmTenant.find(c.t().policyVersions, baseId, "constraint policy version");
        Map<String, Object> target = KmTenant.find(c.t().policyVersions, targetId, "constraint policy version");
        if (!base.get("policyId").equals(target.get("policyId"))) {
            throw KmApi.unprocessable("the two versions belong to different constraint policies");
        }
        List<Map<String, Object>> differences = new ArrayList<>();
        for (String f : POLICY_FIELDS) {
            if (!Objects.equals(base.get(f), target.get(f))) {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("field", f);
                d.put("base", base.get(f));
                d.put("target", target.get(f));
                differences.add(d);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("baseVersionId", base.get("id"));
        out.put("targetVersionId", target.get("id"));
        out.put("differences", differences);
        return out;
    }

    private static String required(Http.Req r, String name) {
        String v = r.param(name);
        if (v == null) throw Http.badRequest("query parameter '" + name + "' is required");
        return v;
    }
}
