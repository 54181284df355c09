/*
 * Decides the device's performance class and turns it into a trimming percentage that is pushed to
 * PerSessionSettings. onClassificationResult reads the backend's diagnostics.dv_perf block, saves
 * the low, average and high override lists of device hashes and the trimming limits, and then
 * applies a class. onClassificationComplete reapplies the cached values. A device hash found in an
 * override list wins over the class that DevicePerformanceMeasurer measures locally. The stored
 * class and both limits live in preference-backed fields that every path shares, and when the
 * DEVICE_PERFORMANCE_CLASS feature is off, both entry points clear all of this state.
 */
package ai.belmetor.library.performanceclassification

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.sharedpreferences.corePref
import ai.belmetor.library.percentagefeatures.PercentageFeatureHelper
import ai.belmetor.library.settings.PerSessionSettings
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.settings.SettingsStore
import ai.belmetor.library.util.BelmetorSDKLogger

import org.json.JSONArray
import org.json.JSONObject

/**
 * A classifier that evaluates the performance capabilities of a device and applies corresponding trimming
 * percentages. The performance class can be overridden remotely.
 *
 */
internal object DevicePerformanceClassifier : PerformanceClassificationListener {
    /**
     * -1 means no class yet, and 0, 1 and 2 are the LOW, AVERAGE and HIGH constants. Every call to
     * applyTrimming passes this value as the class.
     */
    private var storedDevicePerformanceClass: Int by corePref("ibg_device_performance_class_value", -1)
    /**
     * Fraction of logs kept on LOW devices. At 1f all logs are kept, and logDeviceClassification
     * prints the fraction times 100 as a percentage.
     */
    private var lowDevicesTrimmingPercentage: Float by corePref("ibg_low_trimming_percentage", 1f)
    private var averageDevicesTrimmingPercentage: Float by corePref("ibg_average_trimming_percentage", 1f)

    override fun onClassificationComplete() {
        if (!isClassificationEnabled()) {
            resetAll()
            return
        }

        // apply cached class
        if (storedDevicePerformanceClass > -1) {
            // Applying the cached class first keeps it in effect when there is no application
            // context. With a context, the override check or the local measurement below replaces
            // it.
            setPerformanceClass(storedDevicePerformanceClass)
        }

        // apply class from overrides or locally computed class (only if no override matched)
        if (!applyDetectedClass()) {
            Belmetor.getApplicationContext()?.let {
                val measurer = DevicePerformanceMeasurer(context = it)
                setPerformanceClass(measurer.measurePerformanceClass())
            }
        }

        // Uses the limits saved by the last onClassificationResult, or 1f if none were saved. For
        // example, a LOW device with a stored limit of 0.5 keeps half of its logs.
        applyTrimming(
            storedDevicePerformanceClass,
            lowDevicesTrimmingPercentage,
            averageDevicesTrimmingPercentage
        )
    }

    override fun onClassificationResult(featuresResponse: JSONObject) {
        // apply returns its receiver, so the also block gets the same dv_perf object. That object
        // is null when diagnostics or dv_perf is absent.
        featuresResponse
            .optJSONObject("diagnostics")
            ?.optJSONObject("dv_perf")
            .apply {
                // A missing dv_perf gives 0.0. The feature value is updated before the enablement
                // check, so it is refreshed even when classification is off.
                val deviceClass = this?.optDouble("dv_perf_class") ?: 0.0
                PercentageFeatureHelper.updateFeature("DEVICE_PERFORMANCE_CLASS", deviceClass)
            }.also { dvPerfJsonObj ->
                if (!isClassificationEnabled()) {
                    resetAll()
                    // Because also is inline, this return leaves onClassificationResult itself,
                    // and nothing below runs when the feature is off.
                    return
                }

                // store latest overridden classes (for low, average and high classes)
                dvPerfJsonObj
                    ?.optJSONObject("dv_perf_class_override")
                    .apply {
                        // A missing array saves an empty set, which clears that class's earlier
                        // overrides. saveOverrideList returns Unit, so the elvis branch runs only
                        // when the array is absent.
                        this?.optJSONArray("low_perf_device")
                            ?.let {
                                saveOverrideList("ibg_low_devices_performance_class", parseDeviceIds(it))
                            } ?: saveOverrideList("ibg_low_devices_performance_class", emptySet())

                        this?.optJSONArray("average_perf_device")
                            ?.let {
                                saveOverrideList("ibg_average_devices_performance_class", parseDeviceIds(it))
                            } ?: saveOverrideList("ibg_average_devices_performance_class", emptySet())

                        this?.optJSONArray("high_perf_device")
                            ?.let {
                                saveOverrideList("ibg_high_devices_performance_class", parseDeviceIds(it))
                            } ?: saveOverrideList("ibg_high_devices_performance_class", emptySet())
                    }

                // apply class from overrides or locally computed class
                if (!applyDetectedClass()) {
                    // Without an application context, neither the override check nor measurement
                    // sets a class, and the previously stored class stays in effect.
                    Belmetor.getApplicationContext()?.let {
                        val measurer = DevicePerformanceMeasurer(context = it)
                        setPerformanceClass(measurer.measurePerformanceClass())
                    }
                }

                // update the percentages in PerSessionSettings
                loadTrimmingLimits(dvPerfObject = dvPerfJsonObj)
            }
    }

