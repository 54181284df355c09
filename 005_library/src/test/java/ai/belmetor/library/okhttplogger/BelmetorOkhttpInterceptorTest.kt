package ai.belmetor.library.okhttplogger

import ai.belmetor.library.AppLaunchIDProvider
import ai.belmetor.library.Belmetor
import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import ai.belmetor.library.okhttp.Transform
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.launchNetworkLogs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class BelmetorOkhttpInterceptorTest {
    @Test
    fun callsAreKeptAsV1LogsWhileTheBackendKeepsOkHttpOnV1() {
        val app = RuntimeEnvironment.getApplication()
        // The features answer that keeps OkHttp on V1, set for the build and pushed again before
        // the third call.
        val v1 = """{"network_config":{"an_network_v2":{"okhttp":{"enabled":false}},"sdk_automasking":{"enabled":1.0}}}"""
        BackendStandIn.setLegacyFeatures(v1)
        Belmetor.build(app, TOKEN, SECRET)
        val config = NetworkInterceptionServiceLocator.getConfigurationProvider()
        // The build fetches features and creates the store off the test thread, so the test polls
        // until both the config state and the launch's network-logs directory are ready.
        awaitUntil(message = "OkHttp on V1 and the launch's network logs store") {
            config.v2OkHttpInterceptorBEState == 6 &&
                File(app.filesDir, "belmetor-library/data-hub/${AppLaunchIDProvider.spanId}/network-logs").exists()
        }
        val builder = OkHttpClient.Builder()
        // Adding the interceptor twice still leaves one on the builder, as the next assertion
        // checks.
        with(Transform) { repeat(2) { builder.addBelmetorLegacyInterceptor() } }
        assertEquals("added once", 1, builder.interceptors().size)
        val client = builder.build()
        // The server is bound to loopback on a free port (0) and closed by use when the block
        // ends.
        MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }.use { server ->
            fun url(path: String) = "http://127.0.0.1:${server.port}$path"
            // Each call posts a small JSON body with a trace header and an Authorization header,
            // and returns the response text.
            fun call(path: String) = client.newCall(
                Request.Builder().url(url(path)).header("X-Trace", "t1").header("Authorization", "s").post("""{"q":1}""".toRequestBody("application/json".toMediaType())).build(),
            ).execute().use { it.body!!.string() }
            // One queued response per call: a 201 plain-text reply carrying a Set-Cookie header.
            repeat(3) { server.enqueue(MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setHeader("Set-Cookie", "s").setBody("done")) }
            assertEquals("done", call("/a"))
            // An an_network_v2 entry without an okhttp part moves OkHttp off V1, so the /v2 call
            // must be missing from the logs.
            NetworkInterceptionServiceLocator.getNetworkInterceptionConfigHandler().updateConfigs(JSONObject("""{"network_config":{"an_network_v2":{}}}"""))
            assertEquals("done", call("/v2"))
            NetworkInterceptionServiceLocator.getNetworkInterceptionConfigHandler().updateConfigs(JSONObject(v1))
            // The token query value of this call must be masked in the stored URL.
            assertEquals("done", call("/c?token=s"))

            // Logs are written asynchronously; a read that throws before the store is ready counts
            // as not yet.
            awaitUntil(message = "two V1 logs") { runCatching { launchNetworkLogs(app).size >= 2 }.getOrDefault(false) }
            val logs = launchNetworkLogs(app)
            assertEquals(listOf(url("/a"), url("/c?token=*****")), logs.map { it.getString("url") })
            // The Authorization request header and the Set-Cookie response header are both stored
            // masked.
            logs[1].apply { assertEquals("*****" to "*****", getJSONObject("headers").getString("Authorization") to getJSONObject("response_headers").getString("Set-Cookie")) }
            logs[0].apply {
                assertEquals("POST" to 201, getString("method") to getInt("status"))
                assertEquals("""{"q":1}""" to "done", getString("request") to getString("response"))
                assertEquals("t1", getJSONObject("headers").getString("X-Trace"))
                // OkHttp's String.toRequestBody adds charset=utf-8 to a media type that has none,
                // and the log records that sent header.
                assertEquals("application/json; charset=utf-8", getJSONObject("headers").getString("Content-Type"))
                assertEquals("text/plain", getJSONObject("response_headers").getString("Content-Type"))
                // The date may not lie in the future, and the measured response time may not be
                // negative.
                assertTrue(getLong("date") <= System.currentTimeMillis() && getLong("response_time") >= 0)
            }
        }
    }
}
