package ai.belmetor.core.transport.transmission

import ai.belmetor.core.transport.http.TransportResponse

/**
 * Maps a [TransportResponse] to a [TransmissionResult] using the HTTP status code and headers
 * returned by the API.
 *
 * @param defaultRateLimitSeconds fallback for rate-limited responses without a usable RETRY-AFTER
 */
class HttpResponseClassifier(
    /** Fallback Retry-After seconds when the header is absent or invalid. */
    private val defaultRateLimitSeconds: Int,
) : ResponseClassifier {
    /**
     * "120" gives 120 and "200000" gives 86_400. "-5", "abc" or a missing header give the default,
     * which is not capped.
     */
    private fun TransportResponse.retryAfterSeconds(): Int =
        findHeader("RETRY-AFTER")
            ?.trim()
            ?.toIntOrNull()
            ?.takeIf { it >= 0 }
            ?.coerceAtMost(MAX_RETRY_AFTER_SECONDS)
            ?: defaultRateLimitSeconds

    /**
     * Header names match case-insensitively, and the first matching entry wins.
     */
    private fun TransportResponse.findHeader(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    override fun classify(response: TransportResponse): TransmissionResult =
        when {
            response.isSuccessful ->
                TransmissionResult.Success(response.bodyString)

            // This is checked before the cancel, timeout and server-error branches, so a
            // rate-limited status is never retried as a failure.
            response.isRateLimited -> {
                TransmissionResult.RateLimited(
                    periodSeconds = response.retryAfterSeconds(),
                    policy =
                        response.findHeader("IBG-RETRY-POLICY")
                            ?.let { RateLimitPolicy.fromValue(it) }
                            ?: RateLimitPolicy.RETRY,
                    // Per-envelope digest, passed on verbatim.
                    onlyDigest = response.findHeader("IBG-RATE-LIMITED"),
                )
            }

            // A cancelled request is retried with failure backoff, not dropped.
            response.isCancelled ->
                TransmissionResult.Ignored

            // Without this branch, 408 would fall through to NonRetryable unless isServerError
            // covers it.
            response.statusCode == HTTP_REQUEST_TIMEOUT -> {
                // A request timeout is retried like a server error.
                TransmissionResult.Ignored
            }

            response.isServerError ->
                TransmissionResult.Ignored

            else ->
                TransmissionResult.NonRetryable(response.statusCode)
        }

    companion object {
        private const val HTTP_REQUEST_TIMEOUT = 408
        private const val MAX_RETRY_AFTER_SECONDS = 86_400 // 1 day
    }
}
