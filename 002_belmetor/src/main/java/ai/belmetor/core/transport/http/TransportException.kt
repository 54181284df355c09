package ai.belmetor.core.transport.http

/**
 * Exception thrown when a transport error occurs.
 */
sealed class TransportException(message: String, cause: Throwable) : Exception(message, cause)
