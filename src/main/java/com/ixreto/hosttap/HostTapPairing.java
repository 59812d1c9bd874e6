/*
 * Turns a pasted or scanned pairing URI into an immutable record of host, port, token, certificate
 * fingerprint and optional platform and name, and builds the WebSocket control address from it.
 * parse first checks the URI shape, then splits the raw query, percent-decodes each key and value
 * with a strict UTF-8 decoder, rejects unknown or repeated keys, and validates every field before
 * lowercasing host and fingerprint. Every rejection surfaces as IllegalArgumentException, and
 * other exceptions raised during parsing are wrapped into one. The trimmed input is kept as link
 * so callers can store it and parse it again later.
 */
package com.ixreto.hosttap;

import java.io.ByteArrayOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

final class HostTapPairing {
    final String host;
    final int port;
    final String token;
    final String fingerprint;
    final String platform;
    final String name;
    /**
     * Holds the trimmed input exactly as accepted, not rebuilt from the fields; stored links are
     * checked again by passing this string back to parse.
     */
    final String link;

    private HostTapPairing(String host, int port, String token, String fingerprint, String platform, String name, String link) {
        this.host = host;
        this.port = port;
        this.token = token;
        this.fingerprint = fingerprint;
        this.platform = platform;
        this.name = name;
        this.link = link;
    }

    static HostTapPairing parse(String raw) {
        // The limit counts UTF-8 bytes of the trimmed text, so 2048 ASCII characters pass while
        // 683 three-byte characters, 2049 bytes, are rejected.
        if (raw == null || raw.trim().getBytes(StandardCharsets.UTF_8).length > 2048) {
            throw new IllegalArgumentException("配对链接无效");
        }
        String trimmed = raw.trim();
        try {
            URI uri = new URI(trimmed);
            // Requires the pair authority and nothing more: no user info, no port, an empty path,
            // no fragment, and a query present. A slash after pair gives path "/" and is rejected.
            if (!"sofatap".equalsIgnoreCase(uri.getScheme())
                || !"pair".equals(uri.getRawAuthority())
                || uri.getRawUserInfo() != null
                || uri.getPort() != -1
                || uri.getRawPath() == null
                || !uri.getRawPath().isEmpty()
                || uri.getRawFragment() != null
                || uri.getRawQuery() == null) {
                throw new IllegalArgumentException("请粘贴电脑接收器提供的配对链接");
            }
            // Limit -1 keeps trailing empty pieces, so a trailing & gives an empty part that fails
            // the separator check rather than being dropped. Four to six parts allows the four
            // required keys plus up to two optional ones.
            String[] parts = uri.getRawQuery().split("&", -1);
            if (parts.length < 4 || parts.length > 6) {
                throw new IllegalArgumentException("配对字段不完整");
            }
            Map<String, String> fields = new HashMap<>();
            for (String part : parts) {
                int separator = part.indexOf('=');
                // A result of zero or less rejects both a missing '=' and an empty key such as
                // "=x"; an empty value is allowed.
                if (separator <= 0) {
                    throw new IllegalArgumentException("配对字段无效");
                }
                // Splitting happens on the raw text before decoding, so an encoded %3D or %26
                // never acts as a separator.
                String key = decode(part.substring(0, separator));
                String value = decode(part.substring(separator + 1));
                // put returns the earlier value for a repeated key, so a second host entry fails
                // here even when both values match.
                if (!new HashSet<>(Arrays.asList("host", "port", "token", "fingerprint", "platform", "name")).contains(key)
                    || fields.put(key, value) != null) {
                    throw new IllegalArgumentException("配对字段重复或未知");
                }
            }
            String host = fields.get("host");
            String portValue = fields.get("port");
            String token = fields.get("token");
            String fingerprint = fields.get("fingerprint");
            // The five-digit pattern keeps parseInt from overflowing; the range is checked next,
            // so 99999 passes here and fails below.
            if (!validHost(host) || portValue == null || !portValue.matches("[0-9]{1,5}")) {
                throw new IllegalArgumentException("主机地址或端口无效");
            }
            int port = Integer.parseInt(portValue);
            // Token must be 32 to 256 letters, digits, underscores or hyphens; the fingerprint
            // must be exactly 64 hex digits in either case.
            if (port < 1 || port > 65535
                || token == null || token.length() < 32 || token.length() > 256 || !token.matches("[A-Za-z0-9_-]+")
                || fingerprint == null || !fingerprint.matches("(?i)[0-9a-f]{64}")) {
                throw new IllegalArgumentException("配对凭据无效");
            }
            String platform = fields.get("platform");
            // Platform is optional, but when present it must equal one of three lowercase values
            // exactly, so "Linux" is rejected.
            if (platform != null && !Arrays.asList("windows", "macos", "linux").contains(platform)) {
                throw new IllegalArgumentException("电脑平台字段无效");
            }
            String name = fields.get("name");
            if (name != null) {
                // codePoints yields an unpaired surrogate as its own point, so SURROGATE catches a
                // lone half; this check runs before trimming, so a control character at either
                // edge still fails.
                if (name.codePoints().anyMatch(point -> {
                    int type = Character.getType(point);
                    return type == Character.CONTROL
                        || type == Character.FORMAT
                        || type == Character.SURROGATE;
                })) {
                    throw new IllegalArgumentException("电脑名称字段无效");
                }
                // After trimming, the name must be non-empty and within 80 code points and 256
                // UTF-8 bytes; 80 CJK characters take 240 bytes and pass.
                name = trimWhitespace(name);
                if (name.isEmpty()
                    || name.codePointCount(0, name.length()) > 80
                    || name.getBytes(StandardCharsets.UTF_8).length > 256) {
                    throw new IllegalArgumentException("电脑名称字段无效");
                }
            }
            // Only host and fingerprint are lowercased; the token keeps its case because its
            // pattern accepts both.
            return new HostTapPairing(
                host.toLowerCase(Locale.ROOT),
                port,
                token,
                fingerprint.toLowerCase(Locale.ROOT),
                platform,
                name,
                trimmed
            );
        } catch (IllegalArgumentException error) {
            // Rethrown unchanged so the specific message survives; without this catch the next one
            // would replace it.
            throw error;
        } catch (Exception error) {
            // Covers URISyntaxException from the URI constructor and CharacterCodingException from
            // decode.
            throw new IllegalArgumentException("请粘贴有效的电脑配对链接", error);
        }
    }

