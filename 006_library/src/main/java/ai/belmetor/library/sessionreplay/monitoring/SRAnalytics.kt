/*
 * Holds per-session Session Replay counters and flags and converts them to and from JSON. toJson
 * writes every field under a snake_case key. Parser.parse rebuilds an object from such JSON,
 * keeping the defaults for any keys that are absent. Both wrap their work in runCatching and
 * return null on failure instead of throwing.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.internal.filestore.JsonConvertible
import ai.belmetor.library.util.extenstions.toMutableStringSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * The counters are vars so callers can update one object in place; errors is a set, so the same
 * error string is kept only once.
 */
internal data class SRAnalytics(
    val sessionId: String,
    var ibgLogsCount: Long = 0,
    var networkLogsCount: Long = 0,
    var userStepsCount: Long = 0,
    var screenshotsMetadataCount: Long = 0,
    var screenshotsCount: Long = 0,
    var samplingDrops: Long = 0,
    var sessionStorageViolationDrops: Long = 0,
    var screenshotsStorageViolationDrops: Long = 0,
    var aggregateStorageViolation: Boolean = false,
    val errors: MutableSet<String> = mutableSetOf(),
    var isSDKSampled: Boolean = false,
    var screenshotQuality: Int? = null,
    var capturingMode: Int? = null
) : JsonConvertible {

    /**
     * Returns null rather than throwing if building the JSON fails.
     */
    override fun toJson(): JSONObject? = runCatching {
        JSONObject().apply {
            put("session_id", sessionId)
            put("ibg_logs_count", ibgLogsCount)
            put("network_logs_count", networkLogsCount)
            put("user_steps_count", userStepsCount)
            put("screenshots_metadata_count", screenshotsMetadataCount)
            put("screenshots_count", screenshotsCount)
            put("sampling_drops", samplingDrops)
            put("session_storage_violation_drops", sessionStorageViolationDrops)
            put("screenshots_storage_violation_drops", screenshotsStorageViolationDrops)
            put("aggregate_storage_violation", aggregateStorageViolation)
            put("errors", JSONArray(errors))
            put("sdk_sampled", isSDKSampled)
            // With org.json, putting a null value removes the key, so a null quality or capturing
            // mode is left out, and parse then leaves it null.
            put("screenshot_quality", screenshotQuality)
            put("capturing_mode", capturingMode)
        }
    }.getOrNull()


    internal object Parser {
        // Returns null when the json has no session id
        fun parse(json: JSONObject): SRAnalytics? = runCatching {
            // Checked with has() so that JSON without an id yields null instead of an object with
            // a made-up id.
            json.takeIf { it.has("session_id") }
                ?.optString("session_id")
                ?.let { SRAnalytics(sessionId = it) }
                ?.apply {
                    // Each key is checked with has() first, so a missing key keeps its default of
                    // 0 or false, while a present but non-numeric value also ends up as 0 through
                    // optLong's fallback.
                    if (json.has("ibg_logs_count")) {
                        ibgLogsCount = json.optLong("ibg_logs_count")
                    }
                    if (json.has("network_logs_count")) {
                        networkLogsCount = json.optLong("network_logs_count")
                    }
                    if (json.has("user_steps_count")) {
                        userStepsCount = json.optLong("user_steps_count")
                    }
                    if (json.has("screenshots_metadata_count")) {
                        screenshotsMetadataCount = json.optLong("screenshots_metadata_count")
                    }
                    if (json.has("screenshots_count")) {
                        screenshotsCount = json.optLong("screenshots_count")
                    }
                    if (json.has("sampling_drops")) {
                        samplingDrops = json.optLong("sampling_drops")
                    }
                    if (json.has("session_storage_violation_drops")) {
                        sessionStorageViolationDrops = json.optLong("session_storage_violation_drops")
                    }
                    if (json.has("screenshots_storage_violation_drops")) {
                        screenshotsStorageViolationDrops = json.optLong("screenshots_storage_violation_drops")
                    }
                    if (json.has("aggregate_storage_violation")) {
                        aggregateStorageViolation = json.optBoolean("aggregate_storage_violation")
                    }
                    // Merged into the default empty set; a missing or non-array errors value is
                    // skipped.
                    json.optJSONArray("errors")?.toMutableStringSet()?.let {
                        errors.addAll(it)
                    }
                    if (json.has("sdk_sampled")) {
                        isSDKSampled = json.optBoolean("sdk_sampled")
                    }
                    if (json.has("screenshot_quality")) {
                        // Once the key is present a value is always set, so a non-numeric quality
                        // becomes 0 instead of staying null.
                        screenshotQuality = json.optInt("screenshot_quality")
                    }
                    if (json.has("capturing_mode")) {
                        capturingMode = json.optInt("capturing_mode")
                    }
                }
        }.getOrNull()
    }
}
