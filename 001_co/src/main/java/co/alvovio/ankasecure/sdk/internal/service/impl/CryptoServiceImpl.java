/*
 * Implements the crypto service against the OpenAPI client. Compact byte methods base64 the
 * payload into a JSON request, map the response fields onto an SDK result and turn an ApiException
 * into an AnkaSecureSdkException keyed by an i18n message. Each whole-file method reuses its byte
 * method through the inherited compactFile, which reads the input, runs it and writes the chosen
 * bytes to the output. Streaming methods validate both paths and then hand the files to the
 * client; for encrypted input, withRawParts first supplies the artifact's header JSON and
 * envelope. Both re-encryption paths run the cross-kid check only when a source kid is given.
 */
package co.alvovio.ankasecure.sdk.internal.service.impl;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.invariant.ReencryptInvariantGuard;
import co.alvovio.ankasecure.sdk.internal.io.LocalFiles;
import co.alvovio.ankasecure.sdk.internal.service.CryptoService;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;
import co.alvovio.ankasecure.sdk.internal.util.FileValidator;
import co.alvovio.ankasecure.sdk.internal.util.Util;
import co.alvovio.ankasecure.sdk.model.DecryptResultMetadata;
import co.alvovio.ankasecure.sdk.model.EncryptResult;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;
import co.alvovio.ankasecure.sdk.model.ReencryptResult;
import co.alvovio.secure.client.model.DecryptJweRequest;
import co.alvovio.secure.client.model.DecryptResponse;
import co.alvovio.secure.client.model.EncryptJweResponse;
import co.alvovio.secure.client.model.EncryptRequest;
import co.alvovio.secure.client.model.EncryptStreamRequest;
import co.alvovio.secure.client.model.ReencryptJweRequest;
import co.alvovio.secure.client.model.ReencryptJweResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AnalysisDiff;
import unnamed.AnkaSecureOpenApiClient;
import unnamed.ApiException;
import unnamed.CryptoFinding;

/**
 * Default implementation of {@link CryptoService}: encryption, decryption and re-encryption through
 * the compact endpoints (JSON, whole payload in memory) and the streaming endpoints.
 *
 * <h2>Overwrite Protection</h2>
 * Every file output goes through a {@code .part} sidecar and honours the configured
 * {@link OverwritePolicy}.
 */
public final class CryptoServiceImpl extends FileServiceBase implements CryptoService {

    /**
     * Used only by encryptFile, to record a successful file encryption.
     */
    private static final Logger log = LoggerFactory.getLogger(CryptoServiceImpl.class);

    /**
     * @param api             the OpenAPI client for backend communication (must not be null)
     * @param overwritePolicy the overwrite policy for file outputs (must not be null)
     */
    public CryptoServiceImpl(AnkaSecureOpenApiClient api, OverwritePolicy overwritePolicy) {
        // The base class keeps the client and the overwrite policy as the api and overwritePolicy
        // fields that every method below uses.
        super(api, overwritePolicy);
    }

    @Override
    public EncryptResult encryptBytes(String kid, byte[] plaintext) throws AnkaSecureSdkException {
        try {
            // The whole plaintext travels base64-encoded inside one JSON request, so its size is
            // bounded by memory; encryptFileStream is the route for large inputs.
            EncryptJweResponse r = api.encrypt2(new EncryptRequest().kid(kid).data(JoseTokens.base64(plaintext)));
            return EncryptResult.builder()
                    .jweToken(JoseTokens.jweText(r.getJweToken()))
                    .keyRequested(r.getKeyRequested())
                    .materialVersion(r.getMaterialVersion())
                    .algorithmUsed(r.getAlgorithmUsed())
                    .warnings(JoseTokens.warnings(r.getWarnings()))
                    .build();
        } catch (ApiException ex) {
            // The kid is passed both as context for the translated exception and as a message
            // argument, with the client's own message last.
            throw ExceptionTranslator.translateI18n("encryptError", ex, Map.of("kid", kid), kid, ex.getMessage());
        }
    }

