package ai.belmetor.core.contexts

import ai.belmetor.core.serialization.JsonSerializable
import ai.belmetor.core.serialization.JsonStreamWriter

import org.json.JSONObject

// The "sdk" context, carrying the SDK version as a raw string.
internal class SdkInfo(val sdkVersion: String) : JsonSerializable {

    override fun serialize(writer: JsonStreamWriter) {
        writer.beginObject()
        writer.name("sdk_version").value(sdkVersion)
        writer.endObject()
    }

    companion object {
        /**
         * A missing sdk_version becomes "" rather than null.
         */
        fun fromJson(obj: JSONObject): SdkInfo = SdkInfo(sdkVersion = obj.optString("sdk_version"))
    }
}
