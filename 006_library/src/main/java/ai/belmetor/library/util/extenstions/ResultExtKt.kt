/*
 * Reports and logs a failed Result through InstabugCore and ExtLogger, then either returns the
 * Result unchanged or unwraps it with a fallback value.
 */
package ai.belmetor.library.util.extenstions

import ai.belmetor.library.core.InstabugCore

internal fun <R> Result<R>.getOrLogAndReport(
    defaultValue: R,
    message: String,
    withThrowable: Boolean = false,
    tag: String = "BELMETOR-Core"
): R =
    runOrLogAndReport(message, withThrowable, tag).getOrElse { return@getOrElse defaultValue }

internal fun <R> Result<R>.runOrLogAndReport(
    message: String,
    withThrowable: Boolean = false,
    tag: String = "BELMETOR-Core"
): Result<R> {
    // The reported text puts a space between the message and the exception message, but the logged
    // text joins them directly. ExtLogger gets the throwable only when withThrowable is true.
    exceptionOrNull()?.let { InstabugCore.reportError(it, "$message ${it.message ?: ""}") }

    onFailure {
        ExtLogger.report("$message${it.message ?: ""}", it.takeIf { withThrowable }, tag)
    }
    return this
}
