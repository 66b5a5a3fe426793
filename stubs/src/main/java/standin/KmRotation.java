// Stand-in for the platform server: material versions, rotation (manual and scheduled), destruction and quorum requests.
package standin;

import com.google.gson.JsonObject;
import standin.KeyVault.Material;
import standin.KeyVault.StoredKey;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * {@code T/keys/{kid}/material-versions...}, {@code .../rotate}, {@code .../rotation-*}, {@code .../mark-for-destruction},
 * {@code .../cancel-destruction}, {@code .../destruction-orders} and {@code T/quorum-requests...}. Destruction is
 * always held for quorum approval (answered 202 + {@code Location} of the quorum request); approval is a console
 * operation outside this API, so a destruction order stays AWAITING_APPROVAL until withdrawn or expired.
 */
final class KmRotation {

    static final int REQUIRED_APPROVALS = 2;
    static final Duration QUORUM_LIFETIME = Duration.ofDays(7);
    static final int DEFAULT_COOLING_OFF_DAYS = 30;
    private static final List<String> OPEN = List.of("AWAITING_APPROVAL", "APPROVED");

    private final KmApi api;
    private final KmKeys keys;

    KmRotation(KmApi api) {
        this.api = api;
        this.keys = new KmKeys(api);
    }

    void routes() {
        String k = KmApi.T + "/keys/{kid}";
        String m = k + "/material-versions";
        api.on("GET", m, c -> {
            StoredKey key = keys.key(c);
            return key.materials.stream().map(x -> version(c.t(), key, x)).toList();
        });
        api.on("GET", m + "/{version}", c -> version(c.t(), keys.key(c), material(c)));
        api.on("POST", m + "/{version}/revoke", this::revokeVersion);
        api.on("POST", m + "/{version}/mark-for-destruction", c -> markForDestruction(c, material(c)));
        api.on("POST", m + "/{version}/cancel-destruction", c -> cancelDestruction(c, material(c)));
        api.on("POST", k + "/rotate", this::rotate);
        api.on("GET", k + "/rotation-admissibility", this::admissibility);
        api.on("GET", k + "/rotation-schedule", c -> schedule(c.t(), keys.key(c)));
        api.on("PUT", k + "/rotation-schedule", this::replaceSchedule);
        api.on("GET", k + "/rotation-executions", this::executions);
        api.on("POST", k + "/mark-for-destruction", c -> markForDestruction(c, null));
        api.on("POST", k + "/cancel-destruction", c -> cancelDestruction(c, null));
        api.on("GET", k + "/destruction-orders", c -> {
            StoredKey key = keys.key(c);
            expire(c.t());
            return c.t().orders.stream().filter(o -> key.kid.equals(o.get("kid"))).toList();
        });
        api.on("GET", KmApi.T + "/quorum-requests", this::listQuorum);
        api.on("GET", KmApi.T + "/quorum-requests/{id}", c -> {
            expire(c.t());
            return KmTenant.find(c.t().quorum, c.id(0), "quorum request");
        });
        api.on("POST", KmApi.T + "/quorum-requests/{id}/cancel", this::cancelQuorum);
    }

    // ---------------------------------------------------------------- material versions

    private Material material(KmApi.Call c) {
        StoredKey k = keys.key(c);
        int v;
        try {
            v = Integer.parseInt(c.p(1));
        } catch (NumberFormatException e) {
            throw Http.badRequest("material version '" + c.p(1) + "' is not a number");
        }
        return k.materials.stream().filter(x -> x.version() == v).findFirst()
                .orElseThrow(() -> KmApi.notFound("material version " + v + " of key '" + k.kid + "'"));
    }

    private static Map<String, Object> versionState(KmTenant t, StoredKey k, Material m) {
        return t.meta(k.kid).versions.computeIfAbsent(m.version(), v -> new LinkedHashMap<>());
    }

    static Map<String, Object> version(KmTenant t, StoredKey k, Material m) {
        Map<String, Object> state = versionState(t, k, m);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("kid", k.kid);
        v.put("version", m.version());
        v.put("status", state.getOrDefault("status", m == k.current() ? "ACTIVE" : "RETIRED"));
        v.put("algorithm", k.spec.name());
        v.put("createdAt", KmApi.iso(m.createdAt()));
        v.put("revokedAt", state.get("revokedAt"));
        v.put("destructionDueAt", state.get("destructionDueAt"));
        return v;
    }

