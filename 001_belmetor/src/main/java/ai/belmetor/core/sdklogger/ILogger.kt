package ai.belmetor.core.sdklogger

/**
 * The SDK's log sink. Each level takes a tag and a message; [p] is the persist level.
 */
interface ILogger {
    fun v(tag: String, message: String)

    fun d(tag: String, message: String)

    fun i(tag: String, message: String)

    fun w(tag: String, message: String)

    fun e(tag: String, message: String)

    fun e(tag: String, message: String, throwable: Throwable)

    fun p(tag: String, message: String)
}
