package unnamed;

import java.net.URI;
import java.util.List;
import java.util.Map;

/** HTTP Bearer authentication: sends {@code Authorization: Bearer <token>} while a token is set. */
public class BearerAuth implements Authentication {
    private volatile String bearerToken;

    public String getBearerToken() {
        return bearerToken;
    }

    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    /** Forget the token; later requests carry no Authorization header. */
    public void clearBearerToken() {
        this.bearerToken = null;
    }

    @Override
    public void applyToParams(List<Pair> queryParams, Map<String, String> headerParams,
                              Map<String, String> cookieParams, String payload, String method, URI uri) {
        String token = bearerToken;
        if (token != null && !token.isBlank()) {
            headerParams.put("Authorization", "Bearer " + token);
        }
    }
}
