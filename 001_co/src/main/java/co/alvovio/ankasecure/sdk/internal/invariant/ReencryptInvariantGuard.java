package co.alvovio.ankasecure.sdk.internal.invariant;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;

import java.util.Collections;
import java.util.Objects;

/**
 * The cross-kid rotation invariant for re-encryption / re-signing operations: the old and new key ids must differ.
 * An identical pair is rejected with {@link SdkErrorCode#REENCRYPT_DEGENERATE_SAME_KID}.
 */
public final class ReencryptInvariantGuard {

    /** The re-encryption operation name carried in the error message. */
    public static final String OPERATION_REENCRYPT = "REENCRYPT";

    /** The re-signing operation name carried in the error message. */
    public static final String OPERATION_RESIGN = "RESIGN";

    private ReencryptInvariantGuard() {
        // utility class
    }

    /**
     * Fail-fast cross-kid invariant check.
     *
     * @param oldKid the key id the input is currently encrypted/signed under
     * @param newKid the key id the output should be re-encrypted/re-signed to
     * @param operationName {@link #OPERATION_REENCRYPT} or {@link #OPERATION_RESIGN}
     * @throws AnkaSecureSdkException (code {@link SdkErrorCode#REENCRYPT_DEGENERATE_SAME_KID}) when the two kids are
     *     identical
     */
    public static void assertCrossKid(final String oldKid, final String newKid, final String operationName) {
        // Nulls are rejected with NullPointerException before any comparison.
        Objects.requireNonNull(oldKid, "oldKid");
        Objects.requireNonNull(newKid, "newKid");
        Objects.requireNonNull(operationName, "operationName");
        // The operation name is validated first, so a misspelled name throws
        // IllegalArgumentException even when the kids differ.
        if (!OPERATION_REENCRYPT.equals(operationName) && !OPERATION_RESIGN.equals(operationName)) {
            throw new IllegalArgumentException("operationName must be \"" + OPERATION_REENCRYPT + "\" or \""
                    + OPERATION_RESIGN + "\"");
        }
        // Exact, case-sensitive comparison: "k1" and "K1" count as distinct and pass.
        if (oldKid.equals(newKid)) {
            // Raised locally, so status is 0 with no body. Example message: "RESIGN requires
            // distinct kids (cross-kid rotation invariant); oldKid=k1, newKid=k1".
            throw new AnkaSecureSdkException(
                    operationName
                            + " requires distinct kids (cross-kid rotation invariant); oldKid=" + oldKid + ", newKid="
                            + newKid,
                    0,
                    null,
                    null,
                    Collections.emptyMap(),
                    SdkErrorCode.REENCRYPT_DEGENERATE_SAME_KID,
                    null);
        }
    }
}
