/*
 * Wraps one authenticated API client and exposes every protected operation as a thin method that
 * forwards to one of six operation groups, all sharing a single InternalServiceFactory built with
 * this instance's overwrite policy. File-level encrypt, sign, decrypt and re-encrypt entry points
 * add a choice between compact and streaming paths, made either from a size threshold fetched from
 * the server or from the detected envelope format of the input. The access token is kept only for
 * local expiry checks, while the client carries it for requests. Instances made with
 * withOverwritePolicy share the client and token, and only the instance that owns the client
 * clears its token when closed.
 */
package co.alvovio.ankasecure.sdk;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.CompactStreamingFallback;
import co.alvovio.ankasecure.sdk.internal.util.CryptoLimitsDiscoveryClient;
import co.alvovio.ankasecure.sdk.internal.util.EnvelopeFormatDetector;
import co.alvovio.ankasecure.sdk.internal.util.StreamingThresholdHelper;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.DecryptResult;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.KeyFilters;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.KeyPage;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.ankasecure.sdk.operations.AlgorithmCatalogOperations;
import co.alvovio.ankasecure.sdk.operations.CombinedOperations;
import co.alvovio.ankasecure.sdk.operations.EncryptionOperations;
import co.alvovio.ankasecure.sdk.operations.KeyManagementOperations;
import co.alvovio.ankasecure.sdk.operations.SignatureOperations;
import co.alvovio.ankasecure.sdk.operations.UtilityOperations;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7AnalysisStreamRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AnkaSecureOpenApiClient;

/**
 * Authenticated SDK surface allowing callers to invoke protected
 * AnkaSecure API operations.
 */
public final class AuthenticatedSdk implements AutoCloseable {
    
    /**
     * userLogger is handed to every operation group and to the fallback helper, while devLogger is
     * kept for the diagnostics this class writes itself.
     */
    private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");
    private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");

    /**
     * Held only to read the JWT exp claim locally; requests authenticate through apiClient, not
     * through this field.
     */
    private final String accessToken;
    private final ResourceBundle messages;
    private final AnkaSecureOpenApiClient apiClient;
    private final InternalServiceFactory serviceFactory;
    /**
     * Fixed per instance; a different policy means a new AuthenticatedSdk through
     * withOverwritePolicy rather than a change to this one.
     */
    private final OverwritePolicy overwritePolicy;

    /**
     * Each group receives the same serviceFactory, apiClient and userLogger, so every operation
     * sees the same overwrite policy and credentials.
     */
    private final EncryptionOperations encryptionOps;
    private final SignatureOperations signatureOps;
    private final KeyManagementOperations keyManagementOps;
    private final CombinedOperations combinedOps;
    private final UtilityOperations utilityOps;
    private final AlgorithmCatalogOperations algorithmCatalogOps;
    /**
     * True only for the instance built by the public-facing constructor; derived instances share
     * apiClient but do not own it, so their close() leaves the token in place.
     */
    private final boolean ownsClient;

    /** 
     * Max plaintext bytes discovery.
     * Used by streaming threshold decisions and compact-to-streaming fallback.
     */
    private final CryptoLimitsDiscoveryClient cryptoLimitsClient;

    /** Streaming threshold helper for auto-detection (uses cryptoLimitsClient). */
    private final StreamingThresholdHelper streamingThresholdHelper;

    /**
     * Volatile so that a close() on one thread is seen by isClosed() on another without extra
     * locking.
     */
    private volatile boolean closed;
    

    /**
     * Package-private entry used after authentication: starts with FAIL_IF_EXISTS and takes
     * ownership of the client, so closing this instance clears the client's token.
     */
    AuthenticatedSdk(String accessToken, AnkaSecureOpenApiClient apiClient, ResourceBundle messages) {
        this(accessToken, apiClient, messages, OverwritePolicy.FAIL_IF_EXISTS, true);
    }

