/*
 * Drives one SDK build through real activity lifecycle and screen-off events, and checks the
 * session records on disk and the session_end envelopes that BackendStandIn receives. Process
 * seeds a cached config before the SDK starts, so that config's 5 s grace and screen-off rule
 * apply from the first session. The single test goes through its steps in order: first foreground,
 * background with a live drain, return within the grace, background past the grace with rotation,
 * and screen-off rotation. Each step relies on the state the step before it left behind.
 */
package ai.belmetor.core.runtime

import ai.belmetor.core.config.FileConfigStore
import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.serialization.JsonWriterStream
import ai.belmetor.library.Belmetor
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.PhoenixProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(HostRunner::class)
@Config(application = SessionConductorTest.Process::class)
class SessionConductorTest {
    /** A process whose previous run cached a config: 5 s grace, screen-off as background, the dev data generator on. */
    class Process : PhoenixProcess() {
        override fun attachBaseContext(base: Context) {
            super.attachBaseContext(base)
            // The config is written in attachBaseContext so it is on disk before Belmetor.build
            // reads it. 5000000 is the 5 s grace that the later idleMain(700 + 5_000) waits out.
            FileConfigStore(File(filesDir, "belmetor/config"), { JsonWriterStream(it) }, DefaultLogger(2), NoOpDiagnosticsRecorder)
                .loadBytes(
                    ("""{"ops_coordinator":{"bg_extension_time_mus":5000000,"screen_off_enabled":true},""" +
                        """"fake_generator":{"enabled":true,"cadence_mus":100000}}""").toByteArray(),
                )
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.filesDir, "belmetor/sessions")

    /**
     * Parses every session-*.json record in the directory. listFiles gives no order, so callers
     * use single() or singleOrNull() while exactly one record exists.
     */
    private fun sessions() =
        dir.listFiles { f -> f.name.startsWith("session-") && f.name.endsWith(".json") }.orEmpty().map { JSONObject(it.readText()) }

    /**
     * Returns null until the background step writes session_last_fg, which makes it usable as a
     * wait condition.
     */
    private fun lastFg() = File(dir, "session_last_fg").takeIf { it.exists() }?.readText()

    /**
     * Each session_end envelope must hold a context item and then a session-end item, in that
     * order. The JSON of the second item is returned.
     */
    private fun sessionEnds() =
        BackendStandIn.envelopes("/api/sdk/v4/session_end").map { env ->
            assertEquals(listOf("context", "session-end"), env.items().map { it.type() })
            JSONObject(env.items()[1].text())
        }

    @Test
    fun lifecycleDrivesForegroundBackgroundDrainGraceRotationAndScreenOff() {
        // The activity is visible while the SDK builds: the foreground reaches the session once it is up.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        Belmetor.build(app, TOKEN, SECRET)
        // A foreground_start_micros of -1 means no foreground has reached the record yet. The wait
        // ends once the single record holds a real start.
        awaitUntil(message = "foreground") { sessions().singleOrNull()?.getLong("foreground_start_micros")?.let { it != -1L } == true }
        val first = sessions().single()
        val id = first.getString("session_id")
        val fgStart = first.getLong("foreground_start_micros")
        // Gives the generator time to emit data, so the later background has something to drain
        // into the streaming BLOCK.
        Thread.sleep(500) // the generator's bursts reach the hub

        // Background after the 700 ms debounce: last-fg recorded, live data drained as a BLOCK.
        activity.pause().stop()
        // Runs the main looper through the 700 ms debounce, so the background is actually
        // delivered.
        idleMain(700)
        awaitUntil(message = "background") { lastFg() != null }
        awaitUntil(message = "live drain") { BackendStandIn.envelopes("/api/sdk/v4/streaming").isNotEmpty() }
        val block = BackendStandIn.envelopes("/api/sdk/v4/streaming").first()
        assertTrue(block.items().isNotEmpty())
        // The drained BLOCK names the running session in its IBG-RAW-SESSION-ID header.
        assertEquals(id, block.header("IBG-RAW-SESSION-ID"))

        // Back before the grace ends: the timer is cancelled, the session continues.
        activity.restart()
        // Idles 6,000 ms, which is past the 5 s grace. Had the restart not cancelled the timer,
        // the session would have rotated and a session_end would have been sent.
        idleMain(6_000)
        Thread.sleep(500)
        assertEquals(id, sessions().single().getString("session_id"))
        assertTrue(sessionEnds().isEmpty())

        // Background past the grace: rotated, the old session ends on the wire.
        activity.pause().stop()
        // 700 ms debounce plus the 5,000 ms grace, so the rotation timer fires.
        idleMain(700 + 5_000)
        awaitUntil(message = "session end") { sessionEnds().size == 1 }
        val end = sessionEnds().single()
        assertEquals(id, end.getString("raw_session_id"))
        assertEquals(first.getString("launch_id"), end.getString("launch_id"))
        assertEquals("normal", end.getString("status"))
        // The lower bound 12,400,000 equals the 700 + 6,000 + 700 + 5,000 ms this test idles the
        // main looper. The upper bound leaves room for the real sleeps.
        assertTrue(end.getLong("duration") in 12_400_000L..13_000_000L)
        assertEquals(fgStart, end.getLong("foreground_start_time"))
        assertFalse(end.getBoolean("stitched_session"))
        // The on-disk record changes to a new session id only after the end was sent, so this wait
        // is separate from the session-end wait.
        awaitUntil(message = "rotation committed") { sessions().singleOrNull()?.getString("session_id").let { it != null && it != id } }
        val second = sessions().single()
        assertEquals(first.getString("launch_id"), second.getString("launch_id"))
        // The successor shares the launch id but has not been foregrounded yet, so its foreground
        // start is -1.
        assertEquals(-1L, second.getLong("foreground_start_micros"))

        // Screen-off while an activity is visible counts as background (config): the grace rotates again.
        activity.restart()
        awaitUntil(message = "foreground again") { sessions().single().getLong("foreground_start_micros") != -1L }
        // Only 5,000 ms is idled below, with no 700 ms debounce. The screen-off background is
        // expected to start the grace directly.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idleMain(5_000)
        awaitUntil(message = "screen-off session end") { sessionEnds().size == 2 }
        assertEquals(second.getString("session_id"), sessionEnds()[1].getString("raw_session_id"))
        assertTrue(sessionEnds()[1].getBoolean("stitched_session")) // foregrounded within the stitching timeout of the last one
        awaitUntil(message = "third session") {
            sessions().singleOrNull()?.getString("session_id").let { it != null && it != second.getString("session_id") }
        }
    }
}
