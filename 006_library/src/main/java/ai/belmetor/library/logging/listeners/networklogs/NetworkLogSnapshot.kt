package ai.belmetor.library.logging.listeners.networklogs

/** A captured network log as the app's [NetworkLogListener] sees and may change it. */
data class NetworkLogSnapshot(
    var url: String?,
    var requestHeaders: Map<String, Any?>?,
    var requestBody: String?,
    var responseHeaders: Map<String, Any?>?,
    var responseBody: String?,
    var responseCode: Int,
    val logSource: Int,
)
