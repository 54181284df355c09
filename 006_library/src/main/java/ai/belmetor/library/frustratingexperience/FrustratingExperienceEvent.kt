/*
 * Closed set of frustrating-experience events: detection, configuration change, saved bug report,
 * and sync, whose external id may be null.
 */
package ai.belmetor.library.frustratingexperience

internal sealed class FrustratingExperienceEvent {
    class Detected(val type: String, val internalId: Long) : FrustratingExperienceEvent()

    class ConfigUpdated : FrustratingExperienceEvent()

    class BugReportSaved(val internalId: Long) : FrustratingExperienceEvent()

    class Synced(val internalId: Long, val externalId: String?) : FrustratingExperienceEvent()
}
