/*
 * Holds the OS context, writing platform, os, a stringified os_version and an optional
 * security_patch as one JSON object, and reads the same keys back in fromJson.
 */
package ai.belmetor.core.contexts

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter
import ai.belmetor.core.serialization.optStringOrNull

import org.json.JSONObject

internal class OsInfo(
    private val platform: String,
    val os: String,
    val osVersion: Int,
    private val securityPatch: String?,
) : JsonSerializable {

    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        writer.name("platform").value(platform)
        writer.name("os").value(os)
        // os_version is encoded on the wire as a string ("33").
        writer.name("os_version").value(osVersion.toString())
        writer.name("security_patch").value(securityPatch)
        writer.endObject()
    }

    companion object {
        /**
         * optInt also parses numeric strings, so the "33" that serialize writes comes back as 33;
         * a missing platform or os defaults to "android".
         */
        fun fromJson(obj: JSONObject): OsInfo = OsInfo(
            platform = obj.optString("platform", "android"),
            os = obj.optString("os", "android"),
            osVersion = obj.optInt("os_version"),
            securityPatch = obj.optStringOrNull("security_patch"),
        )
    }
}
