/*
 * Checks that setting an over-the-air version trims it and caps it at 36 characters. The version
 * and a numeric type are stored in the core preferences, and the pair is appended to the reported
 * app version as +type:version. A blank version restores the plain app version and stores a
 * placeholder.
 */
package ai.belmetor.library.util.overairversion

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.sharedpreferences.IBG_CORE_PREF_FILE
import ai.belmetor.library.util.DeviceStateProvider
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class OverAirVersionTest {
    @Test
    fun theOverAirVersionIsStoredAndCarriedByTheAppVersion() {
        val app = RuntimeEnvironment.getApplication()
        Belmetor.build(app, TOKEN, SECRET)
        val raw = app.getSharedPreferences(IBG_CORE_PREF_FILE, Context.MODE_PRIVATE)
        val base = DeviceStateProvider.getAppVersion(app)
        // The raw preference values are read, with −1 standing for a missing type.
        fun stored() = listOf(raw.getString("ib_over_air_version", null), raw.getInt("ib_over_air_type", -1))

        // Surrounding spaces are trimmed, and CODE_PUSH is stored as type 0.
        Belmetor.setOverAirVersion("  4.1-hotfix ", OverAirVersionType.CODE_PUSH)
        assertEquals("$base+codepush:4.1-hotfix", DeviceStateProvider.getAppVersion(app))
        assertEquals(listOf("4.1-hotfix", 0), stored())

        // 40 characters are cut to 36, and EXPO is stored as type 1.
        Belmetor.setOverAirVersion("e".repeat(40), OverAirVersionType.EXPO)
        assertEquals("$base+expo:${"e".repeat(36)}", DeviceStateProvider.getAppVersion(app))
        assertEquals(listOf("e".repeat(36), 1), stored())

        // A version that is empty after trimming stores the placeholder string but still saves the
        // type, and the app version reverts to its base.
        Belmetor.setOverAirVersion(" ", OverAirVersionType.EXPO)
        assertEquals(base, DeviceStateProvider.getAppVersion(app))
        assertEquals(listOf("IBG-OVER-AIR-VERSION-NOT-SET", 1), stored())
    }
}
