/*
 * Builds, without sending, a multipart POST that asks the server to sign and encrypt a file under
 * two key ids. createSignEncryptCall validates both ids and the file, then writes a two-field JSON
 * object with Jackson as the metadata part and attaches the file. It adds bearer auth headers from
 * the shared ApiClient and returns an OkHttp Call for the caller to run.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;

/**
 * Client for POST /api/v3/crypto/stream/sign-encrypt.
 * <p>
 * Streams a multipart request containing a small JSON metadata part plus the
 * plaintext file to sign-encrypt.
 */
public final class SignEncryptStreamApi {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
    /**
     * A single static mapper serves every instance and call; Jackson mappers can be shared across
     * threads once configured, and this one keeps its defaults.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final ApiClient apiClient;

    public SignEncryptStreamApi(final ApiClient apiClient) {
        this.apiClient = Objects.requireNonNull(apiClient, "apiClient");
    }

    /**
     * Builds a sign-encrypt call for a file.
     *
     * @param signKid    KID of the signing key.
     * @param encryptKid KID of the encryption key.
     * @param inputFile  Plaintext file to sign-encrypt.
     * @return Configured {@link Call} ready to execute or enqueue.
     */
    public Call createSignEncryptCall(
            final String signKid,
            final String encryptKid,
            final File inputFile) throws ApiException {
        // Both ids must be non-null and not blank, so a whitespace-only id such as " " is rejected
        // with ApiException.
        if (signKid == null || signKid.isBlank()) {
            throw new ApiException("Missing required parameter 'signKid'");
        }
        if (encryptKid == null || encryptKid.isBlank()) {
            throw new ApiException("Missing required parameter 'encryptKid'");
        }
        if (inputFile == null) {
            throw new ApiException("Missing required parameter 'inputFile'");
        }
        // Existence is tested before readability, so a missing path reports that it does not exist
        // rather than that it is unreadable.
        if (!inputFile.exists()) {
            throw new ApiException("Input file does not exist: " + inputFile.getAbsolutePath());
        }
        if (!inputFile.canRead()) {
            throw new ApiException("Input file is not readable: " + inputFile.getAbsolutePath());
        }

        final String path = apiClient.getBasePath() + "/api/v3/crypto/stream/sign-encrypt";

        final String metadataJson;
        try {
            // The metadata is a fixed object holding only signKid and encryptKid. For ids s1 and
            // e1 it serializes to {"signKid":"s1","encryptKid":"e1"}, and Jackson escapes any
            // quotes inside the ids.
            final ObjectNode metadata = OBJECT_MAPPER.createObjectNode();
            metadata.put("signKid", signKid);
            metadata.put("encryptKid", encryptKid);
            metadataJson = OBJECT_MAPPER.writeValueAsString(metadata);
        } catch (final JsonProcessingException exception) {
            // Serialization failure is rethrown as ApiException, so callers handle one checked
            // exception type.
            throw new ApiException("Unable to serialize sign-encrypt metadata: " + exception.getMessage());
        }

        final MultipartStreamBody requestBody = MultipartStreamBody.builder()
                .addBytesPart(
                        "metadata",
                        "metadata.json",
                        JSON_MEDIA_TYPE,
                        metadataJson.getBytes(StandardCharsets.UTF_8))
                .addFilePart("file", inputFile.getName(), inputFile)
                .build();

        final Headers.Builder headersBuilder = new Headers.Builder();
        final Map<String, String> headerParams = new HashMap<>();

        // Auth is given the full request URL. URI.create throws IllegalArgumentException rather
        // than ApiException if path is not a valid URI.
        apiClient.updateParamsForAuth(
                new String[]{"bearerAuth"},
                new ArrayList<>(),
                headerParams,
                new HashMap<>(),
                null,
                "POST",
                URI.create(path));

        // Only headers the auth step placed in headerParams are copied onto the request.
        headerParams.forEach(headersBuilder::add);

        final Request request = new Request.Builder()
                .url(path)
                .post(requestBody)
                .headers(headersBuilder.build())
                .build();

        // newCall only prepares the Call: nothing is sent until the caller executes or enqueues
        // it, and the caller must close the response.
        return apiClient.getHttpClient().newCall(request);
    }
}
