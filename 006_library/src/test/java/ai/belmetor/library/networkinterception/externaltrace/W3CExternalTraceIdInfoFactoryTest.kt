/*
 * Checks how W3C traceparent strings are built from two supplied numbers and when the factory
 * attaches or keeps them. A provider made from two number suppliers returns a traceparent. The
 * factory reads a shared NetworkInterceptionConfig on each create call to decide whether to add
 * the header, whether to treat an existing one as captured, and which id to keep for sync.
 */
package ai.belmetor.library.networkinterception.externaltrace

import ai.belmetor.library.internal.sharedpreferences.corePrefFactory
import ai.belmetor.library.networkinterception.config.NetworkInterceptionConfig
import ai.belmetor.stubs.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class W3CExternalTraceIdInfoFactoryTest {
    @Test
    fun generatedTraceparentsAreOfPaddedOrCutHexAndTheAppsOwnIsKeptAsCaptured() {
        // Each number is zero-padded to eight hex digits, so 0x1a2b gives 00001a2b and 5 gives
        // 00000005. The trace id is that pair written twice, and the parent id is 4942472d
        // followed by the second number.
        assertEquals(
            GeneratedTraceContext(5, 0x1a2b, "00-00001a2b0000000500001a2b00000005-4942472d00000005-01"),
            W3CTraceParentProvider({ 0x1a2b }, { 5 })(),
        )
        val generated = "00-34567890bcdef01234567890bcdef012-4942472dbcdef012-01"
        // A number wider than eight hex digits keeps only its low eight: 0x1234567890 becomes
        // 34567890 and 0x9abcdef012 becomes bcdef012.
        assertEquals(generated, W3CTraceParentProvider({ 0x1234567890L }, { 0x9abcdef012L })().fullyGeneratedId)

        val config = NetworkInterceptionConfig(corePrefFactory())
        val factory = W3CExternalTraceIdInfoFactory(config, W3CTraceParentProvider({ 0x1234567890L }, { 0x9abcdef012L }))
        assertNull("off until the backend turns W3C on", factory.create(null))
        // The factory reads the config on every call, so changing the config changes the next
        // create result without rebuilding the factory.
        config.setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(1.0)
        // The request has headers but no traceparent, so the generated value is the only header
        // returned.
        factory.create(mapOf("accept" to "*/*"))!!.apply {
            assertEquals(mapOf("traceparent" to generated), headers)
            assertNull("kept for sync only with the generated-header flag", syncableGeneratedTraceId)
        }
        config.setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(true)
        assertEquals(generated, factory.create(null)!!.syncableGeneratedTraceId)

        val app = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01"
        // When the app already sends a traceparent, no header is added and the app's value is
        // reported as captured.
        factory.create(mapOf("traceparent" to app))!!.apply {
            assertTrue(isCaptured)
            assertNull(headers)
            assertNull("kept for sync only with the caught-header flag", syncableCapturedTraceId)
        }
        config.setAttachingCapturedW3CExternalTraceIdFeatureAvailable(true)
        // The header key is matched without regard to case, so Traceparent is found as well.
        assertEquals(app, factory.create(mapOf("Traceparent" to app))!!.syncableCapturedTraceId)
    }
}
