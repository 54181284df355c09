package ai.belmetor.core.transport.http

/**
 * Encapsulates an HTTP response.
 *
 * @property statusCode The HTTP status code.
 * @property headers A map of response headers.
 * @property body The raw byte array of the response body.
 */
class TransportResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    private val body: ByteArray?
) {
    /**
     * Returns the response body as a String, decoded using UTF-8.
     */
    val bodyString: String?
        get() = body?.toString(Charsets.UTF_8)

    /**
     * Whether the request was successful (HTTP 2xx).
     */
    val isSuccessful: Boolean get() = statusCode in 200..299

    /**
     * Whether the server requested rate limiting (HTTP 429).
     */
    val isRateLimited: Boolean get() = statusCode == 429

    /**
     * Whether the response is a redirection (3xx).
     */
    val isRedirection: Boolean get() = statusCode in 300..399

    /**
     * Whether the server returned an error (5xx).
     */
    val isServerError: Boolean get() = statusCode in 500..599

    /**
     * Whether the request was cancelled before the server answered (HTTP 499).
     */
    val isCancelled: Boolean get() = statusCode == 499

    /**
     * Arrays compare by identity, so the body is compared by content. Two null bodies are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TransportResponse

        if (statusCode != other.statusCode) return false
        if (headers != other.headers) return false
        if (body != null) {
            if (other.body == null) return false
            if (!body.contentEquals(other.body)) return false
        } else if (other.body != null) {
            return false
        }

        return true
    }

    /**
     * contentHashCode keeps the hash consistent with the content-based equals.
     */
    override fun hashCode(): Int {
        var result = statusCode
        result = 31 * result + headers.hashCode()
        result = 31 * result + (body?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // contentToString prints the bytes as a number list, or "null" when there is no body.
        return "TransportResponse(statusCode=$statusCode, headers=$headers, body=${body.contentToString()})"
    }
}
