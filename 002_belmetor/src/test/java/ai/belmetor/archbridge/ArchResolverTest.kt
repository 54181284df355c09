package ai.belmetor.archbridge

import ai.belmetor.library.internal.trunkmanagement.TrunkFlags
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.TOKEN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class ArchResolverTest {
    @Test
    fun syncDecidesTheArchitectureOfTheNextProcess() {
        val app = RuntimeEnvironment.getApplication()
        val marker = File(app.filesDir, "belmetor-arch/phoenix.arch")
        assertEquals(Arch.LEGACY, ArchResolver.resolve())

        BackendStandIn.setPhoenixEnabled(1.0)
        ArchResolver.resolutionSync(app, TOKEN).sync()
        assertTrue(marker.exists())
        assertEquals(Arch.PHOENIX, ArchResolver.internalResolve())
        assertEquals("this process stays legacy", Arch.LEGACY, ArchResolver.resolve())
        // With the flag cleared, the marker alone does not give PHOENIX; the finally restores the
        // flag for later tests.
        TrunkFlags.phoenixArch = false
        try {
            assertEquals("no phoenix without the flag", Arch.LEGACY, ArchResolver.internalResolve())
        } finally {
            TrunkFlags.phoenixArch = true
        }

        BackendStandIn.setPhoenixEnabled(0.0)
        ArchResolver.resolutionSync(app, TOKEN).sync()
        assertTrue("within 3 minutes of the last sync", marker.exists())
        // Clears the sync throttle so that the next sync fetches the decision again.
        ArchResolver.resetResolutionSyncForTest()
        ArchResolver.resolutionSync(app, TOKEN).sync()
        assertFalse(marker.exists())
        assertEquals(Arch.LEGACY, ArchResolver.internalResolve())
        // Only two fetches succeeded, so the throttled sync in between made no successful fetch.
        assertEquals(2, BackendStandIn.requests().count { it.path == "/api/sdk/v4/phoenix_enabled" && it.status == 200 })
    }
}
