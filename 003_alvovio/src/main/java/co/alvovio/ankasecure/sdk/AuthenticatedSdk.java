/*
 * Exposes one signed-in session as a single facade that forwards encryption, signing, key listing,
 * combined, PKCS#7 and algorithm-catalog calls to six operation objects. All six share one
 * InternalServiceFactory, which carries the overwrite policy, plus the token source, a live
 * timing-metrics flag and the user logger. The file-level "auto" methods pick a transfer mode
 * before forwarding. Encrypt and sign choose by input size, using a threshold helper backed by
 * limits fetched from the server, and the compact path is handed to a streaming fallback. Decrypt
 * and reencrypt choose by sniffing the envelope format. Token expiry comes from the token source,
 * or else from the stored JWT's exp claim, and close releases the token source only on instances
 * that own it.
 */
package co.alvovio.ankasecure.sdk;

import unnamed.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.auth.SuppliedTokenSource;
import co.alvovio.ankasecure.sdk.auth.TokenSource;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.io.LocalFiles;
import co.alvovio.ankasecure.sdk.internal.util.CompactStreamingFallback;
import co.alvovio.ankasecure.sdk.internal.util.CryptoLimitsDiscoveryClient;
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
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are built only through the package-private constructors or withOverwritePolicy. The
 * first kind own their token source, while derived instances borrow it, so only closing an owning
 * instance closes the source.
 */
public final class AuthenticatedSdk implements AutoCloseable {
    /**
     * The user logger is passed to every operation object and to each fallback call. The dev
     * logger below is used only for diagnostics inside this class.
     */
    private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");
    private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");
    /**
     * A token counts as expired once it is within this margin of its expiry. For example, a token
     * with 30 s left gives now+60 s, which is past expiry, so it is expired; a token with 90 s
     * left is still valid.
     */
    private static final Duration EXPIRY_SKEW = Duration.ofSeconds(60);

    /**
     * Marked volatile so that a close on one thread is seen by isClosed on another.
     */
    private volatile boolean closed;
    /**
     * The token captured at construction. It is used only for the JWT fallback in
     * getTokenExpiration and is handed on to derived instances, so it does not follow any refresh
     * done inside tokenSource.
     */
    private final String accessToken;
    private final TokenSource tokenSource;
    private final ResourceBundle messages;
    private final AnkaSecureOpenApiClient openApiClient;
    private final InternalServiceFactory svc;
    private final OverwritePolicy overwritePolicy;
    /**
     * True for instances from the two package-private constructors and false for those from
     * withOverwritePolicy. It decides whether close closes tokenSource.
     */
    private final boolean tokenOwner;

    /**
     * Each group is built with the same svc and tokenSource, so all of them write output files
     * under this instance's overwrite policy.
     */
    private final EncryptionOperations encryption;
    private final SignatureOperations signature;
    private final KeyManagementOperations keyManagement;
    private final CombinedOperations combined;
    private final UtilityOperations utility;
    private final AlgorithmCatalogOperations algorithmCatalog;

    /**
     * Wraps a method reference to the client's max-plaintext-bytes lookup. The same object feeds
     * streamingThreshold and every CompactStreamingFallback call of this instance.
     */
    private final CryptoLimitsDiscoveryClient cryptoLimits;
    private final StreamingThresholdHelper streamingThreshold;

    /**
     * Reads the access token from the source eagerly, so a failing source makes construction throw
     * AnkaSecureSdkException. The resulting instance owns the source.
     */
    AuthenticatedSdk(TokenSource tokenSource, AnkaSecureOpenApiClient openApiClient, ResourceBundle messages) throws AnkaSecureSdkException {
        this(tokenSource.accessToken(), tokenSource, openApiClient, messages, OverwritePolicy.FAIL_IF_EXISTS, true);
    }

    /**
     * Wraps a fixed token in a SuppliedTokenSource created here. The instance owns that wrapper,
     * so close closes it.
     */
    AuthenticatedSdk(String accessToken, AnkaSecureOpenApiClient openApiClient, ResourceBundle messages) {
        this(accessToken, new SuppliedTokenSource(openApiClient, accessToken), openApiClient, messages, OverwritePolicy.FAIL_IF_EXISTS, true);
    }

