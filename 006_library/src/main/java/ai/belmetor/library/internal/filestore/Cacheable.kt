package ai.belmetor.library.internal.filestore

import org.json.JSONObject

/** An object cached on disk as JSON. */
interface Cacheable {
    fun toJson(): JSONObject?
}
