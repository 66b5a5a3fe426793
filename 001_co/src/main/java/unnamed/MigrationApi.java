package unnamed;

import co.alvovio.secure.client.model.Pkcs7AnalysisRequest;
import co.alvovio.secure.client.model.Pkcs7AnalysisResponse;
import co.alvovio.secure.client.model.Pkcs7ConversionRequest;
import co.alvovio.secure.client.model.Pkcs7ConversionResponse;

/**
 * Client for the compact PKCS#7/CMS migration operations:
 * {@code POST /api/v3/migration/{operation}} with bearerAuth, JSON in and out.
 */
public class MigrationApi extends BaseApi {

    public MigrationApi(ApiClient apiClient) {
        super(apiClient);
    }

    /** Analyze a Base64 PKCS#7/CMS structure. */
    public Pkcs7AnalysisResponse analyzePkcs73(Pkcs7AnalysisRequest request) throws ApiException {
        if (request == null) {
            throw new ApiException("Missing the required parameter 'pkcs7AnalysisRequest' when calling analyzePkcs7");
        }
        return getApiClient().postJson("/api/v3/migration/analyze-pkcs7", request, Pkcs7AnalysisResponse.class,
                "bearerAuth");
    }

    /** Convert a Base64 PKCS#7/CMS structure to a JOSE token. */
    public Pkcs7ConversionResponse convertPkcs7ToJose3(Pkcs7ConversionRequest request) throws ApiException {
        if (request == null) {
            throw new ApiException("Missing the required parameter 'pkcs7ConversionRequest' when calling convertPkcs7ToJose");
        }
        return getApiClient().postJson("/api/v3/migration/convert-pkcs7-to-jose", request,
                Pkcs7ConversionResponse.class, "bearerAuth");
    }
}
