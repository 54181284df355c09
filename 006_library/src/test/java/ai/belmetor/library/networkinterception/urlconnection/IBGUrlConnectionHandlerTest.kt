/*
 * Opens real HttpURLConnections through the SDK's handler against a local echo server and a remote
 * host. It checks which connections are wrapped and which end up as stored network logs. Excluded
 * URLs and the SDK's own requests are not logged, and every other connection is stored once with
 * its method, bodies, status and headers.
 */
package ai.belmetor.library.networkinterception.urlconnection

import ai.belmetor.library.Belmetor
import ai.belmetor.library.networkinterception.ExternalNetworkInterceptionConfig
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
class IBGUrlConnectionHandlerTest {
    /**
     * Every connection goes through the handler under test and is cast so that HTTP properties can
     * be set on it.
     */
    private fun open(url: String) = IBGUrlConnectionHandler.openMonitoredConnection(URL(url)) as HttpURLConnection

    @Test
    fun appConnectionsAreWrappedAndLoggedOnceWithTheirBodies() {
        val app = RuntimeEnvironment.getApplication()
        // One of the patterns is a malformed regex. Setup still completes, and the /private/
        // pattern still takes effect.
        ExternalNetworkInterceptionConfig.excludedUrlPatternsRaw = "/private/, [unclosed"
        Belmetor.build(app, TOKEN, SECRET)
        // Requests start only after this launch's network log directory exists.
        awaitUntil(message = "the launch's network logs store") { launchNetworkLogsDirectory(app).exists() }
        EchoServer(201).use { server ->
            open(server.url("/private/a")).apply { assertTrue(this is HttpInterceptedConnection) }.inputStream.use { it.readBytes() }
            val features = open("https://api.service.example/api/sdk/v3/features?application_token=$TOKEN")
            // The SDK's own features endpoint gets a plain connection, and it is also missing from
            // the logs.
            assertFalse("the SDK's own features request is not wrapped", features is SecureConnectionWrapper)
            assertEquals(404, features.responseCode)
            features.disconnect()

            val post = open(server.url("/orders?page=2"))
            assertTrue(post is HttpInterceptedConnection)
            post.requestMethod = "POST"
            post.doOutput = true
            post.setRequestProperty("Content-Type", "application/json")
            // The JSON written here is parsed back into the log's request object, as the item
            // lookup below shows.
            post.outputStream.use { it.write("""{"item":"tea"}""".toByteArray()) }
            assertEquals("""echo:{"item":"tea"}""", post.inputStream.use { String(it.readBytes()) })

            val https = open("https://api.vendor.example/app/profile")
            // An HTTPS URL is wrapped in SecureConnectionWrapper, and its error body is still
            // readable through errorStream.
            assertTrue(https is SecureConnectionWrapper)
            assertEquals(404, https.responseCode)
            assertEquals("no such endpoint: /app/profile", https.errorStream!!.use { String(it.readBytes()) })

            // The check waits for at least two logs, and the exact list below then proves each URL
            // was logged once and in order of use.
            awaitUntil(message = "two network logs") { launchNetworkLogs(app).size >= 2 }
            val logs = launchNetworkLogs(app)
            assertEquals(listOf(server.url("/orders?page=2"), "https://api.vendor.example/app/profile"), logs.map { it.getString("url") })
            val (posted, fetched) = logs
            assertEquals("POST", posted.getString("method"))
            assertEquals("tea", posted.getJSONObject("request").getString("item"))
            assertEquals(201, posted.getInt("status"))
            assertEquals("""echo:{"item":"tea"}""", posted.getString("response"))
            // The header key keeps the casing the server sent, Content-type.
            assertEquals("text/plain", posted.getJSONObject("response_headers").getString("Content-type"))
            assertEquals(2, posted.getInt("log_source"))
            assertEquals("GET", fetched.getString("method"))
            assertEquals(404, fetched.getInt("status"))
            assertEquals("no such endpoint: /app/profile", fetched.getString("response"))
        }
    }
}
