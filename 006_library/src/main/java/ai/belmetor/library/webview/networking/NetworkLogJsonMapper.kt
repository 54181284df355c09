/*
 * Turns one JSON message from the WebView network monitor into a NetworkLogModel.Builder. It
 * returns null when required fields are missing or invalid, or when the text is not valid JSON. A
 * non-blank gqlQueryName switches both request and response to their GraphQL builders, and the
 * network type follows the same choice.
 */
package ai.belmetor.library.webview.networking

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogRequestModel
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogResponseModel
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel

import org.json.JSONObject

class NetworkLogJsonMapper() : Mapper<String, NetworkLogModel.Builder?> {

    override fun map(from: String): NetworkLogModel.Builder? {
        return try {
            val json = JSONObject(from)
            // Accepts either the whole message, with its fields under data, or the data object
            // alone.
            val networkData = json.optJSONObject("data") ?: json

            // url and startTime are required. A blank URL, a missing start time or a negative
            // start time returns null without any report, unlike a JSON parse failure below.
            val requestUrl = networkData.optStringOrNull(Keys.URL)?.trim() ?: return null
            if (requestUrl.isEmpty()) return null
            val startTime = networkData.optLongOrNull(Keys.START_TIME) ?: return null
            if (startTime < 0) return null
            // A missing duration is logged as 0 rather than rejecting the message.
            val durationMillis = networkData.optLongOrNull(Keys.DURATION) ?: DEFAULT_DURATION
            val requestMethod = networkData.optStringOrNull(Keys.METHOD)
            val gqlQueryName = networkData.optStringOrNull(Keys.GQL_QUERY_NAME)
            // A whitespace-only name counts as absent, so such a request is logged as a plain one.
            val isGraphQL = !gqlQueryName.isNullOrBlank()

            val requestBuilder = if (isGraphQL) {
                GqlNetworkLogRequestModel.Builder().setQuery(gqlQueryName)
            } else {
                NetworkLogRequestModel.Builder()
            }
            val requestHeadersJson = networkData.optJSONObject(Keys.REQUEST_HEADERS)
            requestBuilder
                .setMethod(requestMethod)
                .setHeaders(requestHeadersJson?.toStringMap())
                .setBody(networkData.optStringOrNull(Keys.REQUEST_BODY))
                .setContentLength(networkData.optLongOrNull(Keys.REQUEST_BODY_SIZE))

            // serverErrorMessage is read as a boolean; the script sends true, false or null, and
            // an absent or null value counts as false.
            val responseBuilder = if (isGraphQL) {
                GqlNetworkLogResponseModel.Builder()
                    .setIsServerError(networkData.optBooleanOrNull(Keys.SERVER_ERROR_MESSAGE) ?: false)
            } else {
                NetworkLogResponseModel.Builder()
            }
            val responseHeadersJson = networkData.optJSONObject(Keys.RESPONSE_HEADERS)
            responseBuilder
                .setResponseCode(networkData.optIntOrNull(Keys.RESPONSE_CODE))
                .setHeaders(responseHeadersJson?.toStringMap())
                .setBody(networkData.optStringOrNull(Keys.RESPONSE_BODY))
                .setContentLength(networkData.optLongOrNull(Keys.RESPONSE_BODY_SIZE))

            // 9 for GraphQL requests, 8 for plain requests
            val networkType = if (isGraphQL) 9 else 8
            // Duration arrives in milliseconds and is stored in microseconds, so 250 ms becomes
            // 250000.
            NetworkLogModel.Builder(networkType, requestUrl)
                .setStartTimeStampMs(startTime)
                .setDurationMus(durationMillis * MILLISECONDS_TO_MICROSECONDS)
                .setRequestBuilder(requestBuilder)
                .setResponseBuilder(responseBuilder)
        } catch (throwable: Exception) {
            // Malformed JSON or any builder exception is reported here and null is returned, so
            // the bridge then also logs its own parse error.
            IBGDiagnostics.reportNonFatalAndLog(
                throwable,
                throwable.message.orEmpty(),
                "Belmetor-WebView"
            )
            null
        }
    }

    companion object {
        private const val DEFAULT_DURATION = 0L
        private const val MILLISECONDS_TO_MICROSECONDS = 1000

        private object Keys {
            const val URL = "url"
            const val START_TIME = "startTime"
            const val DURATION = "duration"
            const val METHOD = "method"
            const val GQL_QUERY_NAME = "gqlQueryName"
            const val REQUEST_HEADERS = "requestHeaders"
            const val REQUEST_BODY = "requestBody"
            const val REQUEST_BODY_SIZE = "requestBodySize"
            const val RESPONSE_HEADERS = "responseHeaders"
            const val RESPONSE_BODY = "responseBody"
            const val RESPONSE_BODY_SIZE = "responseBodySize"
            const val RESPONSE_CODE = "responseCode"
            const val SERVER_ERROR_MESSAGE = "serverErrorMessage"
        }
    }
}
