package co.alvovio.ankasecure.sdk.internal.service;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;

import java.nio.file.Path;

/**
 * Encryption, decryption and re-encryption in compact (in memory / whole file) and streaming form.
 * A null recipient or source kid means the caller named none.
 */
public interface CryptoService {

    /** Plaintext and metadata of an in-memory decryption. */
    record DecryptBytesHolder(byte[] decryptedData, DecryptResultMetadata meta) {
    }

    EncryptResult encryptBytes(String kid, byte[] plaintext) throws AnkaSecureSdkException;

    EncryptResult encryptFile(String kid, Path input, Path output) throws AnkaSecureSdkException;

    EncryptResult encryptFileStream(String kid, Path input, Path output) throws AnkaSecureSdkException;

    DecryptBytesHolder decryptBytes(String recipientKid, String jwe) throws AnkaSecureSdkException;

    DecryptResultMetadata decryptFile(String recipientKid, Path input, Path output) throws AnkaSecureSdkException;

    DecryptResultMetadata decryptFileStream(String recipientKid, Path input, Path output) throws AnkaSecureSdkException;

    ReencryptResult reencryptBytes(String newKid, String sourceKid, String jwe) throws AnkaSecureSdkException;

    ReencryptResult reencryptFile(String newKid, String sourceKid, Path input, Path output) throws AnkaSecureSdkException;

    ReencryptResult reencryptFileStream(String newKid, String sourceKid, Path input, Path output)
            throws AnkaSecureSdkException;
}