    @Override
    public EncryptResult encryptFile(String kid, Path input, Path output) throws AnkaSecureSdkException {
        // compactFile reads the entire input into memory, encrypts it through encryptBytes and
        // writes the token as UTF-8 bytes, so the output file holds the JWE text.
        EncryptResult result = compactFile(input, output, LocalFiles::readAllBytes, data -> encryptBytes(kid, data),
                r -> r.getJweToken().getBytes(StandardCharsets.UTF_8));
        // Reached only after compactFile has written the output; a failure throws before this log
        // line.
        log.info("Encrypted {} -> {}", input, output);
        return result;
    }

    @Override
    public EncryptResult encryptFileStream(String kid, Path input, Path output) throws AnkaSecureSdkException {
        // Both paths are checked before the client is called, so a bad path fails without any
        // network traffic.
        FileValidator.ensureReadable(input);
        FileValidator.ensureWritable(output);
        try {
            // The client reads the input and writes the output itself under the overwrite policy.
            // Its finding has no material version, so the result leaves that field unset.
            CryptoFinding m = api.encryptFileStream(new EncryptStreamRequest().kid(kid), input, output, overwritePolicy);
            // The artifact is the output file, so the result carries no JWE text.
            return EncryptResult.builder()
                    .keyRequested(m.keyRequested())
                    .algorithmUsed(m.algorithmUsed())
                    .warnings(Util.collectWarnings(m))
                    .build();
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n("encryptStreamError", ex, Map.of("kid", kid), kid, ex.getMessage());
        }
    }

    @Override
    public DecryptBytesHolder decryptBytes(String recipientKid, String jwe) throws AnkaSecureSdkException {
        // The token is converted to the general JWE form before it is sent, and a null recipient
        // kid is passed through as it is.
        DecryptJweRequest request = new DecryptJweRequest().jweToken(JoseTokens.toGeneralJwe(jwe)).recipientKid(recipientKid);
        try {
            DecryptResponse r = api.decrypt2(request);
            DecryptResultMetadata meta = new DecryptResultMetadata();
            meta.setKeyRequested(r.getKeyRequested());
            meta.setMaterialVersion(r.getMaterialVersion());
            meta.setAlgorithmUsed(r.getAlgorithmUsed());
            meta.setWarnings(JoseTokens.warnings(r.getWarnings()));
            // The server returns the plaintext base64-encoded, and fromBase64 turns it back into
            // raw bytes.
            return new DecryptBytesHolder(JoseTokens.fromBase64(r.getData()), meta);
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n("decryptError", ex, Map.of(), ex.getMessage());
        }
    }

    @Override
    public DecryptResultMetadata decryptFile(String recipientKid, Path input, Path output) throws AnkaSecureSdkException {
        // Reads the input as UTF-8 token text and writes the decrypted bytes to the output. Only
        // the metadata is returned, so the caller never receives the plaintext in memory.
        return compactFile(input, output, LocalFiles::readUtf8, jwe -> decryptBytes(recipientKid, jwe),
                DecryptBytesHolder::decryptedData).meta();
    }

    /**
     * The streaming endpoint takes no recipient kid: the artifact's header names its recipients.
     */
    @Override
    public DecryptResultMetadata decryptFileStream(String recipientKid, Path input, Path output)
            throws AnkaSecureSdkException {
        FileValidator.ensureReadable(input);
        FileValidator.ensureWritable(output);
        try {
            // recipientKid is not forwarded; the client gets only the header JSON and the envelope
            // taken from the input artifact.
            CryptoFinding m = withRawParts(input,
                    parts -> api.decryptFileStream(parts.headerJson(), parts.envelope(), output, overwritePolicy));
            // Like the encrypt stream, this carries no material version because the finding has
            // none.
            DecryptResultMetadata meta = new DecryptResultMetadata();
            meta.setKeyRequested(m.keyRequested());
            meta.setAlgorithmUsed(m.algorithmUsed());
            meta.setWarnings(Util.collectWarnings(m));
            return meta;
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n("decryptStreamError", ex, Map.of(), ex.getMessage());
        }
    }

