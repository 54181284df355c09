package ai.belmetor.library.networkinterception.config

import ai.belmetor.library.Belmetor
import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import ai.belmetor.library.networkinterception.urlconnection.IBGUrlConnectionHandler
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.EchoServer
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.launchNetworkLogs
import ai.belmetor.testing.launchNetworkLogsDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class NetworkInterceptionConfigHandlerTest {
    /**
     * Opening through the monitored handler is what makes the connection intercepted and logged.
     */
    private fun open(url: String) = IBGUrlConnectionHandler.openMonitoredConnection(URL(url)) as HttpURLConnection

    @Test
    fun theFeaturesResponseSetsCaptureMaskingAndLimitsAndItsAbsenceResetsThem() {
        val app = RuntimeEnvironment.getApplication()
        BackendStandIn.setLegacyFeatures(
            """{"network_config":{"an_network_v2":{"urlconnection":{"res_body_cl":false},
            "sanitization":{"ibg_query_keys":["application_token","sig"]}},
            "w3c_external_trace_id_enabled":1.0,"w3c_generated_header":true,
            "sdk_automasking":{"enabled":1.0,"header_additions":["x-pin"],"query_additions":["pin"]}},
            "network_log_char_limit":12}""",
        )
        Belmetor.build(app, TOKEN, SECRET)
        val config = NetworkInterceptionServiceLocator.getConfigurationProvider()
        awaitUntil(message = "the network config applied and the logs store") {
            // Both the applied limit and the log store are awaited before any request is made.
            config.v2MaxAllowedBodySizeBytes == 12L && launchNetworkLogsDirectory(app).exists()
        }
        EchoServer().use { server ->
            val post = open(server.url("/pay?pin=1&page=2"))
            post.requestMethod = "POST"
            post.doOutput = true
            post.setRequestProperty("X-Api-Key", "abc")
            post.setRequestProperty("X-Pin", "1234")
            post.outputStream.use { it.write("a long request body".toByteArray()) }
            // The echo shows the full body reached the server even though the log omits it.
            assertEquals("echo:a long request body", post.inputStream.use { String(it.readBytes()) })
            open("https://api.service.example/api/sdk/v3/first_seen?application_token=$TOKEN&sig=s&keep=1").apply {
                // A 400 answer is still logged, as the two expected logs show.
                assertEquals(400, responseCode)
                disconnect()
            }

            awaitUntil(message = "two network logs") { launchNetworkLogs(app).size >= 2 }
            val (masked, own) = launchNetworkLogs(app)
            // pin is masked because of query_additions, while page is kept.
            assertEquals(server.url("/pay?pin=*****&page=2"), masked.getString("url"))
            // X-Api-Key is not in header_additions, yet it is masked, so it is on the default
            // list; X-Pin is masked by the addition.
            assertEquals("*****", masked.getJSONObject("headers").getString("X-Api-Key"))
            assertEquals("*****", masked.getJSONObject("headers").getString("X-Pin"))
            // The 19-byte request body exceeds the 12-byte limit taken from
            // network_log_char_limit.
            assertEquals("Body omitted due to its large size > 12 Bytes", masked.getString("request"))
            assertFalse("no response body while res_body_cl is off", masked.has("response"))
            // The generated W3C traceparent header begins with version 00.
            assertTrue(server.requestHeaders.single()["Traceparent"].orEmpty().startsWith("00-"))
            // application_token and sig are both stripped, while keep=1 stays.
            assertEquals("https://api.service.example/api/sdk/v3/first_seen?keep=1", own.getString("url"))
        }

        BackendStandIn.setLegacyFeatures("{}")
        Belmetor.disable()
        Thread.sleep(2_100) // the service drops a fetch within 2 s of the last
        Belmetor.enable()
        // With no payload the limit falls back to 10240 bytes.
        awaitUntil(message = "the network config reset") { config.v2MaxAllowedBodySizeBytes == 10240L }
        assertFalse(config.isAutoMaskingEnabled())
        assertFalse(config.isAttachingGeneratedW3CExternalTraceIdEnabled())
        // The default state 7 sets the 1, 2 and 4 bits.
        assertEquals(7, config.v2UrlConnectionInterceptorBEState)
        // Only the built-in key remains once the payload's additions are gone.
        assertEquals(setOf("application_token"), config.v2InstabugSanitizationQueryParams)
        assertTrue(config.isV2InterceptorEnabled(config.v2UrlConnectionInterceptorBEState))
    }
}
