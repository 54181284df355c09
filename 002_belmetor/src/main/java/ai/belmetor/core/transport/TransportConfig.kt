package ai.belmetor.core.transport

/**
 * Transport-layer tunable parameters.
 *
 * @property maxRetries upper bound on retry attempts.
 * @property initialRetryDelayMs first retry delay in milliseconds.
 * @property maxRetryDelayMs backoff ceiling in milliseconds.
 * @property retryBackoffMultiplier exponential growth factor between attempts.
 * @property defaultRateLimitSeconds default rate-limit backoff in seconds.
 * @property maxOutboxEntries maximum number of entries kept in the outbox queue.
 */
public data class TransportConfig(
    val maxRetries: Int,
    val initialRetryDelayMs: Long,
    val maxRetryDelayMs: Long,
    val retryBackoffMultiplier: Double,
    val defaultRateLimitSeconds: Long,
    val maxOutboxEntries: Int,
) {
    /**
     * Invalid values throw IllegalArgumentException on construction. maxRetries may be zero, and
     * every delay, the rate limit and the outbox size must be positive.
     */
    init {
        require(maxRetries >= 0) { "maxRetries must be non-negative" }
        require(initialRetryDelayMs > 0) { "initialRetryDelayMs must be positive" }
        require(maxRetryDelayMs >= initialRetryDelayMs) { "maxRetryDelayMs must be >= initialRetryDelayMs" }
        // A multiplier of 1.0 keeps the delay constant between attempts. Anything below it would
        // shrink the delay.
        require(retryBackoffMultiplier >= 1.0) { "retryBackoffMultiplier must be >= 1.0" }
        require(defaultRateLimitSeconds > 0) { "defaultRateLimitSeconds must be positive" }
        require(maxOutboxEntries > 0) { "maxOutboxEntries must be positive" }
    }

    /**
     * An empty companion lets extensions be declared on TransportConfig itself.
     */
    public companion object
}
