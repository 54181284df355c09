package ai.belmetor.library.screenshot.instacapture

/**
 * Exception used to report instances where the activity passed to the request are null
 */
internal class NullActivityException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
