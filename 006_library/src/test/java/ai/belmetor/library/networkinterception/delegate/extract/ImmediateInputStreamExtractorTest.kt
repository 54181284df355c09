/*
 * Checks ImmediateInputStreamExtractor with an 8-byte limit and the plain-text validator. Text up
 * to the limit is reported whole with its byte size, larger bodies get the omission message with
 * their real size, and control characters, non-UTF-8 bytes or broken sequences give a null body
 * with the size.
 */
package ai.belmetor.library.networkinterception.delegate.extract

import ai.belmetor.library.internal.sharedpreferences.corePrefFactory
import ai.belmetor.library.networkinterception.config.NetworkInterceptionConfig
import ai.belmetor.library.networkinterception.delegate.Utf8CodePointEvaluator
import ai.belmetor.library.networkinterception.delegate.validate.PlainTextBodyValidator
import ai.belmetor.stubs.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class ImmediateInputStreamExtractorTest {
    @Test
    fun textBodiesUpToTheLimitAreKeptLargerOnesOmittedAndBinaryOnesLeftOut() {
        val config = NetworkInterceptionConfig(corePrefFactory()).apply { v2MaxAllowedBodySizeBytes = 8 }
        // The 4 passed here is smaller than the 8-byte body still reported whole, which the first
        // assertion's message calls the sample.
        val extractor = ImmediateInputStreamExtractor(4, config, PlainTextBodyValidator(Utf8CodePointEvaluator()))
        fun extract(bytes: ByteArray): Pair<String?, Long?>? {
            var body: Pair<String?, Long?>? = null
            extractor.extract(bytes.inputStream()) { text, size -> body = text to size }
            return body
        }
        assertEquals("a sample and the rest", "12345678" to 8L, extract("12345678".toByteArray()))
        // Tab and newline count as text, and é and ü take two bytes each, so the size is 6.
        assertEquals("é\tü\n" to 6L, extract("é\tü\n".toByteArray()))
        // Nine bytes exceed the limit of 8, so the message is reported with size 9.
        assertEquals("Body omitted due to its large size > 8 Bytes" to 9L, extract("123456789".toByteArray()))
        assertEquals("control characters", null to 4L, extract(byteArrayOf(0, 1, 'a'.code.toByte(), 'b'.code.toByte())))
        assertEquals("bytes that are no UTF-8", null to 4L, extract(byteArrayOf(-1, -2, -3, -4)))
        // 0xC3 opens a two-byte sequence, but a is no continuation byte.
        assertEquals("a broken sequence", null to 4L, extract(byteArrayOf(0xC3.toByte(), 'a'.code.toByte(), 'b'.code.toByte(), 'c'.code.toByte())))
    }
}
