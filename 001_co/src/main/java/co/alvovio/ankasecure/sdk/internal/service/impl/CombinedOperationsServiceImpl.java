package co.alvovio.ankasecure.sdk.internal.service.impl;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.io.LocalFiles;
import co.alvovio.ankasecure.sdk.internal.io.StreamVerdictView;
import co.alvovio.ankasecure.sdk.internal.service.CombinedOperationsService;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;
import co.alvovio.ankasecure.sdk.internal.util.FileValidator;
import co.alvovio.ankasecure.sdk.internal.util.Util;
import co.alvovio.ankasecure.sdk.model.DecryptVerifyResult;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;
import co.alvovio.ankasecure.sdk.model.QualifiedTimestampInfo;
import co.alvovio.ankasecure.sdk.model.SignEncryptResult;
import co.alvovio.secure.client.model.DecryptVerifyRequest;
import co.alvovio.secure.client.model.DecryptVerifyResponse;
import co.alvovio.secure.client.model.SignEncryptRequest;
import co.alvovio.secure.client.model.SignEncryptResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import unnamed.AnkaSecureOpenApiClient;
import unnamed.ApiException;
import unnamed.CryptoFinding;
import unnamed.VerdictResult;

/**
 * Default implementation of {@link CombinedOperationsService}: sign-then-encrypt (inner JWS, outer
 * JWE) and decrypt-then-verify, through the compact and the streaming endpoints.
 *
 * <h2>Overwrite Protection</h2>
 * Every file output goes through a {@code .part} sidecar and honours the configured
 * {@link OverwritePolicy}; a streamed decrypt-then-verify output is promoted only on a
 * {@code VALID} end-of-stream verdict.
 */
public final class CombinedOperationsServiceImpl extends FileServiceBase implements CombinedOperationsService {

    /**
     * @param api             the OpenAPI client for backend communication (must not be null)
     * @param overwritePolicy the overwrite policy for file outputs (must not be null)
     */
    public CombinedOperationsServiceImpl(AnkaSecureOpenApiClient api, OverwritePolicy overwritePolicy) {
        super(api, overwritePolicy);
    }

    @Override
    public SignEncryptResult signThenEncrypt(String signKid, String encryptKid, byte[] data)
            throws AnkaSecureSdkException {
        return signThenEncrypt(signKid, encryptKid, data, null);
    }

    /** A null serialization lets the server choose the inner JWS form. */
    @Override
    public SignEncryptResult signThenEncrypt(String signKid, String encryptKid, byte[] data,
                                             JwsSerialization serialization) throws AnkaSecureSdkException {
        SignEncryptRequest request = new SignEncryptRequest().data(JoseTokens.base64(data)).signKid(signKid)
                .encryptKid(encryptKid)
                .serialization(serialization == null ? null : SignEncryptRequest.SerializationEnum.valueOf(serialization.name()));
        try {
            SignEncryptResponse r = api.signThenEncrypt2(request);
            return new SignEncryptResult()
                    .setJweToken(JoseTokens.jweText(r.getJweToken()))
                    .setSignKeyRequested(r.getSignKeyRequested())
                    .setSignMaterialVersion(r.getSignMaterialVersion())
                    .setSignAlgorithmUsed(r.getSignAlgorithmUsed())
                    .setSignWarnings(JoseTokens.warnings(r.getSignWarnings()))
                    .setEncryptKeyRequested(r.getEncryptionKeyRequested())
                    .setEncryptMaterialVersion(r.getEncryptMaterialVersion())
                    .setEncryptAlgorithmUsed(r.getEncryptionAlgorithmUsed())
                    .setEncryptWarnings(JoseTokens.warnings(r.getEncryptionWarnings()));
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n("signEncryptError", ex,
                    Map.of("signKid", signKid, "encryptKid", encryptKid), signKid, encryptKid, ex.getMessage());
        }
    }

    @Override
    public SignEncryptResult signThenEncryptFile(String signKid, String encryptKid, Path input, Path output)
            throws AnkaSecureSdkException {
        return signThenEncryptFile(signKid, encryptKid, input, output, null);
    }

