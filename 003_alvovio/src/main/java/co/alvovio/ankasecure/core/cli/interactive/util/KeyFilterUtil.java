package co.alvovio.ankasecure.core.cli.interactive.util;

import co.alvovio.ankasecure.core.cli.interactive.KeyCapabilityFilter;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;

import java.util.List;
import java.util.Set;

/** Narrows a key listing to the keys usable for one operation. */
public final class KeyFilterUtil {

    /** Operations a restricted key (decrypt/verify only) may not perform. */
    private static final Set<String> PRODUCING_OPERATIONS = Set.of("encrypt", "sign");

    private KeyFilterUtil() {
    }

    /**
     * The keys whose key operations include the filter's operation; restricted keys are left out
     * for the operations they may not perform. {@link KeyCapabilityFilter#ANY} keeps every key.
     */
    public static List<KeyMetadata> filterByCapability(List<KeyMetadata> keys, KeyCapabilityFilter filter) {
        String operation = filter == null ? null : filter.getRequiredOperation();
        if (keys == null || filter == KeyCapabilityFilter.ANY || operation == null) {
            return keys == null ? List.of() : keys;
        }
        return keys.stream()
                .filter(k -> k.getKeyOps() != null && k.getKeyOps().stream().anyMatch(operation::equalsIgnoreCase))
                .filter(k -> !(Boolean.TRUE.equals(k.getRestricted())
                        && PRODUCING_OPERATIONS.contains(operation.toLowerCase(java.util.Locale.ROOT))))
                .toList();
    }
}
