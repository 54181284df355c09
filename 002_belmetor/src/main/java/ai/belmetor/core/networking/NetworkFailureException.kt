package ai.belmetor.core.networking

/**
 * Transport failure; the underlying exception, if any, is attached as [cause].
 */
public class NetworkFailureException(
    message: String,
    cause: Throwable?,
) : NetworkException(message, cause)
