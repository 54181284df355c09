/*
 * Serializable feature flag with a required key and an optional value. fromJson throws
 * JSONException when "key" is absent and leaves value null when "value" is absent.
 */
package ai.belmetor.library.featuresflags.model

import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

public data class BelmetorFeatureFlag public constructor(val key: String, val value: String? = null) : Serializable {
    public companion object {
        @JvmStatic
        @Throws(JSONException::class)
        public fun fromJson(jsonObject: JSONObject): BelmetorFeatureFlag {
            val key = jsonObject.getString("key")
            val value = jsonObject.optString("value", null)
            return BelmetorFeatureFlag(key, value)
        }
    }
}
