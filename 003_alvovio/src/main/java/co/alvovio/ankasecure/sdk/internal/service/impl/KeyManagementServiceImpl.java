package co.alvovio.ankasecure.sdk.internal.service.impl;

import unnamed.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.PaginationCeilingExceededException;
import co.alvovio.ankasecure.sdk.internal.service.KeyManagementService;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;
import co.alvovio.ankasecure.sdk.internal.util.ServerVocabulary;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.CompositeMode;
import co.alvovio.ankasecure.sdk.model.KeyFilters;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.KeyOrigin;
import co.alvovio.ankasecure.sdk.model.KeyPage;
import unnamed.ApiException;
import co.alvovio.secure.client.model.KeySummaryResponse;
import co.alvovio.secure.client.model.SupportedAlgorithm;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin client for key enumeration, status, and metadata lookups.
 *
 * <p>This service exposes read-only operations for discovering keys, querying their metadata,
 * and introspecting server-side capabilities. It handles pagination and provides
 * type-safe access to key attributes and supported cryptographic algorithms.</p>
 *
 * <h2>Key Discovery Operations</h2>
 * <ul>
 *   <li>Paginated key listing with flexible filtering</li>
 *   <li>Automatic pagination traversal for bulk retrieval</li>
 *   <li>Centralized filter handling</li>
 * </ul>
 *
 * <h2>Metadata Operations</h2>
 * <ul>
 *   <li>Detailed key metadata retrieval</li>
 *   <li>Algorithm capability discovery</li>
 * </ul>
 *
 * @see KeyManagementService
 * @see KeyFilters
 * @see KeyMetadata
 * @see AlgorithmInfo
 * @see KeyPage
 */
public final class KeyManagementServiceImpl implements KeyManagementService {
    private static final Logger log = LoggerFactory.getLogger(KeyManagementServiceImpl.class);

    private final ResourceBundle msg = ResourceBundle.getBundle("messages-sdk");

    private final AnkaSecureOpenApiClient api;

    private static final int AUTO_PAGINATION_PAGE_SIZE = 200;

    /**
     * Creates a new key management service instance.
     *
     * @param api the OpenAPI client for backend communication (must not be null)
     * @throws NullPointerException if {@code api} is null
     */
    public KeyManagementServiceImpl(AnkaSecureOpenApiClient api) {
        // A null client fails here at construction rather than on the first call.
        this.api             = Objects.requireNonNull(api, "api");
    }

    /**
     * Lists keys matching specified filters with pagination support.
     *
     * <p>Retrieves a single page of keys. For automatic pagination traversal,
     * use {@link #listAllKeys(KeyFilters)} instead.</p>
     *
     * @param filters filter criteria, or {@code null} for no filtering
     * @param page zero-based page number
     * @param size number of keys per page
     * @return keys and pagination metadata for the requested page
     * @throws AnkaSecureSdkException if the operation fails or permissions are insufficient
     */
    @Override
    public KeyPage listKeys(KeyFilters filters, int page, int size)
            throws AnkaSecureSdkException {

        KeyFilters f = (filters != null ? filters : KeyFilters.none());
        try {
            var rsp = api.listKeys(
                    f.origin(), f.restricted(), f.kty(), f.status(),
                    page, size);

            // A null content array becomes an empty list. Null elements inside the array stay
            // null, because mapToKeyMetadata maps a null entry to null.
            var content = rsp.getContent() == null ? Collections.<KeyMetadata>emptyList()
                    : rsp.getContent().stream()
                    .map(this::mapToKeyMetadata)
                    .collect(Collectors.toList());

            // These fallbacks apply when the server omits the totals. For example, a response with
            // 37 keys and no totals yields totalElements 37, totalPages 1 and number equal to the
            // requested page. An empty response with no totals yields totalPages 0.
            return new KeyPage(
                    content,
                    rsp.getTotalElements() != null ? rsp.getTotalElements().longValue() : content.size(),
                    rsp.getTotalPages()   != null ? rsp.getTotalPages().intValue()   : (content.isEmpty() ? 0 : 1),
                    rsp.getNumber()       != null ? rsp.getNumber().intValue()       : page
            );
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(
                    "listKeysError", ex, Collections.emptyMap(), ex.getMessage());
        }
    }

