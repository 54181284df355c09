/*
 * percentEncode keeps unreserved characters and writes every other UTF-8 byte as uppercase %XX;
 * sanitizeHeader strips CR and LF.
 */
package ai.belmetor.core.networking

import org.junit.Assert.assertEquals
import org.junit.Test

class UrlCodecTest {
    @Test
    fun reservedBytesArePercentEncodedAsTwoUpperHexDigits() {
        assertEquals("a-b_c.d~9", UrlCodec.percentEncode("a-b_c.d~9"))
        assertEquals("a%20b%2Fc%3D%26d%3F%25", UrlCodec.percentEncode("a b/c=&d?%"))
        assertEquals("%C3%A9%0A", UrlCodec.percentEncode("é\n"))
        assertEquals("host/path", UrlCodec.sanitizeHeader("host/\r\npath"))
    }
}
