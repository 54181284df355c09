package ai.belmetor.apm.logger

import ai.belmetor.library.util.BelmetorSDKLogger

/** The APM's messages to the host developer's Logcat. */
object APMLogger {
    private const val TAG = "BELMETOR-APM"

    @JvmStatic
    fun d(message: String) = BelmetorSDKLogger.d(TAG, message)

    @JvmStatic
    fun e(message: String) = BelmetorSDKLogger.e(TAG, message)
}