    /**
     * Every argument except ownsClient is checked for null up front, so a missing token or client
     * fails here rather than on the first operation.
     */
    private AuthenticatedSdk(String accessToken,
                             AnkaSecureOpenApiClient apiClient,
                             ResourceBundle messages,
                             OverwritePolicy overwritePolicy,
                             boolean ownsClient) {
        this.accessToken = Objects.requireNonNull(accessToken, "accessToken");
        this.apiClient = Objects.requireNonNull(apiClient, "openApiClient");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.overwritePolicy = Objects.requireNonNull(overwritePolicy, "overwritePolicy");
        this.ownsClient = ownsClient;
        // The factory captures the overwrite policy at construction, which is why changing the
        // policy requires building a whole new instance with its own factory and operation groups.
        this.serviceFactory = new InternalServiceFactory(apiClient, overwritePolicy);

        // Initialize operation groups
        this.encryptionOps = new EncryptionOperations(serviceFactory, apiClient, userLogger);
        this.signatureOps = new SignatureOperations(serviceFactory, apiClient, userLogger);
        this.keyManagementOps = new KeyManagementOperations(serviceFactory, apiClient, userLogger);
        this.combinedOps = new CombinedOperations(serviceFactory, apiClient, userLogger);
        this.utilityOps = new UtilityOperations(serviceFactory, apiClient, userLogger);
        this.algorithmCatalogOps = new AlgorithmCatalogOperations(serviceFactory, apiClient, userLogger);

        // Initialize helpers (cryptoLimitsClient must be initialized first)
        this.cryptoLimitsClient = new CryptoLimitsDiscoveryClient(apiClient::fetchMaxPlaintextBytes);
        // Must follow the cryptoLimitsClient assignment; the helper takes that field as an
        // argument and would otherwise receive null. The limits client gets a method reference to
        // apiClient, so the maximum plaintext size is obtained through the client when the
        // discovery client calls it, not passed in as a fixed number.
        this.streamingThresholdHelper = new StreamingThresholdHelper(cryptoLimitsClient);

        // For a token that is not a JWT or lacks an exp claim, getTokenExpiration returns null and
        // this logs null instead of failing construction.
        devLogger.debug("AuthenticatedSdk created with token expiring at: {}", getTokenExpiration());
    }

    /**
     * Check if token is expired (local heuristic).
     * Does not make network call, just parses JWT exp claim.
     *
     * @return true if token is expired or cannot be parsed
     */
    public boolean isTokenExpiredLocally() {
        // No network call: the answer depends only on the token's exp claim and the local clock,
        // so a token revoked on the server can still report as not expired.
        try {
            Instant exp = getTokenExpiration();
            // getTokenExpiration already turns parse failures into null, so this null check is the
            // usual route by which an unparseable or exp-less token is reported as expired; the
            // catch below covers anything else.
            if (exp == null) return true;
            return Instant.now().isAfter(exp);
        } catch (Exception e) {
            devLogger.warn("Failed to parse token expiration, treating as expired", e);
            return true;
        }
    }

    /**
     * Get token expiration timestamp from JWT exp claim.
     *
     * @return Instant of token expiration, or null if cannot be determined
     */
    public Instant getTokenExpiration() {
        // Parses the token with Nimbus JWTParser and reads the exp claim from the claims set; no
        // signature is checked, since only the timestamp is needed.
        try {
            JWT jwt = JWTParser.parse(accessToken);
            Date exp = jwt.getJWTClaimsSet().getExpirationTime();
            // A token whose claims omit exp yields null here, the same result as a parse failure,
            // so callers cannot tell the two cases apart.
            return exp != null ? exp.toInstant() : null;
        } catch (Exception e) {
            devLogger.debug("Failed to extract token expiration", e);
            return null;
        }
    }

    /**
     * Returns the policy this instance's service factory was built with; FAIL_IF_EXISTS for
     * instances created after authentication.
     */
    public OverwritePolicy overwritePolicy() {
        return overwritePolicy;
    }

    /**
     * Builds a separate instance over the same apiClient and token with ownsClient false, so the
     * new instance's close() never clears the shared token, while closing the owning original does
     * clear it for both.
     */
    public AuthenticatedSdk withOverwritePolicy(OverwritePolicy overwritePolicy) {
        Objects.requireNonNull(overwritePolicy, "overwritePolicy");
        return new AuthenticatedSdk(accessToken, apiClient, messages, overwritePolicy, false);
    }

