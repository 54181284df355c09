/*
 * Exercises the V2 OkHttp interceptor and event listener factory against a local MockWebServer,
 * with GraphQL, W3C trace ids and a 200-character network log limit configured. A registered
 * receiver collects each created log model, after the app's NetworkLogListener has edited or
 * dropped it. Five calls cover a GraphQL error reply, a dropped log, an over-limit body, an
 * app-supplied traceparent and a throttled event stream.
 */
package ai.belmetor.library.okhttp.v2

import ai.belmetor.library.Belmetor
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener
import ai.belmetor.library.networkinterception.ExternalNetworkInterceptionConfig
import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiver
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogRequestModel
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogResponseModel
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.okhttp.model.OkHttpNetworkLogModel
import ai.belmetor.library.okhttp.Transform
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.TimeUnit

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class BelmetorOkHttpInterceptorTest {
    @Test
    fun callsAreLoggedWithHeadersBodiesTimingsGqlNameAndTraceparentAndTheAppListenerChangesOrDropsThem() {
        BackendStandIn.setLegacyFeatures(
            """{"network_config":{"an_network_v2":{"gql_enabled":true},"w3c_external_trace_id_enabled":1.0,
            "w3c_generated_header":true},"network_log_char_limit":200}""",
        )
        // Synchronized because the receiver may be called from threads other than the test's.
        val logs = Collections.synchronizedList(mutableListOf<NetworkLogModel>())
        NetworkInterceptionServiceLocator.getNetworkLogReceiverRegistry() += object : NetworkLogReceiver {
            override fun onNetworkRequestStarted(reference: Any) {}
            override fun onNetworkLogCreated(reference: Any, model: NetworkLogModel) { logs += model }
        }
        // Returning null drops the log, so /drop never reaches the receiver and five calls yield
        // four logs. Every log that is kept gets an Authorization header of ***.
        ExternalNetworkInterceptionConfig.networkLogListener = NetworkLogListener { log ->
            log.takeUnless { it.url!!.endsWith("/drop") }?.apply { requestHeaders = requestHeaders.orEmpty() + ("Authorization" to "***") }
        }
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        val config = NetworkInterceptionServiceLocator.getConfigurationProvider()
        // The configured limit of 200 shows up here once the config has been applied.
        awaitUntil(message = "the network config applied") { config.v2MaxAllowedBodySizeBytes == 200L }
        // Transform's extension functions add the V2 interceptor and wrap a null app listener
        // factory.
        val client = with(Transform) {
            OkHttpClient.Builder().apply { addBelmetorV2Interceptor() }
                .eventListenerFactory((null as EventListener.Factory?).wrapInBelmetorV2ListenerFactory()).build()
        }
        val errors = """{"data":null,"errors":[{"message":"boom"}]}"""
        val gql = """{"operationName":"FromBody","query":"query Me { me }","extensions":{"clientLibrary":{"name":"apollo-kotlin"}}}"""
        MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }.use { server ->
            fun url(path: String) = "http://127.0.0.1:${server.port}$path"
            server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody(errors))
            server.enqueue(MockResponse().setBody("dropped"))
            server.enqueue(MockResponse().setBody("x".repeat(201)))
            server.enqueue(MockResponse())
            // Four events of 9 bytes make 36 bytes at 8 bytes a second, so reading the whole body
            // would take about 4 seconds. The check below allows less than 2.
            server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody("data: 1\n\n".repeat(4)).throttleBody(8, 1, TimeUnit.SECONDS))
            val before = System.currentTimeMillis()
            // The header names FromHeader while the body's operationName is FromBody, and this
            // test expects the header's name to win.
            val post = Request.Builder().url(url("/graphql")).header("X-APOLLO-OPERATION-NAME", "FromHeader")
                .addHeader("Accept", "a").addHeader("Accept", "b").post(gql.toRequestBody("application/json".toMediaType())).build()
            assertEquals(errors, client.newCall(post).execute().use { it.body!!.string() })
            client.newCall(Request.Builder().url(url("/drop")).build()).execute().use { it.body!!.string() }
            assertEquals(201, client.newCall(Request.Builder().url(url("/big")).build()).execute().use { it.body!!.string() }.length)
            val appTrace = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01"
            // With a traceparent already set, the sent request keeps only the app's value, and the
            // log marks its trace id as captured.
            client.newCall(Request.Builder().url(url("/traced")).header("Traceparent", appTrace).build()).execute().close()
            val streamStart = System.nanoTime()
            client.newCall(Request.Builder().url(url("/events")).build()).execute().close()
            assertTrue("an event stream is not read whole", System.nanoTime() - streamStart < 2_000_000_000)

            // Requests arrive in call order: the POST first, then /drop and /big, which are
            // skipped, then /traced.
            val sent = server.takeRequest()
            assertEquals("repeated request headers all sent", listOf("a", "b"), sent.headers.values("Accept"))
            repeat(2) { server.takeRequest() }
            assertEquals("the app's own traceparent kept", listOf(appTrace), server.takeRequest().headers.values("traceparent"))
            awaitUntil(message = "four logs") { logs.size >= 4 }
            assertEquals(listOf(url("/graphql"), url("/big"), url("/traced"), url("/events")), logs.map { it.url })
            val (graph, big, traced, stream) = logs
            // The event stream's response body is not captured.
            assertNull(stream.response!!.body)
            assertEquals(1, graph.clientId)
            assertEquals("the header's name wins", "FromHeader", (graph.request as GqlNetworkLogRequestModel).query)
            assertTrue((graph.response as GqlNetworkLogResponseModel).isServerError)
            // OkHttp's String.toRequestBody adds charset=utf-8 to a media type that has none. The
            // *** comes from the app listener, which is why userModified is set.
            graph.request!!.apply { assertEquals(listOf("POST", gql, "application/json; charset=utf-8", "***"),
                listOf(method, body, headers!!["Content-Type"], headers!!["Authorization"])) }
            graph.response!!.apply { assertEquals(listOf(200, errors, "application/json"), listOf(responseCode, body, headers!!["Content-Type"])) }
            assertTrue(graph.userModified)
            // The generated id equals the whole traceparent the server received with the POST.
            assertEquals(sent.getHeader("traceparent"), graph.injectableHeaders!!.syncableGeneratedTraceId)
            assertTrue(traced.injectableHeaders!!.isCaptured)
            // The start timestamp is in wall-clock milliseconds, between the test's before value
            // and now. The duration is in microseconds and must be positive.
            assertTrue(graph.startTimestampMs in before..System.currentTimeMillis() && graph.durationMus > 0)
            val events = (graph as OkHttpNetworkLogModel).events!!
            assertEquals(listOf(2, 5, 7, 8, 9, 10, 12, 13, 14, 15), events.map { it.id })
            // The event capture times must already be in non-decreasing order.
            assertEquals(events.map { it.timeCapture.nanoTime }.sorted(), events.map { it.timeCapture.nanoTime })
            // 201 bytes exceed the 200-byte limit, so the body is replaced with a message naming
            // that limit.
            assertEquals(0 to "Body omitted due to its large size > 200 Bytes", big.clientId to big.response!!.body)
        }
    }
}
