package ai.belmetor.library.model

import org.json.JSONObject

/** A user's attributes, key to value, in the order given. */
class UserAttributes {
    private val attributes = LinkedHashMap<String, String>()

    fun getMap(): Map<String, String> = attributes

    /** Adds the entries of a JSON object; malformed JSON throws (JSONException). */
    fun fromJson(json: String) {
        val jsonObject = JSONObject(json)
        jsonObject.keys().forEach { attributes[it] = jsonObject.getString(it) }
    }
}
