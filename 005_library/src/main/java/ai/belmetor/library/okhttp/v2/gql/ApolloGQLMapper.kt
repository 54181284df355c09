package ai.belmetor.library.okhttp.v2.gql

import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.networkinterception.util.lcContentType
import ai.belmetor.library.networkinterception.util.toLowerCaseKeys
import ai.belmetor.library.okhttp.v2.util.isGQlServerError
import ai.belmetor.library.util.BelmetorSDKLogger
import org.json.JSONObject

@Suppress("LABEL_NAME_CLASH")
internal class ApolloGQLMapper : BaseGQLMapper() {

    /**
     * Any failure, such as a body that is not valid JSON, logs a warning and yields null, so the
     * log is treated as non-GraphQL. An empty operation name also yields null.
     */
    override val NetworkLogModel.Builder.gqlQuery: String?
        get() = runCatching {
            requestBuilder
                ?.takeIf { it.shouldProcessBody() }
                ?.body
                ?.let { JSONObject(it) }
                ?.takeIf { it.isGqlBody() }
                ?.optString(QUERY_KEY)
                ?.takeIf { it.isNotEmpty() }
        }.onFailure {
            BelmetorSDKLogger.w("BELMETOR-Core", "Error while mapping OkHttp response body to gql body")
        }.getOrNull()

    /**
     * The body is parsed when there are no headers or no content type. Otherwise it is parsed only
     * when the content type mentions json.
     */
    private fun NetworkLogRequestModel.Builder.shouldProcessBody(): Boolean = this
        .headers
        ?.toLowerCaseKeys()
        ?.lcContentType()
        ?.contains("json", ignoreCase = true)
        ?: true

    /**
     * A missing body is never reported as a server error.
     */
    override val NetworkLogResponseModel.Builder.isGqlServerError: Boolean
        get() = body?.isGQlServerError() ?: false

    // Because we are not sure if the body is a gql body or not, we need to check if it has the
    // required fields, because the ones not interested in won't.
    // So after we get the extensions obj, we then get the clientLibrary obj, then we get the name of
    // client. If we don't get it or it's not apollo, then it's not a gql body
    private fun JSONObject.isGqlBody(): Boolean = optJSONObject(EXTENSIONS_OBJECT_KEY)
        ?.optJSONObject(CLIENT_LIBRARY_OBJECT_KEY)
        ?.optString(CLIENT_NAME_KEY)
        ?.contains(APOLLO_NAME, true) ?: false

    companion object {
        /**
         * The operation name, not the query text, is what gets recorded as the query.
         */
        const val QUERY_KEY = "operationName"

        // <editor-fold desc="keys needed of the body to parse">
        const val EXTENSIONS_OBJECT_KEY = "extensions"
        const val CLIENT_LIBRARY_OBJECT_KEY = "clientLibrary"
        const val CLIENT_NAME_KEY = "name"

        // </editor-fold>
        const val APOLLO_NAME = "apollo"
    }
}