    String endpoint() {
        String endpointHost = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
        return "wss://" + endpointHost + ":" + port + "/control";
    }

    /**
     * Accepts either an IPv6 literal or a dotted name of letters, digits and hyphens, ASCII only
     * and at most 253 characters; a colon decides which branch runs.
     */
    private static boolean validHost(String host) {
        if (host == null || host.isEmpty() || host.length() > 253
            || !host.chars().allMatch(value -> value < 128)) {
            return false;
        }
        if (host.indexOf(':') >= 0) {
            // A zone suffix such as %eth0 is refused before any address parsing.
            if (host.indexOf('%') >= 0) {
                return false;
            }
            try {
                // Only a result of type Inet6Address counts, and any parse failure means the host
                // is invalid.
                return InetAddress.getByName(host) instanceof Inet6Address;
            } catch (Exception error) {
                return false;
            }
        }
        // Limit -1 keeps empty labels, so "a..b" or a trailing dot as in "host." fails the
        // empty-label check.
        String[] labels = host.split("\\.", -1);
        for (String label : labels) {
            if (label.isEmpty()
                || label.length() > 63
                || label.startsWith("-")
                || label.endsWith("-")
                || !label.matches("[A-Za-z0-9-]+")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes leading and trailing code points that are Java whitespace or Unicode space
     * characters, so a no-break space, which isWhitespace excludes, is trimmed as well; stepping
     * by code point keeps surrogate pairs whole.
     */
    private static String trimWhitespace(String value) {
        int start = 0;
        int end = value.length();
        while (start < end) {
            int point = value.codePointAt(start);
            if (!Character.isWhitespace(point) && !Character.isSpaceChar(point)) {
                break;
            }
            start += Character.charCount(point);
        }
        while (end > start) {
            int point = value.codePointBefore(end);
            if (!Character.isWhitespace(point) && !Character.isSpaceChar(point)) {
                break;
            }
            end -= Character.charCount(point);
        }
        return value.substring(start, end);
    }

    /**
     * Collects bytes from percent escapes and from the UTF-8 encoding of the other characters,
     * then decodes the whole buffer with a reporting decoder, so an escape like %FF that is not
     * valid UTF-8 throws CharacterCodingException. A '+' stays literal.
     */
    private static String decode(String raw) throws CharacterCodingException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(raw.length());
        for (int index = 0; index < raw.length();) {
            if (raw.charAt(index) == '%') {
                // Two characters must follow the '%', so a trailing "%4" or a lone "%" is
                // rejected.
                if (index + 2 >= raw.length()) {
                    throw new IllegalArgumentException("转义字段无效");
                }
                int high = Character.digit(raw.charAt(index + 1), 16);
                int low = Character.digit(raw.charAt(index + 2), 16);
                if (high < 0 || low < 0) {
                    throw new IllegalArgumentException("转义字段无效");
                }
                bytes.write((high << 4) | low);
                index += 3;
            } else {
                // Advancing by one code point keeps a surrogate pair together so it encodes as a
                // single four-byte sequence.
                int next = raw.offsetByCodePoints(index, 1);
                byte[] encoded = raw.substring(index, next).getBytes(StandardCharsets.UTF_8);
                bytes.write(encoded, 0, encoded.length);
                index = next;
            }
        }
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes.toByteArray()))
            .toString();
    }
}
