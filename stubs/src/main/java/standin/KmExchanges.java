// Stand-in for the platform server: exchange contexts and cryptographic exchanges with their lifecycle.
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * {@code T/exchange-contexts...} (ACTIVE, SUSPENDED, CLOSED) and {@code /api/v3/admin/exchanges...} (DRAFT, ACTIVE,
 * SUSPENDED, REVOKED) with optimistic concurrency on the exchange's {@code version}. Grants an exchange owns are
 * PENDING while it is a draft and become ACTIVE when it is activated.
 */
final class KmExchanges {

    static final List<String> RELATIONSHIPS = List.of("SELF", "INTERNAL", "OUTBOUND", "INBOUND");

    private final KmApi api;
    private final KmGrants grants;

    KmExchanges(KmApi api) {
        this.api = api;
        this.grants = new KmGrants(api);
    }

    void routes() {
        String ctx = KmApi.T + "/exchange-contexts";
        api.on("GET", ctx, c -> KmApi.page(new ArrayList<>(c.t().contexts.values()), c.req()));
        api.on("POST", ctx, this::createContext);
        api.on("GET", ctx + "/{id}", c -> context(c));
        api.on("PUT", ctx + "/{id}", this::updateContext);
        api.on("DELETE", ctx + "/{id}", this::deleteContext);
        api.on("POST", ctx + "/{id}/suspend", c -> contextState(c, "ACTIVE", "SUSPENDED"));
        api.on("POST", ctx + "/{id}/resume", c -> contextState(c, "SUSPENDED", "ACTIVE"));
        api.on("POST", ctx + "/{id}/close", this::closeContext);
        String x = KmApi.X;
        api.on("GET", x, this::list);
        api.on("POST", x, this::create);
        api.on("GET", x + "/{id}", this::exchange);
        api.on("PUT", x + "/{id}", this::update);
        api.on("DELETE", x + "/{id}", this::discard);
        api.on("POST", x + "/{id}/clone", this::cloneExchange);
        api.on("POST", x + "/{id}/validate", c -> validation(c.t(), exchange(c)));
        api.on("GET", x + "/{id}/activation-preview", this::preview);
        api.on("POST", x + "/{id}/activate", this::activate);
        api.on("POST", x + "/{id}/suspend", c -> exchangeState(c, List.of("ACTIVE"), "SUSPENDED"));
        api.on("POST", x + "/{id}/resume", c -> exchangeState(c, List.of("SUSPENDED"), "ACTIVE"));
        api.on("POST", x + "/{id}/revoke", c -> exchangeState(c, List.of("ACTIVE", "SUSPENDED"), "REVOKED"));
        api.on("POST", x + "/{id}/grants", this::addGrant);
        api.on("POST", x + "/{id}/grants/{grantId}/revoke", this::revokeGrant);
        grants.routes();
    }

    // ---------------------------------------------------------------- exchange contexts

    private static Map<String, Object> context(KmApi.Call c) {
        return KmTenant.find(c.t().contexts, c.id(0), "exchange context");
    }

    private Object createContext(KmApi.Call c) {
        JsonObject b = c.body();
        String name = KmApi.required(b, "name");
        uniqueName(c.t(), name, null);
        Map<String, Object> x = new LinkedHashMap<>();
        x.put("id", UUID.randomUUID().toString());
        x.put("name", name);
        x.put("description", KmApi.str(b, "description"));
        x.put("status", "ACTIVE");
        x.put("createdAt", KmApi.now());
        x.put("updatedAt", x.get("createdAt"));
        c.t().contexts.put((String) x.get("id"), x);
        return KmApi.json(201, x);
    }

    private static void uniqueName(KmTenant t, String name, Object except) {
        for (Map<String, Object> x : t.contexts.values()) {
            if (name.equalsIgnoreCase((String) x.get("name")) && !x.get("id").equals(except)) {
                throw KmApi.conflict("an exchange context named '" + name + "' already exists");
            }
        }
    }

