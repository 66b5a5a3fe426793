package co.alvovio.ankasecure.sdk.internal.util;

/**
 * Isolates the generated client's literal for an enum constant the deployed
 * spec does not declare, so the phantom string does not spread beyond this
 * seam.
 *
 * <p>The generated client uses {@code UNKNOWN_DEFAULT_OPEN_API} as the
 * forward-compatibility catch-all for enum values outside the declared set.</p>
 */
public final class ServerVocabulary {

    private static final String GENERATED_UNKNOWN = "UNKNOWN_DEFAULT_OPEN_API";

    private ServerVocabulary() {}

    /** Whether {@code generated} is the generator's unknown-value catch-all. */
    public static boolean isUndeclared(Enum<?> generated) {
        // Matched on name(), so a toString override on the generated enum does not affect the
        // check.
        return generated != null && GENERATED_UNKNOWN.equals(generated.name());
    }

    /**
     * Maps a generated constant onto the SDK enum of the same name, translating
     * the generator's unknown-value constant to {@code unknown}.
     */
    public static <S extends Enum<S>> S toSdkEnum(Enum<?> generated, Class<S> sdkType, S unknown) {
        if (generated == null) {
            return null;
        }
        // Null maps to null. Enum.valueOf throws IllegalArgumentException when sdkType has no
        // constant named generated.name().
        return isUndeclared(generated) ? unknown : Enum.valueOf(sdkType, generated.name());
    }

    /** Maps a generated constant to its wire token, translating unknown. */
    public static String toToken(Enum<?> generated, String unknownToken) {
        if (generated == null) {
            return null;
        }
        // Null maps to null; the catch-all becomes unknownToken, and every other constant becomes
        // its toString().
        return isUndeclared(generated) ? unknownToken : generated.toString();
    }
}
