package co.alvovio.ankasecure.sdk.internal.service.impl;

import unnamed.AnkaSecureOpenApiClient;
import unnamed.CryptoFinding;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.LocalFileException;
import co.alvovio.ankasecure.sdk.internal.io.LocalFiles;
import co.alvovio.ankasecure.sdk.internal.service.MigrationService;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;
import co.alvovio.ankasecure.sdk.internal.util.FileValidator;
import co.alvovio.ankasecure.sdk.internal.util.Util;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import unnamed.ApiException;
import co.alvovio.secure.client.model.CryptoUtilityApi;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;
import co.alvovio.secure.client.model.SignatureUtilityApi;
import co.alvovio.secure.client.model.VerifyDetachedJwsStreamRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the {@link MigrationService} interface.
 * <p>
 * Delegates all cryptographic and utility operations to the lower-level
 * {@link AnkaSecureOpenApiClient} transport layer. This class provides
 * the simplified public API used by SDK consumers.
 *
 * <h2>Overwrite Protection</h2>
 * Encryption and streaming conversion methods use the configured {@link OverwritePolicy} to prevent
 * accidental file overwrites. The default policy is {@link OverwritePolicy#FAIL_IF_EXISTS}.
 *
 * @see MigrationService
 * @see AnkaSecureOpenApiClient
 */
public final class MigrationServiceImpl implements MigrationService {

    private static final Logger log = LoggerFactory.getLogger(MigrationServiceImpl.class);

    private final ResourceBundle msg = ResourceBundle.getBundle("messages-sdk");

    private final AnkaSecureOpenApiClient api;

    private final OverwritePolicy overwritePolicy;

    /**
     * Creates a new migration service with default overwrite policy (FAIL_IF_EXISTS).
     *
     * @param api the OpenAPI client for backend communication (must not be null)
     * @throws NullPointerException if {@code api} is null
     */
    public MigrationServiceImpl(AnkaSecureOpenApiClient api) {
        // The default policy refuses to replace existing output files.
        this(api, OverwritePolicy.FAIL_IF_EXISTS);
    }

    /**
     * Creates a new migration service with custom overwrite policy.
     *
     * @param api the OpenAPI client for backend communication (must not be null)
     * @param overwritePolicy the overwrite policy for file operations (must not be null)
     * @throws NullPointerException if any parameter is null
     */
    public MigrationServiceImpl(AnkaSecureOpenApiClient api, OverwritePolicy overwritePolicy) {
        this.api = Objects.requireNonNull(api, "api");
        // Both dependencies are required at construction, so no method has to check for null
        // later.
        this.overwritePolicy = Objects.requireNonNull(overwritePolicy, "overwritePolicy");
    }
    
    /**
     * Encrypts content using an external public key.
     * <p>
     * Delegates server-side stream encryption via
     * {@link AnkaSecureOpenApiClient#encryptUtilityStream(CryptoUtilityApi, Path, Path, OverwritePolicy)}.
     *
     * @param kty key type (such as {@code EC}, {@code RSA})
     * @param alg algorithm identifier (such as {@code ECDH-ES+A256KW})
     * @param pubKeyB64 Base64-encoded public key
     * @param input plaintext input file
     * @param output target output file for JWE
     * @return encryption result with the JWE token read back from the output file
     * @throws AnkaSecureSdkException on parameter, I/O, file overwrite, or API error
     */
    @Override
    public EncryptResult encryptWithExternalPublicKey(String kty, String alg,
                                                      String pubKeyB64, Path input, Path output)
            throws AnkaSecureSdkException {
        // Both files are validated before any request is built, so a missing input or an
        // unwritable target fails without a network call. Validation errors are thrown outside the
        // try and are not re-translated.
        FileValidator.ensureReadable(input);
        FileValidator.ensureWritable(output);

        var meta = new CryptoUtilityApi()
                .kty(kty)
                .alg(alg)
                .publicKey(pubKeyB64);
        try {
            // the stream call writes the JWE to output; the result reads it back
            var svc = api.encryptUtilityStream(meta, input, output, overwritePolicy);
            log.info("Utility-encrypt finished -> {}", output);
            // The result is built from the client metadata plus the JWE read back from the output
            // file.
            return mapSingleMetaToEncrypt(svc, output);
        } catch (ApiException | IOException ex) {
            // Map.of rejects null values, so a null kty or alg raises NullPointerException while
            // the error is being translated.
            throw ExceptionTranslator.translateI18n(
                    "encryptUtilityStreamError", ex, Map.of("kty", kty, "alg", alg), kty, alg, ex.getMessage());
        }
    }

    /**
     * Verifies a signature using an external public key.
     *
     * @param kty key type (such as {@code EC}, {@code RSA})
     * @param alg algorithm identifier (such as {@code ES256})
     * @param pubKeyB64 Base64-encoded public key
     * @param sigB64 Base64-encoded signature (detached JWS)
     * @param input input file that was signed
     * @return verification result indicating success or failure
     * @throws AnkaSecureSdkException on I/O or API errors
     */
    @Override
    public VerifySignatureResult verifyWithExternalPublicKey(String kty, String alg,
                                                             String pubKeyB64,
                                                             String sigB64,
                                                             Path input)
            throws AnkaSecureSdkException {
        // Only the input file is checked. The key and signature strings go to the server
        // unvalidated.
        FileValidator.ensureReadable(input);

        var meta = new SignatureUtilityApi()
                .kty(kty)
                .alg(alg)
                .publicKey(pubKeyB64)
                .signatureBase64(sigB64);
        try {
            return api.verifySignatureUtilityStream(meta, input);
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n(
                    "verifySignatureUtilityStreamError", ex, Map.of("kty", kty, "alg", alg), kty, alg, ex.getMessage());
        }
    }

    /**
     * Verifies a detached JWS signature against a file.
     *
     * @param input the signed file
     * @param jwsHdr the detached JWS header file
     * @return verification result
     * @throws AnkaSecureSdkException on file access or API errors with diagnostic context
     */
    @Override
    public VerifySignatureResult verifySignatureStream(Path input, Path jwsHdr)
            throws AnkaSecureSdkException {

        // capture for error context *before* the try
        final Map<String,String> ctx = Map.of(
                "inputFile", input.toString(),
                "detachedJwsHeader", jwsHdr.toString()
        );

        // The context map above already dereferences both paths. A null input or header therefore
        // fails with NullPointerException before these checks run.
        FileValidator.ensureReadable(input);
        FileValidator.ensureReadable(jwsHdr);

        try {
            // The whole header file is read as UTF-8 and sent as the detached JWS string. Only the
            // signed content is streamed.
            String header = LocalFiles.readUtf8(jwsHdr);
            var meta = new VerifyDetachedJwsStreamRequest().detachedJws(header);
            return api.verifyFileStream(meta, input);
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n("errorVerifySignatureStream", ex, ctx, ex.getMessage());
        }
    }

    /**
     * Verifies a signature using an external public key and a Base64-encoded signature.
     *
     * @param kty key type (such as {@code EC}, {@code RSA})
     * @param alg algorithm identifier (such as {@code ES256})
     * @param pubKeyB64 Base64-encoded public key
     * @param sigB64 Base64-encoded signature (detached JWS)
     * @param input input file that was signed
     * @return verification result
     * @throws AnkaSecureSdkException on I/O or API errors with diagnostic context
     */
    @Override
    public VerifySignatureResult verifySignatureUtilityStream(
            String kty, String alg, String pubKeyB64, String sigB64, Path input)
            throws AnkaSecureSdkException {

        // Map.of rejects nulls, so a null kty, alg or input fails here with NullPointerException
        // before any validation. This method sends the same request as verifyWithExternalPublicKey
        // but adds inputFile to the error context.
        final Map<String,String> ctx = Map.of(
                "kty", kty,
                "alg", alg,
                "inputFile", input.toString()
        );

        FileValidator.ensureReadable(input);

        try {
            var meta = new SignatureUtilityApi()
                    .kty(kty)
                    .alg(alg)
                    .publicKey(pubKeyB64)
                    .signatureBase64(sigB64);
            return api.verifySignatureUtilityStream(meta, input);
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n(
                    "verifySignatureUtilityStreamError", ex, ctx, kty, alg, ex.getMessage());
        }
    }

    /**
     * Encrypts a file using an external public key.
     * <p>
     * This method is part of the migration utilities and takes a simple
     * {@code {kty, alg}} request.
     *
     * @param kty key type (such as {@code EC}, {@code RSA})
     * @param alg algorithm identifier (such as {@code ECDH-ES+A256KW})
     * @param pubB64 Base64-encoded public key
     * @param input plaintext input file
     * @param output target output file for JWE
     * @return AnkaSecure operation result metadata
     * @throws AnkaSecureSdkException on I/O or API errors with diagnostic context
     */
    @Override
    public EncryptResult encryptFileUtilityStream(
            String kty, String alg, String pubB64, Path input, Path output)
            throws AnkaSecureSdkException {

        // As above, every value in this context must be non-null, including the output path.
        final Map<String,String> ctx = Map.of(
                "kty", kty,
                "alg", alg,
                "inputFile", input.toString(),
                "outputFile", output.toString()
        );

        FileValidator.ensureReadable(input);
        // The output file is not checked here; the write is left to the stream call.

        try {
            var meta = new CryptoUtilityApi().kty(kty).alg(alg).publicKey(pubB64);
            // overwritePolicy decides what happens when output already exists. Under
            // FAIL_IF_EXISTS, an existing file makes the call fail.
            var svc  = api.encryptUtilityStream(meta, input, output, overwritePolicy);
            return mapSingleMetaToEncrypt(svc, output);
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n(
                    "encryptFileUtilityStreamError", ex, ctx, kty, alg, ex.getMessage());
        }
    }

    /**
     * The server has already completed the encryption and the output file is written. If reading
     * that file back fails, the failure is only logged, and the result carries a null jweToken
     * alongside the key and algorithm metadata.
     */
    private EncryptResult mapSingleMetaToEncrypt(CryptoFinding m, Path output) {
        String jweToken = null;
        try {
            // The whole output file is read into memory as a single UTF-8 string.
            jweToken = LocalFiles.readUtf8(output);
        } catch (LocalFileException e) {
            log.warn("Failed to read jweToken from output file: {}", output, e);
        }
        return EncryptResult.builder()
                .jweToken(jweToken)
                .keyRequested(m.keyRequested())
                .algorithmUsed(m.algorithmUsed())
                .warnings(Util.collectWarnings(m))
                .build();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // PKCS#7 / CMS MIGRATION SUPPORT
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Analyzes PKCS#7/CMS structure from Base64-encoded input.
     * <p>
     * The analysis includes, among others:
     * <ul>
     *   <li>Format detection</li>
     *   <li>Signer information</li>
     *   <li>Recipient information</li>
     * </ul>
     *
     * @param request Base64-encoded PKCS#7 input with options
     * @return analysis of the PKCS#7 structure
     * @throws AnkaSecureSdkException on API errors
     */
    @Override
    public Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest request)
            throws AnkaSecureSdkException {

        try {
            // The request is forwarded as given, with no local validation.
            return api.analyzePkcs7(request);
        } catch (ApiException e) {
            throw ExceptionTranslator.translateI18n(
                    "pkcs7AnalysisError", e, Map.of(), e.getMessage());
        }
    }

    /**
     * Analyzes PKCS#7/CMS structure from binary file input with streaming.
     *
     * @param file PKCS#7 binary file
     * @return analysis of the PKCS#7 structure
     * @throws AnkaSecureSdkException on I/O or API errors
     */
    @Override
    public Pkcs7AnalysisResponse analyzePkcs7Stream(File file)
            throws AnkaSecureSdkException {

        try {
            // No local readability check is made here, so a missing file surfaces as an
            // IOException from the client, translated below.
            return api.analyzePkcs7StreamWithStreaming(file);
        } catch (ApiException | IOException e) {
            throw ExceptionTranslator.translateI18n(
                    "pkcs7AnalysisStreamError", e, Map.of(), e.getMessage());
        }
    }

    /**
     * Converts PKCS#7/CMS structure to JOSE/JWS or JOSE/JWE.
     *
     * @param request Base64-encoded PKCS#7 with conversion options
     * @return converted payload in JOSE format
     * @throws AnkaSecureSdkException on API errors
     */
    @Override
    public Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest request)
            throws AnkaSecureSdkException {

        try {
            return api.convertPkcs7ToJose(request);
        } catch (ApiException e) {
            throw ExceptionTranslator.translateI18n(
                    "pkcs7ConversionError", e, Map.of(), e.getMessage());
        }
    }

    /**
     * Converts PKCS#7/CMS structure to JOSE with streaming.
     *
     * @param metadata conversion configuration (JSON part)
     * @param inputFile PKCS#7 binary file
     * @param outputFile target file for JOSE output
     * @return file containing converted JOSE payload
     * @throws AnkaSecureSdkException on I/O or API errors
     */
    @Override
    public File convertPkcs7ToJoseStream(Pkcs7ConversionStreamRequest metadata,
                                         File inputFile,
                                         File outputFile)
            throws AnkaSecureSdkException {
        try {
            // The overwrite policy applies to the converted output in the same way as for
            // encryption.
            api.convertPkcs7ToJoseStreamWithStreaming(metadata, inputFile, outputFile.toPath(), overwritePolicy);

            // File.length reports 0 for a file that does not exist, so this size is informational
            // only.
            log.debug("PKCS#7 streaming conversion completed. Output: {}, Size: {} bytes",
                    outputFile.getAbsolutePath(), outputFile.length());

            // The caller's own File instance is returned. No new file handle is created.
            return outputFile;
        } catch (ApiException | IOException e) {
            throw ExceptionTranslator.translateI18n("pkcs7ConversionStreamError", e, Map.of(),
                    e.getMessage());
        }
    }

    /**
     * Performs complete PKCS#7 migration workflow (analyze + convert).
     *
     * @param pkcs7File PKCS#7 binary file
     * @param conversionRequest conversion configuration
     * @param outputFile target file for JOSE output
     * @return combined result with analysis metadata and converted file
     * @throws AnkaSecureSdkException on I/O or API errors
     */
    @Override
    public MigrationWorkflowResult performMigrationWorkflow(
            File pkcs7File,
            Pkcs7ConversionStreamRequest conversionRequest,
            File outputFile) throws AnkaSecureSdkException {

        // All three arguments are checked before any server call, so a null argument never leaves
        // a half-finished workflow.
        Objects.requireNonNull(pkcs7File, "pkcs7File");
        Objects.requireNonNull(conversionRequest, "conversionRequest");
        Objects.requireNonNull(outputFile, "outputFile");

        log.debug("performMigrationWorkflow() => input={}, output={}, targetFormat={}",
                pkcs7File.getName(), outputFile.getName(), conversionRequest.getTargetFormat());

        try {
            // Step 1: Analyze PKCS#7 structure
            Pkcs7AnalysisResponse analysis = analyzePkcs7Stream(pkcs7File);

            log.debug("Analysis complete: format={}, signers={}, recipients={}",
                    analysis.getDetectedFormat() != null ? analysis.getDetectedFormat().getStandard() : "unknown",
                    analysis.getSigners() != null ? analysis.getSigners().size() : 0,
                    analysis.getRecipients() != null ? analysis.getRecipients().size() : 0);

            // Step 2: Convert to JOSE format
            File joseOutput = convertPkcs7ToJoseStream(conversionRequest, pkcs7File, outputFile);

            log.debug("Conversion complete: output={}, size={} bytes",
                    joseOutput.getName(), joseOutput.length());

            // The result pairs the analysis with the same output File passed in.
            return new MigrationWorkflowResult(analysis, joseOutput);

        } catch (AnkaSecureSdkException e) {
            // Both steps already translate their own failures, so the exception passes through
            // unchanged.
            throw e;
        }
    }

}
