package ai.belmetor.library.featuresflags

import org.json.JSONObject

/**
 * Formats a feature-flag JSON object as a display string for the experiments list.
 */
object HelperMethods {
    @JvmStatic
    fun formatFeaturesFlagList(ibgFeatureFlag: JSONObject): String {
        val value: String? = ibgFeatureFlag.optString("value", null)
        // Example: {key:"x"} gives "x", while {key:"x", value:"on"} gives "x -> on".
        return if (value.isNullOrEmpty()) {
            "${ibgFeatureFlag["key"]}"
        } else {
            "${ibgFeatureFlag["key"]} -> ${ibgFeatureFlag["value"] ?: "null"}"
        }
    }
}
