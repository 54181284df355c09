package ai.belmetor.library.screenshot.instacapture

/**
 * This exception is used to report any errors while occurring while performing
 * the masking of the captured screenshot, by wrapping the throwables to give more context about the
 * scenario.
 */
internal class MaskingException(
    message: String,
    cause: Throwable?
) : Exception(message, cause)
