package ai.belmetor.library.networkv2.service.userattributes

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class UserAttributesRepositoryTest {
    /**
     * Flattens every row of user_attributes, ordered by key, into
     * key|value|uuid|is_anonymous|type; for example, the row for plan reads plan|gold|uuid-1|0|1.
     * The use block closes the cursor even if a column read throws.
     */
    private fun rows(): List<String> =
        IBGDbManager.getInstance().query("user_attributes", null, null, null, null, null, "key", null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                listOf("key", "value", "uuid", "is_anonymous", "type").joinToString("|") { col -> it.getString(it.getColumnIndex(col)) }
            }.toList()
        }

    @Test
    fun aSyncReplacesTheSyncedAttributesWithTheBackendsOnes() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        BackendStandIn.setUserAttributes("a@b.c", """{"plan":"gold","seats":"3"}""")
        val db = IBGDbManager.getInstance()
        db.execSQL("INSERT INTO user_attributes (key, value, uuid, is_anonymous, type) VALUES (?, ?, ?, ?, ?)", arrayOf("stale", "x", "u-0", 0, 1))
        db.execSQL("INSERT INTO user_attributes (key, value, uuid, is_anonymous, type) VALUES (?, ?, ?, ?, ?)", arrayOf("local", "y", "u-0", 1, 0))

        UserAttributesRepository(UserAttributesRemoteDataSource(), UserAttributesLocalDataSource()).syncUserAttributes("uuid-1", "a@b.c")
        // The sync finishes on another thread, so the test waits until the seats row appears
        // before comparing the whole table.
        awaitUntil(message = "the synced attributes") { rows().any { it.startsWith("seats|") } }
        // The stale type-1 row is gone. The type-0 row keeps its old uuid u-0. Both backend
        // attributes carry the uuid passed to the sync, with flags 0 and 1.
        assertEquals(listOf("local|y|u-0|1|0", "plan|gold|uuid-1|0|1", "seats|3|uuid-1|0|1"), rows())
        // The @ in the email is sent percent-encoded as %40 in the query of the single attributes
        // request.
        assertEquals("application_token=$TOKEN&email=a%40b.c", BackendStandIn.requests().single { it.path.endsWith("/users/attributes") }.query)
    }
}
