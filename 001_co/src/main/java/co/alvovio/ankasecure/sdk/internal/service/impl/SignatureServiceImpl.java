/*
 * Maps the SDK's signing, verification and re-signing calls onto OpenAPI requests and maps the
 * responses back into result objects. In-memory methods Base64-encode the data or parse a Compact
 * or General JSON JWS through JoseTokens, call a compact endpoint and copy the response fields.
 * File variants go through compactFile, which checks both paths, reads the input, runs the
 * in-memory method and writes the returned JWS text through a sidecar under the shared overwrite
 * policy. Streaming variants check the paths and hand input, output and policy to the client, so
 * their results carry key metadata only. ApiException, plus IOException when streaming, is
 * rethrown through ExceptionTranslator under an operation-specific message key.
 */
package co.alvovio.ankasecure.sdk.internal.service.impl;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.internal.invariant.ReencryptInvariantGuard;
import co.alvovio.ankasecure.sdk.internal.io.LocalFiles;
import co.alvovio.ankasecure.sdk.internal.service.SignatureService;
import co.alvovio.ankasecure.sdk.internal.util.ExceptionTranslator;
import co.alvovio.ankasecure.sdk.internal.util.FileValidator;
import co.alvovio.ankasecure.sdk.internal.util.Util;
import co.alvovio.ankasecure.sdk.model.JwsSerialization;
import co.alvovio.ankasecure.sdk.model.OverwritePolicy;
import co.alvovio.ankasecure.sdk.model.QualifiedTimestampInfo;
import co.alvovio.ankasecure.sdk.model.ResignResult;
import co.alvovio.ankasecure.sdk.model.SignResult;
import co.alvovio.ankasecure.sdk.model.VerifySignatureResult;
import co.alvovio.secure.client.model.ResignDetachedJwsStreamRequest;
import co.alvovio.secure.client.model.ResignJwsRequest;
import co.alvovio.secure.client.model.ResignJwsResponse;
import co.alvovio.secure.client.model.SignJwsResponse;
import co.alvovio.secure.client.model.SignRequest;
import co.alvovio.secure.client.model.SignStreamRequest;
import co.alvovio.secure.client.model.VerifyJwsRequest;
import co.alvovio.secure.client.model.VerifySignatureResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import unnamed.AnalysisDiff;
import unnamed.AnkaSecureOpenApiClient;
import unnamed.ApiException;
import unnamed.CryptoFinding;

/**
 * Default implementation of {@link SignatureService}: signing, verification and re-signing through
 * the compact endpoints and the streaming endpoints (detached JWS).
 *
 * <h2>Overwrite Protection</h2>
 * Every file output goes through a {@code .part} sidecar and honours the configured
 * {@link OverwritePolicy}.
 */
public final class SignatureServiceImpl extends FileServiceBase implements SignatureService {

    /**
     * @param api             the OpenAPI client for backend communication (must not be null)
     * @param overwritePolicy the overwrite policy for file outputs (must not be null)
     */
    public SignatureServiceImpl(AnkaSecureOpenApiClient api, OverwritePolicy overwritePolicy) {
        super(api, overwritePolicy);
    }

    @Override
    public SignResult signBytes(String kid, byte[] data) throws AnkaSecureSdkException {
        // A null serialization reaches the request as a null field, which leaves the choice to the
        // server.
        return signBytes(kid, data, null);
    }

    /** A null serialization lets the server choose. */
    @Override
    public SignResult signBytes(String kid, byte[] data, JwsSerialization serialization) throws AnkaSecureSdkException {
        // The request is built outside the try, so an encoding or enum mapping failure propagates
        // untranslated; the mapping goes by constant name, for example COMPACT becomes
        // SerializationEnum.valueOf("COMPACT"), and Enum.valueOf throws IllegalArgumentException
        // when no constant has that name.
        SignRequest request = new SignRequest().kid(kid).data(JoseTokens.base64(data))
                .serialization(serialization == null ? null : SignRequest.SerializationEnum.valueOf(serialization.name()));
        try {
            SignJwsResponse r = api.signData2(request);
            return SignResult.builder()
                    .jwsToken(r.getJwsToken())
                    .keyRequested(r.getKeyRequested())
                    .materialVersion(r.getMaterialVersion())
                    .algorithmUsed(r.getAlgorithmUsed())
                    .warnings(JoseTokens.warnings(r.getWarnings()))
                    .build();
        } catch (ApiException ex) {
            // The kid goes both into the parameter map and as a positional argument, followed by
            // the server's message.
            throw ExceptionTranslator.translateI18n("signError", ex, Map.of("kid", kid), kid, ex.getMessage());
        }
    }

