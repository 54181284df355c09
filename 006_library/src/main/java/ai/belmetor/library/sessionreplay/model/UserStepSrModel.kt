/*
 * Wraps a user step as a session replay log entry of type USER_STEP, serialised to JSON on demand.
 */
package ai.belmetor.library.sessionreplay.model

import ai.belmetor.library.model.UserStep
import org.json.JSONObject

/** A user step as a session replay log line. */
internal class UserStepSrModel(private val step: UserStep) : SessionLog {
    override val logType: String = "USER_STEP"
    /**
     * Copied from the step when the model is built and fixed from then on.
     */
    override val timestamp: Long = step.timeStamp

    /**
     * A getter, so every read builds a new JSONObject from the step's current fields. org.json
     * drops a key whose value is null, so a step without args has no screen_name.
     */
    override val srJsonRep: JSONObject
        get() = JSONObject()
            .put("timestamp", timestamp)
            .put("log_type", logType)
            .put("type", step.type)
            .put("message", step.message)
            .put("screen_name", step.args?.screenName)
}