    // Upper bound on the number of pages listAllKeys will traverse
    private static final int MAX_PAGES_TO_TRAVERSE = 10_000;

    /**
     * Convenience: traverse pages using listKeys(...) and return everything as a List.
     */
    @Override
    public List<KeyMetadata> listAllKeys(KeyFilters filters) throws AnkaSecureSdkException {
        // First page to discover totals
        KeyPage first = listKeys(filters, 0, AUTO_PAGINATION_PAGE_SIZE);
        // A single page is returned as the page's own list, which may be the immutable empty list.
        // Multi-page results are a fresh ArrayList, so callers must not rely on being able to
        // modify the returned list.
        if (first.totalPages() <= 1) {
            return first.content(); // may be empty
        }

        // This check runs before any further page is fetched, so an oversized result set fails
        // after a single request. At 200 keys per page, 10,000 pages caps the traversal at
        // 2,000,000 keys.
        if (first.totalPages() > MAX_PAGES_TO_TRAVERSE) {
            throw new PaginationCeilingExceededException(first.totalElements(), first.totalPages());
        }

// Copy the first page content to a fresh, mutable list
        ArrayList<KeyMetadata> all = new ArrayList<>(first.content());

// Traverse remaining pages
        for (int p = 1; p < first.totalPages(); p++) {
            // Each page goes through listKeys, so it gets the same null-filter default and error
            // translation. A failure on any later page throws, and the keys already collected are
            // discarded. The page count is taken only from the first response.
            KeyPage kp = listKeys(filters, p, AUTO_PAGINATION_PAGE_SIZE);
            all.addAll(kp.content());
        }
        return all;
    }

    /**
     * Retrieves metadata for a specific key.
     *
     * @param kid the unique key identifier
     * @return the key's metadata
     * @throws AnkaSecureSdkException if the key is not found or access is denied
     */
    @Override
    public KeyMetadata getKeyMetadata(String kid) throws AnkaSecureSdkException {
        try {
            KeySummaryResponse response = api.getKeyMetadata(kid);
            // A null response maps to a null result instead of throwing.
            return mapToKeyMetadata(response);
        } catch (ApiException ex) {
            // Map.of rejects null values, so building this error context needs a non-null kid.
            throw ExceptionTranslator.translateI18n(
                    "getKeyMetadataError",
                    ex,
                    Map.of("kid", kid),
                    kid, ex.getMessage());
        }
    }

    /**
     * Small helper for timestamp handling.
     *
     * <p>Converts an OffsetDateTime to a ZonedDateTime in the UTC timezone.</p>
     *
     * <h2>Timestamp Handling</h2>
     * <ul>
     *   <li>Consistent UTC timezone representation</li>
     *   <li>Null input yields null</li>
     * </ul>
     */
    private static final class Time {

        /**
         * Safely converts an OffsetDateTime to a ZonedDateTime in UTC timezone.
         *
         * @param odt the OffsetDateTime to convert (can be null)
         * @return ZonedDateTime in UTC timezone, or null if input is null
         */
        private static ZonedDateTime safe(OffsetDateTime odt) {
            // The instant is kept and only the offset changes. For example, 10:00 at +02:00
            // becomes 08:00 in UTC.
            return odt == null ? null : odt.atZoneSameInstant(ZoneOffset.UTC);
        }

    }

    /**
     * Lists all algorithms supported by the service.
     *
     * <p>This method returns metadata about the cryptographic algorithms that the server
     * can execute, including their capabilities and operational status.
     * No filtering is applied - all supported algorithms are returned.</p>
     *
     * <h3>Algorithm Information</h3>
     * Each returned algorithm includes:
     * <ul>
     *   <li>Algorithm identifiers (kty, alg, composite mode)</li>
     *   <li>Operational status and sunset date</li>
     *   <li>Security level and standards</li>
     *   <li>Supported key operations</li>
     *   <li>Category</li>
     * </ul>
     *
     * @return list of algorithm information
     * @throws AnkaSecureSdkException if the operation fails
     * @see AlgorithmInfo
     */
    @Override
    public List<AlgorithmInfo> getSupportedAlgorithms() throws AnkaSecureSdkException {
        // Delegate to filtering version with no filter
        return getSupportedAlgorithms(null);
    }

