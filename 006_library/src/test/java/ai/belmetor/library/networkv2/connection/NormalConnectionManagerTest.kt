package ai.belmetor.library.networkv2.connection

import ai.belmetor.library.networkv2.request.AppTokenProvider
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.networkv2.request.RequestParameter
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.TOKEN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class NormalConnectionManagerTest {
    private val token = object : AppTokenProvider {
        override fun getAppToken() = TOKEN
    }

    private fun exchange(builder: Request.Builder, type: Int = 1) =
        builder.tokenProvider(token).build().let { NormalConnectionManager().run { handleResponse(create(it, type), it) } }

    private fun lastQuery() = BackendStandIn.requests().last().query

    @Test
    fun parametersGoInTheQueryOfGetsDeletesAndDownloadsAndInAJsonBodyOtherwise() {
        val email = RequestParameter("email", "a b@c.d")
        exchange(Request.Builder().url("https://api.service.example/api/sdk/v3/users/attributes?v=2").addParameter(email))
        // An existing query is kept first, followed by application_token and the parameter. The
        // value is form-encoded: the space becomes + and @ becomes %40.
        assertEquals("v=2&application_token=$TOKEN&email=a+b%40c.d", lastQuery())
        exchange(Request.Builder().endpoint("/push_token").method("DELETE").addParameter(email))
        assertEquals("application_token=$TOKEN&email=a+b%40c.d", lastQuery())
        // A POST of type 3 still puts its parameters in the query rather than the body.
        exchange(Request.Builder().endpoint("/push_token").method("POST").addParameter(email), type = 3)
        assertEquals("application_token=$TOKEN&email=a+b%40c.d", lastQuery())
        // Turning off default parameters removes application_token and leaves only the request's
        // own parameter.
        exchange(Request.Builder().endpoint("/push_token").method("POST").disableDefaultParameters(true).addParameter(email), type = 3)
        assertEquals("email=a+b%40c.d", lastQuery())

        val sent = exchange(Request.Builder().endpoint("/push_token").method("POST")
            .addParameter(RequestParameter("push_token", "p")).addParameter(RequestParameter("count", 5L)))
        assertEquals(200, sent.responseCode)
        // A plain POST has no query; its parameters, including the default token, go into the
        // body. The Long 5 arrives as the field "5".
        assertNull(lastQuery())
        assertEquals(mapOf("application_token" to TOKEN, "push_token" to "p", "count" to "5"), BackendStandIn.legacyUploads("/api/sdk/v3/push_token").single().fields)
    }

    @Test
    fun theResponseKeepsTheCodeTheErrorBodyAndHeadersOfAnyCase() {
        // Without default parameters, no application_token is sent, and the request is refused
        // with 401.
        val refused = exchange(Request.Builder().endpoint("/mapped_token").disableDefaultParameters(true))
        assertEquals(401, refused.responseCode)
        assertEquals("unknown application_token", refused.responseBody)
        // Header names are matched without regard to case.
        assertEquals("text/plain; charset=utf-8", refused.headers["CONTENT-TYPE"])
        val empty = exchange(Request.Builder().endpoint("/mapped_token"))
        assertEquals(404, empty.responseCode)
        // A 404 with no body gives a null responseBody rather than an empty string.
        assertNull(empty.responseBody)
    }
}
