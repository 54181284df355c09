/*
 * Pins the SessionIds hex format, a 24-character lowercase hex string, and checks that created ids
 * round-trip through parseOrNull.
 */
package ai.belmetor.core.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionIdsTest {
    @Test
    fun parseAcceptsOnlyTwentyFourLowercaseHexCharacters() {
        val hex = "000662c57643e3c06fcbb46b"
        assertEquals(hex, SessionIds.parseOrNull(hex)!!.hex)
        // Rejects uppercase, 23 and 25 characters, a non-hex 'g', trailing whitespace, and the
        // empty string.
        listOf(hex.uppercase(), hex.dropLast(1), hex + "0", hex.replaceFirst('0', 'g'), "$hex ", "")
            .forEach { assertNull(it, SessionIds.parseOrNull(it)) }
    }

    @Test
    fun createdIdsParseBackAndStartWithTheStartTimeWhateverTheRandomSuffix() {
        // Repeats 200 times so that many random suffixes are tried.
        repeat(200) {
            val id = SessionIds.create(0x662c57643e3c0L)
            assertEquals(id, SessionIds.parseOrNull(id.hex))
            // The first 16 characters are the start value 0x662c57643e3c0 as zero-padded lowercase
            // hex. Only the last 8 characters vary.
            assertEquals("000662c57643e3c0", id.hex.take(16))
        }
    }
}
