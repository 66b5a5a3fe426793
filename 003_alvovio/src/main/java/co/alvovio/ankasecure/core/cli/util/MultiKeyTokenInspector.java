package co.alvovio.ankasecure.core.cli.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Reads which keys a JOSE token names, without any key: the recipients of a JWE or the signers of
 * a JWS, in token order. Compact, flattened and general JSON serializations are read, as is the
 * JSON header part of a streaming (multipart) artifact. Nothing is decrypted or verified.
 */
public final class MultiKeyTokenInspector {

    /** Streaming artifacts are read only this far; their JSON header comes first. */
    private static final int STREAMING_HEAD_BYTES = 1 << 20;

    private MultiKeyTokenInspector() {
    }

    /** Why a token's keys could not be read; {@link #messageKey()} names the bundle text. */
    public enum Unreadable {
        /** The file could not be read. */
        FILE("cliTokenUnreadableFile"),
        /** The content is not a JOSE token this inspector knows. */
        FORMAT("cliTokenUnrecognisedFormat");

        private final String messageKey;

        Unreadable(String messageKey) {
            this.messageKey = messageKey;
        }

        public String messageKey() {
            return messageKey;
        }
    }

    /** One recipient or signature; {@code position} is 1-based, {@code kid} may be null. */
    public record Entry(int position, String kid) {
        public boolean named() {
            return kid != null && !kid.isBlank();
        }
    }

    /** The entries of one token, or the reason they could not be read (then no entries). */
    public record TokenKeys(List<Entry> entries, Unreadable unreadable) {
        public boolean isUnreadable() {
            return unreadable != null;
        }

        public boolean multiKey() {
            return entries.size() > 1;
        }

        public List<Entry> named() {
            return entries.stream().filter(Entry::named).toList();
        }
    }

    /** The recipients of a JWE file. */
    public static TokenKeys recipients(Path jwe) {
        return inspect(jwe, "recipients");
    }

    /** The signatures of a JWS file. */
    public static TokenKeys signatures(Path jws) {
        return inspect(jws, "signatures");
    }

    private static TokenKeys inspect(Path file, String member) {
        String text;
        try (InputStream in = Files.newInputStream(file)) {
            byte[] head = in.readNBytes(2);
            boolean streaming = head.length == 2 && head[0] == '-' && head[1] == '-';
            byte[] rest = streaming ? in.readNBytes(STREAMING_HEAD_BYTES) : in.readAllBytes();
            byte[] all = new byte[head.length + rest.length];
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(rest, 0, all, head.length, rest.length);
            text = new String(all, StandardCharsets.UTF_8);
            if (streaming) {
                text = streamingHeader(text);
            }
        } catch (IOException | RuntimeException e) {
            return new TokenKeys(List.of(), Unreadable.FILE);
        }
        try {
            List<Entry> entries = text == null ? null : parse(text.trim(), member);
            return entries == null || entries.isEmpty()
                    ? new TokenKeys(List.of(), Unreadable.FORMAT)
                    : new TokenKeys(entries, null);
        } catch (RuntimeException e) {
            return new TokenKeys(List.of(), Unreadable.FORMAT);
        }
    }

    /** The JSON text of the first part of a multipart artifact, or null. */
    private static String streamingHeader(String text) {
        int body = text.indexOf("\r\n\r\n");
        int lf = text.indexOf("\n\n");
        body = body < 0 ? lf : lf < 0 ? body : Math.min(body, lf);
        int brace = body < 0 ? -1 : text.indexOf('{', body);
        return brace < 0 ? null : text.substring(brace);
    }

    private static List<Entry> parse(String text, String member) {
        if (text.startsWith("{")) {
            JsonReader reader = new JsonReader(new StringReader(text));
            JsonObject token = JsonParser.parseReader(reader).getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            JsonElement list = token.get(member);
            if (list != null && list.isJsonArray()) {
                JsonArray array = list.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject item = array.get(i).getAsJsonObject();
                    entries.add(new Entry(i + 1, kidOf(item)));
                }
            } else {
                entries.add(new Entry(1, kidOf(token)));
            }
            return entries;
        }
        int dot = text.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        return List.of(new Entry(1, string(decodeHeader(text.substring(0, dot)), "kid")));
    }

    /** The kid of a recipient/signature object or flattened token: unprotected, then protected. */
    private static String kidOf(JsonObject item) {
        String kid = string(object(item.get("header")), "kid");
        if (kid == null && item.has("protected")) {
            kid = string(decodeHeader(item.get("protected").getAsString()), "kid");
        }
        return kid != null ? kid : string(item, "kid");
    }

    private static JsonObject decodeHeader(String b64url) {
        byte[] json = Base64.getUrlDecoder().decode(b64url.trim());
        return JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject object(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String string(JsonObject o, String member) {
        JsonElement e = o == null ? null : o.get(member);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
