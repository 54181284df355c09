/*
 * Checks that a running replay writes the host app's own traffic and taps into its logs.txt. A
 * POST sent through the SDK's monitored connection must appear as one NETWORK_LOG line with the
 * URL, method, status and response. A down/up touch on a Button must appear as one USER_STEP TAP
 * line naming the view class, its text, its id entry name and the Activity.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.Belmetor
import ai.belmetor.library.networkinterception.urlconnection.IBGUrlConnectionHandler
import ai.belmetor.library.sessionV3.manager.V3SessionManager
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.EchoServer
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Its only content is a Button with id button1 and text "Pay", which gives the tap a known target
 * and label.
 */
class PayActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Button(this).apply { id = android.R.id.button1; text = "Pay" })
    }
}

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class SessionReplayLogsTest {
    @Test
    fun theAppsRequestsAndTapsAreWrittenToTheRunningReplaysLog() {
        val app = RuntimeEnvironment.getApplication()
        BackendStandIn.setLegacyFeatures("""{"session_replay":{"enabled":true}}""")
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil(message = "replay on") { SessionReplayServiceLocator.replayConfigurationsProvider.isSrEnabled }
        val activity = Robolectric.buildActivity(PayActivity::class.java).setup().get()
        val logs = File(app.filesDir, "belmetor-library/session-replay/${V3SessionManager.currentSession()!!.id}/logs.txt")
        // A missing file gives an empty list, so polling can start before the first write.
        fun lines(type: String) = logs.takeIf { it.exists() }?.readLines().orEmpty().map(::JSONObject).filter { it.getString("log_type") == type }

        EchoServer(202).use { server ->
            val post = IBGUrlConnectionHandler.openMonitoredConnection(URL(server.url("/cart"))) as HttpURLConnection
            post.requestMethod = "POST"
            post.doOutput = true
            // The request sends "tea", and the log line must record the response as "echo:tea".
            post.outputStream.use { it.write("tea".toByteArray()) }
            assertEquals(202, post.responseCode)
            post.inputStream.use { it.readBytes() }
            awaitUntil(message = "the network line") { lines("NETWORK_LOG").isNotEmpty() }
            val line = lines("NETWORK_LOG").single()
            assertEquals(listOf(server.url("/cart"), "POST", 202, "echo:tea"), listOf("url", "method", "status", "response").map(line::get))
        }

        val button = activity.findViewById<Button>(android.R.id.button1)!!
        val at = IntArray(2).also(button::getLocationOnScreen)
        val down = SystemClock.uptimeMillis()
        // Both events share one downTime, so they form a single gesture aimed at the button's
        // centre, and the main thread runs between them.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + button.width / 2f, at[1] + button.height / 2f, 0)
            activity.window.callback.dispatchTouchEvent(event)
            idleMain(16)
        }
        awaitUntil(message = "the tap line") { lines("USER_STEP").any { it.getString("type") == "TAP" } }
        // Exactly one TAP step is expected, with the class, the quoted text, the id entry name and
        // the Activity class name.
        val tap = lines("USER_STEP").single { it.getString("type") == "TAP" }
        assertEquals("Tap on android.widget.Button \"Pay\" (button1) in ${PayActivity::class.java.name}", tap.getString("message"))
    }
}