    @Override
    public List<AlgorithmInfo> getSupportedAlgorithms(AlgorithmFilter filter)
            throws AnkaSecureSdkException {
        try {
            // Map the filter object to individual parameters expected by the OpenAPI client.
            String category = null;
            String status = null;
            Integer minLevel = null;
            Integer maxLevel = null;
            Set<String> keyOps = null;
            Set<String> standards = null;
            Set<String> kty = null;
            Set<String> compositeMode = null;
            Set<String> alg = null;

            // Extract values from filter if provided
            if (filter != null) {
                // Enum filters are sent as their constant names, and a null enum sends no value.
                // When the filter itself is null, every parameter stays null and the server
                // applies no filtering.
                category = filter.getCategory() != null ? filter.getCategory().name() : null;
                status = filter.getStatus() != null ? filter.getStatus().name() : null;
                minLevel = filter.getMinSecurityLevel();
                maxLevel = filter.getMaxSecurityLevel();
                keyOps = filter.getKeyOps();
                standards = filter.getStandards();
                kty = filter.getKty();
                compositeMode = filter.getCompositeMode();
                // alg is read last here, but the client call below takes alg before compositeMode.
                // Keep the argument order of that call as written.
                alg = filter.getAlg();
            }

            // Call the API client with extracted parameters
            List<SupportedAlgorithm> svc = api.getSupportedAlgorithms(
                    category, status, minLevel, maxLevel, keyOps, standards, kty, alg, compositeMode);

            // Convert each API algorithm info to SDK algorithm info with proper enum handling
            List<AlgorithmInfo> out = new ArrayList<>(svc.size());
            for (SupportedAlgorithm s : svc) {
                out.add(mapToAlgorithmInfo(s));
            }
            return out;
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n(
                    "getSupportedAlgorithmsError",
                    ex,
                    Collections.emptyMap(),
                    ex.getMessage());
        }
    }

    /**
     * Maps API algorithm information to SDK model.
     *
     * <h2>Enum Conversion Strategy</h2>
     * <ul>
     *   <li>Uses {@link ServerVocabulary#toSdkEnum(String, Class, Enum)} for safe enum conversion</li>
     *   <li>Provides fallback to UNKNOWN enum for unrecognized server values</li>
     *   <li>Preserves all other fields without transformation</li>
     * </ul>
     */
    private AlgorithmInfo mapToAlgorithmInfo(SupportedAlgorithm s) {
        // Unrecognised server strings for composite mode, status and category fall back to their
        // UNKNOWN constants. A new server value then does not fail the whole algorithm list. The
        // kty, alg, key operations and standards values are copied unchanged.
        AlgorithmInfo ai = new AlgorithmInfo();
        ai.setKty(s.getKty());

        // Safe enum conversions using centralized utility
        ai.setCompositeMode(ServerVocabulary.toSdkEnum(
                s.getCompositeMode(), CompositeMode.class, CompositeMode.UNKNOWN));

        ai.setAlg(s.getAlg());
        ai.setKeyOps(s.getKeyOps());

        ai.setStatus(ServerVocabulary.toSdkEnum(
                s.getStatus(), AlgorithmInfo.Status.class, AlgorithmInfo.Status.UNKNOWN));

        ai.setSunsetDate(s.getSunsetDate());
        ai.setAdvisory(s.getAdvisory());
        ai.setSecurityLevel(s.getSecurityLevel());
        ai.setStandards(s.getStandards());

        ai.setCategory(ServerVocabulary.toSdkEnum(
                s.getCategory(), AlgorithmInfo.Category.class, AlgorithmInfo.Category.UNKNOWN));

        return ai;
    }

