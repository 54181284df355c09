/*
 * Converts between Kotlin maps or string lists and org.json objects and arrays, and merges arrays.
 * toJsonString passes map values straight to JSONObject.put, catches whatever that throws, logs a
 * warning and returns null. toMapOrNull parses through NetworkLogSnapshotHelper and logs at info
 * level only when non-null text fails to parse.
 */
package ai.belmetor.library.util.extenstions

import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshotHelper
import ai.belmetor.library.util.BelmetorSDKLogger
import org.json.JSONArray
import org.json.JSONObject

internal val List<String>.toJsonArray: JSONArray
    get() = JSONArray(this)

@Suppress("SwallowedException", "CyclomaticComplexMethod", "TooGenericExceptionCaught")
internal fun Map<String, Any?>?.toJsonString(errorMessage: String): String? = if (this != null) {
    try {

        this.toJsonObject()?.toString()
    } catch (e: Exception) {
        BelmetorSDKLogger.w("BELMETOR-Core", "$errorMessage: ${e.message}")
        null
    }
} else {
    null
}

internal fun Map<String, Any?>.toJsonObject(): JSONObject {
    val jsonObject = JSONObject()
    // In org.json, put with a null value removes the key, so null-valued entries are missing from
    // the result.
    entries.forEach { (k, v) ->
        jsonObject.put(k, v)
    }
    return jsonObject
}

internal fun String?.toMapOrNull(fieldName: String): Map<String, Any>? {
    // The return inside run exits toMapOrNull itself, giving null both for null text and for text
    // that fails to parse.
    return this?.let { NetworkLogSnapshotHelper.toJsonObjectOrNull(it) }?.toMap() ?: run {
        if (this != null) {
            BelmetorSDKLogger.i("BELMETOR-Core", "Failed to parse $fieldName")
        }
        return null
    }
}

internal fun JSONObject.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    // Values keep their org.json types: nested objects and arrays stay JSONObject and JSONArray,
    // and JSON nulls come through as JSONObject.NULL.
    keys().forEach { key: String ->
        map[key] = this[key]
    }
    return map
}

internal fun JSONArray.toMutableStringSet(): MutableSet<String> {
    // Duplicate strings collapse, so ["a","a","b"] gives a set of two.
    return (0 until length()).mapTo(mutableSetOf()) { getString(it) }
}

// Util for null-safe adding JSONArrays together
internal operator fun JSONArray?.plus(other: JSONArray?): JSONArray? {
    // When just one side is null the result is a copy of the other; [1] + null gives a new [1].
    if (this == null && other == null) return null
    return JSONArray().apply {
        plusAssign(this@plus)
        plusAssign(other)
    }
}

/**
 * Appends the elements of other in order; a null argument leaves this array unchanged.
 */
internal operator fun JSONArray.plusAssign(other: JSONArray?) {
    if (other == null) return
    for (i in 0 until other.length()) {
        put(other[i])
    }
}

/**
 * Return the value mapped by the given key, or null if there is no such key or the value is empty.
 */
internal fun JSONObject.optNullableString(key: String) =
    optString(key).takeIf { it.isNotEmpty() }
