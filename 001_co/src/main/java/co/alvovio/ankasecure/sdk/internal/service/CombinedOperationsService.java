/*
 * Declares the combined operations that pair signing with encryption in one call: the
 * implementation in this document signs into an inner JWS and wraps it in an outer JWE, and undoes
 * both in reverse. Each direction comes in byte, whole-file and streaming form.
 */
package co.alvovio.ankasecure.sdk.internal.service;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;

import java.nio.file.Path;

/**
 * Sign-then-encrypt and decrypt-then-verify in compact and streaming form. A null recipient kid
 * means the caller named none.
 */
public interface CombinedOperationsService {

    /**
     * The implementation forwards this overload with a null serialization, so the server picks the
     * inner JWS form.
     */
    SignEncryptResult signThenEncrypt(String signKid, String encryptKid, byte[] data) throws AnkaSecureSdkException;

    SignEncryptResult signThenEncrypt(String signKid, String encryptKid, byte[] data, JwsSerialization serialization)
            throws AnkaSecureSdkException;

    SignEncryptResult signThenEncryptFile(String signKid, String encryptKid, Path input, Path output)
            throws AnkaSecureSdkException;

    SignEncryptResult signThenEncryptFile(String signKid, String encryptKid, Path input, Path output,
                                          JwsSerialization serialization) throws AnkaSecureSdkException;

    /**
     * The implementation's streamed result reports only the outer encryption metadata and the
     * requested signing kid, with no token text.
     */
    SignEncryptResult signThenEncryptFileStream(String signKid, String encryptKid, Path input, Path output)
            throws AnkaSecureSdkException;

    /**
     * In the implementation a returned result always has the signature marked valid, because the
     * compact endpoint answers only after the signature verified.
     */
    DecryptVerifyResult decryptThenVerify(String recipientKid, String jwe) throws AnkaSecureSdkException;

    DecryptVerifyResult decryptThenVerifyFile(String recipientKid, Path input, Path output)
            throws AnkaSecureSdkException;

    /**
     * The implementation never forwards the recipient kid here; the artifact's header names its
     * recipients.
     */
    DecryptVerifyResult decryptThenVerifyFileStream(String recipientKid, Path input, Path output)
            throws AnkaSecureSdkException;
}
