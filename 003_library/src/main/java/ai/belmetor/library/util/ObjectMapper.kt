package ai.belmetor.library.util

import org.json.JSONObject

/** Turns header maps into JSON. */
object ObjectMapper {
    @JvmStatic
    fun toJson(map: Map<String, String>): JSONObject = JSONObject(map)
}
