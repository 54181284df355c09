/*
 * Seeds SDK storage with directories under the app's files, external files and cache dirs, one row
 * in each of two main-database tables, and one diagnostics event. It then checks that
 * clearDatabaseTables empties all three tables while leaving both database files in place. It also
 * checks that clearAllData removes those directories and both database files.
 */
package ai.belmetor.library.util

import ai.belmetor.library.Belmetor
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.diagnosticsRows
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
class SdkDataCleanerTest {
    /**
     * All arguments after the table name are null, so the query selects every column and row. use
     * closes the cursor after counting.
     */
    private fun mainRows(table: String) = IBGDbManager.getInstance().query(table, null, null, null, null, null, null, null)!!.use { it.count }
    /**
     * Diagnostics rows live in a separate database and are counted through their own helper.
     */
    private fun rowCounts() = listOf(mainRows("session_replay_metadata"), mainRows("features_flags"), diagnosticsRows("sdk_events", "key", orderBy = "key").size)

    @Test
    fun filesTableRowsAndDatabasesAreWiped() {
        val app = RuntimeEnvironment.getApplication()
        Belmetor.build(app, TOKEN, SECRET)
        val files = listOf(
            File(app.filesDir, "belmetor-library/data-hub"), File(app.getExternalFilesDir(null), "belmetor-library/x"),
            File(app.cacheDir, "belmetor-states/s1"), File(app.cacheDir, "belmetor-non-fatal-states/n1"),
        ).onEach { it.mkdirs() }
        IBGDbManager.getInstance().execSQL("INSERT INTO session_replay_metadata (suuid, status) VALUES (?, ?)", arrayOf("s1", "RUNNING"))
        IBGDbManager.getInstance().execSQL("INSERT INTO features_flags (features_flags_key) VALUES (?)", arrayOf("f1"))
        IBGDiagnostics.logEvent("nl_dropped")
        // The diagnostics event may be written asynchronously, so the test polls until all three
        // counts reach one.
        awaitUntil(message = "rows stored") { rowCounts() == listOf(1, 1, 1) }

        SdkDataCleaner().clearDatabaseTables()
        assertEquals(listOf(0, 0, 0), rowCounts())

        val databases = listOf("belmetor.db", "belmetor_diagnostics.db").map { app.getDatabasePath(it) }
        // Both database files must exist beforehand; otherwise the final check would pass
        // trivially.
        assertTrue(databases.all { it.exists() })
        SdkDataCleaner().clearAllData()
        assertFalse(files.any { it.exists() } || databases.any { it.exists() })
    }
}