    /**
     * Shorthand for withOverwritePolicy(OVERWRITE); the receiver keeps its own policy unchanged.
     */
    public AuthenticatedSdk withOverwrite() {
        return withOverwritePolicy(OverwritePolicy.OVERWRITE);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Idempotent: the first call clears the token on an owned client and marks the instance
     * closed, and later calls return at once.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        // A derived instance skips clearing so that closing it does not break the owner or other
        // instances sharing the same client.
        if (ownsClient) {
            apiClient.clearAccessToken();
        }
        // Set after clearing the token, so another thread can read isClosed() as false while
        // clearAccessToken is still running.
        closed = true;
    }

    /* ---------------------------------------------------------------------
     * High-level operations
     * --------------------------------------------------------------------- */

    public EncryptResult encrypt(String serviceKeyId, byte[] plaintextUtf8) throws AnkaSecureSdkException {
        // Operates on an in-memory byte array, so there is no streaming choice here; large inputs
        // belong in encryptFile.
        return encryptionOps.encrypt(serviceKeyId, plaintextUtf8);
    }

    /**
     * File encryption (compact mode).
     * Delegates to encryptionOps.encryptFileCompact.
     */
    public EncryptResult encryptFileCompact(String serviceKeyId, Path inputPath, Path outputPath)
            throws AnkaSecureSdkException {
        // Always uses compact mode regardless of size; encryptFile is the variant that chooses
        // between compact and streaming.
        return encryptionOps.encryptFileCompact(serviceKeyId, inputPath, outputPath);
    }

    /**
     * EncryptFile - unified path with threshold check and compact→streaming fallback.
     *
     * Decision logic:
     * - If the streaming threshold helper selects streaming for inputPath → streaming
     * - Else → compact, with fallback to streaming
     *
     * Developer logging: decision path and file size
     *
     * @throws IOException if file size cannot be read
     */
    public EncryptResult encryptFile(String serviceKeyId, Path inputPath, Path outputPath)
            throws AnkaSecureSdkException, IOException {
        // Decision: streaming if file exceeds threshold
        if (streamingThresholdHelper.shouldUseStreaming(inputPath)) {
            // Files.size is evaluated before the logger checks its level, so an unreadable file
            // size throws IOException here even with debug logging disabled; this is one reason
            // the method declares IOException.
            devLogger.debug("Auto-streaming: {} bytes, using streaming mode", Files.size(inputPath));
            // Above-threshold inputs go straight to streaming with no compact attempt and no
            // fallback.
            return encryptFileStream(serviceKeyId, inputPath, outputPath);
        }

        devLogger.debug("Auto-streaming: {} bytes, using compact mode", Files.size(inputPath));

        // Below the threshold the compact attempt runs first; the fallback helper also gets the
        // streaming path and the limits client, so it can retry with the same key and paths in
        // streaming mode, and a retry writes to the same outputPath the compact attempt targeted.
        return CompactStreamingFallback.runWithStreamingFallback(
                () -> encryptFileCompact(serviceKeyId, inputPath, outputPath),
                () -> encryptFileStream(serviceKeyId, inputPath, outputPath),
                cryptoLimitsClient,
                userLogger
        );
    }

    /**
     * Always streams, whatever the input size; this is the path encryptFile selects above the
     * threshold or through the fallback.
     */
    public EncryptResult encryptFileStream(String serviceKeyId, Path inputPath, Path outputPath) throws AnkaSecureSdkException {
        return encryptionOps.encryptFileStream(serviceKeyId, inputPath, outputPath);
    }

    /**
     * Takes the whole compact JWE as a string, so it suits only envelopes that fit in memory.
     */
    public DecryptResult decrypt(String jwe) throws AnkaSecureSdkException {
        return encryptionOps.decrypt(jwe);
    }

    /**
     * Expects a compact JWE file; for a streaming artifact decryptFile picks decryptFileStream
     * instead.
     */
    public DecryptResultMetadata decryptFileCompact(Path inputPath, Path outputPath) throws AnkaSecureSdkException {
        return encryptionOps.decryptFileCompact(inputPath, outputPath);
    }

