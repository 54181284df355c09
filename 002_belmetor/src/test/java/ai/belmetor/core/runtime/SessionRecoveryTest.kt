/*
 * Seeds the session directory with two records left by a previous process, then builds the SDK and
 * checks that both are reported as session ends and removed from disk. One record was closed
 * NORMAL, the other was still running (NONE) when the process died. The records are written in
 * attachBaseContext, before Belmetor.build, so the SDK's recovery finds them at start. Only the
 * current process's running record should remain afterwards.
 */
package ai.belmetor.core.runtime

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.serialization.JsonWriterStream
import ai.belmetor.core.session.FileSessionStore
import ai.belmetor.core.session.Session
import ai.belmetor.core.session.SessionContext
import ai.belmetor.core.session.SessionIds
import ai.belmetor.core.session.SessionState
import ai.belmetor.library.Belmetor
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.PhoenixProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(HostRunner::class)
@Config(application = SessionRecoveryTest.Process::class)
class SessionRecoveryTest {
    /** The previous process ended one session (rotated, not yet committed) and died while the next one ran. */
    class Process : PhoenixProcess() {
        override fun attachBaseContext(base: Context) {
            super.attachBaseContext(base)
            // Uses the same directory the SDK reads. A cap of 100 is far above the two records
            // added here.
            val store = FileSessionStore(File(filesDir, "belmetor/sessions"), 100, NoOpDiagnosticsRecorder, DefaultLogger(2), ::JsonWriterStream)
            store.add(ENDED)
            store.add(HANGING)
        }
    }

    companion object {
        private val LAUNCH = SessionIds.create(1_000_000L)
        /**
         * Closed normally with a 7 s duration and a 2 s foreground start. The session_end must
         * carry these values unchanged.
         */
        val ENDED = Session(SessionContext(SessionIds.create(1_000_000L), LAUNCH), 41, 1_000_000L, 0L, 7_000_000L, 2_000_000L, false, SessionState.NORMAL)
        /**
         * Still running (NONE), never foregrounded (-1), and started later than ENDED. Both share
         * LAUNCH, so the hanging end must report that launch id.
         */
        val HANGING = Session(SessionContext(SessionIds.create(9_000_000L), LAUNCH), 41, 9_000_000L, 0L, 3_000_000L, -1L, true, SessionState.NONE)
    }

    @Test
    fun startCapturesThePreviousProcessesEndedAndHangingSessions() {
        val app = RuntimeEnvironment.getApplication()
        Belmetor.build(app, TOKEN, SECRET)

        // Exactly two session_end envelopes are expected, one per seeded record.
        awaitUntil(message = "two session ends") { BackendStandIn.envelopes("/api/sdk/v4/session_end").size == 2 }
        // The map is keyed by raw_session_id, so the order in which the two envelopes arrived does
        // not matter. Each envelope header must name the same session as its payload.
        val ends = BackendStandIn.envelopes("/api/sdk/v4/session_end").associate { env ->
            val end = JSONObject(env.items().single { it.type() == "session-end" }.text())
            assertEquals(end.getString("raw_session_id"), env.header("IBG-RAW-SESSION-ID"))
            end.getString("raw_session_id") to end
        }
        val ended = ends.getValue(ENDED.context.sessionId.hex)
        assertEquals("normal", ended.getString("status"))
        assertEquals(7_000_000L, ended.getLong("duration"))
        assertEquals(2_000_000L, ended.getLong("foreground_start_time"))
        val hanging = ends.getValue(HANGING.context.sessionId.hex)
        assertEquals("abnormal", hanging.getString("status")) // no post-mortem agent attributed the death
        assertEquals(3_000_000L, hanging.getLong("duration"))
        // A foreground start of -1 is left out of the payload rather than sent.
        assertFalse(hanging.has("foreground_start_time"))
        assertEquals(LAUNCH.hex, hanging.getString("launch_id"))

        // Both records are gone once captured; only this process's session remains.
        val dir = File(app.filesDir, "belmetor/sessions")
        // Waits until the two recovered records are gone and exactly one .json file is left.
        awaitUntil(message = "recovered records removed") { dir.listFiles { f -> f.name.endsWith(".json") }!!.size == 1 }
        val current = JSONObject(dir.listFiles { f -> f.name.endsWith(".json") }!!.single().readText())
        assertNotEquals(LAUNCH.hex, current.getString("launch_id"))
        // The remaining record belongs to a new launch and is stored with status "running".
        assertEquals("running", current.getString("status"))
    }
}
