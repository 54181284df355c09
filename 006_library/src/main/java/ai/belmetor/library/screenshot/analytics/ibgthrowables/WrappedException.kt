/*
 * Exception type carrying a message and an optional underlying cause.
 */
package ai.belmetor.library.screenshot.analytics.ibgthrowables

internal class WrappedException(message: String, cause: Throwable?) : Exception(message, cause)