    private Object updateContext(KmApi.Call c) {
        Map<String, Object> x = context(c);
        JsonObject b = c.body();
        String name = KmApi.required(b, "name");
        if ("CLOSED".equals(x.get("status"))) throw KmApi.conflict("exchange context " + x.get("id") + " is CLOSED");
        uniqueName(c.t(), name, x.get("id"));
        x.put("name", name);
        x.put("description", KmApi.str(b, "description"));
        x.put("updatedAt", KmApi.now());
        return x;
    }

    private Object deleteContext(KmApi.Call c) {
        Map<String, Object> x = context(c);
        Object id = x.get("id");
        boolean used = c.t().exchanges.values().stream().anyMatch(e -> id.equals(e.get("exchangeContextId")))
                || c.t().grants.values().stream().anyMatch(g -> id.equals(g.get("exchangeContextId")));
        if (used) throw KmApi.conflict("exchange context " + id + " still has exchanges or grants; close it instead");
        c.t().contexts.remove(id.toString());
        return null;
    }

    private Object contextState(KmApi.Call c, String from, String to) {
        Map<String, Object> x = context(c);
        KmApi.str(c.body(), "reason");
        if (!from.equals(x.get("status"))) {
            throw KmApi.conflict("exchange context " + x.get("id") + " is " + x.get("status") + ", not " + from);
        }
        x.put("status", to);
        x.put("updatedAt", KmApi.now());
        return x;
    }

    /** Close (terminal): revokes the context's exchanges and retires its grants. */
    private Object closeContext(KmApi.Call c) {
        Map<String, Object> x = context(c);
        KmApi.required(c.body(), "reason");
        if ("CLOSED".equals(x.get("status"))) throw KmApi.conflict("exchange context " + x.get("id") + " is already CLOSED");
        for (Map<String, Object> e : c.t().exchanges.values()) {
            if (x.get("id").equals(e.get("exchangeContextId")) && !"REVOKED".equals(e.get("status"))) {
                e.put("status", "REVOKED");
                touch(e);
            }
        }
        for (Map<String, Object> g : c.t().grants.values()) {
            if (x.get("id").equals(g.get("exchangeContextId"))) KmGrants.retire(g);
        }
        x.put("status", "CLOSED");
        x.put("updatedAt", KmApi.now());
        return x;
    }

    // ---------------------------------------------------------------- exchanges

    private Map<String, Object> exchange(KmApi.Call c) {
        return KmTenant.find(c.t().exchanges, c.id(0), "exchange");
    }

    private static void touch(Map<String, Object> e) {
        e.put("version", ((Number) e.get("version")).intValue() + 1);
        e.put("updatedAt", KmApi.now());
    }

