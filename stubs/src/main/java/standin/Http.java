// Stand-in for the platform server: request/response shapes, JSON and problem+json helpers.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small HTTP vocabulary shared by the stand-in's endpoints. */
final class Http {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Http() {
    }

    /** One buffered request: the stand-in reads every body whole before answering. */
    record Req(String method, String path, Map<String, List<String>> query,
               Map<String, String> headers, byte[] body, String tenant, String subject) {

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String param(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> params(String name) {
            List<String> out = new ArrayList<>();
            for (String v : query.getOrDefault(name, List.of())) {
                for (String s : v.split(",")) {
                    if (!s.isBlank()) out.add(s.trim());
                }
            }
            return out;
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (!e.isJsonObject()) throw new ApiError(400, "Bad request", "request body must be a JSON object");
                return e.getAsJsonObject();
            } catch (RuntimeException ex) {
                if (ex instanceof ApiError a) throw a;
                throw new ApiError(400, "Bad request", "request body is not valid JSON");
            }
        }

        Req withBody(byte[] newBody) {
            return new Req(method, path, query, headers, newBody, tenant, subject);
        }

        Req as(String newTenant, String newSubject) {
            return new Req(method, path, query, headers, body, newTenant, newSubject);
        }
    }

    /** One buffered answer. */
    record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8),
                    new LinkedHashMap<>());
        }

        static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body, new LinkedHashMap<>());
        }

        Reply with(String header, String value) {
            headers.put(header, value);
            return this;
        }
    }

    /** An error answered as RFC 7807 problem+json. */
    static class ApiError extends RuntimeException {
        final int status;
        final String title;
        final String type;
        /** Extension members of the problem body. */
        final Map<String, Object> extensions;

        ApiError(int status, String title, String detail) {
            this(status, title, detail, "about:blank", Map.of());
        }

        ApiError(int status, String title, String detail, String type, Map<String, Object> extensions) {
            super(detail);
            this.status = status;
            this.title = title;
            this.type = type;
            this.extensions = extensions;
        }

        Reply toReply(String path) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("type", type);
            p.put("title", title);
            p.put("status", status);
            p.put("detail", getMessage());
            p.put("instance", path);
            p.putAll(extensions);
            Reply r = Reply.json(status, p);
            return new Reply(status, "application/problem+json", r.body(), r.headers());
        }
    }

    static ApiError badRequest(String detail) {
        return new ApiError(400, "Bad request", detail);
    }

    static ApiError notFound(String detail) {
        return new ApiError(404, "Not found", detail);
    }

    static Map<String, List<String>> parseForm(String s) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String requireStr(JsonObject o, String key) {
        String v = str(o, key);
        if (v == null || v.isBlank()) throw badRequest("'" + key + "' is required");
        return v;
    }

    static byte[] b64(String s, String what) {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw badRequest(what + " is not valid Base64");
        }
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static String b64u(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static byte[] unb64u(String s) {
        try {
            return Base64.getUrlDecoder().decode(s.replace("=", ""));
        } catch (IllegalArgumentException e) {
            throw badRequest("malformed Base64URL segment");
        }
    }
}
