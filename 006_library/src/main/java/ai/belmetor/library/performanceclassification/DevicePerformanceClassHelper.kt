package ai.belmetor.library.performanceclassification

import ai.belmetor.library.settings.PerSessionSettings

/** The share of logs kept for this device's performance class, as DevicePerformanceClassifier set it. */
internal class DevicePerformanceClassHelper {
    fun getDeviceTrimmingPercentage(): Float = PerSessionSettings.getInstance().getTrimmingPercentage()
}