    @Override
    public SignResult signFile(String kid, Path input, Path output) throws AnkaSecureSdkException {
        return signFile(kid, input, output, null);
    }

    @Override
    public SignResult signFile(String kid, Path input, Path output, JwsSerialization serialization)
            throws AnkaSecureSdkException {
        // The whole input is read into memory as bytes, and the output file receives the JWS token
        // encoded as UTF-8; the same SignResult is returned to the caller.
        return compactFile(input, output, LocalFiles::readAllBytes, data -> signBytes(kid, data, serialization),
                r -> r.getJwsToken().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public SignResult signFileStream(String kid, Path input, Path output) throws AnkaSecureSdkException {
        // Both paths are checked before the network call, so a missing input or an unwritable
        // output fails without any request being sent.
        FileValidator.ensureReadable(input);
        FileValidator.ensureWritable(output);
        try {
            // The client gets the overwrite policy directly, because it writes the output file
            // itself instead of going through compactFile.
            CryptoFinding m = api.signFileStream(new SignStreamRequest().kid(kid), input, output, overwritePolicy);
            // The detached JWS is the output file, so the result carries no JWS text.
            return SignResult.builder()
                    .keyRequested(m.keyRequested())
                    .algorithmUsed(m.algorithmUsed())
                    .warnings(Util.collectWarnings(m))
                    .build();
        } catch (ApiException | IOException ex) {
            // Local I/O failures during streaming are reported under the same message key as
            // server errors.
            throw ExceptionTranslator.translateI18n("signStreamError", ex, Map.of("kid", kid), kid, ex.getMessage());
        }
    }

    @Override
    public VerifySignatureResult verifySignature(Path jwsFile) throws AnkaSecureSdkException {
        FileValidator.ensureReadable(jwsFile);
        // The file is read whole as UTF-8 text, so it may hold either Compact or General JSON;
        // verifySignatureBytes does the parsing.
        return verifySignatureBytes(LocalFiles.readUtf8(jwsFile));
    }

    @Override
    public VerifySignatureResult verifySignatureBytes(String jws) throws AnkaSecureSdkException {
        // Parsing happens before the try, so malformed input raises the MALFORMED_JOSE_INPUT error
        // from JoseTokens before any request is made.
        VerifyJwsRequest request = new VerifyJwsRequest().jwsToken(JoseTokens.toGeneralJws(jws));
        try {
            VerifySignatureResponse r = api.verifyJws2(request);
            VerifySignatureResult result = new VerifySignatureResult();
            // A missing valid flag in the response counts as false instead of throwing on
            // unboxing.
            result.setValid(Boolean.TRUE.equals(r.getValid()));
            result.setKeyRequested(r.getKeyRequested());
            result.setMaterialVersion(r.getMaterialVersion());
            result.setAlgorithmUsed(r.getAlgorithmUsed());
            result.setWarnings(JoseTokens.warnings(r.getWarnings()));
            result.setSignatureResults(r.getSignatureResults());
            result.setQualifiedTimestamp(QualifiedTimestampInfo.from(r.getQualifiedTimestamp()));
            return result;
        } catch (ApiException ex) {
            // No kid is known at this point, so the parameter map is empty and only the server's
            // message is passed.
            throw ExceptionTranslator.translateI18n("verifyError", ex, Map.of(), ex.getMessage());
        }
    }

    @Override
    public ResignResult resignBytes(String newKid, String sourceKid, String jws) throws AnkaSecureSdkException {
        return resignBytes(newKid, sourceKid, jws, null);
    }

    @Override
    public ResignResult resignBytes(String newKid, String sourceKid, String jws, JwsSerialization serialization)
            throws AnkaSecureSdkException {
        if (sourceKid != null) {
            // The cross-kid check runs only when an explicit source kid is given; with null it is
            // skipped and the override field stays null.
            ReencryptInvariantGuard.assertCrossKid(sourceKid, newKid, ReencryptInvariantGuard.OPERATION_RESIGN);
        }
        // As in signBytes, parsing and serialization mapping run outside the try, so their
        // failures are not translated as resign errors.
        ResignJwsRequest request = new ResignJwsRequest().jwsToken(JoseTokens.toGeneralJws(jws)).newKid(newKid)
                .sourceKidOverride(sourceKid)
                .serialization(serialization == null ? null : ResignJwsRequest.SerializationEnum.valueOf(serialization.name()));
        try {
            ResignJwsResponse r = api.resignData2(request);
            // The response describes both sides, so the result fills the old-key and new-key
            // fields separately.
            ResignResult result = new ResignResult();
            result.setJwsToken(r.getJwsToken());
            result.setOldKeyRequested(r.getOldKeyRequested());
            result.setSourceMaterialVersion(r.getSourceMaterialVersion());
            result.setOldKeyAlgorithmUsed(r.getOldKeyAlgorithmUsed());
            result.setNewKeyRequested(r.getNewKeyRequested());
            result.setTargetMaterialVersion(r.getTargetMaterialVersion());
            result.setNewKeyAlgorithmUsed(r.getNewKeyAlgorithmUsed());
            result.setWarnings(JoseTokens.warnings(r.getWarnings()));
            return result;
        } catch (ApiException ex) {
            throw ExceptionTranslator.translateI18n("resignError", ex, Map.of("newKid", newKid), newKid, ex.getMessage());
        }
    }

    @Override
    public ResignResult resignFile(String newKid, String sourceKid, Path input, Path output) throws AnkaSecureSdkException {
        return resignFile(newKid, sourceKid, input, output, null);
    }

    @Override
    public ResignResult resignFile(String newKid, String sourceKid, Path input, Path output,
                                   JwsSerialization serialization) throws AnkaSecureSdkException {
        // Unlike signFile, the input is read as UTF-8 text, because it is a JWS token and not raw
        // data to sign.
        return compactFile(input, output, LocalFiles::readUtf8,
                jws -> resignBytes(newKid, sourceKid, jws, serialization),
                r -> r.getJwsToken().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The old detached JWS is read from {@code oldJwsHeader} as text; {@code input} is the signed data.
     */
    @Override
    public ResignResult resignFileStream(Path oldJwsHeader, String newKid, String sourceKid, Path input, Path output)
            throws AnkaSecureSdkException {
        // The kid check runs before any file check, so a kid conflict is reported without touching
        // the filesystem.
        if (sourceKid != null) {
            ReencryptInvariantGuard.assertCrossKid(sourceKid, newKid, ReencryptInvariantGuard.OPERATION_RESIGN);
        }
        FileValidator.ensureReadable(oldJwsHeader);
        FileValidator.ensureReadable(input);
        FileValidator.ensureWritable(output);
        // The old JWS is trimmed so that surrounding whitespace, such as a trailing newline in the
        // file, does not enter the request; only this header file is read into memory, while the
        // signed data is handed to the client by path.
        ResignDetachedJwsStreamRequest request = new ResignDetachedJwsStreamRequest()
                .oldJws(LocalFiles.readUtf8(oldJwsHeader).trim()).newKid(newKid).sourceKidOverride(sourceKid);
        try {
            AnalysisDiff diff = api.resignFileStream(request, input, output, overwritePolicy);
            // The new detached JWS is the output file, so the result carries no JWS text.
            ResignResult result = new ResignResult();
            // The before side of the diff fills the old-key fields and the after side fills the
            // new-key fields; material versions are not set here.
            result.setOldKeyRequested(diff.before().keyRequested());
            result.setOldKeyAlgorithmUsed(diff.before().algorithmUsed());
            result.setNewKeyRequested(diff.after().keyRequested());
            result.setNewKeyAlgorithmUsed(diff.after().algorithmUsed());
            // Warnings from both key sides are merged into one list.
            result.setWarnings(Util.aggregateWarnings(diff.before(), diff.after()));
            return result;
        } catch (ApiException | IOException ex) {
            throw ExceptionTranslator.translateI18n("resignStreamError", ex, Map.of("newKid", newKid), newKid,
                    ex.getMessage());
        }
    }
}
