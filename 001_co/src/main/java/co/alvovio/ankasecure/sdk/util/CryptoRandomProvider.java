/*
 * Builds one SecureRandom when the class loads, trying a 256-bit DRBG, then the platform's strong
 * instance, then the default, and gives that same instance to every caller of get(). The chosen
 * algorithm and provider are logged once and kept as a string.
 */
package co.alvovio.ankasecure.sdk.util;

import java.security.DrbgParameters;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralizes SecureRandom instantiation.
 */
public final class CryptoRandomProvider {

    private static final Logger logger = LoggerFactory.getLogger(CryptoRandomProvider.class);

    /**
     * The logger field must stay above this line: createSecureRandom logs, and static fields
     * initialise in textual order, so a logger declared later would still be null here.
     */
    private static final SecureRandom SECURE_RANDOM = createSecureRandom();
    private static final String providerInfo =
        SECURE_RANDOM.getAlgorithm() + " (" + SECURE_RANDOM.getProvider().getName() + ")";

    static {
        logger.info("CryptoRandomProvider initialized: {}", providerInfo);
    }

    private CryptoRandomProvider() {
    }

    public static SecureRandom get() {
        return SECURE_RANDOM;
    }

    /**
     * @return PRNG algorithm and provider description suitable for logging
     */
    public static String getProviderInfo() {
        return providerInfo;
    }

    private static SecureRandom createSecureRandom() {
        // NIST DRBG (SP 800-90A) with 256-bit security strength.
        // Falls back to getInstanceStrong() when the DRBG provider is unavailable,
        // and to the default SecureRandom when neither is available.
        try {
            // Asks for prediction resistance and reseeding with no personalization string. A
            // provider without this DRBG throws NoSuchAlgorithmException, which is caught below.
            SecureRandom random = SecureRandom.getInstance("DRBG",
                    DrbgParameters.instantiation(256, DrbgParameters.Capability.PR_AND_RESEED, null));
            logger.debug("Initialized NIST SP 800-90A DRBG with 256-bit security strength");
            return random;
        } catch (NoSuchAlgorithmException ignored) {
            logger.debug("DRBG not available, trying getInstanceStrong(): {}", ignored.getMessage());
        }
        try {
            // Throws NoSuchAlgorithmException when none of the algorithms named in the
            // securerandom.strongAlgorithms security property is available.
            SecureRandom strong = SecureRandom.getInstanceStrong();
            logger.debug("Initialized SecureRandom via getInstanceStrong()");
            return strong;
        } catch (NoSuchAlgorithmException ignored) {
            logger.debug("getInstanceStrong() not available, using default: {}", ignored.getMessage());
        }
        logger.warn("Using default SecureRandom - DRBG and getInstanceStrong() not available");
        return new SecureRandom();
    }
}
