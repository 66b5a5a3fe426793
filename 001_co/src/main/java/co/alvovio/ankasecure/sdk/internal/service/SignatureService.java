/*
 * Declares signing, verification and re-signing of JWS tokens. Byte and file overloads without a
 * serialization sit beside ones that take it. Verification takes only the token, either as a file
 * or as text. Re-signing replaces the signature on an existing JWS with one made by a new kid.
 */
package co.alvovio.ankasecure.sdk.internal.service;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;

import java.nio.file.Path;

/**
 * Signing, verification and re-signing. A null serialization lets the server choose; a null
 * source kid means the caller named none.
 */
public interface SignatureService {

    /**
     * Takes no serialization, unlike the overload below, and so has no way to pick the JWS form.
     */
    SignResult signBytes(String kid, byte[] data) throws AnkaSecureSdkException;

    SignResult signBytes(String kid, byte[] data, JwsSerialization serialization) throws AnkaSecureSdkException;

    SignResult signFile(String kid, Path input, Path output) throws AnkaSecureSdkException;

    SignResult signFile(String kid, Path input, Path output, JwsSerialization serialization)
            throws AnkaSecureSdkException;

    SignResult signFileStream(String kid, Path input, Path output) throws AnkaSecureSdkException;

    /**
     * Takes only the token file and no kid, so whatever identifies the verifying key must come
     * from the token itself.
     */
    VerifySignatureResult verifySignature(Path jwsFile) throws AnkaSecureSdkException;

    VerifySignatureResult verifySignatureBytes(String jws) throws AnkaSecureSdkException;

    /**
     * newKid signs the result, and sourceKid may name the key that made the existing signature.
     */
    ResignResult resignBytes(String newKid, String sourceKid, String jws) throws AnkaSecureSdkException;

    ResignResult resignBytes(String newKid, String sourceKid, String jws, JwsSerialization serialization)
            throws AnkaSecureSdkException;

    ResignResult resignFile(String newKid, String sourceKid, Path input, Path output) throws AnkaSecureSdkException;

    ResignResult resignFile(String newKid, String sourceKid, Path input, Path output, JwsSerialization serialization)
            throws AnkaSecureSdkException;

    /**
     * The old JWS header arrives as its own file, separate from the payload input, as in the
     * detached verification of the migration service.
     */
    ResignResult resignFileStream(Path oldJwsHeader, String newKid, String sourceKid, Path input, Path output)
            throws AnkaSecureSdkException;
}
