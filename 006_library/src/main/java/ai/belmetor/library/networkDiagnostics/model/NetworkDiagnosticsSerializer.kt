/*
 * Turns a NetworkDiagnosticsWrapper into JSON text and back. The counters and summary each become
 * a nested object holding a date and the succeeded and failed counts, and deserialize rebuilds
 * both through the same private key set.
 */
package ai.belmetor.library.networkDiagnostics.model

import org.json.JSONException
import org.json.JSONObject

/** JSON form of [NetworkDiagnosticsWrapper] as kept in preferences. */
object NetworkDiagnosticsSerializer {
    private const val COUNTERS = "counters"
    private const val SUMMARY = "summary"
    private const val DATE = "date"
    private const val SUCCEEDED = "succeeded_requests"
    private const val FAILED = "failed_requests"

    fun serialize(wrapper: NetworkDiagnosticsWrapper): String =
        JSONObject()
            .put(COUNTERS, wrapper.counters.toJson())
            .put(SUMMARY, wrapper.summary.toJson())
            .toString()

    /** Null for an empty or malformed string. */
    fun deserialize(json: String): NetworkDiagnosticsWrapper? = try {
        // Empty or malformed text makes this constructor throw JSONException, as does a missing
        // key or a count that is not an int in getJSONObject, getString or getInt; the catch turns
        // all of these into null.
        val jsonObject = JSONObject(json)
        NetworkDiagnosticsWrapper(
            counters = jsonObject.getJSONObject(COUNTERS).toCounters(),
            summary = jsonObject.getJSONObject(SUMMARY).toCounters(),
        )
    } catch (e: JSONException) {
        null
    }

    private fun DiagnosticsCounters.toJson(): JSONObject =
        JSONObject().put(DATE, date).put(SUCCEEDED, succeededRequests).put(FAILED, failedRequests)

    private fun JSONObject.toCounters(): DiagnosticsCounters =
        DiagnosticsCounters(getString(DATE), getInt(SUCCEEDED), getInt(FAILED))
}
