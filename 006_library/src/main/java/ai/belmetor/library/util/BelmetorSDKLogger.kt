package ai.belmetor.library.util

import android.util.Log

/** The legacy SDK's Logcat logger. */
object BelmetorSDKLogger {
    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun v(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    /** Internal SDK messages, at debug level. */
    @JvmStatic
    fun p(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
