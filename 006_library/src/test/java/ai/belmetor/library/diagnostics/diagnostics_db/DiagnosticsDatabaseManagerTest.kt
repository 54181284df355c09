/*
 * Checks that an insert made on another thread, inside a transaction on the diagnostics database,
 * does not block the writer and is stored once the transaction ends.
 */
package ai.belmetor.library.diagnostics.diagnostics_db

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.storage.cache.dbv2.IBGContentValues
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.diagnosticsRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class DiagnosticsDatabaseManagerTest {
    @Test
    fun rowsInsertedInsideATransactionAreStoredWhenItEnds() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        val db = DiagnosticsDatabaseManager.getInstance()
        val writer = thread {
            db.beginTransaction()
            db.insert("sdk_events", null, IBGContentValues().apply { put("key", "tx_event", false); put("count", 1, false) })
            db.endTransaction()
        }
        // The join waits at most 10 s, so an insert that hangs makes the assertion fail instead of
        // hanging the test.
        writer.join(10_000)
        assertFalse("the writer waits on the transaction's own connection", writer.isAlive)
        // Only the tx_event row is compared, so other rows in sdk_events do not affect the result.
        assertEquals(listOf(listOf("tx_event", "1")), diagnosticsRows("sdk_events", "key", "count", orderBy = "key").filter { it[0] == "tx_event" })
    }
}
