package co.alvovio.ankasecure.sdk.internal.service.impl;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.exception.SdkErrorCode;
import co.alvovio.ankasecure.sdk.jose.AnkaJoseUtil;
import co.alvovio.ankasecure.sdk.model.warning.CryptoWarning;
import co.alvovio.ankasecure.sdk.internal.util.WarningParser;
import co.alvovio.secure.client.model.GeneralJsonJwe;
import co.alvovio.secure.client.model.GeneralJsonJws;

import com.google.gson.JsonParseException;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import unnamed.GsonProvider;

/**
 * Conversions between the JOSE text callers hand the SDK (Compact or General JSON) and the General
 * JSON models of the compact endpoints, plus the Base64 encoding of request and response data.
 */
final class JoseTokens {

    private JoseTokens() {
    }

    /** A Compact or General JSON JWE as the General JSON model. */
    static GeneralJsonJwe toGeneralJwe(String jwe) {
        return parse(jwe, true, GeneralJsonJwe.class);
    }

    /** A Compact or General JSON JWS as the General JSON model. */
    static GeneralJsonJws toGeneralJws(String jws) {
        return parse(jws, false, GeneralJsonJws.class);
    }

    /** The JWE as text: Compact when it has exactly one recipient, General JSON otherwise. */
    static String jweText(GeneralJsonJwe jwe) {
        if (jwe == null) {
            return null;
        }
        String json = GsonProvider.getGson().toJson(jwe);
        try {
            return AnkaJoseUtil.generalJweToCompact(json);
        } catch (IllegalArgumentException multiRecipient) {
            return json;
        }
    }

    static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    static byte[] fromBase64(String data) {
        return data == null ? new byte[0] : Base64.getDecoder().decode(data);
    }

    /** Server warning strings as typed warnings; never null. */
    static List<CryptoWarning> warnings(List<String> texts) {
        return texts == null ? List.of() : texts.stream().map(WarningParser::parse).toList();
    }

    private static <T> T parse(String token, boolean jwe, Class<T> type) {
        String text = token == null ? "" : token.trim();
        try {
            String json = text.startsWith("{") ? text
                    : jwe ? AnkaJoseUtil.compactJweToGeneral(text) : AnkaJoseUtil.compactJwsToGeneral(text);
            T parsed = GsonProvider.getGson().fromJson(json, type);
            if (parsed == null) {
                throw new IllegalArgumentException("empty input");
            }
            return parsed;
        } catch (IllegalArgumentException | JsonParseException e) {
            throw new AnkaSecureSdkException("The input is not a valid " + (jwe ? "JWE" : "JWS") + ": " + e.getMessage(),
                    -1, null, e, Map.of(), SdkErrorCode.MALFORMED_JOSE_INPUT, null);
        }
    }
}