    private Object list(KmApi.Call c) {
        Http.Req r = c.req();
        String status = r.param("status");
        String counterparty = r.param("counterparty");
        String app = r.param("applicationId");
        String relationship = r.param("relationship");
        String ctx = r.param("exchangeContextId");
        String owner = r.param("ownerPrincipalId");
        String name = r.param("nameSearch");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : c.t().exchanges.values()) {
            if (status != null && !status.equalsIgnoreCase((String) e.get("status"))) continue;
            if (counterparty != null && !contains(e.get("counterparty"), counterparty)) continue;
            if (app != null && !app.equalsIgnoreCase(String.valueOf(e.get("originApplicationId")))
                    && !app.equalsIgnoreCase(String.valueOf(e.get("destinationApplicationId")))) continue;
            if (relationship != null && !relationship.equalsIgnoreCase((String) e.get("relationship"))) continue;
            if (ctx != null && !ctx.equalsIgnoreCase((String) e.get("exchangeContextId"))) continue;
            if (owner != null && !owner.equalsIgnoreCase((String) e.get("ownerPrincipalId"))) continue;
            if (name != null && !contains(e.get("name"), name)) continue;
            out.add(e);
        }
        String sortBy = r.param("sortBy");
        String dir = r.param("sortDirection");
        List<String> sort = sortBy == null ? List.of("createdAt") : List.of(sortBy + "," + (dir == null ? "asc" : dir));
        return KmApi.page(out, KmApi.intParam(r, "page", 0), KmApi.intParam(r, "size", 20), sort);
    }

    private static boolean contains(Object value, String part) {
        return value != null && value.toString().toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** Reads the definition members of a create, update or clone body into {@code e}. */
    private static void define(KmTenant t, Map<String, Object> e, JsonObject b) {
        String relationship = KmApi.required(b, "relationship").toUpperCase(Locale.ROOT);
        if (!RELATIONSHIPS.contains(relationship)) throw Http.badRequest("`relationship` must be one of " + RELATIONSHIPS);
        e.put("name", KmApi.required(b, "name"));
        e.put("description", KmApi.str(b, "description"));
        e.put("relationship", relationship);
        for (String member : List.of("originApplicationId", "destinationApplicationId")) {
            UUID app = KmApi.uuid(b, member);
            if (app != null && !t.applications.containsKey(app.toString())) {
                throw KmApi.unprocessable(member + " " + app + " names no application of the tenant");
            }
            e.put(member, app == null ? null : app.toString());
        }
        e.put("counterparty", KmApi.str(b, "counterparty"));
    }

    private Object create(KmApi.Call c) {
        JsonObject b = c.body();
        UUID ctx = KmApi.uuid(b, "exchangeContextId");
        if (ctx == null) throw Http.badRequest("`exchangeContextId` is required");
        Map<String, Object> x = c.t().contexts.get(ctx.toString());
        if (x == null) throw KmApi.unprocessable("exchange context " + ctx + " does not exist");
        if (!"ACTIVE".equals(x.get("status"))) throw KmApi.conflict("exchange context " + ctx + " is " + x.get("status"));
        Map<String, Object> e = draft(c, ctx.toString());
        define(c.t(), e, b);
        c.t().exchanges.put((String) e.get("id"), e);
        return KmApi.json(201, e);
    }

    private static Map<String, Object> draft(KmApi.Call c, String context) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", UUID.randomUUID().toString());
        e.put("name", null);
        e.put("description", null);
        e.put("status", "DRAFT");
        e.put("version", 1);
        e.put("exchangeContextId", context);
        e.put("relationship", null);
        e.put("originApplicationId", null);
        e.put("destinationApplicationId", null);
        e.put("counterparty", null);
        e.put("ownerPrincipalId", c.subject());
        e.put("grantIds", new ArrayList<String>());
        e.put("createdAt", KmApi.now());
        e.put("updatedAt", e.get("createdAt"));
        return e;
    }

    /** The body's {@code version} must be the exchange's (null skips the check). */
    private static void expect(Map<String, Object> e, Integer version) {
        if (version != null && version != ((Number) e.get("version")).intValue()) {
            throw KmApi.conflict("exchange " + e.get("id") + " is at version " + e.get("version") + ", not " + version
                    + "; read it again");
        }
    }

    private static void requireDraft(Map<String, Object> e) {
        if (!"DRAFT".equals(e.get("status"))) {
            throw KmApi.conflict("exchange " + e.get("id") + " is " + e.get("status") + "; only a DRAFT can change");
        }
    }

    private Object update(KmApi.Call c) {
        Map<String, Object> e = exchange(c);
        JsonObject b = c.body();
        Integer version = KmApi.integer(b, "version");
        if (version == null) throw Http.badRequest("`version` is required");
        requireDraft(e);
        expect(e, version);
        define(c.t(), e, b);
        touch(e);
        return e;
    }

    private Object discard(KmApi.Call c) {
        Map<String, Object> e = exchange(c);
        if (c.req().param("version") == null) throw Http.badRequest("query parameter 'version' is required");
        requireDraft(e);
        expect(e, KmApi.intParam(c.req(), "version", 0));
        for (Object g : (List<?>) e.get("grantIds")) c.t().grants.remove(g.toString());
        c.t().exchanges.remove(e.get("id").toString());
        return null;
    }

    private Object cloneExchange(KmApi.Call c) {
        Map<String, Object> source = exchange(c);
        String name = KmApi.str(c.body(), "name");
        Map<String, Object> x = c.t().contexts.get((String) source.get("exchangeContextId"));
        if (x == null || "CLOSED".equals(x.get("status"))) {
            throw KmApi.conflict("the exchange context of " + source.get("id") + " is closed or gone");
        }
        Map<String, Object> e = draft(c, (String) source.get("exchangeContextId"));
        for (String m : List.of("description", "relationship", "originApplicationId", "destinationApplicationId",
                "counterparty")) {
            e.put(m, source.get(m));
        }
        e.put("name", name != null ? name : source.get("name") + " (copy)");
        c.t().exchanges.put((String) e.get("id"), e);
        return KmApi.json(201, e);
    }

    /** Checks a draft's definition against its relationship, context and grants. */
    static Map<String, Object> validation(KmTenant t, Map<String, Object> e) {
        List<Map<String, Object>> errors = new ArrayList<>();
        Object origin = e.get("originApplicationId");
        Object destination = e.get("destinationApplicationId");
        Object counterparty = e.get("counterparty");
        switch ((String) e.get("relationship")) {
            case "SELF" -> {
                if (origin == null) error(errors, "originApplicationId", "a SELF exchange names its application");
                if (destination != null && !destination.equals(origin)) {
                    error(errors, "destinationApplicationId", "a SELF exchange ends where it starts");
                }
                if (counterparty != null) error(errors, "counterparty", "a SELF exchange has no counterparty");
            }
            case "INTERNAL" -> {
                if (origin == null) error(errors, "originApplicationId", "an INTERNAL exchange names its origin");
                if (destination == null) error(errors, "destinationApplicationId", "an INTERNAL exchange names its destination");
                if (origin != null && origin.equals(destination)) {
                    error(errors, "destinationApplicationId", "an INTERNAL exchange joins two different applications");
                }
                if (counterparty != null) error(errors, "counterparty", "an INTERNAL exchange has no counterparty");
            }
            case "OUTBOUND" -> {
                if (origin == null) error(errors, "originApplicationId", "an OUTBOUND exchange names its origin");
                if (destination != null) error(errors, "destinationApplicationId", "an OUTBOUND exchange ends outside");
                if (counterparty == null) error(errors, "counterparty", "an OUTBOUND exchange names its counterparty");
            }
            default -> {
                if (destination == null) error(errors, "destinationApplicationId", "an INBOUND exchange names its destination");
                if (origin != null) error(errors, "originApplicationId", "an INBOUND exchange starts outside");
                if (counterparty == null) error(errors, "counterparty", "an INBOUND exchange names its counterparty");
            }
        }
        Map<String, Object> x = t.contexts.get((String) e.get("exchangeContextId"));
        if (x == null || !"ACTIVE".equals(x.get("status"))) {
            error(errors, "exchangeContextId", "the exchange context is " + (x == null ? "gone" : x.get("status")));
        }
        if (liveGrants(t, e).isEmpty()) error(errors, "grantIds", "an exchange needs at least one capability grant");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("valid", errors.isEmpty());
        out.put("errors", errors);
        return out;
    }

    private static void error(List<Map<String, Object>> errors, String field, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("field", field);
        m.put("message", message);
        errors.add(m);
    }

    private static List<Map<String, Object>> liveGrants(KmTenant t, Map<String, Object> e) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : (List<?>) e.get("grantIds")) {
            Map<String, Object> g = t.grants.get(id.toString());
            if (g != null && !"REVOKED".equals(g.get("status"))) out.add(g);
        }
        return out;
    }

    private Object preview(KmApi.Call c) {
        Map<String, Object> e = exchange(c);
        List<String> warnings = new ArrayList<>();
        if (!"DRAFT".equals(e.get("status"))) warnings.add("the exchange is " + e.get("status") + ", not a DRAFT");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> errors = (List<Map<String, Object>>) validation(c.t(), e).get("errors");
        for (Map<String, Object> err : errors) warnings.add(err.get("field") + ": " + err.get("message"));
        List<Map<String, Object>> live = liveGrants(c.t(), e);
        for (Map<String, Object> g : live) {
            for (Object kid : (List<?>) g.get("assetKids")) {
                KeyVault.StoredKey k = api.vault.keys(c.t().id).get(kid.toString());
                if (k == null || !"ACTIVE".equals(k.status)) {
                    warnings.add("grant " + g.get("id") + " names key '" + kid + "', which is "
                            + (k == null ? "gone" : k.status));
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("exchangeId", e.get("id"));
        out.put("grants", live);
        out.put("warnings", warnings);
        return out;
    }

    private Object activate(KmApi.Call c) {
        Map<String, Object> e = exchange(c);
        expect(e, KmApi.integer(c.body(), "version"));
        requireDraft(e);
        Map<String, Object> v = validation(c.t(), e);
        if (!Boolean.TRUE.equals(v.get("valid"))) {
            throw new KmApi.Problem(422, "Unprocessable", "exchange " + e.get("id") + " is not valid; see validate",
                    Map.of("errors", v.get("errors")));
        }
        for (Map<String, Object> g : liveGrants(c.t(), e)) g.put("status", "ACTIVE");
        e.put("status", "ACTIVE");
        touch(e);
        return e;
    }

    private Object exchangeState(KmApi.Call c, List<String> from, String to) {
        Map<String, Object> e = exchange(c);
        JsonObject b = c.body();
        KmApi.str(b, "reason");
        expect(e, KmApi.integer(b, "version"));
        if (!from.contains(e.get("status"))) {
            throw KmApi.conflict("exchange " + e.get("id") + " is " + e.get("status") + "; only "
                    + String.join(" or ", from) + " can become " + to);
        }
        if ("ACTIVE".equals(to)) {
            Map<String, Object> x = c.t().contexts.get((String) e.get("exchangeContextId"));
            if (x == null || !"ACTIVE".equals(x.get("status"))) {
                throw KmApi.conflict("the exchange context is " + (x == null ? "gone" : x.get("status")));
            }
        }
        if ("REVOKED".equals(to)) liveGrants(c.t(), e).forEach(KmGrants::retire);
        e.put("status", to);
        touch(e);
        return e;
    }

    @SuppressWarnings("unchecked")
    private Object addGrant(KmApi.Call c) {
        Map<String, Object> e = exchange(c);
        if (!List.of("DRAFT", "ACTIVE").contains(e.get("status"))) {
            throw KmApi.conflict("exchange " + e.get("id") + " is " + e.get("status") + "; it takes no new grant");
        }
        JsonObject b = c.body();
        UUID actor = KmApi.uuid(b, "actorId");
        Map<String, Object> a = actor == null ? null : c.t().actors.get(actor.toString());
        if (a != null && !Objects.equals(a.get("applicationId"), e.get("originApplicationId"))
                && !Objects.equals(a.get("applicationId"), e.get("destinationApplicationId"))) {
            throw KmApi.unprocessable("actor " + actor + " belongs to neither the origin nor the destination application");
        }
        b.add("exchangeContextId", KmApi.text((String) e.get("exchangeContextId")));
        Map<String, Object> g = grants.grant(c, b, (String) e.get("id"), "DRAFT".equals(e.get("status")) ? "PENDING" : "ACTIVE");
        ((List<String>) e.get("grantIds")).add((String) g.get("id"));
        touch(e);
        return KmApi.json(201, g);
    }

    private Object revokeGrant(KmApi.Call c) {
        Map<String, Object> e = exchange(c);
        KmApi.required(c.body(), "reason");
        Map<String, Object> g = KmTenant.find(c.t().grants, c.id(1), "capability grant");
        if (!e.get("id").equals(g.get("exchangeId"))) throw KmApi.notFound("capability grant '" + c.p(1) + "' of this exchange");
        if ("REVOKED".equals(g.get("status"))) throw KmApi.conflict("capability grant " + g.get("id") + " is already REVOKED");
        KmGrants.retire(g);
        touch(e);
        return null;
    }
}
