package ai.belmetor.library.visualusersteps

/** Logs a user step given from outside the SDK's own tracking. */
interface UserStepsLogging {
    fun logStep(timestamp: Long, stepType: String, message: String, label: String?, viewType: String)
}
