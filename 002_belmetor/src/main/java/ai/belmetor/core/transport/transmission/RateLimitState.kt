/*
 * Pairs a rate-limit policy with the time its window ends.
 */
package ai.belmetor.core.transport.transmission

data class RateLimitState(
    val policy: RateLimitPolicy,
    val until: Long,
)
