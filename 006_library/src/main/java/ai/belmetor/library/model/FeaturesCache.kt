package ai.belmetor.library.model

import org.json.JSONObject

/** What the last features response left: its ttl, active flag, the SDK version that got it and its ETag. */
class FeaturesCache(val ttl: Long, val isActive: Boolean, val version: String?, val etag: String?) {
    fun toJson(): String =
        JSONObject().put(KEY_TTL, ttl).put(KEY_ACTIVE, isActive).put(KEY_VERSION, version).put(KEY_ETAG, etag).toString()

    companion object {
        private const val KEY_TTL = "ttl"
        private const val KEY_ACTIVE = "is_active"
        private const val KEY_VERSION = "sdk_version"
        private const val KEY_ETAG = "etag"

        /** Null for malformed JSON. */
        @JvmStatic
        fun fromJson(json: String): FeaturesCache? = runCatching {
            JSONObject(json).let {
                FeaturesCache(
                    it.optLong(KEY_TTL),
                    it.optBoolean(KEY_ACTIVE, true),
                    it.optString(KEY_VERSION).ifEmpty { null },
                    it.optString(KEY_ETAG).ifEmpty { null },
                )
            }
        }.getOrNull()
    }
}
