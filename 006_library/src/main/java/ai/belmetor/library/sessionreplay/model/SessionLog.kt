package ai.belmetor.library.sessionreplay.model

import org.json.JSONObject

/** One entry of a session replay log: its type, time and the JSON line written for it. */
internal interface SessionLog {
    val logType: String
    val timestamp: Long
    val srJsonRep: JSONObject?
}
