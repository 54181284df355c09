/*
 * Holds a received HTTP status, header map and optional body, with header lookup in any letter
 * case and equality that compares body bytes rather than array identity.
 */
package ai.belmetor.core.networking

public class HttpResponse(statusCode: Int, headers: Map<String, String>, body: ByteArray?) {
    public val statusCode: Int = statusCode

    // Header names are stored lower-cased so lookups are case-insensitive.
    public val headers: Map<String, String> =
        run {
            // Names differing only in case collapse to one key, and the value met last in the
            // source map's iteration order wins.
            val normalized = mutableMapOf<String, String>()
            for ((key, value) in headers) {
                normalized[key.lowercase()] = value
            }
            normalized
        }

    public val body: ByteArray? = body

    /**
     * Inclusive 2xx range: 204 counts as successful, while 199 and 304 do not.
     */
    public val isSuccessful: Boolean
        get() = statusCode in 200..299

    public fun getHeader(name: String): String? = headers[name.lowercase()]

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is HttpResponse) {
            return false
        }
        if (statusCode != other.statusCode) {
            return false
        }
        if (headers != other.headers) {
            return false
        }
        // The same array, or both null, is equal; past this, a single null body is unequal, and
        // otherwise the bytes are compared one by one.
        if (body === other.body) {
            return true
        }
        if (body == null || other.body == null) {
            return false
        }
        return body.contentEquals(other.body)
    }

    /**
     * contentHashCode keeps hashing in line with equals, so equal bytes held in different arrays
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = statusCode
        result = 31 * result + headers.hashCode()
        result = 31 * result + (body?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "HttpResponse(statusCode=" + statusCode + ", headers=" + headers + ", body=" +
            (if (body != null) body.size else "null") + " bytes)"
}
