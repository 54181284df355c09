/*
 * Turns a NetworkLogModel into the JSON object for one network log. map() runs toJson inside
 * runCatching, so any failure is logged and reported and gives null instead of throwing. toJson
 * writes the top-level fields, and writeRequest and writeResponse add their parts only when a
 * request or response exists. Both pass bodies through parseBody, so JSON object text is nested as
 * an object and any other text stays a string.
 */
package ai.belmetor.library.networkinterception.model.map

import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.extenstions.toJsonObject
import org.json.JSONObject
import java.util.concurrent.TimeUnit

open class NetworkLogJsonMapper : Mapper<NetworkLogModel, JSONObject?> {
    override fun map(from: NetworkLogModel): JSONObject? {
        return runCatching {
            toJson(from)
        }.getOrLogAndReport(
            null,
            "Failed to parse Network Log to JSON:",
            true
        )
    }

    protected open fun toJson(from: NetworkLogModel): JSONObject {
        val json = JSONObject()
        json.put("url", from.url)
        json.put("date", from.startTimestampMs.toString())
        // Converts microseconds to milliseconds, truncating: 1_500_000 gives 1500, and 1999 gives
        // 1.
        json.put("response_time", TimeUnit.MICROSECONDS.toMillis(from.durationMus))
        json.put("user_modified", from.userModified)
        json.put("log_source", LogSourceResolver.resolve(from.clientId))

        from.request?.let { writeRequest(it, json) }
        from.response?.let { writeResponse(it, json) }
        return json
    }

    private fun writeRequest(request: NetworkLogRequestModel, jsonObject: JSONObject) {
            jsonObject.put("method", request.method)
            request.headers?.toJsonObject()?.let {

                // Content-Length is added only inside the headers object, so with null request
                // headers the length is not written at all.
                request.contentLength?.let { length ->
                    it.put("Content-Length", length)
                }
                jsonObject.put("headers", it)
            }
            request.body?.let {
                jsonObject.put("request", parseBody(it))
            }
    }

    private fun writeResponse(response: NetworkLogResponseModel, jsonObject: JSONObject) {
        // With org.json, putting a null value removes the key, so a null response code leaves no
        // "status" entry.
        jsonObject.put("status", response.responseCode)
        response.headers?.toJsonObject()?.let {
            jsonObject.put("response_headers", it)
        }

        // A client-side throwable takes priority over both the error message and the body. Its
        // message is written, or its simple class name when the message is null.
        val throwable = response.clientSideThrowable
        if (throwable != null) {
            val exceptionName = throwable.message ?: throwable.javaClass.simpleName
            jsonObject.put("response", exceptionName)
            return
        }
        if (response.clientSideErrorMessage != null) {
            jsonObject.put("response", response.clientSideErrorMessage)
        } else {
            response.body?.let {
                jsonObject.put("response", parseBody(it))
            }
        }
    }

    // JSON으로 해석되면 JSONObject, 아니면 원래 문자열을 돌려줍니다.
    private fun parseBody(body: String): Any = runCatching {
        // Only text that parses as a JSON object is nested; a JSON array fails here and is kept as
        // a plain string.
        JSONObject(body)
    }.getOrElse { body }

    companion object {
    }
}
