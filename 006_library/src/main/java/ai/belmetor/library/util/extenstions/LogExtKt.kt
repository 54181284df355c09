/*
 * Extension shortcuts that log a string through BelmetorSDKLogger under the core tag, so it also
 * reaches the disk logs once their writer exists. Several names share one level: log, logD and
 * logDebug log at debug; v, logV and logVerbose at verbose; logWarn and logWarning at warning. The
 * WithThreadName forms prefix the current thread's name first.
 */
package ai.belmetor.library.util.extenstions

import ai.belmetor.library.util.BelmetorSDKLogger

private const val TAG = "BELMETOR-Core"

/** The receiver prefixed with the current thread's name, e.g. "[main] message". */
internal fun String.prefixedWithT(): String = "[${Thread.currentThread().name}] $this"

internal fun String.logDWithThreadName() = BelmetorSDKLogger.d(TAG, prefixedWithT())

@JvmName("logDWithThreadNameOf")
internal fun logDWithThreadName(msg: String) = msg.logDWithThreadName()

internal fun String.logVWithThreadName() = BelmetorSDKLogger.v(TAG, prefixedWithT())

@JvmName("logVWithThreadNameOf")
internal fun logVWithThreadName(msg: String) = msg.logVWithThreadName()

internal fun String.log() = BelmetorSDKLogger.d(TAG, this)

internal fun String.logD() = BelmetorSDKLogger.d(TAG, this)

internal fun String.logDebug(tag: String = TAG) = BelmetorSDKLogger.d(tag, this)

internal fun String.v() = BelmetorSDKLogger.v(TAG, this)

internal fun String.logV() = BelmetorSDKLogger.v(TAG, this)

internal fun String.logVerbose(tag: String = TAG) = BelmetorSDKLogger.v(tag, this)

internal fun String.logWarn() = BelmetorSDKLogger.w(TAG, this)

internal fun String.logWarning() = BelmetorSDKLogger.w(TAG, this)

internal fun String.logMessage() = BelmetorSDKLogger.p(TAG, this)

internal fun String.logError() = BelmetorSDKLogger.e(TAG, this)

internal fun String.logError(throwable: Throwable?) = BelmetorSDKLogger.e(TAG, this, throwable)

/**
 * Unlike the String.logError extensions, this takes its tag as a parameter.
 */
internal fun logError(errorMessage: String, throwable: Throwable?, tag: String = TAG) =
    BelmetorSDKLogger.e(tag, errorMessage, throwable)

/** An error message for a later report or log (see [prefixedWithT]); logs nothing itself. */
internal fun String.logE(): String = prefixedWithT()
