/*
 * Drives the public session replay calls against a started SDK and checks that each reaches the
 * replay configuration or the recorder. It covers the quality and interval setters, the replay
 * link built from the session, the toggles for each log kind, the capturing mode, and switching
 * replay off and on. Evidence comes from the session's replay folder, its logs file and
 * screenshots subfolder, and the metadata table.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.Belmetor
import ai.belmetor.library.networkinterception.urlconnection.IBGUrlConnectionHandler
import ai.belmetor.library.sessionV3.manager.V3SessionManager
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.tracking.UserStepsRecorder
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.EchoServer
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.mainDbRows
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class SessionReplayApiTest {
    @OptIn(ExperimentalVideoLikeReplay::class)
    @Test
    fun theHostsCallsReachTheConfigurationsAndTheRecorder() {
        val app = RuntimeEnvironment.getApplication()
        val config = SessionReplayServiceLocator.replayConfigurationsProvider
        BackendStandIn.setLegacyFeatures("""{"session_replay":{"enabled":true,"url":"https://replay.example/s"}}""")
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil(message = "replay on") { config.isSrEnabled }
        SessionReplay.setScreenshotQuality(1)
        SessionReplay.setScreenshotQuality(5)
        SessionReplay.setScreenshotCaptureInterval(200)
        // The setters take effect asynchronously, so the test waits until steps mode and maximum
        // session duration reflect them.
        awaitUntil(message = "quality and interval") { config.getEffectiveStepsMode() == 1 && config.getMaxSessionDuration() == 500 }

        Robolectric.buildActivity(Activity::class.java).setup()
        val session = V3SessionManager.currentSession()!!
        val dir = File(app.filesDir, "belmetor-library/session-replay/${session.id}")
        val logs = File(dir, "logs.txt")
        // Waits until the activity's user step has been written to this session's log file.
        awaitUntil(message = "a user step line") { logs.exists() && "\"USER_STEP\"" in logs.readText() }
        // Fetches the link through its callback, waiting up to ten seconds. Wrapping it in a list
        // lets a null link pass through the queue.
        fun link() = LinkedBlockingQueue<List<String?>>().also { q -> SessionReplay.getSessionReplayLink { q.put(listOf(it)) } }
            .poll(10, TimeUnit.SECONDS)!!.single()
        // The link is the configured base, then the foreground start time and the random id joined
        // by a dash, then a query.
        val sessionLink = "https://replay.example/s/${session.startTime.foregroundMicroStartTime}-${session.randomID}?utm_source=sdk"
        assertEquals(sessionLink, link())

        fun toggle(on: Boolean) {
            SessionReplay.run { setUserStepsEnabled(on); setNetworkLogsEnabled(on); setBelmetorLogsEnabled(on) }
            awaitUntil(message = "toggles $on") { config.run { listOf(isUserStepsEnabled, isNetworkLogsEnabled, isIbgLogsEnabled) } == listOf(on, on, on) }
        }
        // One monitored request to the echo server and one screen step, so the log may gain a
        // network line with the path and a step line with the screen name.
        fun EchoServer.emit(name: String) {
            IBGUrlConnectionHandler.openMonitoredConnection(URL(url("/$name"))).inputStream.use { it.readBytes() }
            UserStepsRecorder.getInstance().captureActivityStep("Screen$name", "onResume").get()
        }
        EchoServer().use { server ->
            toggle(false)
            server.emit("off")
            link() // runs after the queued log writes
            // With all three kinds off, neither the request path nor the step's screen name
            // reaches the log.
            assertFalse(logs.readText().let { "/off" in it || "Screenoff" in it })
            toggle(true)
            server.emit("on")
            awaitUntil(message = "re-enabled lines") { logs.readText().let { "/on\"" in it && "Screenon" in it } }
        }

        fun shot() = File(dir, "screenshots").list().orEmpty().isNotEmpty()
        // Before the capturing mode is set, the screenshots folder is empty or missing.
        assertFalse(shot())
        SessionReplay.setCapturingMode(2)
        awaitUntil(message = "a periodic screenshot") { shot() }

        fun rows() = mainDbRows("session_replay_metadata", "suuid", "status")
        SessionReplay.setEnabled(false)
        // Disabling replay deletes the session's folder and its metadata row, and the link becomes
        // null.
        awaitUntil(message = "replay stopped") { !config.isSrEnabled && !dir.exists() && rows().isEmpty() }
        assertEquals(null, link())
        SessionReplay.setEnabled(true)
        // Re-enabling brings back a RUNNING metadata row for the same session, screenshots
        // reappear, and the link is the same as before.
        awaitUntil(message = "replay resumed") { rows() == listOf(listOf(session.id, "RUNNING")) && shot() }
        assertEquals(sessionLink, link())
    }
}
