package co.alvovio.ankasecure.sdk.operations;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.InternalServiceFactory;
import co.alvovio.ankasecure.sdk.internal.util.TimingMetrics;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;

import unnamed.AnkaSecureOpenApiClient;

/**
 * Facade for signing and signature verification operations.
 */
public final class SignatureOperations {
    /**
     * Required collaborators. The constructor rejects null for each, so no operation below checks
     * them again.
     */
    private final InternalServiceFactory serviceFactory;
    private final AnkaSecureOpenApiClient openApiClient;
    private final Logger logger;

    /**
     * A null for any argument throws NullPointerException, named after the parameter (svc,
     * openApiClient, userLogger).
     */
    public SignatureOperations(
        InternalServiceFactory svc, 
        AnkaSecureOpenApiClient openApiClient,
        Logger userLogger
    ) {
        this.serviceFactory = Objects.requireNonNull(svc, "svc");
        this.openApiClient = Objects.requireNonNull(openApiClient, "openApiClient");
        this.logger = Objects.requireNonNull(userLogger, "userLogger");
    }

    /**
     * Signs an in-memory payload with key kid, using the sig service's default serialization. A
     * null payload throws NullPointerException with the message "data", not "payload".
     */
    public SignResult sign(String kid, byte[] payload)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(payload, "data");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = TimingMetrics.start("sign", logger, openApiClient.isTimingMetricsEnabled());
        try {
            var result = serviceFactory.sig().signBytes(kid, payload);
            // The timer is stopped only after the call returns normally. An exception skips
            // stop(), so only successful calls report a timing.
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }

    /**
     * Same as sign(kid, payload) but with an explicit serialization. serialization is not
     * null-checked here and is passed to the sig service as given.
     */
    public SignResult sign(String kid, byte[] payload, JwsSerialization serialization)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(payload, "data");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = TimingMetrics.start("sign", logger, openApiClient.isTimingMetricsEnabled());
        try {
            var result = serviceFactory.sig().signBytes(kid, payload, serialization);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }

    /**
     * Signs a file in compact serialization.
     *
     * @param kid    key identifier
     * @param input  path to input file
     * @param output path to output file (will contain compact JWS)
     * @return signing result with metadata
     */
    public SignResult signFileCompact(String kid, Path input, Path output)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = TimingMetrics.start("signFile", logger, openApiClient.isTimingMetricsEnabled());
        try {
            var result = serviceFactory.sig().signFile(kid, input, output);
            if (timer != null) {
                // Throughput is measured against the size of the input file, not the JWS written
                // to output.
                timer.stopWithThroughput(input);
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }


    /**
     * Signs a file and writes the JWS to the given output path using the given serialization.
     *
     * @param kid           key identifier
     * @param input         path to input file
     * @param output        path to output file (will contain the JWS)
     * @param serialization JWS serialization to use
     * @return signing result with metadata
     */
    public SignResult signFileCompact(
        String kid,
        Path input,
        Path output,
        JwsSerialization serialization
    ) throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(output, "output");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = TimingMetrics.start("signFile", logger, openApiClient.isTimingMetricsEnabled());
        try {
            // serialization is not null-checked here and is passed through unchanged.
            var result = serviceFactory.sig().signFile(kid, input, output, serialization);
            if (timer != null) {
                timer.stopWithThroughput(input);
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }


    /**
     * Streams data from a file through signing.
     *
     * @param kid       key identifier
     * @param dataFile  path to file containing data to be signed
     * @param jwsOutput path to output file where compact JWS bytes will be written
     * @return signing result with metadata
     */
    public SignResult signFileStream(String kid, Path dataFile, Path jwsOutput)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(kid, "kid");
        // The null-check messages read "input" and "output", matching signFileCompact rather than
        // this method's parameter names.
        Objects.requireNonNull(dataFile, "input");
        Objects.requireNonNull(jwsOutput, "output");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = TimingMetrics.start("signFileStream", logger, openApiClient.isTimingMetricsEnabled());
        try {
            var result = serviceFactory.sig().signFileStream(kid, dataFile, jwsOutput);
            if (timer != null) {
                // Throughput is based on dataFile, the data that was streamed.
                timer.stopWithThroughput(dataFile);
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }


    /**
     * Verifies a compact JWS located at the given file path.
     *
     * @param jwsPath path to a file containing a compact JWS
     * @return verification outcome
     */
    public VerifySignatureResult verifySignatureFile(Path jwsPath)
            throws AnkaSecureSdkException {
        // The null-check message reads "jwsFile".
        Objects.requireNonNull(jwsPath, "jwsFile");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = TimingMetrics.start("verifySignature", logger, openApiClient.isTimingMetricsEnabled());
        try {
            // Only the path is passed. This method does not read the file itself.
            var result = serviceFactory.sig().verifySignature(jwsPath);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }


    /**
     * Verifies a compact JWS string.
     *
     * @param jws compact JWS token string
     * @return verification outcome
     */
    public VerifySignatureResult verifySignature(String jws)
            throws AnkaSecureSdkException {
        Objects.requireNonNull(jws, "jws");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = TimingMetrics.start("verifySignature", logger, openApiClient.isTimingMetricsEnabled());
        try {
            // The whole compact JWS string is handed to verifySignatureBytes.
            var result = serviceFactory.sig().verifySignatureBytes(jws);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }


    /**
     * Verifies a streamed JWS signature produced by {@link #signFileStream(String, Path, Path)}
     * against the given data file.
     * <p>
     * The caller must provide the corresponding signature file (compact JWS text).
     *
     * @param dataFile      path to file containing the original data
     * @param signatureFile path to file containing the compact JWS
     * @return structured outcome with pass/fail status
     */
    public VerifySignatureResult verifySignatureStream(
        Path dataFile,
        Path signatureFile
    ) throws AnkaSecureSdkException {
        Objects.requireNonNull(dataFile, "dataFile");
        Objects.requireNonNull(signatureFile, "signatureFile");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = TimingMetrics.start("verifySignatureStream", logger, openApiClient.isTimingMetricsEnabled());
        try {
            // Stream verification goes through the migration service, not the sig service.
            var result = serviceFactory.migration().verifySignatureStream(dataFile, signatureFile);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }


    /**
     * Verifies a digital signature using only public cryptographic material.
     *
     * @param keyType   the key type
     * @param algorithm the signature algorithm
     * @param publicKey base64-encoded public key material
     * @param signature base64-encoded signature
     * @param dataFile  path to file containing the data that was signed
     * @return structured outcome with pass/fail status
     */
    public VerifySignatureResult verifySignatureUtilityStream(
        String keyType,
        String algorithm,
        String publicKey,
        String signature,
        Path dataFile
    ) throws AnkaSecureSdkException {
        // The null-check messages use kty, alg, publicKeyB64 and signatureB64, not the parameter
        // names.
        Objects.requireNonNull(keyType, "kty");
        Objects.requireNonNull(algorithm, "alg");
        Objects.requireNonNull(publicKey, "publicKeyB64");
        Objects.requireNonNull(signature, "signatureB64");
        Objects.requireNonNull(dataFile, "dataFile");

        // Timer is null when timing metrics are disabled
        TimingMetrics.Timer timer = TimingMetrics.start("verifySignatureUtilityStream", logger, openApiClient.isTimingMetricsEnabled());
        try {
            // The argument order must stay: key type, algorithm, public key, signature, data file.
            // Four of these are plain Strings, so a swap still compiles.
            var result = serviceFactory.migration().verifySignatureUtilityStream(keyType, algorithm, publicKey, signature, dataFile);
            if (timer != null) {
                timer.stop();
            }
            return result;
        } catch (AnkaSecureSdkException e) {
            // Re-throw SDK exceptions as-is
            throw e;
        }
    }

}
