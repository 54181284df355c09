package ai.belmetor.core.serialization

import org.json.JSONObject

/**
 * Extension functions that treat JSON null as absent, turning
 * has+isNull+opt patterns into a single call.
 */

/** String or null — JSON null returns null instead of "null". */
fun JSONObject.optStringOrNull(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

/** Int or null — JSON null returns null instead of 0. */
fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

/** Boolean or null — JSON null returns null instead of false. */
fun JSONObject.optBooleanOrNull(key: String): Boolean? = if (has(key) && !isNull(key)) optBoolean(key) else null
