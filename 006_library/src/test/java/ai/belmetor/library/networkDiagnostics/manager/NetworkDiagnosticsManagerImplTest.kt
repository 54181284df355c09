/*
 * Tests NetworkDiagnosticsManagerImpl on its own, with a real preferences-backed cache, a provider
 * that always reports enabled, a private ordered executor and a direct executor for callbacks. The
 * tests check three things: when counters are dumped to the cache; how a stored earlier day moves
 * into the summary, which is reported at most once and only past a failure threshold; and how the
 * cache stores the wrapper as JSON. Helpers wait on the ordered executor, so each assertion sees
 * all queued work.
 */
package ai.belmetor.library.networkDiagnostics.manager

import ai.belmetor.library.networkDiagnostics.caching.SharedPrefsNetworkDiagnosticsCache
import ai.belmetor.library.networkDiagnostics.configuration.NetworkDiagnosticsConfigurationProvider
import ai.belmetor.library.networkDiagnostics.model.DiagnosticsCounters
import ai.belmetor.library.networkDiagnostics.model.NetworkDiagnosticsWrapper
import ai.belmetor.library.util.DateFormatter
import ai.belmetor.library.util.threading.OrderedExecutor
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class NetworkDiagnosticsManagerImplTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One thread keeps queued diagnostics tasks in the order they were submitted.
     */
    private val ordered = OrderedExecutor(Executors.newSingleThreadExecutor())
    private val cache = SharedPrefsNetworkDiagnosticsCache { app }
    private val enabled = object : NetworkDiagnosticsConfigurationProvider {
        override fun getNetworkDiagnosticsEnabled() = true
        override fun setNetworkDiagnosticsEnabled(enabled: Boolean) = Unit
    }
    /**
     * The last executor runs report callbacks on the calling thread, so report() holds the results
     * once settled returns.
     */
    private val manager = NetworkDiagnosticsManagerImpl(ordered, enabled, cache, Executors.newSingleThreadScheduledExecutor(), Executor { it.run() })

    private fun settled() = ordered.submit("NetworkDiagnostics") {}.get()
    /**
     * Formats the day N days back in yyyy-MM-dd, the form stored counters use.
     */
    private fun day(daysAgo: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))
    private fun wrapper(counters: DiagnosticsCounters, summary: DiagnosticsCounters = DiagnosticsCounters()) = NetworkDiagnosticsWrapper(counters, summary)
    private fun startSession() = manager.onSessionStart().also { settled() }
    /**
     * Collects everything reported in one call, after queued work has run.
     */
    private fun report() = mutableListOf<List<Any>>().also { r -> manager.reportDiagnostics { d, t, f -> r += listOf(d, t, f) }; settled() }

    @Test
    fun outcomesAreDumpedEveryFifthRequestAndAtSessionEnd() {
        // This failure comes before any session, so it is not counted: three failures, one success
        // and one failure after the start give 1 and 4 at the fifth outcome, not 1 and 5.
        manager.onRequestFailed()
        startSession()
        repeat(3) { manager.onRequestFailed() }
        manager.onRequestSucceeded()
        settled()
        assertEquals("not dumped before the fifth request", DiagnosticsCounters(), cache.load().counters)
        manager.onRequestFailed()
        settled()
        assertEquals(DiagnosticsCounters(day(0), 1, 4), cache.load().counters)
        manager.onRequestFailed()
        settled()
        // The session-end dump is checked without settled(), so it is done when onSessionEnded
        // returns, even for a crashed session.
        manager.onSessionEnded(crashed = true)
        assertEquals(DiagnosticsCounters(day(0), 1, 5), cache.load().counters)
    }

    @Test
    fun aNewDayMovesTheCountersToTheSummaryReportedOnceAtTheFailureThreshold() {
        // Counters from 3 days ago (3 succeeded, 7 failed) replace the older summary, which has 9
        // failures but is dropped without a report; the report totals 3 + 7 = 10 with 7 failed.
        cache.save(wrapper(DiagnosticsCounters(day(3), 3, 7), DiagnosticsCounters(day(5), 0, 9)))
        startSession()
        assertEquals(listOf(listOf(DateFormatter.format(day(3), "dd-MM-yyyy"), 10, 7)), report())
        assertEquals(emptyList<Any>(), report())
        startSession()
        assertEquals("a later session of the same day", emptyList<Any>(), report())

        // Yesterday's 6 failures go unreported while 7 were reported above, so the threshold lies
        // above 6 and at most 7.
        cache.save(wrapper(DiagnosticsCounters(day(1), 4, 6)))
        startSession()
        assertEquals("below the threshold", emptyList<Any>(), report())

        // Today's counters stay in place, and the existing summary with 7 failures is reported,
        // totalling 3 + 7 = 10.
        cache.save(wrapper(DiagnosticsCounters(day(0), 0, 3), DiagnosticsCounters(day(2), 3, 7)))
        startSession()
        assertEquals(listOf(listOf(DateFormatter.format(day(2), "dd-MM-yyyy"), 10, 7)), report())
    }

    @Test
    fun theCacheKeepsTheWrapperAsJsonInTheAppsPreferences() {
        var context: Context? = null
        // The context is read when the cache is used, not when it is built, so a cache made while
        // it was null works once it is set.
        val early = SharedPrefsNetworkDiagnosticsCache { context }
        context = app
        val kept = wrapper(DiagnosticsCounters(day(1), 2, 3), DiagnosticsCounters(day(2), 4, 5))
        early.save(kept)
        assertEquals("a cache made before the SDK had a context", kept, cache.load())

        val prefs = app.getSharedPreferences("instabug", Context.MODE_PRIVATE)
        // Stored JSON with missing fields loads as default counters instead of failing.
        prefs.edit().putString("network_diagnostics_wrapper", """{"counters":{}}""").commit()
        assertEquals(wrapper(DiagnosticsCounters()), cache.load())
        // Both cache objects share one preferences file, so clearing through either removes the
        // key.
        early.clear()
        assertFalse(prefs.contains("network_diagnostics_wrapper"))
    }
}
