/*
 * Checks that DeviceContextCollector.collect returns "app", "sdk", "os" and "device" blocks whose
 * fields come from Robolectric shadow state: package info, Build fields, memory info, StatFs stats
 * and the configured resource qualifiers. Each test sets that shadow state first and then calls
 * collect. The collect helper serializes every block and parses it back into a JSONObject, so the
 * assertions read plain JSON fields rather than the block objects.
 */
package ai.belmetor.core.contexts

import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.serialization.JsonWriterStream
import android.app.ActivityManager
import android.os.Environment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs
import java.io.StringWriter

/**
 * The qualifiers drive several expected values: fr-rCA gives locale "fr_CA", land gives
 * "landscape", and xxhdpi is a 3x density. That turns 700x400 dp into the 2100x1200 px screen_size
 * asserted below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-rCA-w700dp-h400dp-land-xxhdpi")
class DeviceContextCollectorTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each block writes itself through a JsonWriterStream into a StringWriter. The stream is
     * flushed before the writer's text is read, and that text is then parsed. The token, SDK
     * version and variant passed here are the values the app and sdk assertions expect back.
     */
    private fun collect(): Map<String, JSONObject> =
        DeviceContextCollector.collect(app, "tok", "19.10.1", "beta", DefaultLogger(2)).mapValues { (_, block) ->
            JSONObject(StringWriter().also { w -> JsonWriterStream(w).also { block.serialize(it) }.flush() }.toString())
        }

    @Test
    fun collectsTheAppSdkOsAndDeviceBlocks() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            versionName = "2.1.0"
            // The version name and code are joined as "name (code)", which gives "2.1.0 (42)".
            longVersionCode = 42
        }
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("Phone 9")
        ShadowBuild.setTags("release-keys")
        ShadowBuild.setVersionSecurityPatch("2024-05-01")
        // Only the first supported ABI is reported, as device_architecture.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30 })
        // 1,000,000 blocks are registered for the data directory. The expectation treats each
        // block as 4096 bytes and reports MiB with integer division: 4,096,000,000 / 1,048,576 =
        // 3906.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 0, 0)

        val blocks = collect()
        val app = blocks.getValue("app")
        assertEquals("tok", app.getString("application_token"))
        assertEquals(this.app.packageName, app.getString("bundle_id"))
        assertEquals("2.1.0 (42)", app.getString("app_version"))
        assertEquals("beta", app.getString("app_variant"))
        assertEquals("landscape", app.getString("orientation"))
        assertEquals("19.10.1", blocks.getValue("sdk").getString("sdk_version"))
        val os = blocks.getValue("os")
        assertEquals(listOf("android", "android", "35", "2024-05-01"),
            listOf(os.getString("platform"), os.getString("os"), os.getString("os_version"), os.getString("security_patch")))
        val device = blocks.getValue("device")
        assertEquals("Acme Phone 9", device.getString("device"))
        assertEquals("arm64-v8a", device.getString("device_architecture"))
        assertEquals("xxhdpi", device.getString("density"))
        assertEquals("2100x1200", device.getString("screen_size"))
        assertEquals(8192L, device.getLong("memory_total"))
        assertEquals(1_000_000L * 4096 / (1024 * 1024), device.getLong("storage_total"))
        // With the "release-keys" build tags, the device is reported as not rooted.
        assertEquals(false, device.getBoolean("device_rooted"))
        assertEquals("fr_CA", device.getString("locale"))
    }

    @Test
    fun aMissingVersionNameAndTestKeysFallBack() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // A version name made only of a blank still counts as missing and falls back to
            // "unknown_version_name", with the code appended as usual.
            versionName = " "
            longVersionCode = 7
        }
        ShadowBuild.setTags("test-keys")
        val blocks = collect()
        assertEquals("unknown_version_name (7)", blocks.getValue("app").getString("app_version"))
        // The "test-keys" tags make device_rooted true.
        assertTrue(blocks.getValue("device").getBoolean("device_rooted"))
    }
}
