// Stand-in for the SDK backend (used by the tests and the start example): checks and parses the SDK's wire format.
package ai.belmetor.stubs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Wire {
    private Wire() {}

    /** The 64 hex characters of the signing secret as the 32 key bytes. */
    static byte[] hexKey(String secret) {
        if (secret == null || !secret.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("secret must be 64 hex characters");
        }
        byte[] out = new byte[32];
        for (int i = 0; i < 32; i++) out[i] = (byte) Integer.parseInt(secret.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    /**
     * Checks `appToken:nonce:microtime:Base64(HMAC-SHA256(key, "appToken:nonce:microtime"))`;
     * returns what is wrong with it, or null when it is valid.
     */
    static String signatureProblem(String authorization, String appToken, byte[] key) {
        if (appToken == null || key == null) return "the stand-in has no credentials (setCredentials)";
        if (authorization == null) return "no Authorization header";
        int s3 = authorization.lastIndexOf(':');
        int s2 = authorization.lastIndexOf(':', s3 - 1);
        int s1 = authorization.lastIndexOf(':', s2 - 1);
        if (s3 < 0 || s2 < 0 || s1 < 0) return "Authorization is not appToken:nonce:microtime:signature";
        if (!authorization.substring(0, s1).equals(appToken)) return "Authorization carries another app token";
        if (!authorization.substring(s1 + 1, s2).matches("\\d+")) return "nonce is not a decimal number";
        if (!authorization.substring(s2 + 1, s3).matches("\\d+")) return "microtime is not a decimal number";
        byte[] given;
        try {
            given = Base64.getDecoder().decode(authorization.substring(s3 + 1));
        } catch (IllegalArgumentException e) {
            return "signature is not Base64";
        }
        byte[] expected = hmac(key, authorization.substring(0, s3));
        return MessageDigest.isEqual(expected, given) ? null : "signature does not match";
    }

    static byte[] hmac(byte[] key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A strong ETag derived from the content. */
    static String etag(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("\"");
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", digest[i]));
            return sb.append('"').toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** If-None-Match: `*` or a comma-separated list of tags. */
    static boolean noneMatchHits(String ifNoneMatch, String etag) {
        if (ifNoneMatch == null) return false;
        for (String tag : ifNoneMatch.split(",")) {
            String t = tag.trim();
            if (t.equals("*") || t.equals(etag) || t.equals("W/" + etag)) return true;
        }
        return false;
    }

    /** Splits an envelope body into its items: `{"type":…,"content-length":N[,"filename":…]}\n\n<N bytes>\n\n`, repeated. */
    static List<BackendStandIn.Item> parseItems(byte[] body) {
        List<BackendStandIn.Item> items = new ArrayList<>();
        int pos = 0;
        while (pos < body.length) {
            int end = indexOfBlankLine(body, pos);
            if (end < 0) throw new IllegalArgumentException("item header at byte " + pos + " has no blank line after it");
            Map<String, Object> header = parseFlatJson(new String(body, pos, end - pos, StandardCharsets.UTF_8));
            Object type = header.get("type");
            Object length = header.get("content-length");
            Object filename = header.get("filename");
            if (!(type instanceof String)) throw new IllegalArgumentException("item header without a string type: " + header);
            if (!(length instanceof Long) || (Long) length < 0) {
                throw new IllegalArgumentException("item header without a non-negative integer content-length: " + header);
            }
            if (filename != null && !(filename instanceof String)) throw new IllegalArgumentException("filename is not a string");
            long start = end + 2L;
            long stop = start + (Long) length;
            if (stop + 2 > body.length) throw new IllegalArgumentException("item '" + type + "' is shorter than its content-length");
            if (body[(int) stop] != '\n' || body[(int) stop + 1] != '\n') {
                throw new IllegalArgumentException("item '" + type + "' is not followed by a blank line");
            }
            items.add(new BackendStandIn.Item((String) type, (String) filename, Arrays.copyOfRange(body, (int) start, (int) stop)));
            pos = (int) stop + 2;
        }
        return items;
    }

    /** Splits a multipart/form-data body into its parts; a body that does not keep to its boundary is a bad request. */
    static List<BackendStandIn.Part> parseMultipart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0 || !contentType.startsWith("multipart/form-data")) {
            throw new IllegalArgumentException("Content-Type is not multipart/form-data with a boundary: " + contentType);
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        byte[] closing = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
        List<BackendStandIn.Part> parts = new ArrayList<>();
        if (indexOf(body, delimiter, 0) != 0) throw new IllegalArgumentException("multipart body does not start with its boundary");
        int pos = delimiter.length;
        while (!startsWith(body, pos, "--")) {
            if (!startsWith(body, pos, "\r\n")) throw new IllegalArgumentException("boundary at byte " + pos + " is not followed by CRLF");
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), pos + 2);
            if (headersEnd < 0) throw new IllegalArgumentException("part at byte " + pos + " has no end of headers");
            String name = null;
            String filename = null;
            String type = null;
            for (String line : new String(body, pos + 2, headersEnd - pos - 2, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) throw new IllegalArgumentException("bad part header: " + line);
                String value = line.substring(colon + 1).trim();
                if (line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                    name = dispositionParameter(value, "name");
                    filename = dispositionParameter(value, "filename");
                } else if (line.substring(0, colon).trim().equalsIgnoreCase("Content-Type")) {
                    type = value;
                }
            }
            if (name == null) throw new IllegalArgumentException("multipart part without a name");
            int end = indexOf(body, closing, headersEnd + 4);
            if (end < 0) throw new IllegalArgumentException("part '" + name + "' is not closed by the boundary");
            parts.add(new BackendStandIn.Part(name, filename, type, Arrays.copyOfRange(body, headersEnd + 4, end)));
            pos = end + closing.length;
        }
        return parts;
    }

    private static String dispositionParameter(String disposition, String name) {
        Matcher m = Pattern.compile(";\\s*" + name + "=\"([^\"]*)\"").matcher(disposition);
        return m.find() ? m.group(1) : null;
    }

    private static boolean startsWith(byte[] b, int at, String prefix) {
        byte[] p = prefix.getBytes(StandardCharsets.UTF_8);
        return at + p.length <= b.length && Arrays.equals(b, at, at + p.length, p, 0, p.length);
    }

    private static int indexOf(byte[] b, byte[] needle, int from) {
        for (int i = from; i + needle.length <= b.length; i++) {
            if (Arrays.equals(b, i, i + needle.length, needle, 0, needle.length)) return i;
        }
        return -1;
    }

    private static int indexOfBlankLine(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\n' && b[i + 1] == '\n') return i;
        }
        return -1;
    }

    /** Parses a JSON object whose values are strings, numbers, booleans or null; a nested object or array is kept as its JSON text. */
    static Map<String, Object> parseFlatJson(String json) {
        return new FlatJson(json).object();
    }

    private static final class FlatJson {
        private final String s;
        private int i;

        FlatJson(String s) {
            this.s = s;
        }

        Map<String, Object> object() {
            Map<String, Object> out = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') {
                i++;
            } else {
                do {
                    String key = string();
                    expect(':');
                    out.put(key, value());
                } while (next(',', '}') == ',');
            }
            skipSpace();
            if (i != s.length()) throw fail("text after the object");
            return out;
        }

        private Object value() {
            char c = peek();
            if (c == '"') return string();
            if (c == '{' || c == '[') return nested();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw fail("unsupported value");
            try {
                return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
            } catch (NumberFormatException e) {
                throw fail("bad number " + num);
            }
        }

        /** The text of the object or array starting here, up to its matching bracket. */
        private String nested() {
            int start = i;
            int depth = 0;
            do {
                if (i >= s.length()) throw fail("unterminated object or array");
                char c = s.charAt(i);
                if (c == '"') {
                    string();
                    continue;
                }
                if (c == '{' || c == '[') depth++;
                if (c == '}' || c == ']') depth--;
                i++;
            } while (depth > 0);
            return s.substring(start, i);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw fail("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw fail("unterminated escape");
                char e = s.charAt(i++);
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw fail("short \\u escape");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw fail("bad escape \\" + e);
                }
            }
        }

        private char peek() {
            skipSpace();
            if (i >= s.length()) throw fail("unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw fail("expected '" + c + "'");
            i++;
        }

        private char next(char a, char b) {
            char c = peek();
            if (c != a && c != b) throw fail("expected '" + a + "' or '" + b + "'");
            i++;
            return c;
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("bad item header JSON (" + what + " at " + i + "): " + s);
        }
    }
}
