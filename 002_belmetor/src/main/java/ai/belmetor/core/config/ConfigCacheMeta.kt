package ai.belmetor.core.config

/** In-memory + serialized cache metadata. */
internal data class ConfigCacheMeta(
    val ttlMicros: Long,
    val lastFetchedAtMicros: Long,
    val etag: String?,
)
