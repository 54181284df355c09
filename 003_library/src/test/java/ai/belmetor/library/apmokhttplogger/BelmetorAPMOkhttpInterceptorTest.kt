/*
 * Runs the APM OkHttp interceptor against a local MockWebServer with GraphQL and W3C trace ids
 * enabled. It then reads the apm_network_log table to check what the first call stored: URL,
 * method, code, query name, server error, bodies, generated traceparent, headers and duration. The
 * second call only has to reach the app intact when its Content-Length can't be parsed.
 */
package ai.belmetor.library.apmokhttplogger

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.util.Locale

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class BelmetorAPMOkhttpInterceptorTest {
    private val columns = arrayOf(
        "url", "method", "response_code", "graphql_query_name", "server_side_error_message", "request_headers",
        "request_body", "response_body", "w3c_generated_trace_id", "duration",
    )

    /**
     * Reads every row, ordered by id, as a map from column name to string, and closes the cursor
     * afterwards.
     */
    private fun rows() = IBGDbManager.getInstance().query("apm_network_log", columns, null, null, null, null, "id", null)!!
        .use { c -> generateSequence { if (c.moveToNext()) columns.indices.associate { columns[it] to c.getString(it) } else null }.toList() }

    @Test
    fun callsAreKeptAsApmLogsWithGqlNameServerErrorAndTraceparentAndALoggingFailureSparesTheCall() {
        BackendStandIn.setLegacyFeatures(
            """{"network_config":{"an_network_v2":{"gql_enabled":true,"okhttp":{"enabled":false}},
            "w3c_external_trace_id_enabled":1.0,"w3c_generated_header":true}}""",
        )
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        val config = NetworkInterceptionServiceLocator.getConfigurationProvider()
        // Waits until the configuration shows two things: the OkHttp interceptor state value the
        // test expects, and W3C external trace ids switched on.
        awaitUntil(message = "OkHttp on V1") { config.v2OkHttpInterceptorBEState == 6 && config.isW3CNetworkExternalTraceIdEnabled() }
        val client = OkHttpClient.Builder().addInterceptor(BelmetorAPMOkhttpInterceptor()).build()
        val errors = """{"errors":[{"message":"boom"}]}"""
        val gql = """{"operationName":"GetMe","query":"query GetMe { me }","extensions":{"clientLibrary":{"name":"apollo"}}}"""
        MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }.use { server ->
            val url = "http://127.0.0.1:${server.port}/graphql"
            server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody(errors))
            // Queued second: a Content-Length that is not a number and a disconnect after the
            // body, yet the client must still read the body as ok.
            server.enqueue(MockResponse().setBody("ok").setHeader("Content-Length", "two").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END))
            val post = Request.Builder().url(url).header("IBG-GraphQL-Header", "IbgName")
                .post(gql.toRequestBody("application/json".toMediaType())).build()
            val locale = Locale.getDefault()
            Locale.setDefault(Locale.forLanguageTag("tr"))
            try {
                assertEquals(errors, client.newCall(post).execute().use { it.body!!.string() })
            } finally {
                Locale.setDefault(locale)
            }
            assertEquals("a length the log can't read", "ok", client.newCall(Request.Builder().url("$url?b").build()).execute().use { it.body!!.string() })

            val sent = server.takeRequest()
            assertNull("the SDK's own GraphQL header is not sent", sent.getHeader("ibg-graphql-header"))
            val traceparent = sent.getHeader("traceparent")!!
            assertTrue(traceparent, traceparent.matches(Regex("00-[0-9a-f]{32}-[0-9a-f]{16}-01")))
            // Storing can finish after the response returns, so the test polls for the row.
            awaitUntil(message = "the APM log") { rows().isNotEmpty() }
            val log = rows().first()
            assertEquals(url to "POST", log["url"] to log["method"])
            assertEquals("200", log["response_code"])
            // The body's operationName comes with an apollo client library entry, and the expected
            // name is that one rather than the header's IbgName.
            assertEquals("the Apollo name wins", "GetMe", log["graphql_query_name"])
            // An errors array inside a 200 response is recorded as a server-side GraphQLError.
            assertEquals("GraphQLError", log["server_side_error_message"])
            assertEquals(gql to errors, log["request_body"] to log["response_body"])
            // The stored generated trace id is the whole traceparent value the server received.
            assertEquals(traceparent, log["w3c_generated_trace_id"])
            assertFalse(JSONObject(log["request_headers"]!!).has("ibg-graphql-header"))
            assertTrue(log["duration"]!!.toLong() > 0)
        }
    }
}