    private Object revokeVersion(KmApi.Call c) {
        StoredKey k = keys.key(c);
        Material m = material(c);
        JsonObject b = c.body();
        KmKeys.cause(KmApi.str(b, "cause"), "REVOKE");
        Map<String, Object> state = versionState(c.t(), k, m);
        if (state.containsKey("status")) {
            throw KmApi.conflict("material version " + m.version() + " of '" + k.kid + "' is already " + state.get("status"));
        }
        if (m == k.current() && "ACTIVE".equals(k.status)) {
            throw KmApi.conflict("version " + m.version() + " is the current material of the active key '" + k.kid
                    + "'; rotate the key first");
        }
        state.put("status", "REVOKED");
        state.put("revokedAt", KmApi.now());
        state.put("cause", KmApi.str(b, "cause"));
        state.put("reason", KmApi.str(b, "reason"));
        return version(c.t(), k, m);
    }

    // ---------------------------------------------------------------- rotation

    private static List<String> inadmissible(KmTenant t, StoredKey k) {
        List<String> reasons = new ArrayList<>();
        if (!"ACTIVE".equals(k.status)) reasons.add("the key is " + k.status);
        if (k.expiresAt != null && k.expiresAt.isBefore(Instant.now())) reasons.add("the key expired at " + k.expiresAt);
        for (Map<String, Object> o : openOrders(t, k.kid)) {
            if (o.get("materialVersion") == null) {
                reasons.add("destruction order " + o.get("orderId") + " for the key is " + o.get("status"));
            }
        }
        return reasons;
    }

    private Object admissibility(KmApi.Call c) {
        StoredKey k = keys.key(c);
        List<String> reasons = inadmissible(c.t(), k);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kid", k.kid);
        out.put("admissible", reasons.isEmpty());
        out.put("reasons", reasons);
        return out;
    }

