/*
 * Declares operations for material that comes from outside the SDK's own keys. Caller-supplied
 * public keys are passed as a key type, an algorithm and a base64 string, together with a base64
 * signature when verifying. Detached signatures are checked against a payload file plus a separate
 * JWS header file. PKCS#7 / CMS input can be analysed or converted to JOSE, either from an
 * in-memory request or from a file.
 */
package co.alvovio.ankasecure.sdk.internal.service;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.MigrationWorkflowResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionStreamRequest;

import java.io.File;
import java.nio.file.Path;

/**
 * Interoperability with caller-supplied public keys, detached-JWS stream verification and
 * PKCS#7 / CMS migration.
 */
public interface MigrationService {

    /**
     * The public key is given inline as kty, alg and a base64 string, so no stored kid is
     * involved.
     */
    EncryptResult encryptWithExternalPublicKey(String kty, String alg, String pubKeyB64, Path input, Path output)
            throws AnkaSecureSdkException;

    VerifySignatureResult verifyWithExternalPublicKey(String kty, String alg, String pubKeyB64, String sigB64,
                                                      Path input) throws AnkaSecureSdkException;

    /**
     * The payload and the JWS header are separate files, so the signature is detached from the
     * data it covers.
     */
    VerifySignatureResult verifySignatureStream(Path input, Path jwsHeader) throws AnkaSecureSdkException;

    VerifySignatureResult verifySignatureUtilityStream(String kty, String alg, String pubKeyB64, String sigB64,
                                                       Path input) throws AnkaSecureSdkException;

    EncryptResult encryptFileUtilityStream(String kty, String alg, String pubB64, Path input, Path output)
            throws AnkaSecureSdkException;

    /**
     * Takes the whole PKCS#7 content inside the request object, whereas analyzePkcs7Stream reads
     * it from a file.
     */
    Pkcs7AnalysisResponse analyzePkcs7(Pkcs7AnalysisRequest request) throws AnkaSecureSdkException;

    Pkcs7AnalysisResponse analyzePkcs7Stream(File file) throws AnkaSecureSdkException;

    Pkcs7ConversionResponse convertPkcs7ToJose(Pkcs7ConversionRequest request) throws AnkaSecureSdkException;

    /**
     * Takes the conversion settings apart from the input file and returns a File rather than a
     * response object.
     */
    File convertPkcs7ToJoseStream(Pkcs7ConversionStreamRequest metadata, File inputFile, File outputFile)
            throws AnkaSecureSdkException;

    /**
     * Returns one MigrationWorkflowResult built from a PKCS#7 file, a stream conversion request
     * and an output file.
     */
    MigrationWorkflowResult performMigrationWorkflow(File pkcs7File, Pkcs7ConversionStreamRequest conversionRequest,
                                                     File outputFile) throws AnkaSecureSdkException;
}