    /**
     * Checks every reference for null before building anything. Because svc is built from the
     * policy, changing the policy means building a whole new instance rather than mutating this
     * one.
     */
    private AuthenticatedSdk(String accessToken, TokenSource tokenSource, AnkaSecureOpenApiClient openApiClient, ResourceBundle messages, OverwritePolicy overwritePolicy, boolean tokenOwner) {
        this.accessToken = Objects.requireNonNull(accessToken, "accessToken");
        this.tokenSource = Objects.requireNonNull(tokenSource, "tokenSource");
        this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.overwritePolicy = Objects.requireNonNull(overwritePolicy, "overwritePolicy");
        this.tokenOwner = tokenOwner;

        this.svc = new InternalServiceFactory(openApiClient, overwritePolicy);
        // A method reference rather than a captured boolean, so each operation reads the client's
        // current timing setting at call time.
        BooleanSupplier timings = openApiClient::isTimingMetricsEnabled;
        this.encryption = new EncryptionOperations(this.svc, tokenSource, timings, userLogger);
        this.signature = new SignatureOperations(this.svc, tokenSource, timings, userLogger);
        this.keyManagement = new KeyManagementOperations(this.svc, tokenSource, timings, userLogger);
        this.combined = new CombinedOperations(this.svc, tokenSource, timings, userLogger);
        this.utility = new UtilityOperations(this.svc, tokenSource, timings, userLogger);
        this.algorithmCatalog = new AlgorithmCatalogOperations(this.svc, tokenSource, timings, userLogger);

        this.cryptoLimits = new CryptoLimitsDiscoveryClient(openApiClient::fetchCryptoLimitMaxPlaintextBytes);
        this.streamingThreshold = new StreamingThresholdHelper(this.cryptoLimits);

        // Runs last because getTokenExpiration needs tokenSource and accessToken to be set. It may
        // parse the JWT, and it yields null rather than throwing if parsing fails.
        devLogger.debug("AuthenticatedSdk created with token expiring at: {}", getTokenExpiration());
    }

    /**
     * Idempotent: the second and later calls do nothing. A non-owning instance only flips its own
     * flag and leaves the shared source open.
     */
    @Override
    public void close() {
        if (!closed) {
            if (tokenOwner) {
                tokenSource.close();
            }
            closed = true;
        }
    }

    public OverwritePolicy overwritePolicy() { return overwritePolicy; }

    /**
     * Leaves this instance unchanged and returns a new one with its own service factory, operation
     * objects and CryptoLimitsDiscoveryClient. Limits discovered by this instance are therefore
     * not shared with the derived one.
     */
    public AuthenticatedSdk withOverwritePolicy(OverwritePolicy overwritePolicy) {
        Objects.requireNonNull(overwritePolicy, "overwritePolicy");
        // The derived instance shares the token source but does not close it
        return new AuthenticatedSdk(accessToken, tokenSource, openApiClient, messages, overwritePolicy, false);
    }

    /**
     * Shortcut for a derived instance that replaces existing output files.
     */
    public AuthenticatedSdk withOverwrite() { return withOverwritePolicy(OverwritePolicy.OVERWRITE); }

    public boolean isClosed() { return closed; }

    /**
     * Makes a purely local check with no server call. It returns true when no expiry can be found,
     * when the expiry is within EXPIRY_SKEW, or when reading it throws.
     */
    public boolean isTokenExpiredLocally() {
        try {
            Instant expiration = getTokenExpiration();
            // The expiry is null when the source reports none and the stored token is not a
            // parseable JWT or has no exp claim. Treating that as expired errs toward
            // re-authenticating.
            if (expiration == null) return true;
            return Instant.now().plus(EXPIRY_SKEW).isAfter(expiration);
        } catch (Exception e) {
            devLogger.warn("Failed to parse token expiration, treating as expired", e);
            return true;
        }
    }

