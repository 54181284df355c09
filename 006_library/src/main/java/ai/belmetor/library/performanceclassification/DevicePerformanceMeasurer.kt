package ai.belmetor.library.performanceclassification

import ai.belmetor.library.BuildFieldsProvider
import ai.belmetor.library.util.DeviceStateProvider
import ai.belmetor.library.util.BelmetorSDKLogger

import android.app.ActivityManager
import android.content.Context
import android.os.Build

import java.io.RandomAccessFile
import java.util.Locale

internal class DevicePerformanceMeasurer(private val context: Context) {

    /**
     * Resolved eagerly when the measurer is constructed, not on first use.
     */
    private val activityManager: ActivityManager = getActivityManager()

    companion object {
        const val DEVICE_PERFORMANCE_CLASS_LOW = 0
        const val DEVICE_PERFORMANCE_CLASS_AVERAGE = 1
        const val DEVICE_PERFORMANCE_CLASS_HIGH = 2
    }

    private fun logDeviceInfo(
        deviceClass: String,
        cpuCount: Int?,
        totalMemory: Long?,
        memoryClass: Int?,
        maxCpuFreq: Int?
    ) {
        BelmetorSDKLogger.v(
            "BELMETOR-Core",
            "OS-Version: ${Build.VERSION.SDK_INT}," +
                " RAM: ${String.format("%.1f", totalMemory?.toDouble()?.div(1024 * 1024 * 1024))}GB," +
                " CPU-Count: $cpuCount," +
                " MaxFreq: $maxCpuFreq," +
                " MemoryClass: $memoryClass," +
                " DeviceClass: $deviceClass"
        )
    }

    /**
     * returns the device perf class based on multiple criterias
     * @return int the device perf class "0 --> LOW, 1 --> AVERAGE, 2 --> HIGH"
     */
    fun measurePerformanceClass(): Int {
        var memoryClass: Int? = null
        val cpuCount: Int = getAvailableProcessors()
        var maxCpuFreq: Int? = null
        var totalMemory: Long? = null
        try {
            val osVersion = BuildFieldsProvider.provideBuildVersion()
            totalMemory = getTotalMemoryBytes()
            // LOW if any one holds: OS below 5.1, at most 2 cores, or at most 2 GiB of RAM. An
            // unknown total of -1 also counts as LOW. For example, 8 cores with 2048 MB is LOW.
            if (osVersion < Build.VERSION_CODES.LOLLIPOP_MR1 || cpuCount <= 2 || totalMemory <= 2048 * 1024 * 1024L) {
                logDeviceInfo("LOW", cpuCount, totalMemory, null, null)
                return DEVICE_PERFORMANCE_CLASS_LOW
            }
            memoryClass = activityManager.memoryClass
            maxCpuFreq = getMaxCpuFrequencyMhz()
            // HIGH requires Android 7+, memoryClass above 160, at least 8 cores, and a fastest core
            // above 2055 MHz. For example, 8 cores at 1800 MHz stay AVERAGE.
            if (osVersion < Build.VERSION_CODES.N || memoryClass <= 160 || !(cpuCount >= 8 && maxCpuFreq > 2055)) {
                logDeviceInfo("AVERAGE", cpuCount, totalMemory, memoryClass, maxCpuFreq)
                return DEVICE_PERFORMANCE_CLASS_AVERAGE
            }
        } catch (oom: OutOfMemoryError) {
            // After an error the method falls through to HIGH, logging whatever values were
            // gathered so far.
            BelmetorSDKLogger.e("BELMETOR-Core", "OOM error while measuring device performance class", oom)
        } catch (e: Exception) {
            BelmetorSDKLogger.e("BELMETOR-Core", "Error while measuring device performance class", e)
        }

        logDeviceInfo("HIGH", cpuCount, totalMemory, memoryClass, maxCpuFreq)
        return DEVICE_PERFORMANCE_CLASS_HIGH
    }

    /**
     * checks whether the manufacturer's device is in a remotely set list to override its perf class
     * @param devices a list of "devices" to target, represented in an integer hash value,
     * each hash represents "manufacturer, device"
     */
    fun isInDeviceSet(devices: Set<Int>): Boolean {
        val currentDeviceHash = getManufacturerDeviceHash()
        devices.forEach { device ->
            if (device == currentDeviceHash) {
                return true
            }
        }
        return false
    }

    /**
     * @Return the total memory of the device in bytes
     */
    fun getTotalMemoryBytes(): Long {
        val totalMemory: Long = DeviceStateProvider.getTotalMemory(context)
        // The provider's value is in megabytes and is converted to bytes, e.g. 4096 becomes
        // 4294967296. The -1 for unknown passes through unchanged.
        return if (totalMemory > -1) totalMemory * 1024 * 1024 else totalMemory
    }

    /**
     * @return the number of available CPU cores in the current device
     */
    fun getAvailableProcessors(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    /**
     * returns the highest max CPU frequency (MHz) among the cores
     */
    fun getMaxCpuFrequencyMhz(): Int {
        var maxFrequency = 0
        val numberOfCpu = getAvailableProcessors()
        for (i in 0 until numberOfCpu) {
            try {
                val filename = String.format(
                    Locale.ENGLISH,
                    "/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", i
                )
                val cpuInfoMaxFreqFile = RandomAccessFile(filename, "r")
                val currentMaxFreqKHz = cpuInfoMaxFreqFile.readLine()
                currentMaxFreqKHz?.let {
                    // The file holds kHz, and integer division gives MHz. For example, 1800000
                    // gives 1800. Cores whose file cannot be read are skipped.
                    maxFrequency = maxOf(maxFrequency, currentMaxFreqKHz.toInt() / 1000)
                }
                cpuInfoMaxFreqFile.close()
            } catch (e: Throwable) {
                BelmetorSDKLogger.v(
                    "BELMETOR-Core",
                    "Error while getting CPU frequency: $e"
                )
            }
        }
        return maxFrequency
    }

    fun getManufacturerDeviceHash(): Int {
        // The uppercased manufacturer+device string is hashed, so remote lists must contain the
        // same hash to match.
        return if (BuildFieldsProvider.provideBuildDevice() != null && BuildFieldsProvider.provideBuildManufacturer() != null) {
            (BuildFieldsProvider.provideBuildManufacturer() + BuildFieldsProvider.provideBuildDevice())
                .uppercase()
                .hashCode()
        } else {
            -1 // No manufacturer or device name, won't participate in overriding the class from remote server.
        }
    }

    fun getActivityManager() =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
}
