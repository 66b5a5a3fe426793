// Stand-in for the platform server: the key-management ("Admin") API, its routing, tenant-scoped state and helpers.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The key-management API the {@code ankasecure-km} CLI and its SDK call: {@code /api/v3/admin/tenants/{tenantId}/...}
 * and {@code /api/v3/admin/exchanges/...}, signed in with a workload's DPoP-bound token. Keys live in the
 * stand-in's {@link KeyVault}, so the crypto API uses them; everything else is held per tenant in {@link KmTenant}.
 */
final class KmApi {

    static final String T = "/api/v3/admin/tenants/{tenant}";
    static final String X = "/api/v3/admin/exchanges";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final KmAuth auth = new KmAuth();
    final KeyVault vault;
    final Tokens tokens;
    final StandInServer server;
    private final Map<String, KmTenant> tenants = new ConcurrentHashMap<>();

    /** One key-management operation; it answers a value (200 JSON), null (204) or a ready {@link Http.Reply}. */
    @FunctionalInterface
    interface Op {
        Object handle(Call c) throws Exception;
    }

    /** One authenticated call: the request, the caller's tenant state and workload, and the decoded path values. */
    record Call(Http.Req req, KmTenant t, String subject, List<String> path) {

        String p(int i) {
            return path.get(i);
        }

        UUID id(int i) {
            return uuid(path.get(i), "path");
        }