    /**
     * DecryptFile - unified path with format detection.
     *
     * Decision logic:
     * - If input is streaming JWET artifact → streaming decrypt
     * - Else → compact decrypt
     *
     * Developer logging: detected input type + chosen operation path
     */
    public DecryptResultMetadata decryptFile(Path inputPath, Path outputPath) throws AnkaSecureSdkException, IOException {
        // The choice is made from the input file's content format, not its size, so unlike
        // encryptFile there is no compact-to-streaming fallback here.
        if (EnvelopeFormatDetector.isStreamingArtifact(inputPath)) {
            devLogger.debug("Auto-format: streaming JWET artifact detected, using streaming decrypt");
            // A streaming envelope is decrypted only through the streaming path; reading it as
            // compact JWE is not attempted.
            return decryptFileStream(inputPath, outputPath);
        } else {
            devLogger.debug("Auto-format: compact JWE detected, using compact decrypt");
            // Any input that the detector does not classify as a streaming artifact is treated as
            // compact JWE.
            return decryptFileCompact(inputPath, outputPath);
        }
    }

    /**
     * Takes the envelope produced by a streaming encryption and writes the recovered plaintext to
     * outputPath.
     */
    public DecryptResultMetadata decryptFileStream(Path envelopePath, Path outputPath) throws AnkaSecureSdkException {
        return encryptionOps.decryptFileStream(envelopePath, outputPath);
    }

    /**
     * Uses the default JWS serialization chosen by signatureOps; the overload below lets the
     * caller choose the mode explicitly.
     */
    public SignResult sign(String serviceKeyId, byte[] dataUtf8) throws AnkaSecureSdkException {
        return signatureOps.sign(serviceKeyId, dataUtf8);
    }

    // ================== sign with JWS serialization mode ==================

    public SignResult sign(String serviceKeyId, byte[] dataUtf8, JwsSerialization jwsMode)
            throws AnkaSecureSdkException {
        return signatureOps.sign(serviceKeyId, dataUtf8, jwsMode);
    }

    // ================== File Operations - Compact Mode ==================

    public SignResult signFileCompact(String serviceKeyId, Path inputPath, Path outputPath)
            throws AnkaSecureSdkException {
        // Compact file signing regardless of size; signFile adds the threshold check and the
        // streaming fallback.
        return signatureOps.signFileCompact(serviceKeyId, inputPath, outputPath);
    }

    /**
     * Same as the three-argument form but with an explicit JWS serialization; signFile never uses
     * this overload, so automatic selection always uses the default mode.
     */
    public SignResult signFileCompact(String serviceKeyId, Path inputPath, Path outputPath, JwsSerialization jwsMode)
            throws AnkaSecureSdkException {
        return signatureOps.signFileCompact(serviceKeyId, inputPath, outputPath, jwsMode);
    }

    /**
     * SignFile - unified path with threshold check and compact→streaming fallback.
     *
     * Decision logic:
     * - If the streaming threshold helper selects streaming for inputPath → streaming
     * - Else → compact, with fallback to streaming
     *
     * Developer logging: decision path and file size
     *
     * @throws IOException if file size cannot be read
     */
    public SignResult signFile(String serviceKeyId, Path inputPath, Path outputPath)
            throws AnkaSecureSdkException, IOException {
        // Decision: streaming if file exceeds threshold
        if (streamingThresholdHelper.shouldUseStreaming(inputPath)) {
            // As in encryptFile, Files.size runs before the log level check and can throw
            // IOException on its own.
            devLogger.debug("Auto-streaming: {} bytes, using streaming mode", Files.size(inputPath));
            return signFileStream(serviceKeyId, inputPath, outputPath);
        }

        devLogger.debug("Auto-streaming: {} bytes, using compact mode", Files.size(inputPath));

        // Mirrors encryptFile: compact first, with a streaming retry over the same input and
        // output paths when the fallback helper decides to switch.
        return CompactStreamingFallback.runWithStreamingFallback(
                () -> signFileCompact(serviceKeyId, inputPath, outputPath),
                () -> signFileStream(serviceKeyId, inputPath, outputPath),
                cryptoLimitsClient,
                userLogger
        );
    }

