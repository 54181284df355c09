package ai.belmetor.library.model

import ai.belmetor.library.datahub.DataHubLog
import org.json.JSONObject

/** A V1 network log, as the legacy OkHttp interceptor records it; kept in the data hub's network logs. */
class NetworkLog : DataHubLog {
    var url: String? = null
    var method: String? = null

    /** Start of the request, epoch milliseconds. */
    var date: Long = 0

    /** Milliseconds from the request to the response or failure. */
    var totalDuration: Long = 0

    /** Headers as JSON object text. */
    var requestHeaders: String? = null
    var responseHeaders: String? = null
    var request: String? = null
    var responseCode: Int = 0
    var response: String? = null

    override val dataHubRep: JSONObject
        get() = JSONObject()
            .put("url", url)
            .put("method", method)
            .put("date", date.toString())
            .put("response_time", totalDuration)
            .put("status", responseCode)
            .put("headers", requestHeaders?.let { runCatching { JSONObject(it) }.getOrNull() })
            .put("request", request)
            .put("response_headers", responseHeaders?.let { runCatching { JSONObject(it) }.getOrNull() })
            .put("response", response)
}
