package unnamed;

import co.alvovio.secure.client.model.DecryptJweRequest;
import co.alvovio.secure.client.model.DecryptResponse;
import co.alvovio.secure.client.model.DecryptVerifyRequest;
import co.alvovio.secure.client.model.DecryptVerifyResponse;
import co.alvovio.secure.client.model.EncryptJweResponse;
import co.alvovio.secure.client.model.EncryptRequest;
import co.alvovio.secure.client.model.ReencryptJweRequest;
import co.alvovio.secure.client.model.ReencryptJweResponse;
import co.alvovio.secure.client.model.ResignJwsRequest;
import co.alvovio.secure.client.model.ResignJwsResponse;
import co.alvovio.secure.client.model.SignEncryptRequest;
import co.alvovio.secure.client.model.SignEncryptResponse;
import co.alvovio.secure.client.model.SignJwsResponse;
import co.alvovio.secure.client.model.SignRequest;
import co.alvovio.secure.client.model.VerifyJwsRequest;
import co.alvovio.secure.client.model.VerifySignatureResponse;

/**
 * Client for the compact (whole-payload, JSON in and out) crypto operations:
 * {@code POST /api/v3/crypto/{operation}} with bearerAuth.
 */
public class CryptoApi extends BaseApi {

    public CryptoApi(ApiClient apiClient) {
        super(apiClient);
    }

    /** Encrypt Base64 data with a stored key into a General JSON JWE. */
    public EncryptJweResponse encryptData2(EncryptRequest request) throws ApiException {
        return call("/api/v3/crypto/encrypt", request, EncryptJweResponse.class);
    }

    /** Decrypt a General JSON JWE. */
    public DecryptResponse decryptData2(DecryptJweRequest request) throws ApiException {
        return call("/api/v3/crypto/decrypt", request, DecryptResponse.class);
    }

    /** Sign Base64 data into a JWS (Compact or General JSON, by the request's serialization). */
    public SignJwsResponse signData3(SignRequest request) throws ApiException {
        return call("/api/v3/crypto/sign", request, SignJwsResponse.class);
    }

    /** Verify a General JSON JWS. */
    public VerifySignatureResponse verifySignature2(VerifyJwsRequest request) throws ApiException {
        return call("/api/v3/crypto/verify", request, VerifySignatureResponse.class);
    }

    /** Re-encrypt a General JSON JWE to a new key. */
    public ReencryptJweResponse reencryptData3(ReencryptJweRequest request) throws ApiException {
        return call("/api/v3/crypto/reencrypt", request, ReencryptJweResponse.class);
    }

    /** Re-sign a General JSON JWS with a new key. */
    public ResignJwsResponse resignData3(ResignJwsRequest request) throws ApiException {
        return call("/api/v3/crypto/resign", request, ResignJwsResponse.class);
    }

    /** Sign Base64 data, then encrypt the JWS into a General JSON JWE. */
    public SignEncryptResponse signThenEncrypt3(SignEncryptRequest request) throws ApiException {
        return call("/api/v3/crypto/sign-encrypt", request, SignEncryptResponse.class);
    }

    /** Decrypt a General JSON JWE whose payload is a JWS, then verify that JWS. */
    public DecryptVerifyResponse decryptThenVerify3(DecryptVerifyRequest request) throws ApiException {
        return call("/api/v3/crypto/decrypt-verify", request, DecryptVerifyResponse.class);
    }

    private <T> T call(String path, Object request, Class<T> responseType) throws ApiException {
        if (request == null) {
            throw new ApiException("Missing the required request body when calling " + path);
        }
        return getApiClient().postJson(path, request, responseType, "bearerAuth");
    }
}
