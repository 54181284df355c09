/*
 * Extensions that read org.json objects leniently, either flattening one into a string map or
 * returning null, not a default, for an absent or JSON-null key.
 */
package ai.belmetor.library.webview.networking

import org.json.JSONObject

internal fun JSONObject.toStringMap(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    for (key in keys().asSequence()) {
        val value = optString(key, "")
        map[key] = value
    }
    return map
}

internal fun JSONObject.optStringOrNull(key: String): String? {
    // Checking isNull as well as has stops a JSON null from becoming a default value, such as 0 or
    // false in the sibling readers below.
    return if (has(key) && !isNull(key)) optString(key) else null
}

internal fun JSONObject.optIntOrNull(key: String): Int? {
    return if (has(key) && !isNull(key)) optInt(key) else null
}

internal fun JSONObject.optLongOrNull(key: String): Long? {
    return if (has(key) && !isNull(key)) optLong(key) else null
}

internal fun JSONObject.optBooleanOrNull(key: String): Boolean? {
    return if (has(key) && !isNull(key)) optBoolean(key) else null
}
