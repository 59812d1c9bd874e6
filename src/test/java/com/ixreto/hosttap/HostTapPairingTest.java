/*
 * Feeds variants of one valid pairing link to HostTapPairing.parse and checks either the parsed
 * fields or the exact message of the IllegalArgumentException it throws. The cases cover required
 * and optional fields, scheme and path shape, overall size, duplicate and unknown keys,
 * percent-decoding, host syntax, the numeric and character bounds on port, token and fingerprint,
 * and how the optional name is trimmed and limited.
 */
package com.ixreto.hosttap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The pairing link's rules: each branch that accepts or refuses a link. */
public class HostTapPairingTest {
    /**
     * 32 characters of letters, digits, underscore and hyphen; the bounds test accepts lengths
     * from 32 to 256.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz_-0123";
    /**
     * 64 upper-case hex characters; parse is expected to lower-case them.
     */
    private static final String PRINT = "AB".repeat(32);
    /**
     * The mixed-case host shows that parse lower-cases it.
     */
    private static final String BASE = "sofatap://pair?host=Desk.Local&port=8443&token=" + TOKEN + "&fingerprint=" + PRINT;

    @Test
    public void requiredAndOptionalFields() {
        // Surrounding spaces are trimmed, and the stored link equals the trimmed text.
        HostTapPairing pairing = HostTapPairing.parse("  " + BASE + "  ");
        assertEquals("desk.local", pairing.host);
        assertEquals(8443, pairing.port);
        assertEquals(PRINT.toLowerCase(), pairing.fingerprint);
        assertNull(pairing.name);
        assertNull(pairing.platform);
        assertEquals(BASE, pairing.link);
        assertEquals("wss://desk.local:8443/control", pairing.endpoint());
        assertEquals("macos", HostTapPairing.parse(BASE + "&platform=macos&name=Mac").platform);
        rejects("配对字段不完整", BASE.replace("&port=8443", ""));
        rejects("配对字段不完整", BASE + "&platform=linux&name=a&name=b");
        // With port replaced by another key, the failure is reported as a bad host or port rather
        // than as missing fields.
        rejects("主机地址或端口无效", BASE.replace("&port=8443", "&name=a"));
        rejects("电脑平台字段无效", BASE + "&platform=Linux");
    }

    @Test
    public void linkShapeAndSize() {
        // The scheme matches case-insensitively, while pair must be exact lower case with no port,
        // path or fragment, and the query cannot be absent.
        assertEquals(8443, HostTapPairing.parse(BASE.replace("sofatap:", "SofaTap:")).port);
        rejects("请粘贴电脑接收器提供的配对链接", BASE.replace("//pair?", "//PAIR?"));
        rejects("请粘贴电脑接收器提供的配对链接", BASE.replace("//pair?", "//pair:1?"));
        rejects("请粘贴电脑接收器提供的配对链接", BASE.replace("//pair?", "//pair/x?"));
        rejects("请粘贴电脑接收器提供的配对链接", BASE + "#top");
        rejects("请粘贴电脑接收器提供的配对链接", "sofatap://pair");
        // An overlong link and a null link both get the generic invalid-link message.
        rejects("配对链接无效", BASE + "&name=" + "a".repeat(2048));
        rejects("配对链接无效", null);
    }

    @Test
    public void duplicatesUnknownKeysAndEmptyParts() {
        // %68 decodes to h, so keys are compared after decoding and this counts as a second host.
        rejects("配对字段重复或未知", BASE.replace("host=Desk.Local", "host=a&%68ost=b").replace("&port=8443", "") + "&port=1");
        rejects("配对字段重复或未知", BASE + "&color=red");
        // A trailing & gives an empty part, and =x gives an empty key.
        rejects("配对字段无效", BASE + "&");
        rejects("配对字段无效", BASE + "&=x");
    }

    @Test
    public void escapesDecodeAsStrictUtf8() {
        // A plus sign stays a plus sign; only %20 becomes a space.
        assertEquals("书房 a+b", HostTapPairing.parse(BASE + "&name=%E4%B9%A6%E6%88%BF%20a+b").name);
        // %C3 alone is an unfinished UTF-8 sequence, and %4 is a truncated escape.
        rejects("请粘贴有效的电脑配对链接", BASE + "&name=%C3");
        rejects("请粘贴有效的电脑配对链接", BASE + "&name=%4");
    }

    @Test
    public void hostRules() {
        // An upper-case IPv6 address is lower-cased and bracketed in the endpoint.
        HostTapPairing six = HostTapPairing.parse(BASE.replace("Desk.Local", "FE80::1"));
        assertEquals("wss://[fe80::1]:8443/control", six.endpoint());
        // Refused: a zone id, empty or trailing labels, labels that start or end with a hyphen, an
        // underscore, a non-ASCII name, a 64-character label and a malformed IPv6 address.
        for (String host : new String[] {"fe80::1%25eth0", "desk..local", "desk.", "-desk.local",
                "desk-.local", "de_sk", "例子.com", "a".repeat(64), ":::"}) {
            rejects("主机地址或端口无效", BASE.replace("Desk.Local", host));
        }
    }

    @Test
    public void portTokenAndFingerprintBounds() {
        // 0 and 65536 are expected as credential errors, while six digits or a minus sign count as
        // a bad port.
        assertEquals(65535, HostTapPairing.parse(BASE.replace("8443", "65535")).port);
        rejects("主机地址或端口无效", BASE.replace("8443", "123456"));
        rejects("主机地址或端口无效", BASE.replace("8443", "-1"));
        rejects("配对凭据无效", BASE.replace("8443", "0"));
        rejects("配对凭据无效", BASE.replace("8443", "65536"));
        assertEquals(256, HostTapPairing.parse(BASE.replace(TOKEN, "t".repeat(256))).token.length());
        rejects("配对凭据无效", BASE.replace(TOKEN, "t".repeat(31)));
        rejects("配对凭据无效", BASE.replace(TOKEN, "t".repeat(257)));
        rejects("配对凭据无效", BASE.replace(TOKEN, TOKEN.replace('_', '.')));
        // A 63-character fingerprint and the non-hex letter G are both refused.
        rejects("配对凭据无效", BASE.replace(PRINT, PRINT.substring(1)));
        rejects("配对凭据无效", BASE.replace(PRINT, PRINT.replace('A', 'G')));
    }

    @Test
    public void nameIsTrimmedAndLimited() {
        // A leading no-break space and a trailing ideographic space are trimmed.
        assertEquals("书房", HostTapPairing.parse(BASE + "&name=%C2%A0%E4%B9%A6%E6%88%BF%E3%80%80").name);
        // 80 three-byte characters are accepted and 81 are refused.
        assertEquals(80, HostTapPairing.parse(BASE + "&name=" + "%E4%B9%A6".repeat(80)).name.length());
        rejects("电脑名称字段无效", BASE + "&name=" + "%E4%B9%A6".repeat(81));
        // 65 four-byte characters take 130 UTF-16 units and 260 bytes, and are refused.
        rejects("电脑名称字段无效", BASE + "&name=" + "%F0%9F%98%80".repeat(65));
        // A name that is all spaces, one with a control character and one with an invisible
        // direction mark are refused.
        rejects("电脑名称字段无效", BASE + "&name=%20%20");
        rejects("电脑名称字段无效", BASE + "&name=a%07b");
        rejects("电脑名称字段无效", BASE + "&name=a%E2%80%8Eb");
    }

    private static void rejects(String message, String link) {
        // Checks both the exception type and its exact message, so a link refused for another
        // reason fails the test.
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> HostTapPairing.parse(link)).getMessage());
    }
}
