package ai.belmetor.library.logging.listeners.networklogs

import org.json.JSONObject

/** Reads the JSON of network log fields (e.g. headers kept as JSON text). */
internal object NetworkLogSnapshotHelper {
    /** The JSON object [json] holds, or null when it is not one. */
    @JvmStatic
    fun toJsonObjectOrNull(json: String): JSONObject? = runCatching { JSONObject(json) }.getOrNull()
}
