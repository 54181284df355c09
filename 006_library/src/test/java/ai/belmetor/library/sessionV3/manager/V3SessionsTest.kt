package ai.belmetor.library.sessionV3.manager

import ai.belmetor.library.Belmetor
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent.V3Session
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.user.UserInfoProvider
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import ai.belmetor.testing.mainDbRows
import android.app.Activity
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Collections

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class V3SessionsTest {
    @Test
    fun foregroundStartsASessionBackgroundAndScreenOffEndItAndTheSyncKeepsWhatTheBackendRefused() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("instabug", 0).edit().putString("ib_user_email", "ana@example.com").commit()
        // Events arrive from SDK threads, so the list is synchronized.
        val events = Collections.synchronizedList(mutableListOf<V3Session>())
        IBGCoreEventSubscriber.subscribe { if (it is V3Session) events += it }
        BackendStandIn.setLegacyFeatures("""{"surveys":false}""")
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil(message = "the features") { SettingsManager.getInstance().featuresCache != null }
        // A custom attribute that the session JSON is expected to carry as a serialized object
        // under ca.
        IBGDbManager.getInstance().execSQL("INSERT INTO user_attributes (key, value) VALUES (?, ?)", arrayOf("plan", "gold"))
        fun rows() = mainDbRows("v3_sessions", "session_id", "session_data", "sync_status")
        // Status codes of every session upload, in the order they were made.
        fun syncs() = BackendStandIn.requests().filter { it.path == "/api/sdk/v3/sessions" }.map { it.status }

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Expects the plain started event first, then the started-in-foreground event carrying the
        // session's ids and start time.
        awaitUntil(message = "the first session's events") { events.size == 2 }
        val first = V3SessionManager.currentSession()!!
        assertEquals(V3Session.V3SessionStarted, events[0])
        val started = events[1] as V3Session.V3StartedInForeground
        assertEquals(listOf(first.id, first.randomID, first.startTime.foregroundMicroStartTime), listOf(started.uuid, started.partialId, started.startTime))
        // While the session runs there is exactly one row, with sync status 0.
        val (id, data, status) = rows().single()
        assertEquals(listOf(first.id, "0"), listOf(id, status))
        val json = JSONObject(data!!)
        assertEquals(started.startTime, json.getLong("fs"))
        // A session started in the foreground has an fs key but no bs key.
        assertFalse(json.has("bs"))
        assertEquals(listOf(UserInfoProvider.getUserUUID(), "ana@example.com", """{"plan":"gold"}""", first.randomID.toLong()), listOf(json["uu"], json["uem"], json["ca"], json.getLong("partial_id")))
        assertEquals(listOf(true, false, true, false, false), listOf("pub", "pus", "pufr", "pua", "puc").map(json::getBoolean))
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", json["su"])
        assertTrue(json.getString("os").startsWith("Android ") && json.has("device") && json.has("screen_size"))

        // The next upload is refused with 429, as the wait below asserts.
        BackendStandIn.rateLimitLegacyNext(1, 1)
        activity.pause().stop()
        // Advances the main looper so the delayed background handling runs.
        idleMain(700)
        awaitUntil(message = "the refused sync") { syncs() == listOf(429) && events.size == 3 }
        assertEquals(V3Session.V3SessionFinished, events[2])
        // The refused session is kept with status 2 rather than deleted.
        assertEquals(listOf(first.id to "2"), rows().map { it[0] to it[2] })

        activity.start().resume()
        awaitUntil(message = "the second session") { V3SessionManager.currentSession()?.id.let { it != null && it != first.id } }
        val second = V3SessionManager.currentSession()!!
        // Waits until two screen-off receivers are registered before broadcasting, so the
        // broadcast has a receiver.
        awaitUntil(message = "the screen-off receiver") {
            shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) } == 2
        }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // One upload with status 200 carries both the refused first session and the second one.
        // The six events are three per session.
        awaitUntil(message = "the sync of both sessions") { syncs() == listOf(429, 200) && rows().isEmpty() && events.size == 6 }
        assertEquals(null, V3SessionManager.currentSession())
        val upload = BackendStandIn.legacyUploads("/api/sdk/v3/sessions").single()
        assertEquals(TOKEN, upload.fields()["application_token"])
        val sent = JSONArray(upload.fields()["sessions"]).let { a -> List(a.length()) { a.getJSONObject(it) } }
        assertEquals(listOf(first.id, second.id), sent.map { it["id"] })
        // Apart from the added id and duration keys, the uploaded first session equals the JSON
        // stored when it started.
        assertEquals(json.toString(), JSONObject(sent[0].toString()).apply { remove("id"); remove("duration") }.toString())
        assertTrue(sent.all { it.getLong("duration") > 0 })
    }
}
