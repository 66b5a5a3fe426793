// Stand-in for the platform server: multipart upload parsing and the multipart bodies the stream endpoints answer.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads multipart/form-data uploads (with or without per-part Content-Length) and writes multipart answers. */
final class Multipart {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** One uploaded part. */
    record Part(String name, String filename, String contentType, byte[] data) {

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /** Parses the body into parts by name; malformed framing is a 400. */
    static Map<String, Part> parse(String contentType, byte[] body) {
        Matcher bm = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (bm == null || !bm.find()) throw Http.badRequest("multipart Content-Type without boundary");
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, dash, 0);
        if (pos < 0) throw Http.badRequest("multipart body has no boundary line");
        pos += dash.length;
        while (true) {
            if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') return parts;
            int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (lineEnd < 0) throw Http.badRequest("truncated multipart body");
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), lineEnd);
            if (headEnd < 0) throw Http.badRequest("multipart part without header end");
            String head = headEnd == lineEnd ? "" : new String(body, lineEnd + 2, Math.max(0, headEnd - lineEnd - 2),
                    StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            String name = null;
            String filename = null;
            String type = null;
            long length = -1;
            for (String line : head.split("\r\n")) {
                int c = line.indexOf(':');
                if (c < 0) continue;
                String h = line.substring(0, c).trim().toLowerCase(Locale.ROOT);
                String v = line.substring(c + 1).trim();
                switch (h) {
                    case "content-disposition" -> {
                        Matcher n = NAME.matcher(v);
                        if (n.find()) name = n.group(1);
                        Matcher f = FILENAME.matcher(v);
                        if (f.find()) filename = f.group(1);
                    }
                    case "content-type" -> type = v;
                    case "content-length" -> length = Long.parseLong(v);
                    default -> { }
                }
            }
            int dataEnd;
            if (length >= 0) {
                if (dataStart + length > body.length) throw Http.badRequest("multipart part shorter than its Content-Length");
                dataEnd = (int) (dataStart + length);
                if (!startsWith(body, delim, dataEnd)) throw Http.badRequest("multipart part overruns its Content-Length");
            } else {
                dataEnd = indexOf(body, delim, dataStart);
                if (dataEnd < 0) throw Http.badRequest("multipart part without closing boundary");
            }
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            if (name != null) parts.put(name, new Part(name, filename, type, data));
            pos = dataEnd + delim.length;
        }
    }

    static Part require(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        if (p == null) throw Http.badRequest("multipart part '" + name + "' is required");
        return p;
    }

    /** A JWET stream artifact: part 0 = JWE header JSON, part 1 = envelope (ciphertext || tag). */
    static Http.Reply jwet(String headerJson, byte[] envelope) {
        byte[] body = jwetBytes(headerJson, envelope);
        String b = new String(body, 2, indexOf(body, new byte[]{'\r', '\n'}, 0) - 2, StandardCharsets.ISO_8859_1);
        return Http.Reply.bytes("multipart/mixed; boundary=" + b, body);
    }

    static byte[] jwetBytes(String headerJson, byte[] envelope) {
        String b = freeBoundary("jwet", envelope);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "--" + b + "\r\nContent-Type: application/jose+json\r\n\r\n" + headerJson + "\r\n--" + b
                + "\r\nContent-Type: application/octet-stream\r\n\r\n");
        out.writeBytes(envelope);
        write(out, "\r\n--" + b + "--\r\n");
        return out.toByteArray();
    }

    /** The two-part trailing-verdict answer (content, then verdict JSON). */
    static Http.Reply verdict(byte[] content, Map<String, Object> verdict) {
        String b = freeBoundary("verdict", content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "--" + b + "\r\nContent-Type: application/octet-stream\r\n\r\n");
        out.writeBytes(content);
        write(out, "\r\n--" + b + "\r\nContent-Type: application/json\r\n\r\n" + Http.GSON.toJson(verdict)
                + "\r\n--" + b + "--\r\n");
        return Http.Reply.bytes("multipart/mixed; boundary=" + b, out.toByteArray());
    }

    private static String freeBoundary(String prefix, byte[] content) {
        while (true) {
            String b = prefix + "-" + UUID.randomUUID();
            if (indexOf(content, ("--" + b).getBytes(StandardCharsets.ISO_8859_1), 0) < 0) return b;
        }
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            if (startsWith(hay, needle, i)) return i;
        }
        return -1;
    }

    private static boolean startsWith(byte[] hay, byte[] needle, int at) {
        if (at + needle.length > hay.length) return false;
        for (int j = 0; j < needle.length; j++) {
            if (hay[at + j] != needle[j]) return false;
        }
        return true;
    }
}
