// Stand-in for the platform server: the in-memory, tenant-scoped key store shared by the crypto and key-management APIs.
package standin;

import standin.Algorithms.KeyParts;
import standin.Algorithms.Spec;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keys per tenant, each with its numbered material versions. */
final class KeyVault {

    /** One version of a key's material. */
    record Material(int version, KeyParts parts, Instant createdAt) {
    }

    /** A key and its lifecycle state; mutable fields are changed only through the vault's callers. */
    static final class StoredKey {
        final String tenant;
        final String kid;
        final String uuid = UUID.randomUUID().toString();
        final Spec spec;
        final List<Material> materials = new CopyOnWriteArrayList<>();
        volatile List<String> keyOps;
        volatile boolean exportable;
        volatile String origin = "GENERATED";
        volatile boolean restricted;
        volatile String status = "ACTIVE";
        final Instant createdAt = Instant.now();
        volatile Instant expiresAt;
        volatile Instant softLimitExpiration;
        volatile Instant deletedAt;
        volatile long usageCount;
        volatile Long softUsageLimit;
        volatile Long maxUsageLimit;

        StoredKey(String tenant, String kid, Spec spec, KeyParts parts) {
            this.tenant = tenant;
            this.kid = kid;
            this.spec = spec;
            this.keyOps = spec.keyOps();
            this.materials.add(new Material(1, parts, createdAt));
        }

        Material current() {
            return materials.get(materials.size() - 1);
        }

        /** The material of {@code version}, or the current one when version is null. */
        Material material(Integer version) {
            if (version == null) return current();
            for (Material m : materials) {
                if (m.version() == version) return m;
            }
            throw Http.badRequest("key '" + kid + "' has no material version " + version);
        }

        PrivateKey privateKey(Material m) {
            return m.parts().pair().getPrivate();
        }

        PublicKey publicKey(Material m) {
            return m.parts().pair().getPublic();
        }

        /** Warning texts in the wording the SDK's WarningParser reads ("N day…", "N invocation…"). */
        List<String> warnings() {
            List<String> w = new ArrayList<>();
            int days = expiryWarnDays();
            if (days > 0) w.add("Key expires in " + days + " days");
            long left = usageWarn();
            if (left > 0) w.add(left + " invocations left before the usage limit");
            return w;
        }

        int expiryWarnDays() {
            Instant exp = expiresAt;
            if (exp == null) return 0;
            long d = Duration.between(Instant.now(), exp).toDays();
            return d >= 0 && d <= 30 ? (int) Math.max(1, d) : 0;
        }

        long usageWarn() {
            Long soft = softUsageLimit;
            Long max = maxUsageLimit;
            if (soft == null || usageCount < soft) return 0;
            return max != null && max > 0 ? Math.max(1, max - usageCount) : 1;
        }

        Map<String, Object> summary() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kid", kid);
            m.put("uuid", uuid);
            m.put("kty", spec.kty());
            m.put("compositeMode", spec.compositeMode());
            m.put("alg", spec.name());
            m.put("kdf", spec.kdf());
            m.put("keyOps", keyOps);
            m.put("exportable", exportable);
            m.put("origin", origin);
            m.put("restricted", restricted);
            m.put("status", status);
            m.put("createdAt", createdAt.toString());
            m.put("expiresAt", expiresAt == null ? null : expiresAt.toString());
            m.put("softLimitExpiration", softLimitExpiration == null ? null : softLimitExpiration.toString());
            m.put("deletedAt", deletedAt == null ? null : deletedAt.toString());
            m.put("usageCount", usageCount);
            m.put("softUsageLimit", softUsageLimit);
            m.put("maxUsageLimit", maxUsageLimit);
            return m;
        }
    }

    private static final Set<String> NO_UNPROTECT = Set.of("SUSPENDED", "PENDING_DESTRUCTION", "DELETED_LOGICAL");

    private final Map<String, Map<String, StoredKey>> byTenant = new ConcurrentHashMap<>();

    /** Generates and stores a key; an existing kid in the tenant is refused with 409. */
    StoredKey create(String tenant, String kid, Spec spec) {
        StoredKey k = new StoredKey(tenant, kid, spec, Algorithms.generate(spec));
        if (keys(tenant).putIfAbsent(kid, k) != null) {
            throw new Http.ApiError(409, "Conflict", "a key with kid '" + kid + "' already exists");
        }
        return k;
    }

    Map<String, StoredKey> keys(String tenant) {
        return byTenant.computeIfAbsent(tenant, t -> new ConcurrentHashMap<>());
    }

    Collection<StoredKey> all(String tenant) {
        List<StoredKey> list = new ArrayList<>(keys(tenant).values());
        list.sort((a, b) -> a.createdAt.compareTo(b.createdAt) != 0 ? a.createdAt.compareTo(b.createdAt)
                : a.kid.compareTo(b.kid));
        return list;
    }

    StoredKey get(String tenant, String kid) {
        StoredKey k = kid == null ? null : keys(tenant).get(kid);
        if (k == null) throw Http.notFound("key '" + kid + "' not found");
        return k;
    }

    /** A key about to encrypt or sign: it must be ACTIVE, unexpired, allow the operation and be under its limit. */
    StoredKey forProtect(String tenant, String kid, String op) {
        StoredKey k = get(tenant, kid);
        if (!"ACTIVE".equals(k.status)) {
            throw new Http.ApiError(409, "Key not usable", "key '" + kid + "' is " + k.status + " and cannot " + op);
        }
        if (k.expiresAt != null && k.expiresAt.isBefore(Instant.now())) {
            throw new Http.ApiError(409, "Key not usable", "key '" + kid + "' expired at " + k.expiresAt);
        }
        checkOp(k, op);
        count(k);
        return k;
    }

    /** A key about to decrypt or verify: refused only while suspended or on the way to destruction. */
    StoredKey forUnprotect(String tenant, String kid, String op) {
        StoredKey k = get(tenant, kid);
        if (NO_UNPROTECT.contains(k.status)) {
            throw new Http.ApiError(409, "Key not usable", "key '" + kid + "' is " + k.status + " and cannot " + op);
        }
        checkOp(k, op);
        count(k);
        return k;
    }

    private static void checkOp(StoredKey k, String op) {
        if (!k.keyOps.contains(op)) {
            throw Http.badRequest("key '" + k.kid + "' (" + k.spec.name() + ") does not allow '" + op + "'");
        }
    }

    private static synchronized void count(StoredKey k) {
        Long max = k.maxUsageLimit;
        if (max != null && max > 0 && k.usageCount >= max) {
            throw new Http.ApiError(409, "Usage limit reached", "key '" + k.kid + "' reached its usage limit of " + max);
        }
        k.usageCount++;
    }
}
