/*
 * Unit-tests SessionSurfaceImpl against a real FileSessionStore, with a clock the test controls
 * and a scheduler that never runs anything. No timer fires, so every state change comes from an
 * explicit call: adopt a ghost session, then onForeground and onBackground in the data lane,
 * rotate and commit, recover, shutdown. The store's setLimit and getTotalSize hold the
 * last-foreground value that stitching reads and that shutdown and onBackground update. Each test
 * checks what reached the store after these calls.
 */
package ai.belmetor.core.session

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.serialization.JsonWriterStream
import ai.belmetor.core.session.config.SessionConfig
import ai.belmetor.core.threading.Cancellable
import ai.belmetor.core.threading.DataLane
import ai.belmetor.core.threading.ParallelDispatcher
import ai.belmetor.core.threading.Scheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionSurfaceImplTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * micros is mutable. Both time views are derived from it (×1,000 to nanoseconds), so moving
     * micros moves every reading together.
     */
    private val clock = object : Clock {
        var micros = 100_000_000L
        override val nanoTime get() = micros * 1_000
        override val monotonicNanos get() = micros * 1_000
    }
    /**
     * Drops every task it is given, so grace or repeating timers inside the surface never run.
     */
    private val idleScheduler = object : Scheduler {
        override fun schedule(delay: Long, runnable: Runnable) = Cancellable {}
        override fun scheduleRepeating(delay: Long, period: Long, runnable: Runnable) = Cancellable {}
    }

    private fun store() = FileSessionStore(tmp.newFolder(), 100, NoOpDiagnosticsRecorder, DefaultLogger(2), ::JsonWriterStream)

    /**
     * The dispatcher runs work inline on the calling thread, so writes have reached the store when
     * the call returns. The 7 matches the 7 that adopt passes to GhostState.
     */
    private fun surface(store: SessionStore = store(), config: SessionConfig = SessionConfig.getDefault()) =
        SessionSurfaceImpl(store, clock, SessionHolder(), idleScheduler, ParallelDispatcher { it.run() }, config, 7, DefaultLogger(2), NoOpDiagnosticsRecorder)

    /**
     * Builds a ghost whose session and launch ids both come from startMicros, with its nanosecond
     * time at startMicros × 1,000, and adopts it as the current session.
     */
    private fun SessionSurfaceImpl.adopt(startMicros: Long = clock.micros): GhostState {
        val ghost = GhostState(SessionContext(SessionIds.create(startMicros), SessionIds.create(startMicros)), startMicros, startMicros * 1_000, 7)
        adoptGhost(ghost)
        return ghost
    }

    /**
     * onForeground, onBackground and rotate are called through this wrapper. The
     * rotate-before-adopt case shows that misuse inside the lane throws IllegalStateException.
     */
    private fun <T> lane(block: () -> T): T = DataLane.runInDataLane(block)

    private fun session(id: Long, start: Long, state: SessionState) =
        Session(SessionContext(SessionIds.create(id), SessionIds.create(1L)), 3, start, 0L, 1L, -1L, false, state)

    @Test
    fun firstForegroundStitchesOnlyWithinTheTimeoutOfTheLastForeground() {
        val timeout = SessionConfig.getDefault().stitchingTimeoutMicros
        // Uses a fresh store (seeded with a last foreground if one is given) and a fresh surface,
        // foregrounds once at the current time, and returns the stitched flag of the only record.
        fun stitched(lastFg: Long?, config: SessionConfig = SessionConfig.getDefault()): Boolean {
            val store = store().apply { lastFg?.let { setLimit(it) } }
            surface(store, config).apply { adopt(); lane { onForeground(clock.micros) } }
            return store.getAll().single().stitched
        }
        assertFalse("no earlier foreground", stitched(null))
        // A gap of exactly the timeout still stitches, one microsecond more does not, so the bound
        // is inclusive.
        assertTrue(stitched(clock.micros - timeout))
        assertFalse(stitched(clock.micros - timeout - 1))
        // A last foreground later than now does not stitch.
        assertFalse("last foreground in the future", stitched(clock.micros + 1))
        assertFalse(stitched(clock.micros - 1, SessionConfig.getDefault().copy(stitchingEnabled = false)))

        // Later foregrounds of the same session keep its decision and its foreground start.
        val store = store().apply { setLimit(clock.micros - 1) }
        val surface = surface(store).apply { adopt() }
        val fgStart = clock.micros + 1_000_000
        lane { surface.onForeground(fgStart) }
        lane { surface.onBackground(fgStart + 1_000_000) }
        // This foreground comes 2 × timeout after the first, yet the stitched flag and the
        // foreground start are not recomputed.
        lane { surface.onForeground(fgStart + timeout * 2) }
        val s = store.getAll().single()
        assertTrue(s.stitched)
        assertEquals(fgStart, s.foregroundStartMicros)
        // onBackground stored its timestamp, fgStart + 1,000,000, as the last foreground.
        assertEquals(fgStart + 1_000_000, store.getTotalSize())
    }

    @Test
    fun rotationSealsTheOldSessionAndCommitPublishesTheSuccessor() {
        val store = store()
        val surface = surface(store)
        // Rotating with no adopted session throws and writes no record.
        assertThrows(IllegalStateException::class.java) { lane { surface.rotate() } }
        assertTrue(store.getAll().isEmpty())

        val ghost = surface.adopt()
        lane { surface.onForeground(clock.micros) }
        // 42 s pass between the foreground and the rotation, which becomes the sealed duration of
        // 42,000,000.
        clock.micros += 42_000_000
        val rotation = lane { surface.rotate() }
        assertEquals(SessionState.NORMAL, rotation.finalizedOld.endReason)
        assertEquals(42_000_000L, rotation.finalizedOld.durationMicros)
        // Before commit, current() still returns the old context, and both the sealed old record
        // and the successor are in the store.
        assertEquals(ghost.context, surface.current())
        val successor = store.getAll().single { it.endReason == SessionState.NONE }
        assertNotEquals(ghost.context.sessionId, successor.context.sessionId)
        // The successor keeps the launch id under a new session id and starts with no foreground
        // (-1).
        assertEquals(ghost.context.launchId, successor.context.launchId)
        assertEquals(-1L, successor.foregroundStartMicros)
        assertEquals(SessionState.NORMAL, store.getAll().single { it.context == ghost.context }.endReason)

        // commit switches current() to the successor and removes the old record from the store.
        rotation.commit()
        assertEquals(successor.context, surface.current())
        assertEquals(listOf(successor.context), store.getAll().map { it.context })
        lane { surface.onForeground(clock.micros) }
        assertEquals("the successor starts in the background", clock.micros, store.getAll().single().foregroundStartMicros)
    }

    @Test
    fun recoverSplitsEndedFromTheNewestRunningSessionAndClosesOlderRunningOnes() {
        val store = store()
        // Starts 5 (CRASHED), 40, 10 and 25, the last three still running.
        store.add(session(1, 5, SessionState.CRASHED))
        store.add(session(2, 40, SessionState.NONE))
        store.add(session(3, 10, SessionState.NONE))
        store.add(session(4, 25, SessionState.NONE))
        val result = surface(store).recover()
        // The running record with the latest start, 40, is the hanging one.
        assertEquals(40L, result.hanging!!.startMicros)
        assertEquals(
            listOf(5L to SessionState.CRASHED, 10L to SessionState.NORMAL, 25L to SessionState.NORMAL),
            result.legitimatelyEnded.map { it.startMicros to it.endReason }.sortedBy { it.first },
        )
        // Both closed durations are 15. That matches the gap to the next later start (25 − 10 and
        // 40 − 25), not the stored duration of 1.
        assertEquals(listOf(15L, 15L), result.legitimatelyEnded.filter { it.endReason == SessionState.NORMAL }.map { it.durationMicros })
        // recover only computes its result, and all three running records stay NONE on disk.
        assertEquals("recover writes nothing", 3, store.getAll().count { it.endReason == SessionState.NONE })

        val single = store()
        single.add(session(5, 50, SessionState.NONE))
        val one = surface(single).recover()
        assertEquals(50L, one.hanging!!.startMicros)
        // A lone running record becomes hanging with nothing ended.
        assertTrue(one.legitimatelyEnded.isEmpty())
    }

    @Test
    fun shutdownSealsTheSessionAndMovesLastForegroundOnlyWhenInTheForeground() {
        val store = store()
        val surface = surface(store)
        surface.adopt()
        lane { surface.onForeground(clock.micros) }
        lane { surface.onBackground(clock.micros + 1_000) }
        clock.micros += 10_000_000
        // Shutdown while in the background, 10 s after the ghost started.
        surface.shutdown()
        // The last foreground stays at the onBackground time (start + 1,000).
        assertEquals("in the background: last foreground kept", clock.micros - 10_000_000 + 1_000, store.getTotalSize())
        assertEquals(SessionState.NORMAL, store.getAll().single().endReason)
        assertEquals(10_000_000L, store.getAll().single().durationMicros)
        // After shutdown there is no current session. A later onForeground leaves the sealed
        // record unchanged.
        assertNull(surface.current())
        lane { surface.onForeground(clock.micros) }
        assertEquals("closed", SessionState.NORMAL, store.getAll().single().endReason)

        val fgStore = store()
        val fg = surface(fgStore)
        fg.adopt()
        lane { fg.onForeground(clock.micros) }
        clock.micros += 5_000_000
        fg.shutdown()
        // Shutdown while in the foreground records the shutdown time itself as the last
        // foreground.
        assertEquals("in the foreground: last foreground is now", clock.micros, fgStore.getTotalSize())
    }
}
