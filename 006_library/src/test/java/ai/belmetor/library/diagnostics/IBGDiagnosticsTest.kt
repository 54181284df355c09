/*
 * Writes non-fatals, event counts and a trace through the diagnostics facade into a freshly
 * initialised database and reads the tables back. The same exception type and message share one
 * non_fatal row, with one occurrence per report carrying its priority. A different pair gets the
 * next id. Events are counted per key, and the trace is stored with its name and times.
 */
package ai.belmetor.library.diagnostics

import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsDatabaseManager
import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsDbHelper
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.diagnosticsRows
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IBGDiagnosticsTest {
    @Test
    fun nonFatalsEventCountsAndTracesAreKeptInTheDiagnosticsDatabase() {
        DiagnosticsDatabaseManager.init(DiagnosticsDbHelper(RuntimeEnvironment.getApplication()))
        val diskFull = IllegalStateException("disk full")
        // Each promise is awaited so that the rows exist before the queries. The trace has no
        // promise, so it is polled for below.
        IBGDiagnostics.reportNonFatalWithPromise(diskFull, "phx:write", 1).get(10, TimeUnit.SECONDS)
        IBGDiagnostics.reportNonFatalWithPromise(diskFull, "phx:write", 2).get(10, TimeUnit.SECONDS)
        IBGDiagnostics.reportNonFatalWithPromise(IllegalArgumentException("bad key"), "phx:read", 0).get(10, TimeUnit.SECONDS)
        // nl_dropped, logged twice, ends up as one row with count 2.
        listOf("nl_dropped", "sr_log_dropped", "nl_dropped").forEach(IBGDiagnostics::logEvent)
        IBGDiagnostics.logTrace("phx-coldstart-total", 1_000, 4_000)

        assertEquals(
            listOf(
                listOf("1", IllegalStateException::class.java.name, "phx:write"),
                listOf("2", IllegalArgumentException::class.java.name, "phx:read"),
            ),
            diagnosticsRows("non_fatal", "id", "exception_type", "message"),
        )
        // Occurrences point at their non_fatal id: two for row 1 with priorities 1 and 2, and one
        // for row 2 with priority 0.
        assertEquals(
            listOf(listOf("1", "1"), listOf("1", "2"), listOf("2", "0")),
            diagnosticsRows("non_fatal_occurrence", "non_fatal_id", "priority"),
        )
        awaitUntil(message = "the trace stored") { diagnosticsRows("diagnostics_custom_traces", "name").isNotEmpty() }
        assertEquals(
            listOf(listOf("phx-coldstart-total", "1000", "4000")),
            diagnosticsRows("diagnostics_custom_traces", "name", "start_time", "end_time"),
        )
        assertEquals(listOf(listOf("nl_dropped", "2"), listOf("sr_log_dropped", "1")), diagnosticsRows("sdk_events", "key", "count", orderBy = "key"))
    }
}
