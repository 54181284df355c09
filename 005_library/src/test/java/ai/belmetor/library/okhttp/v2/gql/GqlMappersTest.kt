/*
 * Checks when the composite GraphQL mapper turns a logged HTTP call into a GraphQL log. Each case
 * builds a plain log through map, runs it through the mapper and reads back the operation name and
 * the server-error mark. The config flag is switched on partway through the single test, so the
 * first assertion must run before that switch.
 */
package ai.belmetor.library.okhttp.v2.gql

import ai.belmetor.library.internal.sharedpreferences.corePrefFactory
import ai.belmetor.library.networkinterception.config.NetworkInterceptionConfig
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogRequestModel
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogResponseModel
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.stubs.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Runs on the host runner so that corePrefFactory can give the config its preferences.
 */
@RunWith(HostRunner::class)
class GqlMappersTest {
    private val config = NetworkInterceptionConfig(corePrefFactory())
    /**
     * The composite gets both Apollo mappers in this list order; each test case goes through this
     * one composite.
     */
    private val mapper = CompositeGqlMapper(config, listOf(LegacyApolloGQLMapper(), ApolloGQLMapper()))

    /**
     * Builds a request body with an operation name, a fixed query and a client library name. For
     * example, body("") gives "operationName":"", and the client defaults to apollo-android.
     */
    private fun body(name: String, client: String = "apollo-android") =
        """{"operationName":"$name","query":"q","extensions":{"clientLibrary":{"name":"$client"}}}"""

    /** The GraphQL name and server-error mark the mapping gives a log, or null when it is not taken for GraphQL. */
    private fun map(body: String, contentType: String = "application/json", response: String? = null): Pair<String?, Boolean>? {
        // Only the content type, the request body and the response body change between cases; the
        // URL and the id stay fixed.
        val log = NetworkLogModel.Builder(0, "http://127.0.0.1/graphql")
            .setRequestBuilder(NetworkLogRequestModel.Builder().setHeaders(mapOf("Content-Type" to contentType)).setBody(body))
            .setResponseBuilder(NetworkLogResponseModel.Builder().setBody(response))
        // A built log whose clientId is not 1 counts as not taken, and map returns null. The casts
        // to the GraphQL models are only reached for taken logs.
        return mapper.map(log).build().takeIf { it.clientId == 1 }?.let {
            (it.request as GqlNetworkLogRequestModel).query to (it.response as GqlNetworkLogResponseModel).isServerError
        }
    }

    @Test
    fun apolloBodiesAreNamedAndTheirErrorsMarkedWhileTheBackendAllowsGraphQl() {
        assertEquals("off until the backend allows it", null, map(body("GetMe")))
        // Every assertion below runs with the flag on.
        config.v2GqlFeatureAvailable = true
        // A charset suffix still counts as a JSON content type, and an empty errors array is not a
        // server error.
        assertEquals("GetMe" to false, map(body("GetMe"), "application/json; charset=utf-8", """{"data":{},"errors":[]}"""))
        // A non-empty errors array marks the log as a server error.
        assertEquals("GetMe" to true, map(body("GetMe"), response = """{"errors":[{"message":"boom"}]}"""))
        // A plain-text response that only contains the word errors is not marked.
        assertEquals("GetMe" to false, map(body("GetMe"), response = "errors"))
        // A body from a client library other than apollo-android is not taken.
        assertEquals("another client", null, map(body("GetMe", "relay")))
        assertEquals("not JSON by its type", null, map(body("GetMe"), "text/plain"))
        // An empty operation name is enough to reject the body.
        assertEquals("no name", null, map(body("")))
        // A body that does not parse as JSON is not taken either, even with the default JSON
        // content type.
        assertEquals(null, map("{not json"))
    }
}
