/*
 * Tests the body-capturing parts of network interception. Capturing input and output streams pass
 * the app's bytes through unchanged. When done, each reports to a callback either the captured
 * text, an omission message, or null for non-text, plus the byte count; here the callback appends
 * to bodies. The second test checks request and response validators against size, content type and
 * encoding, and checks the backend-state bit gates. It also checks that the delegate returns no
 * stream for a rejected body and reports the omission instead.
 */
package ai.belmetor.library.networkinterception.delegate

import ai.belmetor.library.internal.sharedpreferences.corePrefFactory
import ai.belmetor.library.networkinterception.config.NetworkInterceptionConfig
import ai.belmetor.library.networkinterception.delegate.extract.BodyCaptureStream
import ai.belmetor.library.networkinterception.delegate.extract.CapturingInputStream
import ai.belmetor.library.networkinterception.delegate.extract.CapturingInputStreamFactory
import ai.belmetor.library.networkinterception.delegate.extract.InputStreamWithCallback
import ai.belmetor.library.networkinterception.delegate.extract.CapturingOutputStream
import ai.belmetor.library.networkinterception.delegate.extract.CapturingOutputStreamFactory
import ai.belmetor.library.networkinterception.delegate.extract.OutputStreamWrapperExtractor
import ai.belmetor.library.networkinterception.delegate.validate.RequestBodyValidator
import ai.belmetor.library.networkinterception.delegate.validate.ResponseBodyValidator
import ai.belmetor.library.networkinterception.invalidate.CompositeInvalidator
import ai.belmetor.library.networkinterception.urlconnection.delegate.validate.Flag2GatedValidator
import ai.belmetor.library.networkinterception.urlconnection.delegate.validate.Flag4GatedValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class NetworkInterceptorDelegateTest {
    /**
     * Every report lands here in order, and each test ends by comparing the whole list.
     */
    private val bodies = mutableListOf<Pair<String?, Long?>>()
    private val report: (String?, Long?) -> Unit = { body, size -> bodies += body to size }
    /**
     * max is the byte count past which the body is reported as omitted, as the max = 4 case shows.
     */
    private fun capture(max: Long = 100) = BodyCaptureStream(512, max, Utf8CodePointEvaluator())
    /**
     * use closes the capturing stream after reading, and the list shows one report per stream even
     * when it is closed twice.
     */
    private fun read(bytes: ByteArray, max: Long = 100, reading: (InputStream) -> Unit = { it.readAllBytes() }) =
        CapturingInputStream(BufferedInputStream(bytes.inputStream()), capture(max), report).use(reading)

    @Test
    fun capturingStreamsKeepWhatTheAppReadsAndWrites() {
        // Six bytes because é takes two, so sizes count bytes; reading again after the end returns
        // -1 and adds no report.
        read("héllo".toByteArray()) { s ->
            while (s.read() != -1) Unit
            assertEquals(-1, s.read(ByteArray(4)))
        }
        read("abcdef".toByteArray()) { s ->
            s.read(ByteArray(2))
            // Bytes reread after reset are not captured twice: the report is abcdef with 6 bytes.
            s.mark(10)
            s.read(ByteArray(2))
            s.reset()
            s.read(ByteArray(2))
            s.reset()
            s.readAllBytes()
        }
        // transferTo, an explicit close and use's close still yield a single report.
        read("piped".toByteArray()) { it.transferTo(ByteArrayOutputStream()); it.close() }
        // Five bytes against a limit of 4 give the omission message with the real size 5.
        read("hello".toByteArray(), max = 4)
        // Control bytes are not taken as text: the body is null and the size is 3.
        read(byteArrayOf(0, 1, 'a'.code.toByte()))
        val sent = ByteArrayOutputStream()
        CapturingOutputStream(sent, capture(), report).use {
            it.write("ab".toByteArray())
            it.write('c'.code)
            // Only the byte at offset 1, d, is written, so both the sent and captured text are
            // abcd.
            it.write("xdy".toByteArray(), 1, 1)
            it.close()
        }
        assertEquals("abcd", sent.toString())
        val streams = CapturingInputStreamFactory(NetworkInterceptionConfig(corePrefFactory()), 512, ::Utf8CodePointEvaluator)
        // The first body is 513 bytes, 511 letters and a two-byte é spanning the 512 given to the
        // factory, and it is still reported whole as text.
        listOf("a".repeat(511) + "é", "ok").forEach { body ->
            streams.create(InputStreamWithCallback(body.byteInputStream(), report)).use { it.readAllBytes() }
        }
        assertEquals(
            listOf(
                "héllo" to 6L, "abcdef" to 6L, "piped" to 5L,
                "Body omitted due to its large size > 4 Bytes" to 5L, null to 3L, "abcd" to 4L,
                "a".repeat(511) + "é" to 513L, "ok" to 2L,
            ),
            bodies,
        )
    }

    @Test
    fun bodiesAreGatedBySizeTypeAndTheBackendState() {
        // Bodies over 10 bytes are too large for both validators.
        val config = NetworkInterceptionConfig(corePrefFactory()).apply { v2MaxAllowedBodySizeBytes = 10 }
        val request = RequestBodyValidator(config)
        val response = ResponseBodyValidator(config)
        fun type(t: String) = mapOf("Content-Type" to t)
        val tooLarge = false to "Body omitted due to its large size > 10 Bytes"
        // A size of -1 passes the size check.
        assertEquals(true to null, request.validate(type("application/json"), -1))
        assertEquals(tooLarge, request.validate(type("application/json"), 11))
        // Content type matching ignores case and parameters, as the Multipart line shows.
        assertEquals(false to "Request body of type protobuf", request.validate(type("application/x-protobuf"), 5))
        assertEquals(false to "multipart body was omitted", request.validate(type("Multipart/form-data; boundary=b"), 5))
        assertEquals(false to "Binary Payload is not supported by Belmetor", response.validate(type("application/octet-stream"), 5))
        // A gzip-encoded response is rejected without a message, while identity encoding is
        // allowed.
        assertEquals(false to null, response.validate(mapOf("Content-Encoding" to "gzip"), 5))
        assertEquals(true to null, response.validate(mapOf("Content-Encoding" to "identity"), 5))
        // With SDK body logging off, oversized bodies still get the size message, but allowed ones
        // are dropped silently.
        config.isNetworkLogBodyEnabledBySDK = false
        assertEquals(tooLarge, request.validate(type("text/plain"), 11))
        assertEquals(false to null, request.validate(type("text/plain"), 5))
        config.isNetworkLogBodyEnabledBySDK = true

        // 5 is 1 + 4, so the 4 bit is set and the 2 bit is not.
        config.v2UrlConnectionInterceptorBEState = 5
        assertEquals("bit 2 off: no request bodies", false to null, Flag2GatedValidator(request, config).validate(type("text/plain"), 5))
        assertEquals(true to null, Flag4GatedValidator(response, config).validate(type("text/plain"), 5))

        // Only request handling is given, so consumeResponseBody answers null without calling its
        // opener.
        val delegate = NetworkInterceptorDelegateImpl<OutputStream, InputStream>(
            CompositeInvalidator(emptyList()),
            request,
            null,
            OutputStreamWrapperExtractor(CapturingOutputStreamFactory(config, 512, ::Utf8CodePointEvaluator)),
            null,
        )
        // The 11-byte body fails validation before the opener is called, and the omission is
        // reported with a null size.
        assertNull(delegate.consumeRequestBody(type("text/plain"), 11, { error("not opened for an omitted body") }, report))
        assertNull(delegate.consumeResponseBody(type("text/plain"), 5, { error("no response extractor") }, report))
        // An unknown size passes, so a capturing stream wraps the opened one and reports hi with 2
        // bytes when closed.
        delegate.consumeRequestBody(type("text/plain"), -1, { ByteArrayOutputStream() }, report)!!.use { it.write("hi".toByteArray()) }
        assertEquals(listOf("Body omitted due to its large size > 10 Bytes" to null, "hi" to 2L), bodies)
    }
}
