package ai.belmetor.library.model.v3Session

import org.json.JSONArray
import org.json.JSONObject

/** The sessions one sync request carries. */
internal class SessionBatch(val sessions: List<V3SessionRecord>) {
    val ids: List<String>
        get() = sessions.map { it.id }

    /** Each session's data with its id, duration and rating data ("rd"). */
    fun toJson(): JSONArray = JSONArray().apply {
        sessions.forEach { record ->
            put(
                JSONObject(record.sessionJson)
                    .put("id", record.id)
                    .put("duration", record.duration)
                    .apply { record.deviceUsageJson?.let { put("rd", JSONObject(it)) } },
            )
        }
    }
}
