/*
 * Exercises FileSessionStore directly in a temporary folder. It covers eviction by start time at
 * the cap, updates that must not bring back evicted records, skipping of unreadable record files,
 * and the value kept in session_last_fg. Each test builds its own store over the folder. Records
 * are identified by SessionIds derived from their start, so start times also tell the records
 * apart.
 */
package ai.belmetor.core.session

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.serialization.JsonWriterStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileSessionStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private val dir by lazy { File(tmp.root, "sessions") }

    /**
     * The cap defaults to 100. The eviction test lowers it to 2.
     */
    private fun store(cap: Int = 100) = FileSessionStore(dir, cap, NoOpDiagnosticsRecorder, DefaultLogger(2), ::JsonWriterStream)

    /**
     * The session id is derived from the start and every record shares launch id 1, so start alone
     * distinguishes records.
     */
    private fun session(start: Long, state: SessionState = SessionState.NONE) =
        Session(SessionContext(SessionIds.create(start), SessionIds.create(1L)), 3, start, 0L, 5L, -1L, false, state)

    @Test
    fun atTheCapTheEarliestStartedSessionIsEvicted() {
        val store = store(cap = 2)
        // Records are added out of start order: 30, then 10, then 20.
        val (s30, s10, s20) = listOf(session(30), session(10), session(20))
        store.add(s30)
        store.add(s10)
        store.add(s20)
        // Adding 20 with the cap at 2 evicts 10, the earliest start, even though 10 was not the
        // oldest insert. getAll returns the survivors ordered 20 then 30 here.
        assertEquals(listOf(20L, 30L), store.getAll().map { it.startMicros })

        // An evicted session is not brought back by a later update.
        store.update(s10.copy(durationMicros = 99))
        assertEquals(listOf(20L, 30L), store.getAll().map { it.startMicros })
        // s20 sorts first in getAll, so first() below reads the updated record.
        store.update(s20.copy(endReason = SessionState.NORMAL))
        assertEquals(SessionState.NORMAL, store.getAll().first().endReason)
    }

    @Test
    fun corruptSessionFilesAreSkipped() {
        val store = store()
        store.add(session(10))
        // Unparsable JSON with the session- prefix.
        File(dir, "session-garbage.json").writeText("{not json")
        // Well-formed JSON whose session_id "XYZ" is not a valid id, so it is dropped as well.
        File(dir, "session-badid.json").writeText(
            """{"session_id":"XYZ","launch_id":"${SessionIds.create(1).hex}","process_id":1,"start_epoch_micros":1,""" +
                """"foreground_start_micros":-1,"stitched":false,"duration_micros":1,"status":"running"}""",
        )
        assertEquals(listOf(10L), store.getAll().map { it.startMicros })
    }

    @Test
    fun lastForegroundRoundTripsAndReadsAsUnsetWhenAbsentOrUnparsable() {
        val store = store()
        // With no session_last_fg file, getTotalSize reports -1.
        assertEquals(-1L, store.getTotalSize())
        store.setLimit(1_234_567L)
        assertEquals(1_234_567L, store.getTotalSize())
        // A non-numeric file content reads as -1, the same as an absent file.
        File(dir, "session_last_fg").writeText("soon")
        assertEquals(-1L, store.getTotalSize())
    }
}
