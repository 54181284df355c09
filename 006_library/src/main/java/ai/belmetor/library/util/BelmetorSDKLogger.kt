package ai.belmetor.library.util

import ai.belmetor.library.Belmetor
import ai.belmetor.library.logging.disklogs.DiskLogWriter
import android.util.Log

/** The legacy SDK's Logcat logger; its logs also go to the SDK's disk logs. */
object BelmetorSDKLogger {
    /** Created once the SDK has an application context to keep the disk logs under. */
    internal val diskLogWriter: DiskLogWriter? by nullRetryLazy {
        Belmetor.getApplicationContext()?.let { DiskLogWriter() }
    }

    private fun writeToDisk(tag: String, msg: String) {
        diskLogWriter?.writeLog(tag, msg, Thread.currentThread().name, System.currentTimeMillis())
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
        writeToDisk(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        writeToDisk(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        writeToDisk(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        writeToDisk(tag, msg)
    }

    @JvmStatic
    fun v(tag: String, msg: String) {
        Log.v(tag, msg)
        diskLogWriter?.writeVerboseLog(tag, msg, Thread.currentThread().name, System.currentTimeMillis())
    }

    /** Internal SDK messages, at debug level. */
    @JvmStatic
    fun p(tag: String, msg: String) {
        Log.d(tag, msg)
        writeToDisk(tag, msg)
    }
}
