package ai.belmetor.library.util.extenstions

import ai.belmetor.library.util.BelmetorSDKLogger
import android.net.Uri
import org.json.JSONObject

/** Kotlin log helpers over [BelmetorSDKLogger], under the core tag. */
internal object ExtLogger {
    private const val TAG = "BELMETOR-Core"

    fun logMessage(msg: String) {
        BelmetorSDKLogger.p(TAG, msg)
    }

    fun logDebug(msg: String) {
        BelmetorSDKLogger.d(TAG, msg)
    }

    fun logInfo(msg: String) {
        BelmetorSDKLogger.i(TAG, msg)
    }

    fun logVerbose(msg: String) {
        BelmetorSDKLogger.v(TAG, msg)
    }

    fun v(msg: String, tag: String = TAG) {
        BelmetorSDKLogger.v(tag, msg)
    }

    fun log(msg: String, throwable: Throwable?, tag: String = TAG) {
        BelmetorSDKLogger.e(tag, msg, throwable)
    }

    /** External messages are logged at debug level, internal ones as private SDK messages. */
    fun log(msg: String, tag: String = TAG, isExternal: Boolean) {
        if (isExternal) BelmetorSDKLogger.d(tag, msg) else BelmetorSDKLogger.p(tag, msg)
    }

    fun logError(msg: String, throwable: Throwable?, tag: String = TAG) {
        BelmetorSDKLogger.e(tag, msg, throwable)
    }

    /** Logs a failure that is reported elsewhere. */
    fun report(msg: String, throwable: Throwable?, tag: String = TAG) {
        BelmetorSDKLogger.e(tag, msg, throwable)
    }

    /** The messages below are built for a later report or log: prefixed with the current thread's name. */
    fun reportError(msg: String): String = msg.prefixedWithT()

    fun formatLogMessage(msg: String): String = msg.prefixedWithT()

    fun formatMessage(msg: String): String = msg.prefixedWithT()

    /** The query parameters of [url] as they stand in it (still encoded), in order; null when it has no query. */
    fun getQueryParams(url: String): Map<String, String>? =
        Uri.parse(url).encodedQuery?.split("&")?.filter { it.isNotEmpty() }?.associate { param ->
            param.substringBefore("=") to param.substringAfter("=", "")
        }

    /** The JSON object [json] holds, or null when it is null or not one. */
    fun toJsonObject(json: String?): JSONObject? = json?.let { runCatching { JSONObject(it) }.getOrNull() }
}