    /**
     * Prefers the expiry reported by the token source, which can track a newer token. Otherwise it
     * reads the exp claim of the construction-time token and returns null on a parse failure or a
     * missing claim.
     */
    public Instant getTokenExpiration() {
        Instant fromSource = tokenSource.currentTokenExpiry();
        if (fromSource != null) return fromSource;
        try {
            JWT jwt = JWTParser.parse(accessToken);
            java.util.Date expirationTime = jwt.getJWTClaimsSet().getExpirationTime();
            return expirationTime != null ? expirationTime.toInstant() : null;
        } catch (Exception e) {
            devLogger.debug("Failed to extract token expiration", e);
            return null;
        }
    }

    public EncryptResult encrypt(String kid, byte[] plaintext) throws AnkaSecureSdkException {
        return encryption.encrypt(kid, plaintext);
    }

    public EncryptResult encryptFileCompact(String kid, Path input, Path output) throws AnkaSecureSdkException {
        return encryption.encryptFileCompact(kid, input, output);
    }

    /**
     * Chooses the mode by size. When the helper says the input is large enough, it goes straight
     * to streaming. Otherwise it passes the compact call as the primary action and the streaming
     * call as the alternative, together with cryptoLimits and the user logger, to
     * CompactStreamingFallback.
     */
    public EncryptResult encryptFile(String kid, Path input, Path output) throws AnkaSecureSdkException {
        if (streamingThreshold.shouldUseStreaming(input)) {
            // LocalFiles.size is called again here only for the log message; the decision above
            // has already been made.
            devLogger.debug("Auto-streaming: {} bytes, using streaming mode", LocalFiles.size(input));
            return encryptFileStream(kid, input, output);
        }
        devLogger.debug("Auto-streaming: {} bytes, using compact mode", LocalFiles.size(input));
        return CompactStreamingFallback.runWithStreamingFallback(
                () -> encryptFileCompact(kid, input, output),
                () -> encryptFileStream(kid, input, output),
                cryptoLimits, userLogger);
    }

    public EncryptResult encryptFileStream(String kid, Path input, Path output) throws AnkaSecureSdkException {
        return encryption.encryptFileStream(kid, input, output);
    }

    /**
     * Passes a null recipient kid, leaving the choice of key to encryption.decrypt.
     */
    public DecryptResult decrypt(String ciphertextJwe) throws AnkaSecureSdkException {
        return decrypt(null, ciphertextJwe);
    }

    public DecryptResult decrypt(String recipientKid, String ciphertextJwe) throws AnkaSecureSdkException {
        return encryption.decrypt(recipientKid, ciphertextJwe);
    }

    public DecryptResultMetadata decryptFileCompact(Path input, Path output) throws AnkaSecureSdkException {
        return decryptFileCompact(null, input, output);
    }

    public DecryptResultMetadata decryptFileCompact(String recipientKid, Path input, Path output) throws AnkaSecureSdkException {
        return encryption.decryptFileCompact(recipientKid, input, output);
    }

    public DecryptResultMetadata decryptFile(Path input, Path output) throws AnkaSecureSdkException {
        return decryptFile(null, input, output);
    }

    /**
     * Chooses the mode by the input's envelope format, not by size. A streaming artifact goes to
     * the stream decrypt, and any other input, whether Compact or General JSON JWE, goes to the
     * compact decrypt, with no fallback between the two.
     */
    public DecryptResultMetadata decryptFile(String recipientKid, Path input, Path output) throws AnkaSecureSdkException {
        if (co.alvovio.ankasecure.sdk.internal.util.EnvelopeFormatDetector.isStreamingArtifact(input)) {
            devLogger.debug("Auto-format: streaming JWET artifact detected, using streaming decrypt");
            return decryptFileStream(recipientKid, input, output);
        }
        devLogger.debug("Auto-format: non-streaming JWE (Compact or General JSON), using compact decrypt");
        return decryptFileCompact(recipientKid, input, output);
    }

