/*
 * Runs in a process configured as the legacy process and checks that the Belmetor facade drives
 * the legacy core surface. The test checks that build stores the token and enables both sides,
 * that a phoenix marker file appears and that no phoenix runtime folder does. Disable and enable
 * must then switch the facade and the surface together.
 */
package ai.belmetor.library

import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

// The phoenix side of the facade is covered by ai.belmetor.core.BelmetorCoreEntryTest.
@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class BelmetorTest {
    @Test
    fun aLegacyProcessRunsTheLegacySurfaceAndSyncsForTheNext() {
        val app = RuntimeEnvironment.getApplication()
        // The provider has already bootstrapped the legacy surface with the application context,
        // and it starts disabled.
        assertSame(LegacyCoreSurface, BelmetorCoreSurface.active())
        assertSame("bootstrapped by the provider", app, LegacyCoreSurface.applicationContext)
        assertFalse(Belmetor.isEnabled())

        BackendStandIn.setPhoenixEnabled(1.0)
        Belmetor.build(app, TOKEN, SECRET)
        assertEquals(TOKEN, LegacyCoreSurface.appToken)
        assertTrue(Belmetor.isEnabled() && LegacyCoreSurface.isEnabled)
        // Polled rather than asserted at once, since the file may appear only after build returns.
        awaitUntil(message = "the phoenix marker") { File(app.filesDir, "belmetor-arch/phoenix.arch").exists() }
        assertFalse("no phoenix runtime in this process", File(app.filesDir, "belmetor").exists())

        // Each toggle is checked on both sides at once, so a facade and a surface that disagree
        // fail the test.
        Belmetor.disable()
        assertFalse(Belmetor.isEnabled() || LegacyCoreSurface.isEnabled)
        Belmetor.enable()
        assertTrue(Belmetor.isEnabled() && LegacyCoreSurface.isEnabled)
    }
}
