/*
 * Converts the app context block to and from a JSON object: serialize writes the eight fields
 * under fixed snake_case keys, and fromJson reads the same keys back, so a key renamed in one
 * place must be renamed in the other for a round trip to keep that field.
 */
package ai.belmetor.core.contexts

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.serialization.optStringOrNull
import org.json.JSONObject

/**
 * `core` App context block: application token, bundle id and version, plus
 * the optional variant / status / current view / activity / orientation.
 */
class AppContext(
    val token: String,
    private val bundleId: String,
    val appVersion: String,
    val appVariant: String? = null,
    private val appStatus: String? = null,
    private val currentView: String? = null,
    private val activityName: String? = null,
    private val orientation: String? = null,
) : JsonSerializable {

    /**
     * Every field is written in the same order on each call, including optional ones that may be
     * null.
     */
    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        writer.name("application_token").value(token)
        writer.name("bundle_id").value(bundleId)
        writer.name("app_version").value(appVersion)
        writer.name("app_variant").value(appVariant)
        writer.name("app_status").value(appStatus)
        writer.name("current_view").value(currentView)
        writer.name("activity_name").value(activityName)
        writer.name("orientation").value(orientation)
        writer.endObject()
    }

    companion object {
        /**
         * The three required fields use JSONObject.optString, which does not throw when a key is
         * missing, so a block without application_token still yields an AppContext.
         */
        fun fromJson(obj: JSONObject): AppContext =
            AppContext(
                token = obj.optString("application_token"),
                bundleId = obj.optString("bundle_id"),
                appVersion = obj.optString("app_version"),
                appVariant = obj.optStringOrNull("app_variant"),
                appStatus = obj.optStringOrNull("app_status"),
                currentView = obj.optStringOrNull("current_view"),
                activityName = obj.optStringOrNull("activity_name"),
                orientation = obj.optStringOrNull("orientation"),
            )
    }
}
