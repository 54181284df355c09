package ai.belmetor.core.networking

/**
 * Failure during the network exchange: an IO error while decorating, writing the
 * request or reading the response, or a response body over the size limit.
 */
class TransportException(
    message: String,
    cause: Throwable? = null,
) : NetworkException(message, cause)
