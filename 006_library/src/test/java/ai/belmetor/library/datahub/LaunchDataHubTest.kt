/*
 * Exercises the per-launch data hub. A build gives the launch its own directory under data-hub,
 * with ibg-logs and network-logs stores, and trims older launch directories, oldest first. Logs
 * written through the service locator's stores land in the current launch. A report built with a
 * span selector reads back only the launch whose id matches. cleanse then leaves the current
 * launch alone.
 */
package ai.belmetor.library.datahub

import ai.belmetor.library.AppLaunchIDProvider
import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.filestore.MatchingIDSpanSelector
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.model.State
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class LaunchDataHubTest {
    private class Log(val n: Int) : DataHubLog {
        override val dataHubRep get() = JSONObject().put("n", n)
    }

    /**
     * Runs prepare with a matching-id selector and then finish, so the returned State holds the
     * logs of that launch only.
     */
    private fun report(launchId: String) = State().also {
        HubReportModifier.Builder().buildWithDefaultStores().apply {
            prepare(it, MatchingIDSpanSelector(launchId))
            finish()
        }
    }

    /**
     * Lists the n value of each object in the JSON array, in order.
     */
    private fun numbers(json: String?) = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("n") } }

    @Test
    fun logsAreKeptPerLaunchTrimmedReadBackForAReportAndCleansed() {
        val app = RuntimeEnvironment.getApplication()
        val hub = File(app.filesDir, "belmetor-library/data-hub")
        File(hub, "previous/ibg-logs").mkdirs()
        File(hub, "previous/ibg-logs/1.txt").writeText("{\"n\":0}\n")
        (1..100).forEach { File(hub, "older-$it").apply { mkdirs(); setLastModified(1_000L * it) } }

        Belmetor.build(app, TOKEN, SECRET)
        val launch = File(hub, AppLaunchIDProvider.spanId)
        awaitUntil(message = "the launch's store directories") {
            File(launch, "ibg-logs").exists() && File(launch, "network-logs").exists()
        }
        assertFalse("launch directories beyond 100 trimmed, oldest first", File(hub, "older-1").exists())

        val (ibgLogs, networkLogs) = CoreServiceLocator.getDataStores()
        (1..3).forEach { ibgLogs.addLog(Log(it)) }
        (1..105).forEach { networkLogs.addLog(Log(it)) }
        val current = report(AppLaunchIDProvider.spanId)
        assertEquals(listOf(1, 2, 3), numbers(current.getInstabugLog()))
        // Of the 105 network logs, the first ten are dropped, leaving 11 to 105 in order.
        assertEquals("the oldest batch dropped at the limit", (11..105).toList(), numbers(current.getNetworkLogs()))
        val previous = report("previous")
        assertEquals(listOf(0), numbers(previous.getInstabugLog()))
        // The previous launch has an ibg-logs file only, and its network logs still parse as an
        // empty array.
        assertEquals(emptyList<Int>(), numbers(previous.getNetworkLogs()))

        LaunchDataHub.controller.cleanse()
        // cleanse is polled rather than checked at once. Afterwards the current launch's logs stay
        // readable.
        awaitUntil(message = "old launches cleansed") { hub.list()!!.toList() == listOf(AppLaunchIDProvider.spanId) }
        assertEquals(listOf(1, 2, 3), numbers(report(AppLaunchIDProvider.spanId).getInstabugLog()))
    }
}
