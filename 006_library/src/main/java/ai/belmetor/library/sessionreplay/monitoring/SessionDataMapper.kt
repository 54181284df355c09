package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.map.Mapper
import org.json.JSONObject

/** The "sra" entry of a v3 session: its SR analytics as JSON. */
internal class SessionDataMapper : Mapper<SRAnalytics, JSONObject> {
    override fun map(from: SRAnalytics): JSONObject = from.toJson() ?: JSONObject()
}
