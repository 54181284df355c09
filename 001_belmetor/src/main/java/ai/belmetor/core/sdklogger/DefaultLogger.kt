package ai.belmetor.core.sdklogger

import android.util.Log

/**
 * [ILogger] over Logcat: a line is written when its level is at least [minPriority]
 * (an `android.util.Log` priority). The persist level logs at INFO.
 */
class DefaultLogger(private val minPriority: Int) : ILogger {
    override fun v(tag: String, message: String) = log(Log.VERBOSE, tag, message)

    override fun d(tag: String, message: String) = log(Log.DEBUG, tag, message)

    override fun i(tag: String, message: String) = log(Log.INFO, tag, message)

    override fun w(tag: String, message: String) = log(Log.WARN, tag, message)

    override fun e(tag: String, message: String) = log(Log.ERROR, tag, message)

    override fun e(tag: String, message: String, throwable: Throwable) =
        log(Log.ERROR, tag, message + '\n' + Log.getStackTraceString(throwable))

    override fun p(tag: String, message: String) = log(Log.INFO, tag, message)

    private fun log(priority: Int, tag: String, message: String) {
        if (priority >= minPriority) Log.println(priority, tag, message)
    }
}