    /** {@code POST T/keys/{kid}/rotate}: a new material version; an Idempotency-Key repeats the first answer. */
    private Object rotate(KmApi.Call c) {
        StoredKey k = keys.key(c);
        JsonObject b = c.body();
        String idem = c.req().header("Idempotency-Key");
        if (idem != null) {
            Map<String, Object> earlier = c.t().rotations.get(idem);
            if (earlier != null) {
                if (!k.kid.equals(earlier.get("kid"))) {
                    throw KmApi.unprocessable("Idempotency-Key '" + idem + "' was used for key '" + earlier.get("kid") + "'");
                }
                return earlier;
            }
        }
        String algorithm = KmApi.str(b, "algorithm");
        if (algorithm != null && !algorithm.equalsIgnoreCase(k.spec.name())) {
            throw KmApi.unprocessable("key '" + k.kid + "' is " + k.spec.name() + "; a rotation keeps the algorithm");
        }
        List<String> reasons = inadmissible(c.t(), k);
        if (!reasons.isEmpty()) {
            throw KmApi.conflict("key '" + k.kid + "' cannot rotate now: " + String.join("; ", reasons));
        }
        Material m = rotateOnce(c.t(), k, "MANUAL", KmApi.str(b, "reason"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kid", k.kid);
        out.put("algorithm", k.spec.name());
        out.put("status", k.status);
        out.put("currentVersion", m.version());
        out.put("rotatedAt", KmApi.iso(m.createdAt()));
        if (idem != null) c.t().rotations.put(idem, out);
        return out;
    }

    private static Material rotateOnce(KmTenant t, StoredKey k, String trigger, String reason) {
        Material m = new Material(k.current().version() + 1, Algorithms.generate(k.spec), Instant.now());
        k.materials.add(m);
        KmTenant.KeyMeta meta = t.meta(k.kid);
        meta.updatedAt = m.createdAt();
        meta.schedule.put("lastRotationAt", KmApi.iso(m.createdAt()));
        execution(meta, trigger, "SUCCEEDED", m.version(), reason);
        return m;
    }

    private static void execution(KmTenant.KeyMeta meta, String trigger, String outcome, Integer version, String detail) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("executionId", UUID.randomUUID().toString());
        e.put("startedAt", KmApi.now());
        e.put("trigger", trigger);
        e.put("outcome", outcome);
        e.put("newVersion", version);
        e.put("detail", detail);
        meta.executions.add(0, e);
    }

    /** Runs the scheduled rotation of {@code k} if it fell due (one per call; missed windows are skipped). */
    static void catchUp(KmTenant t, StoredKey k) {
        Map<String, Object> s = t.meta(k.kid).schedule;
        if (!Boolean.TRUE.equals(s.get("enabled")) || s.get("nextRotationAt") == null) return;
        Instant next = Instant.parse((String) s.get("nextRotationAt"));
        if (next.isAfter(Instant.now())) return;
        List<String> reasons = inadmissible(t, k);
        if (reasons.isEmpty()) {
            rotateOnce(t, k, "SCHEDULED", null);
        } else {
            execution(t.meta(k.kid), "SCHEDULED", "SKIPPED", null, String.join("; ", reasons));
        }
        Duration every = Duration.ofDays(((Number) s.get("intervalDays")).longValue());
        while (!next.isAfter(Instant.now())) next = next.plus(every);
        s.put("nextRotationAt", KmApi.iso(next));
    }

    static Map<String, Object> schedule(KmTenant t, StoredKey k) {
        Map<String, Object> s = t.meta(k.kid).schedule;
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("kid", k.kid);
        v.put("enabled", Boolean.TRUE.equals(s.get("enabled")));
        v.put("intervalDays", s.get("intervalDays"));
        v.put("nextRotationAt", s.get("nextRotationAt"));
        v.put("lastRotationAt", s.get("lastRotationAt"));
        return v;
    }

    private Object replaceSchedule(KmApi.Call c) {
        StoredKey k = keys.key(c);
        JsonObject b = c.body();
        Boolean enabled = KmApi.bool(b, "enabled");
        if (enabled == null) throw Http.badRequest("`enabled` is required");
        Integer interval = KmApi.integer(b, "intervalDays");
        Instant next = KmApi.instant(KmApi.str(b, "nextRotationAt"), "`nextRotationAt`");
        if (interval != null && (interval < 1 || interval > 3650)) throw KmApi.unprocessable("intervalDays must be 1..3650");
        if (enabled) {
            if (interval == null) throw KmApi.unprocessable("an enabled schedule needs intervalDays");
            if (next != null && !next.isAfter(Instant.now())) throw KmApi.unprocessable("nextRotationAt must lie in the future");
            if (!List.of("ACTIVE", "SUSPENDED").contains(k.status)) {
                throw KmApi.conflict("key '" + k.kid + "' is " + k.status + "; it no longer rotates");
            }
            if (next == null) next = Instant.now().plus(Duration.ofDays(interval));
        }
        Map<String, Object> s = c.t().meta(k.kid).schedule;
        s.put("enabled", enabled);
        s.put("intervalDays", interval);
        s.put("nextRotationAt", enabled ? KmApi.iso(next) : null);
        return schedule(c.t(), k);
    }

    private Object executions(KmApi.Call c) {
        StoredKey k = keys.key(c);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("schedule", schedule(c.t(), k));
        out.put("executions", KmApi.page(c.t().meta(k.kid).executions, KmApi.intParam(c.req(), "page", 0),
                KmApi.intParam(c.req(), "size", 20), List.of()));
        return out;
    }

    // ---------------------------------------------------------------- destruction

    static List<Map<String, Object>> openOrders(KmTenant t, String kid) {
        expire(t);
        return t.orders.stream().filter(o -> kid.equals(o.get("kid")) && OPEN.contains((String) o.get("status"))).toList();
    }

    /** Mark-for-destruction of the key ({@code m} null) or one version: a quorum request and an order awaiting it. */
    private Object markForDestruction(KmApi.Call c, Material m) {
        StoredKey k = keys.key(c);
        JsonObject b = c.body();
        String reason = KmApi.required(b, "reason");
        Integer days = KmApi.integer(b, "coolingOffDays");
        if (days != null && (days < 7 || days > 365)) throw KmApi.unprocessable("coolingOffDays must be 7..365");
        if ("DESTROYED".equals(k.status)) throw KmApi.conflict("key '" + k.kid + "' is already destroyed");
        for (Map<String, Object> o : openOrders(c.t(), k.kid)) {
            Object v = o.get("materialVersion");
            if (v == null || (m != null && v.equals(m.version()))) {
                throw KmApi.conflict("destruction order " + o.get("orderId") + " already covers this material ("
                        + o.get("status") + ")");
            }
        }
        if (m != null) {
            if ("DESTROYED".equals(versionState(c.t(), k, m).get("status"))) {
                throw KmApi.conflict("material version " + m.version() + " is already destroyed");
            }
            if (m == k.current() && "ACTIVE".equals(k.status)) {
                throw KmApi.conflict("version " + m.version() + " is the current material of the active key '" + k.kid
                        + "'; rotate the key first");
            }
        }
        Map<String, Object> q = quorumRequest(c, m == null ? "KEY_MARK_FOR_DESTRUCTION" : "KEY_MATERIAL_MARK_FOR_DESTRUCTION",
                k.kid, reason);
        if (m != null) q.put("materialVersion", m.version());
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("orderId", UUID.randomUUID().toString());
        o.put("kid", k.kid);
        o.put("materialVersion", m == null ? null : m.version());
        o.put("quorumRequestId", q.get("id"));
        o.put("status", "AWAITING_APPROVAL");
        o.put("reason", reason);
        o.put("coolingOffDays", days == null ? DEFAULT_COOLING_OFF_DAYS : days);
        o.put("dueAt", null);
        o.put("createdAt", KmApi.now());
        c.t().orders.add(o);
        return KmApi.pending(c.t().id, q);
    }

    /** Cancels an approved, not yet executed destruction covering the key or the version. */
    private Object cancelDestruction(KmApi.Call c, Material m) {
        StoredKey k = keys.key(c);
        List<Map<String, Object>> covering = openOrders(c.t(), k.kid).stream()
                .filter(o -> o.get("materialVersion") == null || (m != null && o.get("materialVersion").equals(m.version())))
                .toList();
        if (covering.isEmpty()) throw KmApi.conflict("no destruction is scheduled for this material");
        for (Map<String, Object> o : covering) {
            if (!"APPROVED".equals(o.get("status"))) {
                throw KmApi.conflict("destruction order " + o.get("orderId") + " still awaits quorum approval; "
                        + "withdraw it with quorum-requests cancel --id " + o.get("quorumRequestId"));
            }
        }
        for (Map<String, Object> o : covering) o.put("status", "CANCELLED");
        return m == null ? null : version(c.t(), k, m);
    }

    // ---------------------------------------------------------------- quorum requests

    /** Opens a quorum request for a gated operation by the calling workload. */
    static Map<String, Object> quorumRequest(KmApi.Call c, String operation, String target, String reason) {
        Instant now = Instant.now();
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("id", UUID.randomUUID().toString());
        q.put("operation", operation);
        q.put("target", target);
        q.put("status", "PENDING");
        q.put("requiredApprovals", REQUIRED_APPROVALS);
        q.put("approvals", 0);
        q.put("requestedBy", c.subject());
        q.put("reason", reason);
        q.put("createdAt", KmApi.iso(now));
        q.put("expiresAt", KmApi.iso(now.plus(QUORUM_LIFETIME)));
        c.t().quorum.put((String) q.get("id"), q);
        return q;
    }

    /** Pending quorum requests past their expiry become EXPIRED, and so do the orders awaiting them. */
    static void expire(KmTenant t) {
        Instant now = Instant.now();
        for (Map<String, Object> q : t.quorum.values()) {
            if ("PENDING".equals(q.get("status")) && Instant.parse((String) q.get("expiresAt")).isBefore(now)) {
                close(t, q, "EXPIRED", "EXPIRED");
            }
        }
    }

    private static void close(KmTenant t, Map<String, Object> q, String status, String orderStatus) {
        q.put("status", status);
        for (Map<String, Object> o : t.orders) {
            if (Objects.equals(q.get("id"), o.get("quorumRequestId")) && "AWAITING_APPROVAL".equals(o.get("status"))) {
                o.put("status", orderStatus);
            }
        }
    }

    private Object listQuorum(KmApi.Call c) {
        expire(c.t());
        Http.Req r = c.req();
        String status = r.param("status");
        String operation = r.param("operation");
        String target = r.param("target");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> q : c.t().quorum.values()) {
            if (!c.subject().equals(q.get("requestedBy"))) continue;
            if (status != null && !status.equalsIgnoreCase((String) q.get("status"))) continue;
            if (operation != null && !operation.equalsIgnoreCase((String) q.get("operation"))) continue;
            if (target != null && !target.equals(q.get("target"))) continue;
            out.add(q);
        }
        return KmApi.page(out, KmApi.intParam(r, "page", 0), KmApi.intParam(r, "size", 20), List.of("createdAt,desc"));
    }

    private Object cancelQuorum(KmApi.Call c) {
        expire(c.t());
        Map<String, Object> q = KmTenant.find(c.t().quorum, c.id(0), "quorum request");
        if (!c.subject().equals(q.get("requestedBy"))) {
            throw new Http.ApiError(403, "Forbidden", "only the workload that made a quorum request can withdraw it");
        }
        if (!"PENDING".equals(q.get("status"))) {
            throw KmApi.conflict("quorum request " + q.get("id") + " is " + q.get("status") + "; only a PENDING one can be cancelled");
        }
        close(c.t(), q, "CANCELLED", "WITHDRAWN");
        q.put("cancelledAt", KmApi.now());
        return q;
    }
}
