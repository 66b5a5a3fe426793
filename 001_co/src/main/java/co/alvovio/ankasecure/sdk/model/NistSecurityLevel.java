package co.alvovio.ankasecure.sdk.model;

/**
 * NIST Post-Quantum Cryptography security levels.
 */
public enum NistSecurityLevel {

    /**
     * Levels are 1, 3 and 5, with no 2 or 4. Lookups and comparisons use the level field, not the
     * ordinal or declaration order.
     */
    LEVEL_1(1, 128, "AES-128 equivalent (NOT recommended for production)"),
    LEVEL_3(3, 192, "AES-192 equivalent (RECOMMENDED for production)"),
    LEVEL_5(5, 256, "AES-256 equivalent (High security, government/defense)");

    private final int level;
    private final int bitSecurity;
    private final String description;

    NistSecurityLevel(int level, int bitSecurity, String description) {
        this.level = level;
        this.bitSecurity = bitSecurity;
        this.description = description;
    }

    public int getLevel() { return level; }
    public int getBitSecurity() { return bitSecurity; }
    public String getDescription() { return description; }

    /**
     * Creates a NistSecurityLevel from an integer value.
     *
     * @param levelValue NIST level (1, 3, or 5)
     * @return Corresponding NIST security level
     * @throws IllegalArgumentException if level value is not 1, 3, or 5
     */
    public static NistSecurityLevel fromLevel(int levelValue) {
        // Linear scan over three constants. Any value outside 1, 3 and 5 (for example 2) throws.
        for (NistSecurityLevel nl : values()) {
            if (nl.level == levelValue) {
                return nl;
            }
        }
        throw new IllegalArgumentException(
            "Unknown NIST security level: " + levelValue + " (valid values: 1, 3, 5)"
        );
    }

    /**
     * Returns true if this level meets or exceeds the minimum required level.
     *
     * @param minimumLevel Required minimum security level
     * @return true if this level meets the minimum
     * @throws IllegalArgumentException if minimumLevel is null
     */
    public boolean meetsMinimum(NistSecurityLevel minimumLevel) {
        if (minimumLevel == null) {
            throw new IllegalArgumentException("minimumLevel cannot be null");
        }
        // For example, LEVEL_5.meetsMinimum(LEVEL_3) is true (5 >= 3), and
        // LEVEL_1.meetsMinimum(LEVEL_3) is false.
        return this.level >= minimumLevel.level;
    }

    @Override
    public String toString() {
        // Produces text like "Level 3 (192-bit)", so valueOf cannot parse it back. Use name() for
        // round trips.
        return "Level " + level + " (" + bitSecurity + "-bit)";
    }
}
