package ai.belmetor.core.transport.http

/** Exception thrown when a networking failure occurs during transmission. */
class HttpException(message: String, cause: Throwable) : TransportException(message, cause)
