/*
 * Runs NetworkRequestExecutor against the BackendStandIn stub, using a real HmacRequestSigner and
 * HttpConnectionFactory. The first test checks that the endpoint is joined onto the base URL, the
 * query is percent-encoded, and the SDK version header is sent. The second test checks that
 * FailFast with connectivity reporting offline throws WaitTimeoutException.
 */
package ai.belmetor.core.networking

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.testing.SECRET
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NetworkRequestExecutorTest {
    private val clock = object : Clock {
        override val nanoTime get() = System.currentTimeMillis() * 1_000_000L
        override val monotonicNanos get() = System.nanoTime()
    }
    /**
     * connectivity reads this field on every call, so a test can go offline by changing it.
     */
    private var online = true
    private val connectivity = object : NetworkMonitor {
        override fun isConnected() = online
        override fun retry() = Unit
    }

    private fun executor(baseUrl: String, token: String) = NetworkRequestExecutor(
        config = HttpClientConfig(baseUrl, SdkHeaderDecorator("19.10.1")),
        signer = HmacRequestSigner(SECRET, token, clock),
        connectivity = connectivity,
        connectionFactory = HttpConnectionFactory(),
        logger = DefaultLogger(Int.MAX_VALUE),
        diagnostics = NoOpDiagnosticsRecorder,
    )

    private val request = HttpRequest.HttpRequestBuilder()
        .setEndpoint("/api/sdk/v4/phoenix_enabled")
        .addQueryParam("application_token", "app token&1")
        .build()

    @Test
    fun theRequestReachesTheEndpointPathWithAnEncodedQuery() {
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.setCredentials("app token&1", SECRET)
        BackendStandIn.setPhoenixEnabled(0.5)

        // The base URL ends in "/" and the endpoint starts with one; the path seen by the server
        // still has a single slash.
        val response = executor("https://api.vendor.example/", "app token&1").execute(request)

        assertEquals(200, response.statusCode)
        assertEquals("{\"enabled\":0.5}", response.body!!.decodeToString())
        val seen = BackendStandIn.requests().single()
        assertEquals("/api/sdk/v4/phoenix_enabled", seen.path())
        // The space becomes %20 and "&" becomes %26, so the value cannot split into two query
        // parameters.
        assertEquals("application_token=app%20token%261", seen.query())
        assertEquals("19.10.1", seen.header("IBG-SDK-VERSION"))
    }

    @Test
    fun offlineFailFastThrowsWithoutConnecting() {
        // The executor is built after this change, and execute checks connectivity, so it throws
        // before any connection.
        online = false
        assertThrows(WaitTimeoutException::class.java) {
            executor("https://api.vendor.example", "t").execute(request, offlineBehavior = OfflineBehavior.FailFast)
        }
    }
}
