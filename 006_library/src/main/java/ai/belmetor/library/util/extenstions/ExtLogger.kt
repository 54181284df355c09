package ai.belmetor.library.util.extenstions

import ai.belmetor.library.util.BelmetorSDKLogger

/** Kotlin log helpers over [BelmetorSDKLogger], under the core tag. */
internal object ExtLogger {
    fun logMessage(msg: String) {
        BelmetorSDKLogger.p("BELMETOR-Core", msg)
    }
}
