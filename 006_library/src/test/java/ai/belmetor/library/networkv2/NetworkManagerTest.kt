package ai.belmetor.library.networkv2

import ai.belmetor.library.Belmetor
import ai.belmetor.library.networkv2.limitation.RateLimitedFeature
import ai.belmetor.library.networkv2.limitation.RateLimiter
import ai.belmetor.library.networkv2.request.AppTokenProvider
import ai.belmetor.library.networkv2.request.Endpoints
import ai.belmetor.library.networkv2.request.FileToUpload
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.networkv2.request.RequestParameter
import ai.belmetor.library.tokenmapping.TokenMappingServiceLocator
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.Outcomes
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class NetworkManagerTest {
    /**
     * The request runs on the calling thread, so the outcome exists when the call returns. Single
     * fails the test if there are zero outcomes or more than one.
     */
    private fun send(type: Int, request: Request) = Outcomes<RequestResponse>().also { NetworkManager().doRequestOnSameThread(type, request, it) }.all.single()

    @Test
    fun requestsCarryTheirTokenHeadersAndBodiesAndFailWithTheirCode() {
        val app = RuntimeEnvironment.getApplication()
        BackendStandIn.setLegacyFeatures("""{"token_mapping":true}""")
        BackendStandIn.setMappedToken("mapped-1")
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil(message = "the mapped token") { TokenMappingServiceLocator.getTokenMappingConfigs().availableAppToken == "mapped-1" }
        // The mapping request itself carries the original TOKEN, while the requests that follow
        // carry the mapped token.
        assertEquals("application_token=$TOKEN", BackendStandIn.requests().single { it.path.endsWith("/mapped_token") }.query)

        val push = Request.Builder().endpoint("/push_token").method("POST")
            .addParameter(RequestParameter("push_token", "pt-1")).addHeader(RequestParameter("X-Client", "c1")).build()
        val pushed = send(1, push) as RequestResponse
        assertEquals(200, pushed.responseCode)
        assertEquals("""{"status":"ok"}""", pushed.responseBody)
        assertTrue(pushed.headers["content-type"]!!.startsWith("application/json"))
        val received = BackendStandIn.legacyUploads("/api/sdk/v3/push_token").single()
        // application_token is the mapped token, not TOKEN, and it sits beside the request's own
        // parameter.
        assertEquals(mapOf("application_token" to "mapped-1", "push_token" to "pt-1"), received.fields)
        assertEquals("c1", received.header("X-Client"))

        val log = File(app.filesDir, "s.log").apply { writeText("log line") }
        // The ":session_id" placeholder is replaced by hand. Type 2 with a file is sent as a
        // multipart upload.
        val upload = Request.Builder().url(Endpoints.SESSION_LOGS.replace(":session_id", "s-1")).method("POST").type(2)
            .fileToUpload(FileToUpload("file", "s.log", log.path, "text/plain")).build()
        assertEquals(200, (send(2, upload) as RequestResponse).responseCode)
        val parts = BackendStandIn.legacyUploads("/api/sdk/v3/sessions/s-1/logs").single()
        // The multipart upload carries only the token as a field; the file is sent as its own part
        // with name, filename, content type and text.
        assertEquals(mapOf("application_token" to "mapped-1"), parts.fields)
        assertEquals(listOf("file", "s.log", "text/plain", "log line"), parts.files.single().let { listOf(it.name, it.filename, it.contentType, it.text()) })

        val missing = send(1, Request.Builder().endpoint("/users/attributes").addParameter(RequestParameter("email", "x@y.z")).build())
        // A failing status arrives as a RequestException that holds the code, not as a
        // RequestResponse.
        assertEquals(404, (missing as RequestException).requestCode)
        val foreign = object : AppTokenProvider {
            override fun getAppToken() = "foreign"
        }
        // A custom token provider replaces the default token, and the server's error text becomes
        // the exception message.
        val refused = send(1, Request.Builder().endpoint("/first_seen").tokenProvider(foreign).build()) as RequestException
        assertEquals(401, refused.requestCode)
        assertEquals("unknown application_token", refused.message)

        BackendStandIn.rateLimitLegacyNext(1, 1)
        // A rate-limited answer becomes a RateLimitedException whose period is 1 second.
        val limited = send(1, push) as RateLimitedException
        assertEquals(1, limited.period)
        val dropped = mutableListOf<Request>()
        val limiter = RateLimiter.Factory.create<Request>(RateLimitedFeature.SESSION_REPLAY) { dropped += it }
        // inspect returns true for a rate-limited exception and does not drop the request itself.
        assertTrue(limiter.inspect(limited, push))
        // While the limit lasts, applyIfPossible returns true and passes the item to the drop
        // callback, which is why dropped holds push exactly once.
        assertTrue("no new request while the limit lasts", limiter.applyIfPossible(push))
        assertEquals(listOf(push), dropped)
        // After the 1-second period, the limit no longer applies and the same request goes through
        // again.
        Thread.sleep(1_000)
        assertFalse(limiter.applyIfPossible(push))
        assertEquals(200, (send(1, push) as RequestResponse).responseCode)
    }
}
