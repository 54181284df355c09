package ai.belmetor.library.model.v3Session

import org.json.JSONArray
import org.json.JSONObject

/** The sessions one sync request carries, with the features' data of each (by session id). */
internal class SessionBatch(
    val sessions: List<V3SessionRecord>,
    private val featuresData: Map<String, List<IBGSessionData>> = emptyMap(),
) {
    val ids: List<String>
        get() = sessions.map { it.id }

    /** Each session's data with its id, duration, rating data ("rd") and the features' data. */
    fun toJson(): JSONArray = JSONArray().apply {
        sessions.forEach { record ->
            put(
                JSONObject(record.sessionJson)
                    .put("id", record.id)
                    .put("duration", record.duration)
                    .apply { record.deviceUsageJson?.let { put("rd", JSONObject(it)) } }
                    .apply { featuresData[record.id]?.forEach { put(it.featureKey, it.featureData) } },
            )
        }
    }
}
