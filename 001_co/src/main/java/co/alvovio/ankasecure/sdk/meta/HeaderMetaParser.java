package co.alvovio.ankasecure.sdk.meta;

import co.alvovio.ankasecure.sdk.internal.util.WarningParser;
import co.alvovio.ankasecure.sdk.model.CryptoPolicyInfo;
import co.alvovio.ankasecure.sdk.model.warning.KeyExpirationWarning;
import co.alvovio.ankasecure.sdk.model.warning.UsageLimitWarning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Headers;

import unnamed.AnalysisDiff;
import unnamed.CryptoFinding;

/**
 * Parser that converts HTTP headers into metadata structures for SDK consumers.
 *
 * <p>This utility class is responsible for bridging the <b>low-level HTTP metadata</b> transmitted
 * as custom headers (particularly {@code Crypto-Policy-Info}) with <b>developer-facing models</b> such as:</p>
 * <ul>
 *   <li>{@link CryptoFinding} — for single-key cryptographic metadata</li>
 *   <li>{@link AnalysisDiff} — for migration/rotation insights across two keys</li>
 * </ul>
 *
 * <h2>Design Characteristics</h2>
 * <ul>
 *   <li><b>Stateless, static-only:</b> This is a final utility class with no mutable state or instance creation.</li>
 *   <li><b>Safe defaults:</b> If headers are missing or malformed, the parser returns conservative defaults.</li>
 * </ul>
 *
 * <h2>Thread-Safety</h2>
 * <p>This class is <b>thread-safe</b> and stateless.</p>
 *
 * @see CryptoFinding
 * @see AnalysisDiff
 * @see CryptoPolicyInfo
 */
public final class HeaderMetaParser {

    /** The default {@link CryptoPolicyInfo} used when headers are missing or malformed. */
    private static final CryptoPolicyInfo defaultInfo = new CryptoPolicyInfo.Builder().build();

    /**
     * Private constructor to prevent instantiation.
     */
    private HeaderMetaParser() {
    }

    /**
     * Parses response headers into a {@link CryptoFinding} object for a single algorithm context.
     *
     * <p>This method extracts the {@code Crypto-Policy-Info} header, parses its contents,
     * and converts warning fields into structured {@link KeyExpirationWarning} and {@link UsageLimitWarning} objects.</p>
     *
     * <p>If the header is missing or malformed, this method returns a default {@link CryptoFinding} based on {@link CryptoPolicyInfo}.</p>
     *
     * @param headers The headers received from an HTTP response.
     * @return A {@link CryptoFinding} object representing single-algorithm metadata.
     * @see CryptoFinding
     */
    public static CryptoFinding toSingleMeta(Headers headers) {
        // Never throws for a missing or bad header; readPolicyInfo falls back to defaultInfo.
        CryptoPolicyInfo info = readPolicyInfo(headers);
        // Capacity 2, because at most one expiration and one usage warning are added.
        List warnings = new ArrayList<>(2);

        // WarningParser returns null when there is nothing to warn about, so only real warnings
        // are collected.
        KeyExpirationWarning expWarn = WarningParser.fromDays(info.currentKeyExpWarnDays());
        if (expWarn != null) warnings.add(expWarn);

        UsageLimitWarning usageWarn = WarningParser.fromUsage(info.currentKeyUsageWarn());
        if (usageWarn != null) warnings.add(usageWarn);

        // An empty warning list is passed as null, not as an empty list, so consumers must
        // null-check. A non-empty list is wrapped read-only.
        return new CryptoFinding(
                info.currentKeyRequested(),
                info.currentKeyAlgorithm(),
                warnings.isEmpty() ? null : Collections.unmodifiableList(warnings)
        );
    }

    /**
     * Parses response headers into an {@link AnalysisDiff} object for dual algorithm contexts
     * such as migration or key rotation.
     *
     * <p>This method builds both the current and newly requested algorithm findings,
     * including any embedded warnings, and encapsulates them into an {@link AnalysisDiff}.</p>
     *
     * <p>If parsing fails, both {@code currentFinding} and {@code newFinding} will reflect
     * fallback defaults from {@link #defaultInfo}.</p>
     *
     * @param headers The headers received from an HTTP response.
     * @return An {@link AnalysisDiff} containing both current and new algorithm findings.
     * @see AnalysisDiff
     */
    public static AnalysisDiff toDualMeta(Headers headers) {
        CryptoPolicyInfo info = readPolicyInfo(headers);

        // --- Current algorithm ---
        List currWarnings = new ArrayList<>(2);
        KeyExpirationWarning currExp = WarningParser.fromDays(info.currentKeyExpWarnDays());
        if (currExp != null) currWarnings.add(currExp);

        UsageLimitWarning currUsage = WarningParser.fromUsage(info.currentKeyUsageWarn());
        if (currUsage != null) currWarnings.add(currUsage);

        CryptoFinding currentFinding = new CryptoFinding(
                info.currentKeyRequested(),
                info.currentKeyAlgorithm(),
                currWarnings.isEmpty() ? null : Collections.unmodifiableList(currWarnings)
        );

        // --- New algorithm ---
        List newWarnings = new ArrayList<>(2);
        // The new key's warnings come only from the newKey* fields and are independent of the
        // current key's.
        KeyExpirationWarning newExp = WarningParser.fromDays(info.newKeyExpWarnDays());
        if (newExp != null) newWarnings.add(newExp);

        UsageLimitWarning newUsage = WarningParser.fromUsage(info.newKeyUsageWarn());
        if (newUsage != null) newWarnings.add(newUsage);

        CryptoFinding newFinding = new CryptoFinding(
                info.newKeyRequested(),
                info.newKeyAlgorithm(),
                newWarnings.isEmpty() ? null : Collections.unmodifiableList(newWarnings)
        );

        // Migration mode is passed through from the header as is. With the default info it is
        // whatever the empty builder sets.
        return new AnalysisDiff(currentFinding, newFinding, info.migrationMode());
    }

    /**
     * Extracts and decodes the {@code Crypto-Policy-Info} header,
     * or returns a safe default if the header is missing or malformed.
     *
     * @param headers The headers received from the HTTP response.
     * @return A {@link CryptoPolicyInfo} instance representing the decoded policy info.
     */
    private static CryptoPolicyInfo readPolicyInfo(Headers headers) {
        // OkHttp matches header names case-insensitively and returns the last value when the
        // header repeats.
        String encodedInfo = headers.get("Crypto-Policy-Info");
        if (encodedInfo == null || encodedInfo.isBlank()) {
            // Missing and blank values share the single defaultInfo instance.
            return defaultInfo;
        }

        try {
            // Base64 errors surface as IllegalArgumentException and JSON errors as IOException;
            // both fall back to defaultInfo.
            return CryptoPolicyInfoDecoder.decode(encodedInfo);
        } catch (IOException | IllegalArgumentException ex) {
            // Header is malformed — return default value
            return defaultInfo;
        }
    }
}
