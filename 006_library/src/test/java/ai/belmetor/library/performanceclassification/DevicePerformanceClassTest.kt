/*
 * Covers device performance classification. A backend feature payload picks a class, which can be
 * overridden for a device hash. The class is stored in shared preferences, and the limit applier
 * then trims counts by that class's percentage. A second test drives the measurer directly through
 * memory size, core count and SDK level to pin the class boundaries and the CPU frequency read
 * from sysfs.
 */
package ai.belmetor.library.performanceclassification

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.performanceclassification.DevicePerformanceMeasurer.Companion.DEVICE_PERFORMANCE_CLASS_AVERAGE
import ai.belmetor.library.performanceclassification.DevicePerformanceMeasurer.Companion.DEVICE_PERFORMANCE_CLASS_LOW
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import android.app.ActivityManager
import android.os.Build
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class DevicePerformanceClassTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sets total memory to totalMb mebibytes on the shadowed ActivityManager, so 1024 becomes 1
     * GiB, and sets the per-app memory class. The shl 20 multiplies by 1,048,576.
     */
    private fun setMemory(totalMb: Long, memoryClass: Int = 256) = shadowOf(app.getSystemService(ActivityManager::class.java)).run {
        setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = totalMb shl 20 })
        setMemoryClass(memoryClass)
    }

    @Test
    fun theFeaturesClassifyTheDeviceAndItsTrimmingLimitsTheSdk() {
        setMemory(1024)
        // The hash is taken before the SDK starts, so the override list in the payload can name
        // this very device.
        val hash = DevicePerformanceMeasurer(app).getManufacturerDeviceHash()
        fun dvPerf(json: String) = """{"diagnostics":{"dv_perf":$json}}"""
        BackendStandIn.setLegacyFeatures(dvPerf("""{"dv_perf_class":1,"dv_perf_class_low_limit":0.5,"dv_perf_class_avg_limit":0.3,"dv_perf_class_override":{"average_perf_device":[$hash]}}"""))
        Belmetor.build(app, TOKEN, SECRET)
        val limits = CoreServiceLocator.getLimitConstraintApplier()
        // The features are applied after build returns, so the test waits. The average limit 0.3
        // trims 100 to 30.
        awaitUntil(message = "the average class's trimming") { limits.applyConstraints(100) == 30 }
        val prefs = app.getSharedPreferences("instabug", 0)
        assertEquals(1, prefs.getInt("ib_device_performance_class", -1))
        assertEquals(setOf(hash.toString()), prefs.getStringSet("ibg_average_devices_performance_class", null))
        DevicePerformanceClassifier.onClassificationComplete()
        assertEquals("the next start reads the override back", 30, limits.applyConstraints(100))

        // A payload with no override list empties the stored average set. With 1 GiB of memory the
        // device now measures as low, so the low limit 0.5 trims 100 to 50.
        CoreServiceLocator.getFeaturesResponseDispatcher().updateConfigs(JSONObject(dvPerf("""{"dv_perf_class":1,"dv_perf_class_low_limit":0.5}""")))
        assertEquals("measured low: 1 GiB", 50L, limits.applyConstraints(100L))
        assertEquals(setOf<String>(), prefs.getStringSet("ibg_average_devices_performance_class", null))

        // Class 0 turns trimming off: counts pass through unchanged, the stored class is removed
        // (the read falls back to -1), and the low-tier keys are cleared.
        CoreServiceLocator.getFeaturesResponseDispatcher().updateConfigs(JSONObject(dvPerf("""{"dv_perf_class":0}""")))
        assertEquals(100, limits.applyConstraints(100))
        assertEquals(-1, prefs.getInt("ib_device_performance_class", -1))
        assertFalse(prefs.contains("ibg_low_trimming_percentage") || prefs.contains("ibg_low_devices_performance_class"))
    }

    @Test
    fun measurementThresholds() {
        val cores = Runtime.getRuntime().availableProcessors()
        val measurer = DevicePerformanceMeasurer(app)
        // Reads the maximum frequency in kHz of each core whose sysfs file is readable. On a host
        // without these files the list is empty.
        val fastestCore = (0 until cores).mapNotNull { File("/sys/devices/system/cpu/cpu$it/cpufreq/cpuinfo_max_freq").takeIf(File::canRead)?.readText()?.trim()?.toInt() }
        // The measurer reports the fastest core in MHz, which is kHz divided by 1000, or 0 when no
        // core file is readable.
        assertEquals(fastestCore.maxOrNull()?.div(1000) ?: 0, measurer.getMaxCpuFrequencyMhz())
        // 2048 MiB still counts as low. One more MiB moves a device with more than two cores up to
        // average.
        setMemory(2048)
        assertEquals(DEVICE_PERFORMANCE_CLASS_LOW, measurer.measurePerformanceClass())
        setMemory(2049)
        assertEquals(if (cores <= 2) DEVICE_PERFORMANCE_CLASS_LOW else DEVICE_PERFORMANCE_CLASS_AVERAGE, measurer.measurePerformanceClass())
        val sdk = Build.VERSION.SDK_INT
        // Faking SDK_INT as Lollipop gives the low class even with 2049 MiB. The finally block
        // restores the real value so later code sees the true level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.LOLLIPOP)
        try {
            assertEquals(DEVICE_PERFORMANCE_CLASS_LOW, measurer.measurePerformanceClass())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
