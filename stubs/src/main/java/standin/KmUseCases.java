// Stand-in for the platform server: internal crypto use cases (identity + grants + client credential) and the directory.
package standin;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code T/internal-crypto-use-cases...}: provisioning a use case creates an actor, one capability grant and a
 * client credential (client id + secret) registered with the token endpoint, so the crypto CLI can sign in with it
 * and use the tenant's keys. Suspending or revoking the use case disables the credential. Also the read-only
 * directory: {@code T/applications...}, {@code T/actors...}, {@code T/counterparty-types...}.
 */
final class KmUseCases {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Duration VALIDITY = Duration.ofDays(365);

    private final KmApi api;
    private final KmGrants grants;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    KmUseCases(KmApi api) {
        this.api = api;
        this.grants = new KmGrants(api);
    }

    void routes() {
        String u = KmApi.T + "/internal-crypto-use-cases";
        api.on("GET", u, c -> {
            String status = c.req().param("status");
            return KmApi.page(c.t().useCases.values().stream()
                    .filter(x -> status == null || status.equalsIgnoreCase((String) x.get("status"))).toList(), c.req());
        });
        api.on("POST", u, this::create);
        api.on("GET", u + "/{id}", c -> useCase(c));
        api.on("POST", u + "/{id}/revoke", this::revoke);
        api.on("POST", u + "/{id}/renew", this::renew);
        api.on("POST", u + "/{id}/suspend", c -> state(c, "ACTIVE", "SUSPENDED"));
        api.on("POST", u + "/{id}/resume", c -> state(c, "SUSPENDED", "ACTIVE"));
        api.on("GET", KmApi.T + "/applications", c -> KmApi.page(new ArrayList<>(c.t().applications.values()), c.req()));
        api.on("GET", KmApi.T + "/applications/{id}", c -> KmTenant.find(c.t().applications, c.id(0), "application"));
        api.on("GET", KmApi.T + "/applications/{id}/actors", c -> {
            Object app = KmTenant.find(c.t().applications, c.id(0), "application").get("id");
            return c.t().actors.values().stream().filter(a -> app.equals(a.get("applicationId"))).toList();
        });
        api.on("GET", KmApi.T + "/actors", c -> KmApi.page(new ArrayList<>(c.t().actors.values()), c.req()));
        api.on("GET", KmApi.T + "/actors/{id}", c -> KmTenant.find(c.t().actors, c.id(0), "actor"));
        api.on("GET", KmApi.T + "/counterparty-types", c -> new ArrayList<>(c.t().counterpartyTypes.values()));
        api.on("GET", KmApi.T + "/counterparty-types/{id}",
                c -> KmTenant.find(c.t().counterpartyTypes, c.id(0), "counterparty type"));
    }

    private static Map<String, Object> useCase(KmApi.Call c) {
        return KmTenant.find(c.t().useCases, c.id(0), "internal crypto use case");
    }

    @SuppressWarnings("unchecked")
    private static String clientId(Map<String, Object> u) {
        return (String) ((Map<String, Object>) u.get("credential")).get("clientId");
    }

    private Object create(KmApi.Call c) {
        JsonObject b = c.body();
        String name = KmApi.required(b, "name");
        for (Map<String, Object> other : c.t().useCases.values()) {
            if (name.equalsIgnoreCase((String) other.get("name")) && !"REVOKED".equals(other.get("status"))) {
                throw KmApi.conflict("an internal crypto use case named '" + name + "' already exists");
            }
        }
        Map<String, Object> actor = new LinkedHashMap<>();
        actor.put("id", UUID.randomUUID().toString());
        actor.put("applicationId", null);
        actor.put("name", "use-case:" + name);
        actor.put("actorType", "INTERNAL_USE_CASE");
        actor.put("status", "ACTIVE");
        JsonObject grant = new JsonObject();
        grant.add("actorId", KmApi.text((String) actor.get("id")));
        for (String m : List.of("capabilities", "assetKids", "constraintPolicyId")) {
            if (b.has(m)) grant.add(m, b.get(m));
        }
        c.t().actors.put((String) actor.get("id"), actor);
        Map<String, Object> g;
        try {
            g = grants.grant(c, grant, null, "ACTIVE");
        } catch (RuntimeException e) {
            c.t().actors.remove((String) actor.get("id"));
            throw e;
        }
        Map<String, Object> credential = new LinkedHashMap<>();
        credential.put("credentialId", UUID.randomUUID().toString());
        credential.put("clientId", UUID.randomUUID().toString());
        credential.put("mechanism", "CLIENT_SECRET");
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String secret = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        Instant now = Instant.now();
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("useCaseId", UUID.randomUUID().toString());
        u.put("name", name);
        u.put("description", KmApi.str(b, "description"));
        u.put("status", "ACTIVE");
        u.put("capabilities", g.get("capabilities"));
        u.put("assetKids", g.get("assetKids"));
        u.put("constraintPolicyId", g.get("constraintPolicyId"));
        u.put("actorId", actor.get("id"));
        u.put("grantIds", List.of(g.get("id")));
        u.put("validUntil", KmApi.iso(now.plus(VALIDITY)));
        u.put("createdAt", KmApi.iso(now));
        u.put("credential", credential);
        c.t().useCases.put((String) u.get("useCaseId"), u);
        secrets.put(clientId(u), secret);
        api.tokens.addClient(clientId(u), secret, c.t().id);
        Map<String, Object> answer = new LinkedHashMap<>(u);
        Map<String, Object> withSecret = new LinkedHashMap<>(credential);
        withSecret.put("clientSecret", secret);
        answer.put("credential", withSecret);
        return KmApi.json(201, answer);
    }

    /** Turns the credential on (its secret) or off (a secret nobody knows). */
    private void credential(KmApi.Call c, Map<String, Object> u, boolean on) {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        api.tokens.addClient(clientId(u), on ? secrets.get(clientId(u)) : Base64.getEncoder().encodeToString(raw), c.t().id);
    }

    private Object state(KmApi.Call c, String from, String to) {
        Map<String, Object> u = useCase(c);
        KmApi.str(c.body(), "reason");
        if (!from.equals(u.get("status"))) {
            throw KmApi.conflict("internal crypto use case " + u.get("useCaseId") + " is " + u.get("status") + ", not " + from);
        }
        u.put("status", to);
        credential(c, u, "ACTIVE".equals(to));
        return u;
    }

    private Object revoke(KmApi.Call c) {
        Map<String, Object> u = useCase(c);
        KmApi.required(c.body(), "reason");
        if ("REVOKED".equals(u.get("status"))) throw KmApi.conflict("internal crypto use case " + u.get("useCaseId") + " is already REVOKED");
        u.put("status", "REVOKED");
        credential(c, u, false);
        secrets.remove(clientId(u));
        for (Object id : (List<?>) u.get("grantIds")) {
            Map<String, Object> g = c.t().grants.get(id.toString());
            if (g != null) KmGrants.retire(g);
        }
        Map<String, Object> actor = c.t().actors.get((String) u.get("actorId"));
        if (actor != null) actor.put("status", "REVOKED");
        return null;
    }

    private Object renew(KmApi.Call c) {
        Map<String, Object> u = useCase(c);
        if ("REVOKED".equals(u.get("status"))) throw KmApi.conflict("internal crypto use case " + u.get("useCaseId") + " is REVOKED");
        Instant end = Instant.parse((String) u.get("validUntil"));
        Instant from = end.isAfter(Instant.now()) ? end : Instant.now();
        u.put("validUntil", KmApi.iso(from.plus(VALIDITY)));
        return u;
    }
}