    /**
     * Streaming signature over the file; its output is checked with verifySignatureStream together
     * with the original data file.
     */
    public SignResult signFileStream(String serviceKeyId, Path inputPath, Path outputPath) throws AnkaSecureSdkException {
        return signatureOps.signFileStream(serviceKeyId, inputPath, outputPath);
    }

    /**
     * Reads the signature from a file and delegates to verifySignatureFile, while the String
     * overload below takes the compact JWS directly.
     */
    public VerifySignatureResult verifySignature(Path signaturePath) throws AnkaSecureSdkException {
        return signatureOps.verifySignatureFile(signaturePath);
    }

    public VerifySignatureResult verifySignature(String compactJws) throws AnkaSecureSdkException {
        return signatureOps.verifySignature(compactJws);
    }

    /**
     * Streaming signatures are verified against both the original data and the manifest, because
     * the data is not embedded in the manifest.
     */
    public VerifySignatureResult verifySignatureStream(Path dataPath, Path manifestPath) throws AnkaSecureSdkException {
        return signatureOps.verifySignatureStream(dataPath, manifestPath);
    }

    /**
     * Returns a single page; cursor is an int position the caller passes from one call to the
     * next.
     */
    public KeyPage listKeys(KeyFilters filters, int batchSize, int cursor) throws AnkaSecureSdkException {
        return keyManagementOps.listKeys(filters, batchSize, cursor);
    }

    /**
     * Gathers every page matching the filters into one list, so memory grows with the number of
     * matching keys.
     */
    public List<KeyMetadata> listAllKeys(KeyFilters filters) throws AnkaSecureSdkException {
        return keyManagementOps.listAllKeys(filters);
    }

    public KeyMetadata getKeyMetadata(String serviceKeyId) throws AnkaSecureSdkException {
        return keyManagementOps.getKeyMetadata(serviceKeyId);
    }

    /**
     * Accepts the JWE as a string and re-encrypts it under targetKeyId, returning the new envelope
     * in the result.
     */
    public ReencryptResult reencrypt(String jwe, String targetKeyId) throws AnkaSecureSdkException {
        return combinedOps.reencrypt(jwe, targetKeyId);
    }

    // ================== File Operations - Compact Mode ==================

    public ReencryptResult reencryptFileCompact(String targetKeyId, Path inputPath, Path outputPath)
            throws AnkaSecureSdkException {
        return combinedOps.reencryptFileCompact(targetKeyId, inputPath, outputPath);
    }

    /**
     * ReencryptFile - unified path with format detection.
     *
     * Decision logic:
     * - If input is streaming JWET artifact → streaming reencrypt
     * - Else → compact reencrypt
     *
     * Developer logging: detected input type + chosen operation path
     */
    public ReencryptResult reencryptFile(String targetKeyId, Path inputPath, Path outputPath)
            throws AnkaSecureSdkException, IOException {
        // Chooses by envelope format, the same way decryptFile does, with no size threshold and no
        // fallback.
        if (EnvelopeFormatDetector.isStreamingArtifact(inputPath)) {
            devLogger.debug("Auto-format: streaming JWET artifact detected, using streaming reencrypt");
            // The source key id is passed as null, so the automatic path never names a source key
            // and leaves identifying it to the streaming operation.
            return reencryptFileStream(targetKeyId, null, inputPath, outputPath);
        } else {
            devLogger.debug("Auto-format: compact JWE detected, using compact reencrypt");
            // Inputs not detected as streaming artifacts are handled as compact JWE files.
            return reencryptFileCompact(targetKeyId, inputPath, outputPath);
        }
    }

    // ================== File Operations - Streaming Mode ==================

    public ReencryptResult reencryptFileStream(String targetKeyId, String sourceKeyId, Path inputPath, Path outputPath)
            throws AnkaSecureSdkException {
        // Argument order is target key first, then optional source key, then input and output
        // paths; swapping the two key ids still compiles, since both are Strings.
        return combinedOps.reencryptFileStream(targetKeyId, sourceKeyId, inputPath, outputPath);
    }