    /**
     * Apply local stored percentages as a fallback
     */
    private fun loadTrimmingLimits(dvPerfObject: JSONObject?) {
        // A null object skips both updates, so the previously stored limits are applied again
        // below as the fallback.
        dvPerfObject?.let {
            // optDouble returns NaN for a missing key, and NaN fails both comparisons. So a
            // missing, zero, negative or above-1 value becomes 1f. For example, 0.4 is kept as
            // 0.4f, while 1.5 becomes 1f.
            val lowLimit = it.optDouble("dv_perf_class_low_limit")
            lowDevicesTrimmingPercentage = if (lowLimit > 0.0 && lowLimit <= 1.0) {
                lowLimit.toFloat()
            } else {
                1f
            }
        }
        dvPerfObject?.let {
            val avgLimit = it.optDouble("dv_perf_class_avg_limit")
            averageDevicesTrimmingPercentage = if (avgLimit > 0.0 && avgLimit <= 1.0) {
                avgLimit.toFloat()
            } else {
                1f
            }
        }
        applyTrimming(
            storedDevicePerformanceClass,
            lowDevicesTrimmingPercentage,
            averageDevicesTrimmingPercentage
        )
    }

    private fun applyTrimming(deviceClass: Int, lowTrimmingPercentage: Float, averageTrimmingPercentage: Float) {
        val deviceTrimmingPercentage = computeTrimmingPercentage(deviceClass, lowTrimmingPercentage, averageTrimmingPercentage)

        // update the percentage in PerSessionSettings
        PerSessionSettings.getInstance().setTrimmingPercentage(deviceTrimmingPercentage)
        logDeviceClassification(storedDevicePerformanceClass, deviceTrimmingPercentage)
    }

    private fun computeTrimmingPercentage(
        deviceClass: Int,
        lowTrimmingPercentage: Float,
        averageTrimmingPercentage: Float
    ): Float {
        // Example: with a low limit of 0.5 and an average limit of 0.8, class 0 gives 0.5, class 1
        // gives 0.8, and class 2 or -1 gives 1f.
        return when (deviceClass) {
            DevicePerformanceMeasurer.DEVICE_PERFORMANCE_CLASS_LOW -> {
                lowTrimmingPercentage
            }
            DevicePerformanceMeasurer.DEVICE_PERFORMANCE_CLASS_AVERAGE -> {
                averageTrimmingPercentage
            }
            else -> {
                1f // All high (2) and undefined (-1) classes
            }
        }
    }

    /**
     * takes the remotely overridden performance class values and returns the first one that contains this device
     * if the remote value mismatches the device, this method returns -1, in which case, the SDK falls back to local computation
     */
    private fun detectDevicePerformanceClass(): Int {
        // Without an application context, no list can be checked and -1 is returned.
        Belmetor.getApplicationContext()?.let {
            val deviceClassDetector = DevicePerformanceMeasurer(it)
            // The lists are checked in the order LOW, AVERAGE, HIGH, so a hash present in several
            // lists gets the lowest of those classes.
            when {
                deviceClassDetector.isInDeviceSet(getOverrideList("ibg_low_devices_performance_class")) -> {
                    return DevicePerformanceMeasurer.DEVICE_PERFORMANCE_CLASS_LOW
                }

                deviceClassDetector.isInDeviceSet(getOverrideList("ibg_average_devices_performance_class")) -> {
                    return DevicePerformanceMeasurer.DEVICE_PERFORMANCE_CLASS_AVERAGE
                }

                deviceClassDetector.isInDeviceSet(getOverrideList("ibg_high_devices_performance_class")) -> {
                    return DevicePerformanceMeasurer.DEVICE_PERFORMANCE_CLASS_HIGH
                }
            }
        }
        return -1
    }

