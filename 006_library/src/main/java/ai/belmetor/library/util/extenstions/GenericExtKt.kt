/*
 * Runs a block inside runCatching so that a failure is logged, and sometimes reported through
 * InstabugCore, instead of thrown. runOrLogError logs and reports every failure and returns the
 * Result. alsoSafely logs a failure, reports it only when reportNonFatal is true, and returns the
 * receiver whether or not the callback failed. runOrLogVerbose writes only the fixed message at
 * verbose level, with no throwable. The error text for the first two comes from
 * constructErrorMessage.
 */
@file:JvmName("GenericExtKt")

package ai.belmetor.library.util.extenstions

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.util.BelmetorSDKLogger

internal inline fun <T1,T2> T1.runOrLogError(
    tag: String = "BELMETOR-Core",
    errorMessage: String? = null,
    function: T1.() -> T2
): Result<T2> {
    return runCatching { function(this) }
        .onFailure {
            val message = constructErrorMessage(errorMessage, it)
            InstabugCore.reportError(it, message)
            BelmetorSDKLogger.e(tag, message, it)
        }
}

/**
 * The prefix and the exception message are joined with no separator, so "Save failed: " and "disk
 * full" give "Save failed: disk full". A missing exception message yields the prefix alone, or an
 * empty string when there is no prefix.
 */
internal fun constructErrorMessage(errorMessage: String?, e: Throwable): String {
    return if (errorMessage != null) {
        "$errorMessage${e.message ?: ""}"
    } else {
        e.message ?: ""
    }
}

/** [constructErrorMessage] with this text as the prefix. */
@JvmName("constructErrorMessageWithPrefix")
internal fun String?.constructErrorMessage(e: Throwable): String = constructErrorMessage(this, e)

internal fun logWarning(errorMessage: String, tag: String = "BELMETOR-Core") {
    BelmetorSDKLogger.w(tag, errorMessage)
}

internal inline fun <V1,V2> V1.runOrLogVerbose(
    message:String,
    func:V1.()->V2
): Result<V2>{
    return runCatching { func(this) }.onFailure {
        BelmetorSDKLogger.v("BELMETOR-Core", message)
    }
}

internal inline fun <RET> RET.alsoSafely(
    tag: String = "BELMETOR-Core",
    errorMessage: String? = null,
    reportNonFatal: Boolean = false,
    callback: RET.() -> Unit
): RET {
    // The callback's exception is swallowed here, so callers always get the receiver back.
    return runCatching { callback(this) }
        .onFailure {
            val message = constructErrorMessage(errorMessage, it)
            BelmetorSDKLogger.e(tag, message, it)
            if (reportNonFatal) {
                InstabugCore.reportError(it, message)
            }
        }.let { this }

}
