/*
 * Converts feature flags between the model, JSON and cursor rows. Cursor rows become a map from
 * session serial to a JSON array of flag objects. Such arrays are then rendered as "key -> value"
 * strings, wrapped under "expl", or flattened into one key-to-value object.
 */
package ai.belmetor.library.featuresflags.mappers

import ai.belmetor.library.featuresflags.model.BelmetorFeatureFlag
import ai.belmetor.library.internal.storage.cache.dbv2.IBGCursor
import ai.belmetor.library.util.extenstions.getLong
import ai.belmetor.library.util.extenstions.getString
import org.json.JSONArray
import org.json.JSONObject

public fun BelmetorFeatureFlag.asJsonObject(): JSONObject =
    JSONObject().put("key", key).put("value", value)

/**
 * Reads every remaining row and then closes the cursor; a later row with the same session_serial
 * replaces the earlier array.
 */
public fun IBGCursor.toSessionsFeaturesFlags(): Map<Long, JSONArray> {
    val map = hashMapOf<Long, JSONArray>()
    while (moveToNext()) {
        val sessionId = getLong("session_serial")
        val featuresFlags = getString("features_flags_array")
        val jsonObject = JSONArray(featuresFlags)
        map[sessionId] = jsonObject
    }
    close()
    return map
}

// Map feature flags to list of strings by appending feature flag value to its key separated by an arrow
// e.g., "key -> value"
public fun featuresFlagsAsExperiments(ffArray: JSONArray): List<String> {
    val experiments = mutableListOf<String>()
    for (i in 0 until ffArray.length()) {
        ffArray.optJSONObject(i).let { featureFlagObject ->
            val experimentId = featureFlagObject.optString("key")
            val experimentDescription = featureFlagObject.optString("value")
            // E.g. {"key":"a","value":"b"} yields "a -> b", while an empty or absent value yields
            // just "a".
            val arrow = if (experimentDescription.isNotEmpty()) " -> " else ""
            experiments.add(experimentId + arrow + featureFlagObject.optString("value"))
        }
    }
    return experiments
}

public fun JSONArray.toExperimentsJsonString(): String {
    return JSONObject().put("expl", this).toString()
}

// NOTE that this method will overwrite values with the same key
public fun featuresFlagsAsJson(ffArray: JSONArray): JSONObject {
    val experiments = JSONObject()

    for (i in 0 until ffArray.length()) {
        // An absent value is stored as an empty string, since optString falls back to it.
        ffArray.optJSONObject(i).let { featureFlagObject ->
            experiments.put(featureFlagObject.optString("key"), featureFlagObject.optString("value"))
        }
    }

    return experiments
}
