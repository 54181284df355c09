/*
 * Covers batching of ended v3 sessions. Three cached sessions, two of them finished with
 * durations, go first through the rating-detection filter and then through a batch manager with a
 * custom picker. They end in the synchronizer, which uploads nothing while sessions are disabled
 * and sends every ready session once they are enabled.
 */
package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.Belmetor
import ai.belmetor.library.sessionV3.cache.SessionCacheManagerImpl
import ai.belmetor.library.sessionV3.di.SessionDependencies
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.mainDbRows
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class SessionBatchingTest {
    @Test
    fun endedSessionsAreBatchedAsTheFilterPicksAndSyncedWhileSessionsAreOn() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        val cache = SessionCacheManagerImpl()
        listOf("a", "b", "c").forEach { cache.insert(it, """{"uu":"$it"}""") }
        cache.finish("a", 5)
        cache.finish("b", 7)
        val filter = RateDetectionSessionFilter(cache)
        // Sets c's rating data and asks the filter which of a and b to pick. It picks none for
        // null, csr 2 or unparseable data, and both for csr 1 or data with etmus and dmus.
        fun picks(ratingData: String?) = cache.setRatingData("c", ratingData).let { filter(listOf("a", "b")) }
        assertEquals(listOf<String>(), picks(null))
        assertEquals(listOf<String>(), picks("""{"csr":2}"""))
        assertEquals(listOf<String>(), picks("not json"))
        assertEquals(listOf("a", "b"), picks("""{"csr":1}"""))
        assertEquals(listOf("a", "b"), picks("""{"etmus":9,"dmus":3}"""))

        // The picker drops b, so a moves to status 2 while finished b stays at 1 and unfinished c
        // stays at 0.
        SessionBatchManagerImpl(cache).submit { ids -> ids.filter { it != "b" } }
        assertEquals(listOf(listOf("a", "2"), listOf("b", "1"), listOf("c", "0")), mainDbRows("v3_sessions", "session_id", "sync_status"))
        // Finishing abandoned sessions makes c ready as well; a, already at status 2, is not
        // listed.
        cache.finishAbandoned()
        assertEquals(listOf("b", "c"), cache.queryReadySessionIds())

        SessionDependencies.configurations.setSessionsEnabled(false)
        // With sessions disabled, submit leaves both sessions ready. Waiting on the executor
        // ensures the submitted work has run before the check.
        SessionBatchingSynchronizer.submit { it }
        SessionDependencies.executor.submit {}.get()
        assertEquals(listOf("b", "c"), cache.queryReadySessionIds())
        SessionDependencies.configurations.setSessionsEnabled(true)
        SessionBatchingSynchronizer.submit { it }
        awaitUntil(message = "the sync") { mainDbRows("v3_sessions", "session_id").isEmpty() }
        val sent = JSONArray(BackendStandIn.legacyUploads("/api/sdk/v3/sessions").single().fields()["sessions"])
        // Sessions upload in order with their finish durations. The abandoned c carries 0.
        assertEquals(listOf("a" to 5L, "b" to 7L, "c" to 0L), List(sent.length()) { sent.getJSONObject(it).let { s -> s.getString("uu") to s.getLong("duration") } })
        assertEquals("""{"etmus":9,"dmus":3}""", sent.getJSONObject(2).getJSONObject("rd").toString())
    }
}
