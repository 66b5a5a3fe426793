package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AuthenticatedSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The examples don't generate keys in code -- they resolve the pre-provisioned
 * playground key a scenario needs, by kid or by {@code alg}, from the
 * {@code ankasecure.demo.kids} list in {@code cli.properties}.
 *
 * <p>Key metadata is fetched lazily and cached per kid. Where an algorithm has no
 * pre-provisioned playground key the example fails fast.
 */
public final class ExamplePlaygroundKeys {

    static final String DEMO_KIDS_PROPERTY = "ankasecure.demo.kids";

    private final AuthenticatedSdk sdk;
    private final List<String> kids;
    /**
     * The cache is not synchronized, so one resolver should be used from a single thread.
     */
    private final Map<String, KeyMetadata> metadataByKid = new LinkedHashMap<>();

    private ExamplePlaygroundKeys(AuthenticatedSdk sdk, List<String> kids) {
        this.sdk = sdk;
        this.kids = kids;
    }

    /** Builds a key resolver over the playground keys listed in {@code props}. */
    public static ExamplePlaygroundKeys from(Properties props, AuthenticatedSdk sdk) {
        return new ExamplePlaygroundKeys(sdk, parseKids(props));
    }

    static List<String> parseKids(Properties props) {
        // A null Properties is treated like a missing property.
        String raw = props == null ? null : props.getProperty(DEMO_KIDS_PROPERTY);
        if (raw == null || raw.isBlank()) {
            throw new IllegalStateException(
                "cli.properties is missing '" + DEMO_KIDS_PROPERTY + "'. The data-plane SDK examples operate on "
                    + "pre-provisioned keys: provision the demo-cli playground (demo-provisioning tool) and use the "
                    + "cli.properties emitted for the cli-reference actor.");
        }
        List<String> parsed = new ArrayList<>();
        // Empty entries are dropped, so "a, ,b," gives [a, b]; duplicates are kept.
        for (String part : raw.split(",")) {
            String kid = part.trim();
            if (!kid.isBlank()) {
                parsed.add(kid);
            }
        }
        if (parsed.isEmpty()) {
            throw new IllegalStateException("'" + DEMO_KIDS_PROPERTY + "' is present but lists no key ids.");
        }
        return parsed;
    }

    /** All pre-provisioned playground kids. */
    public List<String> kids() {
        // Returns an unmodifiable copy, so callers cannot change the list that lookups scan.
        return List.copyOf(kids);
    }

    /**
     * A specific pre-provisioned playground kid required by the scenario. Unlike
     * {@link #kidForAlgorithm} this does NOT verify the key's reported algorithm.
     * The example fails fast only if the kid is not pre-provisioned at all.
     */
    public String requireKid(String kid) {
        // Exact, case-sensitive match against the listed ids; the key's server metadata is never
        // fetched here.
        if (!kids.contains(kid)) {
            throw new IllegalStateException(
                "Pre-provisioned key '" + kid + "' is not in '" + DEMO_KIDS_PROPERTY + "'. This example needs a "
                    + "specific demo-cli playground key (e.g. a cross-kid endpoint). Available: " + kids);
        }
        return kid;
    }

    /**
     * A pre-provisioned playground kid whose algorithm matches {@code alg}. Fails fast
     * when the playground has no key of that algorithm.
     */
    public String kidForAlgorithm(String alg) throws AnkaSecureSdkException {
        // The first listed kid that matches wins, and every uncached kid costs a metadata call
        // until a match is found.
        for (String kid : kids) {
            KeyMetadata meta = metadata(kid);
            if (meta != null && alg.equalsIgnoreCase(meta.getAlg())) {
                return kid;
            }
        }
        throw new IllegalStateException(
            "No pre-provisioned playground key for algorithm '" + alg + "'. Available kids: " + kids
                + ". Re-provision the demo-cli playground with this algorithm.");
    }

    /**
     * A pre-provisioned kid whose algorithm matches {@code alg} AND which advertises
     * the {@code keyOp} key-op.
     */
    public String kidForAlgorithmAndOp(String alg, String keyOp) throws AnkaSecureSdkException {
        for (String kid : kids) {
            KeyMetadata meta = metadata(kid);
            // The algorithm match ignores case, but keyOp must match an entry exactly.
            if (meta != null && alg.equalsIgnoreCase(meta.getAlg())
                && meta.getKeyOps() != null && meta.getKeyOps().contains(keyOp)) {
                return kid;
            }
        }
        throw new IllegalStateException(
            "No pre-provisioned playground key for algorithm '" + alg + "' with keyOp '" + keyOp
                + "'. Available kids: " + kids + ".");
    }

    private KeyMetadata metadata(String kid) throws AnkaSecureSdkException {
        KeyMetadata cached = metadataByKid.get(kid);
        if (cached != null) {
            return cached;
        }
        KeyMetadata fresh = sdk.getKeyMetadata(kid);
        // A null result is not cached, so that kid is fetched again on every later lookup.
        if (fresh != null) {
            metadataByKid.put(kid, fresh);
        }
        return fresh;
    }
}
