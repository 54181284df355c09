package ai.belmetor.core.networking

/**
 * Base of the exceptions the networking layer surfaces to callers.
 */
sealed class NetworkException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
