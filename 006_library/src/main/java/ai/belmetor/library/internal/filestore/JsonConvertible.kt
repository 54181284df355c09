package ai.belmetor.library.internal.filestore

import org.json.JSONObject

/** Data that a file store keeps as one JSON object; null when it cannot be converted. */
interface JsonConvertible {
    fun toJson(): JSONObject?
}
