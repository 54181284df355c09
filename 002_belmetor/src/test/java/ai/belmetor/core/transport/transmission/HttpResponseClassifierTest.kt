package ai.belmetor.core.transport.transmission

import ai.belmetor.core.transport.http.TransportResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpResponseClassifierTest {
    private val classifier = HttpResponseClassifier(defaultRateLimitSeconds = 60)

    private fun classify(status: Int, headers: Map<String, String> = emptyMap(), body: String? = null) =
        classifier.classify(TransportResponse(status, headers, body?.toByteArray()))

    @Test
    fun successCarriesTheBody() {
        assertEquals(TransmissionResult.Success("{\"id\":\"1\"}"), classify(202, body = "{\"id\":\"1\"}"))
    }

    @Test
    fun rateLimitedReadsRetryAfterPolicyAndDigest() {
        assertEquals(
            TransmissionResult.RateLimited(120, RateLimitPolicy.DROP_MANY, "d1"),
            classify(429, mapOf("retry-after" to " 120 ", "ibg-retry-policy" to "drop_many", "ibg-rate-limited" to "d1")),
        )
        assertEquals(TransmissionResult.RateLimited(86_400, RateLimitPolicy.RETRY, null), classify(429, mapOf("Retry-After" to "999999")))
        assertEquals(TransmissionResult.RateLimited(60, RateLimitPolicy.RETRY, null), classify(429, mapOf("Retry-After" to "soon")))
        assertEquals(TransmissionResult.RateLimited(60, RateLimitPolicy.DROP_ONE, null), classify(429, mapOf("IBG-RETRY-POLICY" to "DROP_ONE")))
    }

    @Test
    fun serverErrorsTimeoutsAndCancelsAreRetriedOtherStatusesDropped() {
        listOf(500, 503, 599, 408, 499).forEach { assertEquals("$it", TransmissionResult.Ignored, classify(it)) }
        listOf(400, 401, 404, 413, 302).forEach { assertEquals("$it", TransmissionResult.NonRetryable(it), classify(it)) }
    }
}