    @Override
    public SignEncryptResult signThenEncryptFile(String signKid, String encryptKid, Path input, Path output,
                                                 JwsSerialization serialization) throws AnkaSecureSdkException {
        return compactFile(input, output, LocalFiles::readAllBytes,
                data -> signThenEncrypt(signKid, encryptKid, data, serialization),
                r -> r.getJweToken().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The response carries the metadata of the outer encryption only; the signing key is the one
     * requested. The nested artifact is the output file, so the result carries no JWE text.
     */
    @Override
    public SignEncryptResult signThenEncryptFileStream(String signKid, String encryptKid, Path input, Path output)
            throws AnkaSecureSdkException {
        FileValidator.ensureReadable(input);
        FileValidator.ensureWritable(output);
        try {
            CryptoFinding m = api.signThenEncryptFileStream(signKid, encryptKid, input, output, overwritePolicy);
            return new SignEncryptResult()
                    .setSignKeyRequested(signKid)
                    .setEncryptKeyRequested(m.keyRequested())
                    .setEncryptAlgorithmUsed(m.algorithmUsed())
                    .setEncryptWarnings(Util.collectWarnings(m));
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n("signEncryptStreamError", ex,
                    Map.of("signKid", signKid, "encryptKid", encryptKid), signKid, encryptKid, ex.getMessage());
        }
    }

    /**
     * The compact endpoint answers only when the signature verified, so a returned result is valid.
     */
    @Override
    public DecryptVerifyResult decryptThenVerify(String recipientKid, String jwe) throws AnkaSecureSdkException {
        DecryptVerifyRequest request = new DecryptVerifyRequest().jweToken(JoseTokens.toGeneralJwe(jwe))
                .recipientKid(recipientKid);
        try {
            DecryptVerifyResponse r = api.decryptThenVerify2(request);
            return new DecryptVerifyResult()
                    .setDecryptedData(JoseTokens.fromBase64(r.getData()))
                    .setDecryptKeyRequested(r.getDecryptKeyRequested())
                    .setDecryptMaterialVersion(r.getDecryptMaterialVersion())
                    .setDecryptAlgorithmUsed(r.getDecryptAlgorithmUsed())
                    .setDecryptWarnings(JoseTokens.warnings(r.getDecryptWarnings()))
                    .setSignatureValid(true)
                    .setSigningKey(r.getVerifyKeyRequested())
                    .setVerifyMaterialVersion(r.getVerifyMaterialVersion())
                    .setSignAlgorithmUsed(r.getVerifyAlgorithmUsed())
                    .setVerifyWarnings(JoseTokens.warnings(r.getVerifyWarnings()))
                    .setQualifiedTimestamp(QualifiedTimestampInfo.from(r.getQualifiedTimestamp()));
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n("decryptVerifyError", ex, Map.of(), ex.getMessage());
        }
    }

    @Override
    public DecryptVerifyResult decryptThenVerifyFile(String recipientKid, Path input, Path output)
            throws AnkaSecureSdkException {
        return compactFile(input, output, LocalFiles::readUtf8, jwe -> decryptThenVerify(recipientKid, jwe),
                DecryptVerifyResult::getDecryptedData);
    }

    /**
     * The plaintext is promoted to {@code output} only on a VALID end-of-stream verdict; otherwise
     * a {@code StreamIntegrityException} passes through and nothing is written. The streaming
     * endpoint takes no recipient kid: the artifact's header names its recipients.
     */
    @Override
    public DecryptVerifyResult decryptThenVerifyFileStream(String recipientKid, Path input, Path output)
            throws AnkaSecureSdkException {
        FileValidator.ensureReadable(input);
        FileValidator.ensureWritable(output);
        try {
            VerdictResult vr = withRawParts(input, parts -> api.decryptThenVerifyFileStream(parts.headerJson(),
                    parts.envelope(), output, overwritePolicy));
            StreamVerdictView verdict = vr.verdict();
            return new DecryptVerifyResult()
                    .setDecryptKeyRequested(vr.analysis().keyRequested())
                    .setDecryptAlgorithmUsed(vr.analysis().algorithmUsed())
                    .setDecryptWarnings(Util.collectWarnings(vr.analysis()))
                    .setGcmTagVerdict(verdict.gcmTagVerdict())
                    .setSignatureVerdict(verdict.signatureVerdict())
                    .setSignatureValid(StreamVerdictView.VALID.equals(verdict.signatureVerdict()));
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n("decryptVerifyStreamError", ex, Map.of(), ex.getMessage());
        }
    }
}
