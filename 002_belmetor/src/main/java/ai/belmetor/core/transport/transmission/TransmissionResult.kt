/*
 * A closed set of send outcomes: success with an optional body, a non-retryable status code, a
 * rate limit with its period, policy and digest, or ignored.
 */
package ai.belmetor.core.transport.transmission

sealed class TransmissionResult {
    data class Success(
        val responseBody: String?,
    ) : TransmissionResult()

    data class NonRetryable(
        val statusCode: Int,
    ) : TransmissionResult() {
        companion object
    }

    data class RateLimited(
        val periodSeconds: Int,
        val policy: RateLimitPolicy,
        /** Only-digest value; null when absent. */
        val onlyDigest: String?,
    ) : TransmissionResult()

    object Ignored : TransmissionResult()
}
