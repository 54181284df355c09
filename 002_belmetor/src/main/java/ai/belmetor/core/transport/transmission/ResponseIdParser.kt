/*
 * Extracts the top-level "id" field of a JSON response body as a string, returning null for blank,
 * malformed or id-less bodies.
 */
package ai.belmetor.core.transport.transmission

import org.json.JSONObject

internal class ResponseIdParser {
    fun parseId(responseBody: String?): String? {
        if (responseBody.isNullOrBlank()) return null
        return try {
            val json = JSONObject(responseBody)
            if (!json.has(JSON_PATH_ID)) return null
            json.get(JSON_PATH_ID).toStringId()
        } catch (_: Exception) {
            // Malformed response body — silently return null
            null
        }
    }

    /**
     * Numbers become their text, so 42 gives "42"; JSON null gives null, and other values use
     * toString.
     */
    private fun Any.toStringId(): String? =
        when (this) {
            is String -> this
            is Number -> toString()
            JSONObject.NULL -> null
            else -> toString() // Boolean, etc.
        }

    companion object {
        private const val JSON_PATH_ID = "id"
    }
}
