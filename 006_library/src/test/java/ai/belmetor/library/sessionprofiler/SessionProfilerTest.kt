/*
 * Checks the session profiler. While an activity is in the foreground, the profiler records memory
 * samples one second apart along with battery, connectivity, orientation and storage, and it
 * records no more once the app is backgrounded. A second test fills a timeline directly and checks
 * that trimming keeps only the last minute of each metric at that metric's own spacing, and that
 * the JSON round-trips.
 */
package ai.belmetor.library.sessionprofiler

import ai.belmetor.library.Belmetor
import ai.belmetor.library.sessionprofiler.model.timeline.MemoryUsage
import ai.belmetor.library.sessionprofiler.model.timeline.SessionProfilerTimeline
import ai.belmetor.library.util.DeviceStateProvider
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class SessionProfilerTest {
    /**
     * Returns one metric's timeline array as a list of JSON objects.
     */
    private fun JSONObject.points(metric: String) = getJSONObject(metric).getJSONArray("timeline").let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Test
    fun theDeviceIsSampledWhileTheAppIsInTheForeground() {
        val app = RuntimeEnvironment.getApplication()
        // A sticky charging broadcast at level 45 of 100, expected below as value 45.0 with
        // plugged true.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network a WiFi transport so connectivity reads WiFi.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        Belmetor.build(app, TOKEN, SECRET)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        awaitUntil(message = "two memory samples") { SessionProfiler.getTimeline().toJson().points("memory").size >= 2 }

        val json = SessionProfiler.getTimeline().toJson()
        assertEquals(listOf(0.0, 1.0), json.points("memory").take(2).map { it.getDouble("t") })
        assertEquals(listOf(45.0, true), json.points("battery")[0].let { listOf(it.getDouble("v"), it["plugged"]) })
        assertEquals("WiFi", json.points("connectivity")[0]["v"])
        assertEquals("portrait", json.points("orientation")[0]["v"])
        assertEquals(DeviceStateProvider.getTotalStorage(), json.getJSONObject("storage").getLong("total"))

        activity.pause().stop()
        idleMain(700)
        // Waits out any sample already in flight, then checks that 1.5 s more in the background
        // adds none.
        Thread.sleep(200)
        val sampled = SessionProfiler.getTimeline().toJson().points("memory").size
        Thread.sleep(1_500)
        assertEquals("no samples in the background", sampled, SessionProfiler.getTimeline().toJson().points("memory").size)
    }

    @Test
    fun theTimelineKeepsTheLastMinuteSpacedByItsSampleRates() {
        val timeline = SessionProfilerTimeline()
        // 70 memory samples one second apart: trimming keeps the last 60, values 10 to 69, with t
        // spaced 1.0.
        repeat(70) { timeline.addMemoryUsage(MemoryUsage(it.toLong(), 100)) }
        // 40 battery samples two seconds apart span 80 s, so the last minute keeps 30 of them,
        // values 10 to 39, with t spaced 2.0.
        repeat(40) { timeline.addBatteryState(it.toFloat(), false) }
        val json = timeline.trim().toJson()
        assertEquals(listOf(60, 10L, 69L, 1.0), json.points("memory").let { listOf(it.size, it[0].getLong("v"), it.last().getLong("v"), it[1].getDouble("t")) })
        assertEquals(listOf(30, 10.0, 2.0), json.points("battery").let { listOf(it.size, it[0].getDouble("v"), it[1].getDouble("t")) })
        assertEquals(json.toString(), SessionProfilerTimeline.fromJson(json).toJson().toString())
    }
}
