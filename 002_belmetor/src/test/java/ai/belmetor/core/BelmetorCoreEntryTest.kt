/*
 * Starts the SDK in a Robolectric host process and checks bootstrap, build, the skip when build
 * runs without bootstrap, and disable followed by enable. The tests read real state rather than
 * mocks: the runtime from BelmetorCoreSurface, live threads counted by name prefix, requests seen
 * by BackendStandIn and the files under filesDir/belmetor. Thread counts are compared with a
 * baseline taken before build, so each assertion covers only the threads the build added or
 * removed.
 */
package ai.belmetor.core

import ai.belmetor.archbridge.BelmetorBuildConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.runtime.CrashHandler
import ai.belmetor.core.runtime.NoOpLifecycle
import ai.belmetor.core.runtime.SdkRuntime
import ai.belmetor.library.Belmetor
import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsDatabaseManager
import ai.belmetor.library.internal.storage.cache.dbv2.IBGWhereArg
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.PhoenixProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import android.app.Activity
import android.app.Application
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

// Each method gets a fresh Application, whose provider bootstraps the phoenix surface again.
@RunWith(HostRunner::class)
@Config(application = BelmetorCoreEntryTest.HostProcess::class)
class BelmetorCoreEntryTest {
    /** A phoenix process whose host set a default crash handler before the SDK's provider ran. */
    class HostProcess : PhoenixProcess() {
        override fun attachBaseContext(base: Context) {
            super.attachBaseContext(base)
            // crashes lives in the companion and outlives each Application, so it is cleared
            // whenever a new one attaches.
            crashes.clear()
            // The host's handler is installed before the SDK's provider runs; the first test
            // expects the SDK's CrashHandler to become the default and still forward crashes to
            // it.
            Thread.setDefaultUncaughtExceptionHandler { _, t -> crashes += t }
        }
    }

    companion object {
        val crashes = mutableListOf<Throwable>()
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val base get() = File(app.filesDir, "belmetor")

    private fun runtime() = BelmetorCoreSurface.active().control() as SdkRuntime
    private fun threads(prefix: String) = Thread.getAllStackTraces().keys.count { it.isAlive && it.name.startsWith(prefix) }
    /**
     * Only answered feature fetches count, so a request refused with another status is not taken
     * as the config arriving.
     */
    private fun featureGets() = BackendStandIn.requests().count { it.path == "/api/sdk/v4/features" && it.status == 200 }
    /**
     * singleOrNull gives null both when there is no session file and when there are several, so
     * waits on it hold until there is exactly one.
     */
    private fun session() = File(base, "sessions").listFiles { f -> f.name.startsWith("session-") && f.name.endsWith(".json") }?.singleOrNull()

    // The diagnostics database opens with the context of the SDK's first build in the process.
    private fun coldStartTraces(): Int = if (Belmetor.getApplicationContext() == null) 0 else
        DiagnosticsDatabaseManager.getInstance().query(
            "diagnostics_custom_traces", null, "name = ?", listOf(IBGWhereArg("phx-coldstart-total", false)), null, null, null,
        )!!.use { it.count }

    /**
     * The mutator is handed to the runtime and the flag is set only when it runs, so returning
     * means the runtime is taking work.
     */
    private fun awaitRunning() {
        val ran = AtomicBoolean()
        runtime().withConfigMutator { ran.set(true) }
        awaitUntil(message = "the runtime running") { ran.get() }
    }

    @Before
    fun serveFeatures() = BackendStandIn.setFeatures("{}")

    @Test
    fun bootstrapReadiesTheKernelBeforeBuild() {
        // The provider has already run for this Application, so the SDK's CrashHandler is the
        // default handler before any build.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is CrashHandler)
        val crash = RuntimeException("crash")
        handler!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals("the host's handler still gets the crash", listOf(crash), crashes)

        // The kernel clock reading at this point is the upper bound for the session start checked
        // below.
        val bootstrappedAt = runtime().kernelContext.clock.microTime
        val traces = coldStartTraces()
        // A minute passes and an activity is set up before build, so the foreground must be seen
        // by what bootstrap started.
        idleMain(60_000)
        Robolectric.buildActivity(Activity::class.java).setup()
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil(message = "the foreground seen before build") {
            // Elvis binds tighter than the comparison, so a missing session reads as -1 and the
            // wait goes on.
            session()?.let { JSONObject(it.readText()).getLong("foreground_start_micros") } ?: -1L > 0
        }
        val started = JSONObject(session()!!.readText()).getLong("start_epoch_micros")
        assertTrue("the session is the ghost minted at bootstrap", started <= bootstrappedAt)
        // Exactly one cold-start trace is added to the count read before build.
        awaitUntil(message = "the cold start traced in the diagnostics database") { coldStartTraces() == traces + 1 }
    }

    @Test
    fun buildStartsTheRuntimeOnce() {
        // Baseline of control-lane threads before build.
        val lanes = threads("LCQ-control")
        Belmetor.build(app, TOKEN, SECRET)
        awaitRunning()
        assertTrue(File(base, "contexts/contexts.json").exists() && File(base, "outbox").isDirectory && session() != null)
        awaitUntil(message = "the served features kept") { featureGets() >= 1 && File(base, "config/config.json").exists() }
        assertEquals(lanes + 1, threads("LCQ-control"))

        // A second build in the same process must not start another control lane.
        Belmetor.build(app, TOKEN, SECRET)
        awaitRunning()
        assertEquals("the second build is ignored", lanes + 1, threads("LCQ-control"))
    }

    @Test
    fun buildBeforeBootstrapIsSkipped() {
        // Built directly rather than through the provider, so no bootstrap has happened for this
        // entry.
        val entry = BelmetorCoreEntry()
        entry.build(app, TOKEN, SECRET, BelmetorBuildConfig(true))
        assertTrue(ShadowLog.getLogs().any { "build() skipped — ContentProvider did not run" in it.msg })
        assertSame(NoOpLifecycle, entry.control())
        // A skipped build writes nothing under filesDir/belmetor.
        assertFalse(base.exists())
    }

    @Test
    fun disableTearsDownAndEnableStartsAfresh() {
        val transmitters = threads("EnvelopeTransmitter")
        Belmetor.build(app, TOKEN, SECRET)
        awaitRunning()
        assertTrue(Belmetor.isEnabled())
        assertEquals(transmitters + 1, threads("EnvelopeTransmitter"))
        val first = session()!!.name

        Belmetor.disable()
        // Disable removes the whole belmetor directory and stops the transmitter thread; the wait
        // covers both.
        awaitUntil(message = "the teardown") { !base.exists() && threads("EnvelopeTransmitter") == transmitters }
        assertFalse(Belmetor.isEnabled())

        // Feature fetches so far, so the enable below must cause a new one.
        val gets = featureGets()
        Belmetor.enable()
        assertTrue(Belmetor.isEnabled())
        awaitRunning()
        awaitUntil(message = "the fresh start") { session() != null && featureGets() > gets }
        // Enable starts a new session rather than resuming the one from before disable.
        assertNotEquals(first, session()!!.name)
        assertEquals(transmitters + 1, threads("EnvelopeTransmitter"))
    }
}