    /**
     * Same as the two-argument decryptFileStream overload below, but with a null recipient kid.
     */
    public DecryptResultMetadata decryptFileStream(Path input, Path output) throws AnkaSecureSdkException {
        return decryptFileStream(null, input, output);
    }

    public DecryptResultMetadata decryptFileStream(String recipientKid, Path input, Path output) throws AnkaSecureSdkException {
        return encryption.decryptFileStream(recipientKid, input, output);
    }

    public SignResult sign(String kid, byte[] data) throws AnkaSecureSdkException {
        return signature.sign(kid, data);
    }

    /**
     * Lets the caller pick the JWS serialization. The overload above leaves that choice to
     * SignatureOperations.
     */
    public SignResult sign(String kid, byte[] data, JwsSerialization serialization) throws AnkaSecureSdkException {
        return signature.sign(kid, data, serialization);
    }

    public SignResult signFileCompact(String kid, Path input, Path output) throws AnkaSecureSdkException {
        return signature.signFileCompact(kid, input, output);
    }

    public SignResult signFileCompact(String kid, Path input, Path output, JwsSerialization serialization) throws AnkaSecureSdkException {
        return signature.signFileCompact(kid, input, output, serialization);
    }

    /**
     * Mirrors encryptFile. It uses the same size threshold and the same compact-first fallback
     * wiring, with the sign variants in place of the encrypt ones.
     */
    public SignResult signFile(String kid, Path input, Path output) throws AnkaSecureSdkException {
        if (streamingThreshold.shouldUseStreaming(input)) {
            devLogger.debug("Auto-streaming: {} bytes, using streaming mode", LocalFiles.size(input));
            return signFileStream(kid, input, output);
        }
        devLogger.debug("Auto-streaming: {} bytes, using compact mode", LocalFiles.size(input));
        return CompactStreamingFallback.runWithStreamingFallback(
                () -> signFileCompact(kid, input, output),
                () -> signFileStream(kid, input, output),
                cryptoLimits, userLogger);
    }

    public SignResult signFileStream(String kid, Path input, Path output) throws AnkaSecureSdkException {
        return signature.signFileStream(kid, input, output);
    }

    /**
     * Reads the JWS from a file; the String overload below takes it inline.
     */
    public VerifySignatureResult verifySignature(Path jwsFile) throws AnkaSecureSdkException {
        return signature.verifySignatureFile(jwsFile);
    }

    public VerifySignatureResult verifySignature(String jws) throws AnkaSecureSdkException {
        return signature.verifySignature(jws);
    }

    /**
     * Used for a detached signature, where the data and the signature sit in separate files.
     */
    public VerifySignatureResult verifySignatureStream(Path dataFile, Path signatureFile) throws AnkaSecureSdkException {
        return signature.verifySignatureStream(dataFile, signatureFile);
    }

    /**
     * Fetches a single page; page and size are forwarded unchanged. listAllKeys returns the whole
     * filtered result as one list.
     */
    public KeyPage listKeys(KeyFilters filters, int page, int size) throws AnkaSecureSdkException {
        return keyManagement.listKeys(filters, page, size);
    }

    public List<KeyMetadata> listAllKeys(KeyFilters filters) throws AnkaSecureSdkException {
        return keyManagement.listAllKeys(filters);
    }

    public KeyMetadata getKeyMetadata(String kid) throws AnkaSecureSdkException {
        return keyManagement.getKeyMetadata(kid);
    }

    /**
     * A null sourceKid leaves the choice of decryption key to CombinedOperations.
     */
    public ReencryptResult reencrypt(String newKid, String jweToken) throws AnkaSecureSdkException {
        return reencrypt(newKid, null, jweToken);
    }

    public ReencryptResult reencrypt(String newKid, String sourceKid, String jweToken) throws AnkaSecureSdkException {
        return combined.reencrypt(newKid, sourceKid, jweToken);
    }

    public ReencryptResult reencryptFileCompact(String newKid, Path input, Path output) throws AnkaSecureSdkException {
        return reencryptFileCompact(newKid, null, input, output);
    }

