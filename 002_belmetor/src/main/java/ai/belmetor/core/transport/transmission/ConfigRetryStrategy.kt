/*
 * Retries while the count is below maxRetries, waiting initialRetryDelayMs times the multiplier
 * raised to the retry count, capped at maxRetryDelayMs.
 */
package ai.belmetor.core.transport.transmission

import ai.belmetor.core.transport.TransportConfig
import kotlin.math.min
import kotlin.math.pow

/** Retry strategy driven by TransportConfig (exponential backoff capped at maxRetryDelayMs). */
class ConfigRetryStrategy(
    private val config: TransportConfig,
) : RetryPolicy {
    override fun shouldRetry(retryCount: Int): Boolean = retryCount < config.maxRetries

    override fun backoffMillis(retryCount: Int): Long {
        // For example, with 1000 ms, multiplier 2 and retry 3, the wait is 8000 ms unless the cap
        // is lower.
        val base =
            config.initialRetryDelayMs *
                config.retryBackoffMultiplier.toDouble().pow(retryCount.toDouble())
        return min(base.toLong(), config.maxRetryDelayMs)
    }
}
