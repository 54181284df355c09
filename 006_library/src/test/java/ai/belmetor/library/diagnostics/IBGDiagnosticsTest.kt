package ai.belmetor.library.diagnostics

import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsDatabaseManager
import ai.belmetor.library.diagnostics.diagnostics_db.DiagnosticsDbHelper
import ai.belmetor.testing.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IBGDiagnosticsTest {
    private fun rows(table: String, vararg columns: String): List<List<String>> =
        DiagnosticsDatabaseManager.getInstance().query(table, arrayOf(*columns), null, null, null, null, "id")!!.use { c ->
            generateSequence { if (c.moveToNext()) columns.indices.map { c.getString(it) } else null }.toList()
        }

    @Test
    fun nonFatalsAndTracesAreKeptInTheDiagnosticsDatabase() {
        DiagnosticsDatabaseManager.init(DiagnosticsDbHelper(RuntimeEnvironment.getApplication()))
        val diskFull = IllegalStateException("disk full")
        IBGDiagnostics.reportNonFatalWithPromise(diskFull, "phx:write", 1).get(10, TimeUnit.SECONDS)
        IBGDiagnostics.reportNonFatalWithPromise(diskFull, "phx:write", 2).get(10, TimeUnit.SECONDS)
        IBGDiagnostics.reportNonFatalWithPromise(IllegalArgumentException("bad key"), "phx:read", 0).get(10, TimeUnit.SECONDS)
        IBGDiagnostics.logTrace("phx-coldstart-total", 1_000, 4_000)

        assertEquals(
            listOf(
                listOf("1", IllegalStateException::class.java.name, "phx:write"),
                listOf("2", IllegalArgumentException::class.java.name, "phx:read"),
            ),
            rows("non_fatal", "id", "exception_type", "message"),
        )
        assertEquals(
            listOf(listOf("1", "1"), listOf("1", "2"), listOf("2", "0")),
            rows("non_fatal_occurrence", "non_fatal_id", "priority"),
        )
        awaitUntil(message = "the trace stored") { rows("diagnostics_custom_traces", "name").isNotEmpty() }
        assertEquals(
            listOf(listOf("phx-coldstart-total", "1000", "4000")),
            rows("diagnostics_custom_traces", "name", "start_time", "end_time"),
        )
    }
}