    @Override
    public ReencryptResult reencryptBytes(String newKid, String sourceKid, String jwe) throws AnkaSecureSdkException {
        // With a null source kid the cross-kid check is skipped and the override below is sent as
        // null.
        if (sourceKid != null) {
            ReencryptInvariantGuard.assertCrossKid(sourceKid, newKid, ReencryptInvariantGuard.OPERATION_REENCRYPT);
        }
        ReencryptJweRequest request = new ReencryptJweRequest()
                .jweToken(JoseTokens.toGeneralJwe(jwe)).newKid(newKid).sourceKidOverride(sourceKid);
        try {
            ReencryptJweResponse r = api.reencryptData2(request);
            ReencryptResult result = new ReencryptResult();
            result.setJweToken(JoseTokens.jweText(r.getJweToken()));
            result.setOldKeyRequested(r.getOldKeyRequested());
            result.setSourceMaterialVersion(r.getSourceMaterialVersion());
            result.setOldKeyAlgorithmUsed(r.getOldKeyAlgorithmUsed());
            result.setNewKeyRequested(r.getNewKeyRequested());
            result.setTargetMaterialVersion(r.getTargetMaterialVersion());
            result.setNewKeyAlgorithmUsed(r.getNewKeyAlgorithmUsed());
            result.setWarnings(JoseTokens.warnings(r.getWarnings()));
            // A missing migration flag in the response counts as false rather than causing a
            // NullPointerException.
            result.setMigrationMode(Boolean.TRUE.equals(r.getMigrationMode()));
            return result;
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n("reencryptError", ex, Map.of("newKid", newKid), newKid, ex.getMessage());
        }
    }

    @Override
    public ReencryptResult reencryptFile(String newKid, String sourceKid, Path input, Path output)
            throws AnkaSecureSdkException {
        // Takes the old token as UTF-8 text and writes the re-encrypted token's UTF-8 bytes to the
        // output.
        return compactFile(input, output, LocalFiles::readUtf8, jwe -> reencryptBytes(newKid, sourceKid, jwe),
                r -> r.getJweToken().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public ReencryptResult reencryptFileStream(String newKid, String sourceKid, Path input, Path output)
            throws AnkaSecureSdkException {
        // The kid check runs before the file checks, so a rejected kid pair fails before either
        // path is looked at.
        if (sourceKid != null) {
            ReencryptInvariantGuard.assertCrossKid(sourceKid, newKid, ReencryptInvariantGuard.OPERATION_REENCRYPT);
        }
        FileValidator.ensureReadable(input);
        FileValidator.ensureWritable(output);
        try {
            // The client takes sourceKid before newKid, which is the reverse of this method's
            // parameters. Keep that order when changing the call.
            AnalysisDiff diff = withRawParts(input, parts -> api.reencryptFileStream(parts.headerJson(), sourceKid,
                    newKid, parts.envelope(), output, overwritePolicy));
            // The new artifact is the output file, so the result carries no JWE text.
            ReencryptResult result = new ReencryptResult();
            result.setOldKeyRequested(diff.before().keyRequested());
            result.setOldKeyAlgorithmUsed(diff.before().algorithmUsed());
            result.setNewKeyRequested(diff.after().keyRequested());
            result.setNewKeyAlgorithmUsed(diff.after().algorithmUsed());
            // Warnings come from both the source analysis and the target analysis, merged into one
            // list.
            result.setWarnings(Util.aggregateWarnings(diff.before(), diff.after()));
            // Migration mode here means the before and after analyses differ, whereas the compact
            // path takes it from the server's flag.
            result.setMigrationMode(diff.changed());
            return result;
        } catch (ApiException | IOException ex) {
            // newKid fills both the exception context and the message argument, as in
            // reencryptBytes.
            throw ExceptionTranslator.translateI18n("reencryptStreamError", ex, Map.of("newKid", newKid), newKid,
                    ex.getMessage());
        }
    }
}