    /**
     * Replaces the signature on an existing compact JWS with one made by targetKeyId, using the
     * default serialization mode.
     */
    public ResignResult resign(String existingCompactJws, String targetKeyId)
            throws AnkaSecureSdkException {
        return combinedOps.resign(existingCompactJws, targetKeyId);
    }

    // ================== resign with JWS serialization mode ==================

    public ResignResult resign(String existingCompactJws, String targetKeyId, JwsSerialization jwsMode)
            throws AnkaSecureSdkException {
        return combinedOps.resign(existingCompactJws, targetKeyId, jwsMode);
    }

    // ================== File Operations - Compact Mode ==================

    public ResignResult resignFileCompact(String targetKeyId, Path inputPath, Path outputPath)
            throws AnkaSecureSdkException {
        // Compact-only; unlike signFile there is no automatic streaming choice for re-signing
        // files.
        return combinedOps.resignFileCompact(targetKeyId, inputPath, outputPath);
    }

    // ================== resignFileCompact with JWS serialization mode ==================

    public ResignResult resignFileCompact(String targetKeyId, Path inputPath, Path outputPath, JwsSerialization jwsMode)
            throws AnkaSecureSdkException {
        return combinedOps.resignFileCompact(targetKeyId, inputPath, outputPath, jwsMode);
    }

    // ================== File Operations - Streaming Mode ==================

    public ResignResult resignFileStream(Path signaturePath, String targetServiceKeyId, Path dataPath, Path outputPath)
            throws AnkaSecureSdkException {
        // Needs both the existing detached signature and the data it covers, since a streaming
        // signature does not carry the data.
        return combinedOps.resignFileStream(signaturePath, targetServiceKeyId, dataPath, outputPath);
    }

    /**
     * Signs with one key and encrypts the signed result with another, so the two key ids play
     * different roles and must not be swapped.
     */
    public SignEncryptResult signThenEncrypt(String signingKeyId, String encryptionKeyId, byte[] plaintextUtf8)
            throws AnkaSecureSdkException {
        return combinedOps.signThenEncrypt(signingKeyId, encryptionKeyId, plaintextUtf8);
    }

    // ================== signThenEncrypt with JWS serialization mode ==================

    public SignEncryptResult signThenEncrypt(String signingKeyId, String encryptionKeyId, byte[] plaintextUtf8, JwsSerialization jwsMode)
            throws AnkaSecureSdkException {
        return combinedOps.signThenEncrypt(signingKeyId, encryptionKeyId, plaintextUtf8, jwsMode);
    }

    /**
     * Inverse of signThenEncrypt: decrypts the compact JWE and then verifies the inner signature,
     * reporting both outcomes in one result.
     */
    public DecryptVerifyResult decryptThenVerify(String compactJwe)
            throws AnkaSecureSdkException {
        return combinedOps.decryptThenVerify(compactJwe);
    }

    // ================== File Operations - Compact Mode ==================

    public SignEncryptResult signThenEncryptFileCompact(String signingKeyId, String encryptionKeyId, Path inputPath, Path outputPath)
            throws AnkaSecureSdkException {
        return combinedOps.signThenEncryptFileCompact(signingKeyId, encryptionKeyId, inputPath, outputPath);
    }

    // ================== signThenEncryptFileCompact with JWS serialization mode ==================

    public SignEncryptResult signThenEncryptFileCompact(String signingKeyId, String encryptionKeyId, Path inputPath, Path outputPath, JwsSerialization jwsMode)
            throws AnkaSecureSdkException {
        return combinedOps.signThenEncryptFileCompact(signingKeyId, encryptionKeyId, inputPath, outputPath, jwsMode);
    }

    /**
     * Compact-mode file counterpart of decryptThenVerify, writing the recovered payload to
     * outputPath.
     */
    public DecryptVerifyResult decryptThenVerifyFileCompact(Path inputPath, Path outputPath)
            throws AnkaSecureSdkException {
        return combinedOps.decryptThenVerifyFileCompact(inputPath, outputPath);
    }

