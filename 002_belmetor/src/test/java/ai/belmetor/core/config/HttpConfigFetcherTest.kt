/*
 * Runs HttpConfigFetcher against a scripted HttpClient and checks how each request is built and
 * how each response maps to a FetchResult. The client records every request, checks that it was
 * sent with FailFast, and answers from a queue of response factories.
 */
package ai.belmetor.core.config

import ai.belmetor.core.networking.HttpClient
import ai.belmetor.core.networking.HttpMethod
import ai.belmetor.core.networking.HttpRequest
import ai.belmetor.core.networking.HttpResponse
import ai.belmetor.core.networking.OfflineBehavior
import ai.belmetor.core.networking.RequestInterceptor
import ai.belmetor.core.sdklogger.ILogger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import java.io.IOException

class HttpConfigFetcherTest {
    private val requests = mutableListOf<HttpRequest>()
    /**
     * Factories rather than responses, so a queued entry can throw when the request is made.
     */
    private val responses = ArrayDeque<() -> HttpResponse>()
    private val client = object : HttpClient {
        override fun execute(request: HttpRequest, decorator: RequestInterceptor?, offlineBehavior: OfflineBehavior?): HttpResponse {
            requests += request
            assertSame(OfflineBehavior.FailFast, offlineBehavior)
            return responses.removeFirst()()
        }
    }
    /**
     * A silent logger; the fetcher's logging is not under test.
     */
    private val logger = object : ILogger {
        override fun v(tag: String, message: String) = Unit
        override fun d(tag: String, message: String) = Unit
        override fun i(tag: String, message: String) = Unit
        override fun w(tag: String, message: String) = Unit
        override fun e(tag: String, message: String) = Unit
        override fun e(tag: String, message: String, throwable: Throwable) = Unit
        override fun p(tag: String, message: String) = Unit
    }
    /**
     * The fetcher is bound to the token "tok", which must appear as the application_token query
     * parameter.
     */
    private val fetcher = HttpConfigFetcher(client, "tok", logger)

    @Test
    fun theCachedEtagIsRevalidatedAndEachAnswerMapsToAResult() {
        responses += { HttpResponse(200, mapOf("ETag" to "\"e1\""), "{}".toByteArray()) }
        // No cached meta: a 200 becomes Modified, carrying the body and the ETag header.
        val modified = fetcher.create(null) as FetchResult.Modified
        assertArrayEquals("{}".toByteArray(), modified.rawConfig)
        assertEquals("\"e1\"", modified.etag)
        val first = requests.single()
        assertEquals(HttpMethod.GET, first.method)
        assertEquals("/api/sdk/v4/features", first.endpoint)
        assertEquals(mapOf("application_token" to "tok"), first.queryParams)
        // Without meta no If-None-Match header is sent, in any letter case.
        assertFalse(first.headers.keys.any { it.equals("If-None-Match", ignoreCase = true) })

        // The ETag goes back as If-None-Match, without line breaks that would add a header line.
        responses += { HttpResponse(304, emptyMap(), null) }
        assertSame(FetchResult.NotModified, fetcher.create(ConfigCacheMeta(1, 1, "\"e1\"\r\nX: y")))
        // The CR and LF are removed and the rest of the value is sent as it is.
        assertEquals("\"e1\"X: y", requests[1].headers["If-None-Match"])

        responses += { HttpResponse(204, emptyMap(), null) }
        // A 204 is still Modified, with an empty body.
        assertEquals(0, (fetcher.create(null) as FetchResult.Modified).rawConfig.size)
        responses += { HttpResponse(500, emptyMap(), null) }
        // A 500 and a thrown IOException both become Failed.
        assertSame(FetchResult.Failed, fetcher.create(null))
        responses += { throw IOException("offline") }
        assertSame(FetchResult.Failed, fetcher.create(null))
    }
}
