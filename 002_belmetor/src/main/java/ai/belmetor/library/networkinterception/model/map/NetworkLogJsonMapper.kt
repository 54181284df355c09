/*
 * Converts a NetworkLogModel into a JSONObject. map() runs toJson inside runCatching and passes
 * any failure to getOrLogAndReport with a null fallback and a message. toJson writes the top-level
 * fields, then the request fields, then the response fields, all into one shared object. parseBody
 * nests a body as a JSON object when it parses as one and otherwise keeps it as the raw string.
 */
package ai.belmetor.library.networkinterception.model.map

import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.gql.model.GqlNetworkLogResponseModel
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.toJsonObject
import org.json.JSONObject
import java.util.concurrent.TimeUnit

open class NetworkLogJsonMapper : Mapper<NetworkLogModel, JSONObject> {

    companion object

    private fun writeRequest(request: NetworkLogRequestModel, jsonObject: JSONObject) = jsonObject.apply {
        put("method", request.method)
        // Content-Length goes inside the headers object, and only when headers exist, so a request
        // with a length but no headers emits neither.
        request.headers?.toJsonObject()?.apply {
            request.contentLength?.let { put("Content-Length", it) }
        }?.let { jsonHeaders ->
            jsonObject.put("headers", jsonHeaders)
        }
        request.body?.let { body ->
            val parsedBody = parseBody(body)
            jsonObject.put("request", parsedBody)
        }
    }

    private fun writeResponse(response: NetworkLogResponseModel, jsonObject: JSONObject) {
        jsonObject.apply {
            // With the org.json put, a null code removes the key, so the status key is simply
            // absent.
            put("status", response.responseCode)

            // Partial Success Flag for graphql
            if (response is GqlNetworkLogResponseModel) {
                // A null code fails the range check. For example, code 200 with isServerError set
                // yields partial_success true, while code 500 adds nothing.
                response.takeIf {
                    it.isServerError
                        /** http codes 2xx are considered, by definition, a positive acknowledgment of success */
                        && it.responseCode in 200..299
                }?.let { put("partial_success", true) }
            }

            response.headers?.toJsonObject()?.let { put("response_headers", it) }

            // Precedence is the throwable's message or else its class name, then the error
            // message, then the body. The return leaves writeResponse, so no body is written when
            // an error is present.
            response.clientSideThrowable?.let {
                put("response", it.message ?: it::class.java.simpleName)
                return
            }

            // Error messages
            response.clientSideErrorMessage?.let {
                put("response", it)
                return
            }

            // Response body, as JSON when it parses as an object
            response.body?.let { body ->
                val parsedBody = parseBody(body)
                jsonObject.put("response", parsedBody)
            }
        }
    }

    /**
     * JSONObject(body) throws for anything that is not an object, so "[1,2]" or plain text stays a
     * string, while {"a":1} becomes a nested object.
     */
    private fun parseBody(body: String): Any = runCatching { JSONObject(body) }.getOrDefault(body)

    override fun map(from: NetworkLogModel): JSONObject = runCatching {
        toJson(from)
    }.getOrLogAndReport(null, "Failed to parse Network Log to JSON:", true)

    protected open fun toJson(from: NetworkLogModel): JSONObject {
        return JSONObject()
            .apply {
                put("url", from.url)
                // Written as the value's string form rather than as a number.
                put("date", from.startTimestampMs.toString())
                // The conversion truncates, so 1999 microseconds becomes 1 ms.
                put("response_time", TimeUnit.MICROSECONDS.toMillis(from.durationMus))
                put("user_modified", from.userModified)
                put("log_source", LogSourceResolver.resolve(from.clientId))
            }
            .also { jsonObject ->
                // request
                from.request?.let { request ->
                    writeRequest(request, jsonObject)
                }
            }
            .also { jsonObject ->
                // response
                from.response?.let { response ->
                    writeResponse(response, jsonObject)
                }
            }
    }
}
