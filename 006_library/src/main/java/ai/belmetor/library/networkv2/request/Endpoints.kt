package ai.belmetor.library.networkv2.request

/** Full URLs of the SDK's upload endpoints; `:session_id` is replaced per request. */
object Endpoints {
    @JvmStatic
    val SESSION_LOGS: String
        get() = "${Constants.BASE_URL}/sessions/:session_id/logs"

    @JvmStatic
    val SESSION_SCREENSHOTS: String
        get() = "${Constants.BASE_URL}/sessions/:session_id/screenshots"
}