    // ================== File Operations - Streaming Mode ==================

    public SignEncryptResult signThenEncryptFileStream(String signingKeyId, String encryptionKeyId, Path inputPath, Path outputPath)
            throws AnkaSecureSdkException {
        return combinedOps.signThenEncryptFileStream(signingKeyId, encryptionKeyId, inputPath, outputPath);
    }

    /**
     * Streaming counterpart for files produced by signThenEncryptFileStream; there is no
     * auto-detecting variant, so the caller must pick the matching mode.
     */
    public DecryptVerifyResult decryptThenVerifyFileStream(Path inputPath, Path outputPath)
            throws AnkaSecureSdkException {
        return combinedOps.decryptThenVerifyFileStream(inputPath, outputPath);
    }

    /**
     * Forwards the generated client model unchanged; the request and response types come from the
     * API client model package.
     */
    public Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest request)
            throws AnkaSecureSdkException {
        return utilityOps.analyzePkcs7(request);
    }

    /**
     * Uses java.io.File rather than Path, unlike the encryption and signing methods in this class.
     */
    public Pkcs7AnalysisResponse analyzePkcs7Stream(Pkcs7AnalysisStreamRequest request, File pkcs7File)
            throws AnkaSecureSdkException {
        return utilityOps.analyzePkcs7Stream(request, pkcs7File);
    }

    public Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest request)
            throws AnkaSecureSdkException {
        return utilityOps.convertPkcs7ToJose(request);
    }

    /**
     * Returns a File, which the operation group determines; the caller provides outputFile as the
     * intended destination.
     */
    public File convertPkcs7ToJoseStream(Pkcs7ConversionStreamRequest request, File pkcs7File, File outputFile)
            throws AnkaSecureSdkException {
        return utilityOps.convertPkcs7ToJoseStream(request, pkcs7File, outputFile);
    }

    /**
     * A single call that runs the utility group's migration workflow over inputFile and collects
     * the result in a MigrationWorkflowResult.
     */
    public MigrationWorkflowResult performMigrationWorkflow(File inputFile, Pkcs7ConversionStreamRequest request, File outputFile)
            throws AnkaSecureSdkException {
        return utilityOps.performMigrationWorkflow(inputFile, request, outputFile);
    }

    // ================== encryptFileUtilityStream ==================

    public EncryptResult encryptFileUtilityStream(String algorithm, String keyStrength, String format, Path inputFile, Path outputFile)
            throws AnkaSecureSdkException {
        // Takes the algorithm, key strength and format as plain strings instead of a service key
        // id.
        return combinedOps.encryptFileUtilityStream(algorithm, keyStrength, format, inputFile, outputFile);
    }

    // ================== verifySignatureUtilityStream ==================

    public VerifySignatureResult verifySignatureUtilityStream(String algorithm, String format, String publicKey, String signatureValue, Path dataFile)
            throws AnkaSecureSdkException {
        // Verifies using a caller-supplied public key and signature value instead of a stored
        // service key, streaming dataFile.
        return combinedOps.verifySignatureUtilityStream(algorithm, format, publicKey, signatureValue, dataFile);
    }

    // ================== getSupportedAlgorithms ==================

    /**
     * Returns the list of cryptographic algorithms supported by the AnkaSecure server.
     * @return list of supported algorithm info
     */
    public List<AlgorithmInfo> getSupportedAlgorithms() throws AnkaSecureSdkException {
        // Unfiltered catalog as reported by the server through the algorithm catalog group.
        return algorithmCatalogOps.getSupportedAlgorithms();
    }

    /**
     * Returns the list of cryptographic algorithms supported by the AnkaSecure server with filtering.
     * @param filter filter to apply to the results
     * @return list of supported algorithm info
     */
    public List<AlgorithmInfo> getSupportedAlgorithms(AlgorithmFilter filter) throws AnkaSecureSdkException {
        // Same catalog, narrowed by the given AlgorithmFilter inside the catalog operation group.
        return algorithmCatalogOps.getSupportedAlgorithms(filter);
    }

}
