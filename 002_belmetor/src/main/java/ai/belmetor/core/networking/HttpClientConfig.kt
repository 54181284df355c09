package ai.belmetor.core.networking

/**
 * HTTP client-level defaults.
 *
 * @param baseUrl Immutable — must start with `https://`. Cleartext is
 *   rejected (CWE-319).
 * @param maxResponseBytes Hard cap on response body size. Default 4 MiB.
 * @param connectTimeoutMs Socket connect timeout. Default 15s. Must be >= 0.
 * @param readTimeoutMs Socket read timeout. Default 10s. Must be >= 0.
 */
public data class HttpClientConfig(
    val baseUrl: String,
    val defaultDecorator: RequestInterceptor,
    val defaultOfflineBehavior: OfflineBehavior = OfflineBehavior.FailFast,
    val maxResponseBytes: Int = 4194304,
    val connectTimeoutMs: Int = 15000,
    val readTimeoutMs: Int = 10000,
) {
    /**
     * Checks run in init, so copy() validates its result too.
     */
    init {
        require(baseUrl.startsWith("https://")) {
            "baseUrl must start with https:// — cleartext HTTP is not permitted (CWE-319)"
        }
        // until excludes Int.MAX_VALUE, so the largest cap allowed is 2147483646. Zero and
        // negatives are rejected. The default 4194304 is 4 × 1024 × 1024.
        require(maxResponseBytes in 1 until Int.MAX_VALUE) {
            "maxResponseBytes must be in 1..${Int.MAX_VALUE - 1} (got $maxResponseBytes)"
        }
        // Zero passes; only negative timeouts are rejected.
        require(connectTimeoutMs >= 0) { "connectTimeoutMs must be >= 0 (got $connectTimeoutMs)" }
        require(readTimeoutMs >= 0) { "readTimeoutMs must be >= 0 (got $readTimeoutMs)" }
    }

    public companion object
}
