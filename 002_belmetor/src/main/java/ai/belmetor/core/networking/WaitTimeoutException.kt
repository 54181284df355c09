package ai.belmetor.core.networking

/**
 * Thrown when waiting for a request's completion times out.
 *
 * [waitedMs] is the elapsed wait time, or null when it was not measured.
 */
public class WaitTimeoutException(
    message: String,
    private val waitedMs: Long?,
) : NetworkException(message)
