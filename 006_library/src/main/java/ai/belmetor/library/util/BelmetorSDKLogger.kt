package ai.belmetor.library.util

import android.util.Log

/** The legacy SDK's Logcat logger. */
object BelmetorSDKLogger {
    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }

    /** Internal SDK messages, at debug level. */
    @JvmStatic
    fun p(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
