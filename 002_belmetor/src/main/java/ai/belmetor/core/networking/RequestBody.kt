package ai.belmetor.core.networking

import java.io.InputStream

/**
 * Stream-backed request body.
 */
public interface RequestBody {
    /** Opens an [InputStream] yielding the body bytes. */
    public fun openStream(): InputStream

    /** Optional Content-Type (e.g. "application/json", "image/jpeg"). Null when unspecified. */
    public fun getContentType(): String?

    /** Optional byte length. Null when unknown. */
    public fun getContentLength(): Long?

    public companion object {
        /** Creates a request body whose stream is supplied by [open]. */
        public fun create(
            contentType: String? = null,
            contentLength: Long? = null,
            open: () -> InputStream,
        ): RequestBody =
            object : RequestBody {
                // Every call runs open again. Whether each call gets a fresh stream depends on the
                // lambda, and the caller must close it.
                override fun openStream(): InputStream = open()

                override fun getContentType(): String? = contentType

                // Returned exactly as given and never checked against the number of bytes the
                // stream yields.
                override fun getContentLength(): Long? = contentLength
            }
    }
}
