// Stand-in for the platform server: crypto limits, key listing / metadata and the supported-algorithm catalogue.
package standin;

import standin.Algorithms.Spec;
import standin.KeyVault.StoredKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The read-only endpoints the crypto CLI and SDK use to discover keys and algorithms. */
final class CatalogApi {

    private final KeyVault vault;
    private final long advertisedMaxPlaintext;

    CatalogApi(KeyVault vault, long advertisedMaxPlaintext) {
        this.vault = vault;
        this.advertisedMaxPlaintext = advertisedMaxPlaintext;
    }

    /** {@code GET /api/v3/crypto/limits}. */
    Http.Reply limits(Http.Req req) {
        return Http.Reply.json(200, Map.of("maxPlaintextBytes", advertisedMaxPlaintext));
    }

    /** {@code GET /api/v3/key-management/keys?origin&restricted&kty&status&page&size}. */
    Http.Reply listKeys(Http.Req req) {
        String origin = req.param("origin");
        String restricted = req.param("restricted");
        String kty = req.param("kty");
        String status = req.param("status");
        int page = intParam(req, "page", 0);
        int size = intParam(req, "size", 20);
        if (page < 0 || size < 1 || size > 1000) throw Http.badRequest("page must be >= 0 and size 1..1000");
        List<Map<String, Object>> matching = new ArrayList<>();
        for (StoredKey k : vault.all(req.tenant())) {
            if (origin != null && !origin.equalsIgnoreCase(k.origin)) continue;
            if (restricted != null && Boolean.parseBoolean(restricted) != k.restricted) continue;
            if (kty != null && !ktyMatches(kty, k.spec.kty())) continue;
            if (status != null && !status.equalsIgnoreCase(k.status)) continue;
            matching.add(k.summary());
        }
        int from = (int) Math.min((long) page * size, matching.size());
        int to = Math.min(from + size, matching.size());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("content", matching.subList(from, to));
        body.put("totalElements", (long) matching.size());
        body.put("totalPages", (matching.size() + size - 1) / size);
        body.put("number", page);
        body.put("size", size);
        return Http.Reply.json(200, body);
    }

    /** {@code GET /api/v3/key-management/keys/{kid}/metadata}. */
    Http.Reply keyMetadata(Http.Req req, String kid) {
        return Http.Reply.json(200, vault.get(req.tenant(), kid).summary());
    }

    /** {@code GET /api/v3/key-management/supported-algorithms} with the nine filters. */
    Http.Reply supportedAlgorithms(Http.Req req) {
        String category = req.param("category");
        String status = req.param("status");
        Integer min = req.param("minSecurityLevel") == null ? null : intParam(req, "minSecurityLevel", 0);
        Integer max = req.param("maxSecurityLevel") == null ? null : intParam(req, "maxSecurityLevel", 0);
        List<String> keyOps = lower(req.params("keyOps"));
        List<String> standards = upper(req.params("standards"));
        List<String> kty = upper(req.params("kty"));
        List<String> alg = upper(req.params("alg"));
        List<String> mode = upper(req.params("compositeMode"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Spec s : Algorithms.CATALOGUE) {
            if (category != null && !category.equalsIgnoreCase(s.category())) continue;
            if (status != null && !status.equalsIgnoreCase(s.status())) continue;
            if (min != null && s.securityLevel() < min) continue;
            if (max != null && s.securityLevel() > max) continue;
            if (!s.keyOps().containsAll(keyOps)) continue;
            if (!upper(s.standards()).containsAll(standards)) continue;
            if (!kty.isEmpty() && kty.stream().noneMatch(f -> ktyMatches(f, s.kty()))) continue;
            if (!alg.isEmpty() && !alg.contains(s.name().toUpperCase(Locale.ROOT))) continue;
            if (!mode.isEmpty() && (s.compositeMode() == null || !mode.contains(s.compositeMode()))) continue;
            out.add(describe(s));
        }
        return Http.Reply.json(200, out);
    }

    static Map<String, Object> describe(Spec s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kty", s.kty());
        m.put("compositeMode", s.compositeMode());
        m.put("alg", s.name());
        m.put("keyOps", s.keyOps());
        m.put("status", s.status());
        m.put("sunsetDate", s.sunsetDate());
        m.put("advisory", s.advisory());
        m.put("securityLevel", s.securityLevel());
        m.put("standards", s.standards());
        m.put("category", s.category());
        return m;
    }

    /** A key-type filter: the type itself, or {@code COMPOSITE} for every hybrid pairing. */
    private static boolean ktyMatches(String filter, String kty) {
        return filter.equalsIgnoreCase(kty)
                || ("COMPOSITE".equalsIgnoreCase(filter) && kty.toUpperCase(Locale.ROOT).startsWith("COMPOSITE_"));
    }

    private static int intParam(Http.Req req, String name, int dflt) {
        String v = req.param(name);
        if (v == null) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw Http.badRequest("'" + name + "' must be an integer");
        }
    }

    private static List<String> upper(List<String> in) {
        return in.stream().map(s -> s.toUpperCase(Locale.ROOT)).toList();
    }

    private static List<String> lower(List<String> in) {
        return in.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();
    }
}