        JsonObject body() {
            if (req.body().length == 0) return new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(new String(req.body(), StandardCharsets.UTF_8));
                if (e.isJsonNull()) return new JsonObject();
                if (!e.isJsonObject()) throw Http.badRequest("the request body must be a JSON object");
                return e.getAsJsonObject();
            } catch (RuntimeException ex) {
                if (ex instanceof Http.ApiError a) throw a;
                throw Http.badRequest("the request body is not valid JSON");
            }
        }
    }

    KmApi(StandInServer server) {
        this.server = server;
        this.vault = server.vault;
        this.tokens = server.tokens;
        Algorithms.find(""); // loads the catalogue, which registers the BouncyCastle providers
        server.route("GET", "/\\.well-known/oauth-authorization-server", (r, p) -> auth.metadata(r), false);
        new KmKeys(this).routes();
        new KmRotation(this).routes();
        new KmExchanges(this).routes();
        new KmUseCases(this).routes();
    }

    /** The token endpoint: workload sign-ins here, every other grant at the crypto API's {@link Tokens}. */
    Http.Reply token(Http.Req req) {
        return KmAuth.isWorkloadSignIn(req) ? auth.token(req) : tokens.token(req);
    }

    /** Applies the key-management options ({@code --workload}, {@code --workloads}) and the default tenant. */
    void options(List<String[]> options, String defaultTenant) throws java.io.IOException {
        auth.defaultTenant(defaultTenant);
        for (String[] o : options) auth.register(o[0], o[1]);
    }

    KmTenant tenant(String id) {
        return tenants.computeIfAbsent(id, KmTenant::new);
    }

    /**
     * Registers {@code method path}; {@code {name}} marks one path segment. Under {@link #T} the first segment is
     * the tenant, which must be the token's; under {@link #X} the token's tenant is used.
     */
    void on(String method, String path, Op op) {
        String regex = path.replace(".", "\\.").replaceAll("\\{[a-zA-Z]+}", "([^/]+)");
        boolean tenantInPath = path.startsWith(T);
        server.route(method, regex, (req, params) -> {
            KmAuth.Caller caller = auth.authenticate(req);
            String tenant = caller.tenant();
            List<String> rest = params;
            if (tenantInPath) {
                if (!params.get(0).equalsIgnoreCase(tenant)) {
                    throw new Http.ApiError(403, "Forbidden", "the access token is bound to another tenant");
                }
                rest = params.subList(1, params.size());
            }
            if (tenant == null || KmAuth.ROOT_TENANT.equals(tenant)) {
                throw new Http.ApiError(403, "Forbidden", "the session is bound to no tenant");
            }
            KmTenant t = tenant(tenant.toLowerCase(Locale.ROOT));
            Object out;
            synchronized (t) {
                out = op.handle(new Call(req, t, caller.subject(), rest));
            }
            Http.Reply reply = out instanceof Http.Reply r ? r
                    : out == null ? new Http.Reply(204, null, new byte[0], new LinkedHashMap<>()) : json(200, out);
            String requestId = req.header("X-Request-ID");
            return requestId == null ? reply : reply.with("X-Request-ID", requestId);
        }, false);
    }

    // ---------------------------------------------------------------- replies and errors

    static Http.Reply json(int status, Object value) {
        return new Http.Reply(status, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8),
                new LinkedHashMap<>());
    }

    /** The quorum-pending answer: 202, {@code Location} of the quorum request, the request as body. */
    static Http.Reply pending(String tenant, Map<String, Object> quorumRequest) {
        return json(202, quorumRequest)
                .with("Location", "/api/v3/admin/tenants/" + tenant + "/quorum-requests/" + quorumRequest.get("id"));
    }

    /** A problem+json error with extension members. */
    static final class Problem extends Http.ApiError {
        Problem(int status, String title, String detail, Map<String, Object> extensions) {
            super(status, title, detail, "https://docs.alvovio.co/errors/" + title.toLowerCase(Locale.ROOT)
                    .replace(' ', '-'), extensions);
        }
    }

    static Http.ApiError notFound(String what) {
        return new Problem(404, "Not found", what + " not found", Map.of());
    }

    static Http.ApiError conflict(String detail) {
        return new Problem(409, "Conflict", detail, Map.of());
    }

    static Http.ApiError unprocessable(String detail) {
        return new Problem(422, "Unprocessable", detail, Map.of());
    }

    // ---------------------------------------------------------------- request members

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw typed(name, "a string");
        return e.getAsString();
    }

    static String required(JsonObject o, String name) {
        String v = str(o, name);
        if (v == null || v.isBlank()) throw Http.badRequest("`" + name + "` is required");
        return v;
    }

    static Boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw typed(name, "true or false");
        return e.getAsBoolean();
    }

    static Integer integer(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) return null;
        try {
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new NumberFormatException();
            return new java.math.BigDecimal(e.getAsString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException ex) {
            throw typed(name, "an integer");
        }
    }

    static List<String> strings(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonArray()) throw typed(name, "an array of strings");
        List<String> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isString()) throw typed(name, "an array of strings");
            out.add(x.getAsString());
        }
        return out;
    }

    static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonArray()) throw typed(name, "an array");
        return e.getAsJsonArray();
    }

    static UUID uuid(JsonObject o, String name) {
        String v = str(o, name);
        return v == null ? null : uuid(v, "`" + name + "`");
    }

    static UUID uuid(String v, String what) {
        try {
            return UUID.fromString(v);
        } catch (IllegalArgumentException e) {
            throw Http.badRequest(what + " '" + v + "' is not a UUID");
        }
    }

    /** An ISO-8601 instant with offset, or null. */
    static Instant instant(String v, String what) {
        if (v == null) return null;
        try {
            return OffsetDateTime.parse(v).toInstant();
        } catch (DateTimeParseException e) {
            throw Http.badRequest(what + " '" + v + "' is not an ISO-8601 instant with offset");
        }
    }

    private static Http.ApiError typed(String name, String what) {
        return Http.badRequest("`" + name + "` must be " + what);
    }

    static JsonPrimitive text(String s) {
        return new JsonPrimitive(s);
    }

    // ---------------------------------------------------------------- time, paging, sorting

    static String now() {
        return iso(Instant.now());
    }

    static String iso(Instant i) {
        return i == null ? null : i.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static int intParam(Http.Req req, String name, int dflt) {
        String v = req.param(name);
        if (v == null) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw Http.badRequest("query parameter '" + name + "' must be an integer");
        }
    }

    /** A page of {@code items} by the {@code page}, {@code size} and repeated {@code sort=property[,asc|desc]}. */
    static Map<String, Object> page(List<Map<String, Object>> items, Http.Req req) {
        List<String> sort = new ArrayList<>();
        List<String> raw = req.query().getOrDefault("sort", List.of());
        for (String s : raw) {
            String[] parts = s.split(",");
            for (int i = 0; i < parts.length; i++) {
                boolean dir = i + 1 < parts.length && parts[i + 1].trim().matches("(?i)asc|desc");
                sort.add(parts[i].trim() + (dir ? "," + parts[++i].trim() : ""));
            }
        }
        return page(items, intParam(req, "page", 0), intParam(req, "size", 20), sort);
    }

    static Map<String, Object> page(List<Map<String, Object>> items, int page, int size, List<String> sort) {
        if (page < 0 || size < 1 || size > 1000) throw Http.badRequest("page must be >= 0 and size 1..1000");
        List<Map<String, Object>> sorted = new ArrayList<>(items);
        Comparator<Map<String, Object>> order = null;
        for (String s : sort) {
            String[] pd = s.split(",");
            String property = pd[0];
            if (property.isBlank()) continue;
            Comparator<Map<String, Object>> c = Comparator.comparing(m -> comparable(m.get(property)),
                    Comparator.nullsLast(Comparator.naturalOrder()));
            if (pd.length > 1 && pd[1].equalsIgnoreCase("desc")) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) sorted.sort(order);
        int from = (int) Math.min((long) page * size, sorted.size());
        int to = Math.min(from + size, sorted.size());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("content", new ArrayList<>(sorted.subList(from, to)));
        body.put("totalElements", sorted.size());
        body.put("totalPages", (sorted.size() + size - 1) / size);
        body.put("number", page);
        body.put("size", size);
        return body;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable comparable(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return new java.math.BigDecimal(n.toString());
        if (v instanceof Comparable c && !(v instanceof String)) return c;
        return v.toString().toLowerCase(Locale.ROOT);
    }
}
