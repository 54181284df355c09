/*
 * Checks how the replay's storage limiter and log throttle respond to caps sent by the backend.
 * The running tracker reports 129 because an earlier session's files exceed the aggregate cap. A
 * standalone SessionLogsLimiter is then fed writes by hand to show the status each cap yields.
 * Finally LogThrottle is checked against the 500 ms debouncing duration for each source and mode.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.Belmetor
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.sessionreplay.model.ScreenshotLog
import ai.belmetor.library.sessionreplay.model.SessionLog
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import android.app.Activity
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CompletableFuture

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class SessionReplayLimitsTest {
    private val line = object : SessionLog {
        override val logType = "NETWORK_LOG"
        override val timestamp = 1L
        override val srJsonRep = null
    }

    private fun shot(bitmap: Bitmap?) = ScreenshotLog.Builder().setBitmap(bitmap).setFullScreenName("a.Main")
        .setViewOrientation("portrait").setTimestamp(1).setSource(2).build()!!

    @Test
    fun sizeCapsAndTheCoolDownDecideWhatTheReplayStores() {
        val app = RuntimeEnvironment.getApplication()
        // Two 600,000-byte files make 1,200,000 bytes, which is over the max_sdk_mb of 1 set next.
        File(app.filesDir, "belmetor-library/session-replay/earlier").apply { mkdirs() }.let { old ->
            listOf("logs-cp.txt", "screenshots-cp.zip").forEach { File(old, it).writeBytes(ByteArray(600_000)) }
        }
        BackendStandIn.setLegacyFeatures("""{"session_replay":{"enabled":true,"max_sdk_mb":1,"max_session_mb":0.5,
            "max_session_screenshots_mb":0.5,"max_logs":2,"sampling_rate":1,"debouncing_duration":500}}""")
        Belmetor.build(app, TOKEN, SECRET)
        val configurations = SessionReplayServiceLocator.replayConfigurationsProvider
        awaitUntil(message = "replay on") { configurations.isSrEnabled }
        Robolectric.buildActivity(Activity::class.java).setup()
        val running = SessionReplayServiceLocator.sessionTracker
        // Polls until the tracker stops returning 64, the value a limiter gives below before it is
        // started.
        awaitUntil(message = "the replay's limiter") { running.getLogStorageStatus(line) != 64 }
        assertEquals("the earlier session's 1.2 MB reach the 1 MB aggregate cap", 129, running.getLogStorageStatus(line))

        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val limiter = SessionLogsLimiter(configurations)
        fun statuses() = listOf(limiter.getLogStorageStatus(line), limiter.getScreenshotStorageStatus(shot(bitmap)))
        assertEquals(listOf(64, 64), statuses())
        limiter.start(CompletableFuture.completedFuture(0L))
        assertEquals(listOf(32, 32), statuses())
        // Two writes reach max_logs 2, so logs read 131 while screenshots stay 32. After the
        // one-second sleep the count no longer blocks.
        repeat(2) { limiter.onLogWritten(1) }
        assertEquals(listOf(131, 32), statuses())
        Thread.sleep(1_000)
        assertEquals(listOf(32, 32), statuses())
        // 524,288 bytes of logs reach max_session_mb 0.5, which gives 130 for logs only. A frame
        // without a bitmap is answered 256.
        limiter.onLogWritten(524_288)
        assertEquals(listOf(130, 32), statuses())
        assertEquals(256, limiter.getScreenshotStorageStatus(shot(null)))
        // Another 524,288 bytes bring the total to 1,048,576, which reaches the 1 MB aggregate
        // cap, so both statuses read 129.
        limiter.onScreenshotWritten(524_288)
        assertEquals(listOf(129, 129), statuses())
        // Restarting clears the counts. One 524,288-byte screenshot write now hits
        // max_session_screenshots_mb, so screenshots read 130 and logs 32.
        limiter.start(CompletableFuture.completedFuture(0L))
        limiter.onScreenshotWritten(524_288)
        assertEquals(listOf(32, 130), statuses())

        val throttle = LogThrottle(configurations)
        val now = System.currentTimeMillis()
        configurations.setScreenshotsMode(1)
        // In mode 1, sources 2 and 3 are blocked when the last entry is 400 ms old or newer and
        // allowed at 600 ms. Sources 0 and 1 pass with no gap. In mode 2, source 2 passes with no
        // gap.
        assertEquals(listOf(false, false, true, true, true),
            listOf(2 to now, 3 to now - 400, 3 to now - 600, 0 to now, 1 to now).map { (source, last) -> throttle.shouldLogFor(source, last) })
        configurations.setScreenshotsMode(2)
        assertEquals(true, throttle.shouldLogFor(2, now))
    }
}
