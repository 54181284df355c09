package ai.belmetor.library.model.v3Session

import org.json.JSONObject

/** The data of a v3 session as it starts: its start time, user, production usage and device. */
internal data class Session(
    val startTime: StartTime,
    val userData: SessionUserData,
    val productionUsage: SessionProductionUsage,
    val os: String,
    val device: String,
    val appVersion: String,
    val locale: String,
    val isTablet: Boolean,
    val screenSize: String,
    val deviceId: String?,
    val isRooted: Boolean,
) {
    /** The session's keys and values as the sync sends them. */
    fun toJson(): JSONObject {
        val map = mutableMapOf<String, Any?>()
        startTime.fillMap(map)
        userData.fillMap(map)
        productionUsage.fillMap(map)
        map["os"] = os
        map["device"] = device
        map["app_version"] = appVersion
        map["locale"] = locale
        map["tablet"] = isTablet
        map["screen_size"] = screenSize
        map["device_id"] = deviceId
        map["device_rooted"] = isRooted
        return JSONObject(map)
    }
}
