package ai.belmetor.core.config

/**
 * Result of a config fetch.
 *
 * Modified carries the raw body and the ETag returned by the server.
 */
sealed interface FetchResult {
    /** 200 — the config changed; carries the raw body + the new ETag. */
    class Modified(val rawConfig: ByteArray, val etag: String?) : FetchResult

    /** 304 — not modified; keep the cached config. */
    object NotModified : FetchResult

    /** A soft failure (non-2xx response or a thrown error). */
    object Failed : FetchResult
}
