/*
 * Checks IBGDbManager. Before the SDK is built, getInstance throws. After the build, delete, query
 * and a parameterised exec on a missing table answer 0, null and nothing instead of throwing, and
 * a later insert still works. Each failure is reported as a non-fatal whose message prefix the
 * test matches. Deleting the database succeeds, and the next query finds features_flags empty but
 * present.
 */
package ai.belmetor.library.internal.storage.cache.dbv2

import ai.belmetor.library.Belmetor
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.diagnosticsRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class IBGDbManagerTest {
    /**
     * Reads every key of features_flags; the sequence ends at the first false moveToNext, and use
     * closes the cursor.
     */
    private fun flagKeys() = IBGDbManager.getInstance().query("features_flags", arrayOf("features_flags_key"), null, null, null, null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun failuresAreReportedAndAnsweredWithFallbacksAndADeletedDatabaseIsMadeAnew() {
        assertThrows(IllegalStateException::class.java) { IBGDbManager.getInstance() }
        val app = RuntimeEnvironment.getApplication()
        Belmetor.build(app, TOKEN, SECRET)
        val db = IBGDbManager.getInstance()

        assertEquals(0, db.delete("no_such_table", null, null))
        assertNull(db.query("no_such_table", null, null, null, null, null, null, null))
        // A failed exec does not stop the next statement, which succeeds.
        db.execSQL("INSERT INTO no_such_table (k) VALUES (?)", arrayOf("v"))
        db.execSQL("INSERT INTO features_flags (features_flags_key) VALUES (?)", arrayOf("f1"))
        assertEquals(listOf("f1"), flagKeys())
        awaitUntil(message = "three failures reported") {
            // Messages are cut before " failed" so only the operation name is compared.
            diagnosticsRows("non_fatal", "message").map { it[0]!!.substringBefore(" failed") }.containsAll(listOf("DB deletion", "DB query", "DB execution of a parameterized sql"))
        }

        assertTrue(db.deleteDatabase(app))
        // An empty list rather than a null cursor shows the table was created again after the
        // deletion.
        assertEquals(emptyList<String>(), flagKeys())
    }
}