    public ReencryptResult reencryptFileCompact(String newKid, String sourceKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.reencryptFileCompact(newKid, sourceKid, input, output);
    }

    public ReencryptResult reencryptFile(String newKid, Path input, Path output) throws AnkaSecureSdkException {
        return reencryptFile(newKid, null, input, output);
    }

    /**
     * Uses the same format sniffing as decryptFile, so a streaming artifact is reencrypted by
     * streaming and anything else by the compact path.
     */
    public ReencryptResult reencryptFile(String newKid, String sourceKid, Path input, Path output) throws AnkaSecureSdkException {
        if (co.alvovio.ankasecure.sdk.internal.util.EnvelopeFormatDetector.isStreamingArtifact(input)) {
            devLogger.debug("Auto-format: streaming JWET artifact detected, using streaming reencrypt");
            return reencryptFileStream(newKid, sourceKid, input, output);
        }
        devLogger.debug("Auto-format: non-streaming JWE (Compact or General JSON), using compact reencrypt");
        return reencryptFileCompact(newKid, sourceKid, input, output);
    }

    public ReencryptResult reencryptFileStream(String newKid, String sourceKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.reencryptFileStream(newKid, sourceKid, input, output);
    }

    /**
     * Every resign overload without sourceKid forwards a null in its place.
     */
    public ResignResult resign(String newKid, String jws) throws AnkaSecureSdkException {
        return resign(newKid, null, jws);
    }

    public ResignResult resign(String newKid, String sourceKid, String jws) throws AnkaSecureSdkException {
        return combined.resign(newKid, sourceKid, jws);
    }

    public ResignResult resign(String newKid, String jws, JwsSerialization serialization) throws AnkaSecureSdkException {
        return resign(newKid, null, jws, serialization);
    }

    public ResignResult resign(String newKid, String sourceKid, String jws, JwsSerialization serialization) throws AnkaSecureSdkException {
        return combined.resign(newKid, sourceKid, jws, serialization);
    }

    public ResignResult resignFileCompact(String newKid, Path input, Path output) throws AnkaSecureSdkException {
        return resignFileCompact(newKid, null, input, output);
    }

    public ResignResult resignFileCompact(String newKid, String sourceKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.resignFileCompact(newKid, sourceKid, input, output);
    }

    public ResignResult resignFileCompact(String newKid, Path input, Path output, JwsSerialization serialization) throws AnkaSecureSdkException {
        return resignFileCompact(newKid, null, input, output, serialization);
    }

    public ResignResult resignFileCompact(String newKid, String sourceKid, Path input, Path output, JwsSerialization serialization) throws AnkaSecureSdkException {
        return combined.resignFileCompact(newKid, sourceKid, input, output, serialization);
    }

    /**
     * The streaming re-sign takes the old JWS header as a separate file. No auto-selecting
     * resignFile exists, so callers pick compact or stream themselves.
     */
    public ResignResult resignFileStream(Path oldJwsHeader, String newKid, Path input, Path output) throws AnkaSecureSdkException {
        return resignFileStream(oldJwsHeader, newKid, null, input, output);
    }

    public ResignResult resignFileStream(Path oldJwsHeader, String newKid, String sourceKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.resignFileStream(oldJwsHeader, newKid, sourceKid, input, output);
    }

    public SignEncryptResult signThenEncrypt(String signKid, String encryptKid, byte[] data) throws AnkaSecureSdkException {
        return combined.signThenEncrypt(signKid, encryptKid, data);
    }

    public SignEncryptResult signThenEncrypt(String signKid, String encryptKid, byte[] data, JwsSerialization serialization) throws AnkaSecureSdkException {
        return combined.signThenEncrypt(signKid, encryptKid, data, serialization);
    }

    /**
     * Passes a null recipient kid, like decrypt(String).
     */
    public DecryptVerifyResult decryptThenVerify(String jweToken) throws AnkaSecureSdkException {
        return decryptThenVerify(null, jweToken);
    }

    public DecryptVerifyResult decryptThenVerify(String recipientKid, String jweToken) throws AnkaSecureSdkException {
        return combined.decryptThenVerify(recipientKid, jweToken);
    }

