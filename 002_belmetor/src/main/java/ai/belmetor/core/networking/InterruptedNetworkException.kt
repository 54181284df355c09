package ai.belmetor.core.networking

/**
 * Thrown when a thread parked in the offline wait is interrupted.
 */
public class InterruptedNetworkException(
    cause: Throwable,
) : NetworkException("interrupted", cause) // The message is always "interrupted"; the cause is kept for diagnosis.