    /**
     * This method is called when the feature flag is turned off
     */
    private fun resetAll() {
        // The class is set to -1 in SettingsManager before the stored key is removed, so
        // SettingsManager ends with an undefined class.
        setPerformanceClass(-1)
        SettingsStore.getInstance()?.remove("ibg_device_performance_class_value")
        clearOverrideLists()
        resetTrimmingPercentages()
        SettingsStore.getInstance()?.removeFeature("DEVICE_PERFORMANCE_CLASS")
    }

    /**
     * Removes the stored trimming percentages from the SharedPreferences store
     * and sets the trimming percentage in PerSessionSettings to 1.0f
     */
    private fun resetTrimmingPercentages() {
        SettingsStore.getInstance()?.remove("ibg_low_trimming_percentage")
        SettingsStore.getInstance()?.remove("ibg_average_trimming_percentage")
        PerSessionSettings.getInstance().setTrimmingPercentage(1.0f)
    }

    /**
     * Reads the DEVICE_PERFORMANCE_CLASS flag with false as the default, so classification stays
     * off unless the flag is enabled.
     */
    private fun isClassificationEnabled(): Boolean = SettingsManager.getInstance().isFeatureEnabled("DEVICE_PERFORMANCE_CLASS", false)

    /**
     * Every class change goes through here, so SettingsManager and storedDevicePerformanceClass
     * receive the same value.
     */
    private fun setPerformanceClass(value: Int) {
        SettingsManager.getInstance().setDevicePerformanceClass(value)
        // preserve internal value
        storedDevicePerformanceClass = value
    }

    private fun logDeviceClassification(devicePerformanceClass: Int, deviceTrimmingPercentage: Float) {
        val deviceClass = getPerformanceClassName(devicePerformanceClass)
        // A fraction of 0.5 prints as 50%, and toInt drops any fractional part.
        BelmetorSDKLogger.w(
            "BELMETOR-Core",
            "Device has been classified as $deviceClass, " +
                "${(deviceTrimmingPercentage * 100).toInt()}% of logs are being saved."
        )
    }

    private fun logOverride(devicePerformanceClass: Int) {
        val deviceClass = getPerformanceClassName(devicePerformanceClass)
        BelmetorSDKLogger.v("BELMETOR-Core", "Device class value has been overridden, Device class: $deviceClass")
    }

    private fun getPerformanceClassName(devicePerformanceClass: Int): String {
        return when (devicePerformanceClass) {
            DevicePerformanceMeasurer.DEVICE_PERFORMANCE_CLASS_LOW -> "LOW"
            DevicePerformanceMeasurer.DEVICE_PERFORMANCE_CLASS_AVERAGE -> "AVERAGE"
            DevicePerformanceMeasurer.DEVICE_PERFORMANCE_CLASS_HIGH -> "HIGH"
            else -> "UNDEFINED"
        }
    }

    /**
     * Returns true only when the device hash is in one of the stored override lists. On false,
     * both callers measure the class locally.
     */
    fun applyDetectedClass(): Boolean {
        val detectedClass = detectDevicePerformanceClass()
        if (detectedClass > -1) { // device matched a remote override list
            setPerformanceClass(detectedClass)
            logOverride(detectedClass)
            return true
        }
        return false
    }

    /**
     * Both callers pass hashes from parseDeviceIds or an empty set, and an empty set wipes that
     * class's overrides.
     */
    fun saveOverrideList(performanceClass: String, devicesOverrideList: Set<Int>) {
        // This local delegate binds to the key passed in, so the assignment replaces the whole
        // stored set for that class. Preferences keep string sets, so the hashes are stored as text.
        var presidedDevices: Set<String> by corePref(performanceClass, emptySet<String>())
        presidedDevices = devicesOverrideList.map { it.toString() }.toSet()
    }

    fun getOverrideList(devicesClassKey: String): Set<Int> {
        val presidedDevices: Set<String> by corePref(devicesClassKey, emptySet<String>())
        // Entries that are not integers are dropped by toIntOrNull. A missing key gives an empty
        // set, which matches no device.
        return presidedDevices.mapNotNull { it.toIntOrNull() }.toSet()
    }

    fun clearOverrideLists() {
        SettingsStore.getInstance()?.remove("ibg_low_devices_performance_class")
        SettingsStore.getInstance()?.remove("ibg_average_devices_performance_class")
        SettingsStore.getInstance()?.remove("ibg_high_devices_performance_class")
    }

    fun parseDeviceIds(devices: JSONArray): Set<Int> {
        val devicesHashSet = devices.run {
            val devicesSet = mutableSetOf<Int>()
            for (x in 0 until length()) {
                // getInt throws JSONException for an entry that cannot be read as an int, and
                // nothing here catches it. Duplicate hashes collapse into one set entry.
                devicesSet.add(getInt(x))
            }
            devicesSet
        }
        return devicesHashSet
    }
}