    /**
     * Maps API key summary to SDK model.
     *
     * <h2>Mapping Logic</h2>
     * <ul>
     *   <li>Timestamps are parsed only when present and not blank</li>
     *   <li>Enum conversion with fallback values</li>
     *   <li>Null input yields null</li>
     *   <li>Delegates origin mapping to dedicated helper</li>
     * </ul>
     */
    private KeyMetadata mapToKeyMetadata(KeySummaryResponse dto) {
        // A null summary maps to null rather than to an empty KeyMetadata. Timestamps are parsed
        // with ZonedDateTime.parse, which requires an offset or zone. A malformed value throws an
        // unchecked DateTimeParseException, which the callers' ApiException handlers do not
        // translate. Status is kept as a token string with "unknown" as its default, not as an
        // enum.
        if (dto == null) return null;

        // Parse timestamps when present
        ZonedDateTime createdAt = isNotBlank(dto.getCreatedAt())
                ? ZonedDateTime.parse(dto.getCreatedAt())
                : null;

        // The parse rules here match createdAt: a blank string gives null, and any non-blank value
        // must carry an offset or zone.
        ZonedDateTime expiresAt = isNotBlank(dto.getExpiresAt())
                ? ZonedDateTime.parse(dto.getExpiresAt())
                : null;

        ZonedDateTime softLimitExpiration = isNotBlank(dto.getSoftLimitExpiration())
                ? ZonedDateTime.parse(dto.getSoftLimitExpiration())
                : null;

        ZonedDateTime deletedAt = isNotBlank(dto.getDeletedAt())
                ? ZonedDateTime.parse(dto.getDeletedAt())
                : null;

        // Map origin using helper
        KeyOrigin origin = mapOrigin(dto.getOrigin());

        // Construct the KeyMetadata with all available information
        return new KeyMetadata(
                // Core identification and type information
                dto.getKid(),  // Human-readable key identifier
                dto.getUuid(),
                dto.getKty(),  // Key type (RSA, EC, OCT, etc.)

                // Algorithm specifications with safe enum conversions
                ServerVocabulary.toSdkEnum(dto.getCompositeMode(), CompositeMode.class, CompositeMode.UNKNOWN),
                dto.getAlg(),           // JWA cryptographic algorithm
                dto.getKdf(),           // Key derivation function (if applicable)

                // Usage and security flags
                dto.getKeyOps(),        // List of permitted key operations
                dto.getExportable(),    // Whether the key material can be exported
                origin,                 // Origin from mapping helper
                dto.getRestricted(),

                // Status and lifecycle information
                ServerVocabulary.toToken(dto.getStatus(), "unknown"),

                // Temporal information
                createdAt,             // Key generation/import timestamp
                expiresAt,             // Key expiration timestamp
                softLimitExpiration,   // Soft limit expiration timestamp
                deletedAt,             // Soft delete timestamp

                // Usage statistics and limits
                dto.getUsageCount(),   // Number of times the key has been used
                dto.getSoftUsageLimit(), // Soft usage limit
                dto.getMaxUsageLimit()   // Maximum usage limit
        );
    }

    /**
     * Isolated mapping helper for key origin enumeration.
     *
     * <p>This helper method provides safe mapping from API key origin enums to SDK models
     * with explicit fallback handling for unknown values.</p>
     *
     * @param origin the origin enum from the API (may be null)
     * @return the corresponding KeyOrigin value, or null if input is null
     */
    private KeyOrigin mapOrigin(KeySummaryResponse.OriginEnum origin) {
        if (origin == null) {
            return null;
        }

        // This is a switch expression over the generated enum with no default. Adding a constant
        // to OriginEnum therefore stops compilation until that constant is mapped here.
        return switch (origin) {
            // Map known origin values to SDK equivalents
            case GENERATED -> KeyOrigin.GENERATED;
            case IMPORTED -> KeyOrigin.IMPORTED;
            // This is the generated client's catch-all constant for origin values it does not
            // recognise. It maps to UNKNOWN so that such keys still list.
            case UNKNOWN_DEFAULT_OPEN_API -> KeyOrigin.UNKNOWN;
        };
    }

    /**
     * Utility method to safely check if a string has meaningful content.
     *
     * <p>This method provides a convenient way to check for null, empty, or whitespace-only strings
     * in timestamp parsing logic.</p>
     *
     * @param s the string to check (can be null)
     * @return true if the string has meaningful content, false otherwise
     */
    private static boolean isNotBlank(String s) {
        // Whitespace-only counts as blank. A timestamp of "   " therefore becomes null instead of
        // reaching the parser.
        return s != null && !s.isBlank();
    }
}