    public SignEncryptResult signThenEncryptFileCompact(String signKid, String encryptKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.signThenEncryptFileCompact(signKid, encryptKid, input, output);
    }

    public SignEncryptResult signThenEncryptFileCompact(String signKid, String encryptKid, Path input, Path output, JwsSerialization serialization) throws AnkaSecureSdkException {
        return combined.signThenEncryptFileCompact(signKid, encryptKid, input, output, serialization);
    }

    public DecryptVerifyResult decryptThenVerifyFileCompact(Path input, Path output) throws AnkaSecureSdkException {
        return decryptThenVerifyFileCompact(null, input, output);
    }

    public DecryptVerifyResult decryptThenVerifyFileCompact(String recipientKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.decryptThenVerifyFileCompact(recipientKid, input, output);
    }

    /**
     * Sign-then-encrypt on files has no size-based auto variant; callers choose compact or stream
     * directly.
     */
    public SignEncryptResult signThenEncryptFileStream(String signKid, String encryptKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.signThenEncryptFileStream(signKid, encryptKid, input, output);
    }

    public DecryptVerifyResult decryptThenVerifyFileStream(Path input, Path output) throws AnkaSecureSdkException {
        return decryptThenVerifyFileStream(null, input, output);
    }

    public DecryptVerifyResult decryptThenVerifyFileStream(String recipientKid, Path input, Path output) throws AnkaSecureSdkException {
        return combined.decryptThenVerifyFileStream(recipientKid, input, output);
    }

    /**
     * The PKCS#7 methods use the generated client's request and response models and java.io.File
     * rather than Path, and forward to UtilityOperations unchanged.
     */
    public Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest request) throws AnkaSecureSdkException {
        return utility.analyzePkcs7(request);
    }

    public Pkcs7AnalysisResponse analyzePkcs7Stream(java.io.File file) throws AnkaSecureSdkException {
        return utility.analyzePkcs7Stream(file);
    }

    public Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest request) throws AnkaSecureSdkException {
        return utility.convertPkcs7ToJose(request);
    }

    public java.io.File convertPkcs7ToJoseStream(Pkcs7ConversionStreamRequest metadata, java.io.File inputFile, java.io.File outputFile) throws AnkaSecureSdkException {
        return utility.convertPkcs7ToJoseStream(metadata, inputFile, outputFile);
    }

    public MigrationWorkflowResult performMigrationWorkflow(java.io.File pkcs7File, Pkcs7ConversionStreamRequest conversionRequest, java.io.File outputFile) throws AnkaSecureSdkException {
        return utility.performMigrationWorkflow(pkcs7File, conversionRequest, outputFile);
    }

    /**
     * Encrypts with a caller-supplied base64 public key, given by kty and alg, instead of a stored
     * kid. It is routed through CombinedOperations, not UtilityOperations.
     */
    public EncryptResult encryptFileUtilityStream(String kty, String alg, String publicKeyB64, Path input, Path output) throws AnkaSecureSdkException {
        return combined.encryptFileUtilityStream(kty, alg, publicKeyB64, input, output);
    }

    /**
     * Verifies a detached base64 signature over dataFile with a caller-supplied base64 public key,
     * with no stored kid involved.
     */
    public VerifySignatureResult verifySignatureUtilityStream(String kty, String alg, String publicKeyB64, String signatureB64, Path dataFile) throws AnkaSecureSdkException {
        return combined.verifySignatureUtilityStream(kty, alg, publicKeyB64, signatureB64, dataFile);
    }

    public List<AlgorithmInfo> getSupportedAlgorithms() throws AnkaSecureSdkException {
        return algorithmCatalog.getSupportedAlgorithms();
    }

    /**
     * Same catalog lookup as the overload above, narrowed by the given filter.
     */
    public List<AlgorithmInfo> getSupportedAlgorithms(AlgorithmFilter filter) throws AnkaSecureSdkException {
        return algorithmCatalog.getSupportedAlgorithms(filter);
    }
}
