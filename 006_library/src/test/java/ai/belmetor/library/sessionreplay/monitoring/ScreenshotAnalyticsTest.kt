/*
 * Covers screenshot analytics in two tests. The first installs a captor that fails every capture
 * and expects both error codes in the session's sra data with zero screenshots counted. It also
 * expects an analytics folder for an unknown session to be removed. The second drives
 * CommonAnalyticsCollector directly and checks the mapped counts before and after a reset.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.utils.memory.IBGLowMemroyWarning
import ai.belmetor.library.model.v3Session.IBGSessionData
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent
import ai.belmetor.library.screenshot.analytics.CommonAnalyticsCollector
import ai.belmetor.library.screenshot.analytics.ScreenShotAnalyticsMapper
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequest
import ai.belmetor.library.sessionV3.manager.V3SessionManager
import ai.belmetor.library.sessionreplay.ExperimentalVideoLikeReplay
import ai.belmetor.library.sessionreplay.SessionReplay
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class ScreenshotAnalyticsTest {
    @OptIn(ExperimentalVideoLikeReplay::class)
    @Test
    fun failedReplayCapturesReachTheSessionsAnalyticsAndOrphanedAnalyticsAreDropped() {
        val app = RuntimeEnvironment.getApplication()
        val monitoring = File(app.filesDir, "belmetor-library/sr-monitoring")
        // This folder belongs to a session id that no live session has, and it must be gone
        // afterwards.
        File(monitoring, "gone").apply { mkdirs() }.resolve("analytics.txt").writeText("""{"session_id":"gone"}""")
        var captures = 0
        CoreServiceLocator.setScreenshotCaptor(object : ScreenshotCaptor {
            // Even calls fail with IBGLowMemroyWarning and odd calls with IllegalStateException,
            // so repeated captures produce both failures.
            override fun capture(request: ScreenshotRequest) =
                request.listener.onCapturingFailure(if (captures++ % 2 == 0) IBGLowMemroyWarning("low") else IllegalStateException("broken"))
        })
        SessionReplay.setCapturingMode(2)
        BackendStandIn.setLegacyFeatures("""{"session_replay":{"enabled":true}}""")
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil(message = "replay on") { SessionReplayServiceLocator.replayConfigurationsProvider.isSrEnabled }
        Robolectric.buildActivity(Activity::class.java).setup()
        val id = V3SessionManager.currentSession()!!.id
        val controller = SessionReplayServiceLocator.featureSessionDataController.sessionDataController
        fun sra() = (controller.collectSessionsData(listOf(id))[id] as IBGSessionData?)?.featureData
        fun errors() = sra()?.getJSONArray("errors")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        // The codes may appear in any order.
        awaitUntil(message = "both capture errors") { errors().containsAll(listOf("582", "583")) }
        // No capture succeeded, so the count is 0, and only the current session's folder remains.
        assertEquals(listOf(0, listOf(id)), listOf(sra()!!.getInt("screenshots_count"), monitoring.list()!!.toList()))
    }

    @Test
    fun theCommonCollectorCountsCapturesDropsAndErrorCodesUntilReset() {
        val collector = CommonAnalyticsCollector()
        listOf(AnalyticsEvent.ScreenshotEvent.CaptureSuccess, AnalyticsEvent.ScreenshotEvent.CaptureSuccess, AnalyticsEvent.ScreenshotEvent.CaptureDropped,
            AnalyticsEvent.CaptureError("581", null, false), AnalyticsEvent.CaptureError("581", null, false), AnalyticsEvent.CaptureError("582", null, false),
        ).forEach(collector::onNewEvent)
        // The analytics are taken before one more success, yet the mapped result still shows stc
        // 2, so the taken object ignores later events.
        val before = collector.getAnalytics()
        collector.onNewEvent(AnalyticsEvent.ScreenshotEvent.CaptureSuccess)
        // Two successes, one drop, 581 twice and 582 once map to these counts.
        assertEquals("""{"stc":2,"sdc":1,"e":{"581":2,"582":1}}""", ScreenShotAnalyticsMapper().map(before).toString())
        collector.onNewEvent(AnalyticsEvent.Reset)
        // Reset zeroes the counts and empties the error map.
        assertEquals("""{"stc":0,"sdc":0,"e":{}}""", ScreenShotAnalyticsMapper().map(collector.getAnalytics()).toString())
    }
}
