/*
 * Checks the disk log writer through the SDK logger. A gate task blocks the logs executor, which
 * lets the test do two things before any log is written: see that building the SDK wipes a stale
 * dated folder, then plant an over-size one. The test then checks the order of events: the
 * over-size folder is deleted before the error and warning lines are stored. The stored lines
 * carry the caller's thread name, verbose lines are left out, and only today's folder remains.
 * Logs sent while the SDK is disabled are never stored.
 */
package ai.belmetor.library.logging.disklogs

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.sharedpreferences.IBG_CORE_PREF_FILE
import ai.belmetor.library.internal.storage.DiskUtils
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class DiskLogWriterTest {
    /**
     * Reads the stored logs through the disk operator, parses each non-blank line as JSON and
     * keeps the lines with the given tag.
     */
    private fun stored(tag: String) = StringBuilder().also { CoreServiceLocator.getFileDiskOperator().appendLogs(false, it) }
        .lines().filter { it.isNotBlank() }.map(::JSONObject).filter { it.optString("tag") == tag }

    /**
     * Queues a countdown behind everything already on the logs executor and waits up to 5 seconds,
     * so earlier writes have had their turn.
     */
    private fun drainLogsExecutor() = CountDownLatch(1).also { CoreServiceLocator.getLogsFileExecutor().execute(it::countDown) }
        .await(5, TimeUnit.SECONDS)

    @Test
    fun theSdkLogsGoToTodaysDiskLogsWhileTheSdkIsEnabled() {
        val app = RuntimeEnvironment.getApplication()
        val logs = DiskUtils.getInstabugLogDirectory("logs/", app, true)!!
        // This stored version is what makes build treat the launch as an upgrade.
        app.getSharedPreferences(IBG_CORE_PREF_FILE, 0).edit().putString("ib_sdk_version", "19.9.0").commit()
        File(logs, "2020-01-01").mkdirs()
        // The logs wait until the over-size directory below is laid.
        val gate = CountDownLatch(1).also { g -> CoreServiceLocator.getLogsFileExecutor().execute { g.await() } }
        Belmetor.build(app, TOKEN, SECRET)
        assertFalse("an SDK upgrade wipes the old logs", File(logs, "2020-01-01").exists())
        // 6 MiB of zeros puts the folder over the size limit.
        File(logs, "2020-01-01").apply { mkdirs() }.resolve("logs.txt").writeBytes(ByteArray(6 * 1024 * 1024))
        gate.countDown()
        BelmetorSDKLogger.e("Shop", "an error")
        BelmetorSDKLogger.w("Shop", "a warning")
        // The verbose line is expected to be dropped, as the next assertions show.
        BelmetorSDKLogger.v("Shop", "a verbose line")
        awaitUntil(message = "an over-size logs directory deleted first, then two disk logs") {
            !File(logs, "2020-01-01").exists() && stored("Shop").size >= 2
        }
        assertEquals(listOf("an error", "a warning"), stored("Shop").map { it.getString("msg") })
        // The thread recorded is the logging caller's, not the executor's.
        assertEquals(Thread.currentThread().name, stored("Shop")[0].getString("thread"))
        // Only a folder named for today, in yyyy-MM-dd form, is left.
        assertEquals(listOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())), logs.list()!!.toList())

        Belmetor.disable()
        BelmetorSDKLogger.e("Shop", "while disabled")
        // Draining before enable gives the disabled-time call its chance to be written, so its
        // absence below means it was dropped.
        drainLogsExecutor()
        Belmetor.enable()
        BelmetorSDKLogger.e("Shop", "enabled again")
        awaitUntil(message = "the third disk log") { stored("Shop").size >= 3 }
        assertEquals(listOf("an error", "a warning", "enabled again"), stored("Shop").map { it.getString("msg") })
    }
}
