/*
 * Checks the core preferences from the service locator against the raw file behind them. While
 * encryption is off, strings are stored as written. Once the encryption feature is on, new strings
 * and string sets are no longer readable in the raw file, yet read back correctly next to the
 * older plain values. It also checks that the corePref delegate persists a value and stores it
 * encrypted.
 */
package ai.belmetor.library.internal.sharedpreferences

import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorFeature
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class DecryptingSharedPreferencesTest {
    @Test
    fun stringsAreStoredEncryptedWhileEncryptionIsOnAndCorePrefsPersist() {
        val app = RuntimeEnvironment.getApplication()
        Belmetor.build(app, TOKEN, SECRET)
        // The same file opened without the wrapper shows what is actually on disk.
        val raw = app.getSharedPreferences(IBG_CORE_PREF_FILE, Context.MODE_PRIVATE)
        val prefs = CoreServiceLocator.getInstabugSharedPreferences(app, IBG_CORE_PREF_FILE)!!

        prefs.edit().putString("plain", "v1").putInt("count", 3).commit()
        assertEquals("v1", raw.getString("plain", null))

        SettingsManager.getInstance().setFeatureEnabled(BelmetorFeature.ENCRYPTION, true)
        prefs.edit().putString("secret", "v2").putStringSet("tags", setOf("a", "b")).commit()
        // The check fails if either the string or the set is readable in the raw file.
        assertFalse(raw.getString("secret", null) == "v2" || raw.getStringSet("tags", null)!!.contains("a"))
        // Values written before encryption was turned on stay readable afterwards.
        assertEquals(listOf("v2", setOf("a", "b"), "v1", 3),
            listOf(prefs.getString("secret", null), prefs.getStringSet("tags", null), prefs.getString("plain", null), prefs.getInt("count", 0)))

        var written by corePref("ib_test_pref", "unset")
        assertEquals("unset", written)
        written = "kept"
        // A second delegate on the same key sees the value, so it was persisted rather than held
        // by the first delegate.
        val readLater by corePref("ib_test_pref", "unset")
        assertEquals("kept", readLater)
        assertFalse(raw.getString("ib_test_pref", null) == "kept")
    }
}
