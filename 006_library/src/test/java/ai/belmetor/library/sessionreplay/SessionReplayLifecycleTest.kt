/*
 * Drives one replay through the public SDK from recording to upload or deletion. The backend
 * features enable replay, and a foreground Activity creates a RUNNING metadata row with a
 * screenshot and log lines on disk. Backgrounding turns the row OFFLINE and compresses those
 * files. On the next foreground the sync callback is offered each finished replay. Because the
 * callback accepts only its first offer, the first replay is uploaded and the second is synced
 * with sdk_sampled set and then deleted.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.Belmetor
import ai.belmetor.library.sessionV3.manager.V3SessionManager
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.sessionreplay.model.SessionMetadata
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import ai.belmetor.testing.idleMain
import ai.belmetor.testing.mainDbRows
import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class SessionReplayLifecycleTest {
    @OptIn(ExperimentalVideoLikeReplay::class)
    @Test
    fun aForegroundSessionIsRecordedFinalizedOfferedToTheHostThenUploadedOrDeleted() {
        val app = RuntimeEnvironment.getApplication()
        val asked = Collections.synchronizedList(mutableListOf<SessionMetadata>())
        // The callback records each metadata it is offered and returns true only when the list has
        // just reached size 1, so every later replay is declined.
        SessionReplay.setSyncCallback { asked += it; asked.size == 1 }
        SessionReplay.setCapturingMode(2)
        BackendStandIn.setLegacyFeatures("""{"session_replay":{"enabled":true}}""")
        Belmetor.build(app, TOKEN, SECRET)
        awaitUntil(message = "replay on") { SessionReplayServiceLocator.replayConfigurationsProvider.isSrEnabled }
        // Each row holds the session id, the foreground start time in microseconds, the random id
        // and the status, in the order the assertions index them.
        fun rows() = mainDbRows("session_replay_metadata", "suuid", "start_time", "partial_id", "status")
        fun dir(id: String) = File(app.filesDir, "belmetor-library/session-replay/$id")
        fun uploads(kind: String) = BackendStandIn.requests().filter { it.path.endsWith("/$kind") }.map { it.path }
        // Collects the session objects from the sessions field of every v3 session upload, in
        // upload order, so index 1 is the second replay.
        fun synced() = BackendStandIn.legacyUploads("/api/sdk/v3/sessions").flatMap { u ->
            JSONArray(u.fields()["sessions"]).let { a -> List(a.length()) { a.getJSONObject(it) } }
        }

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val first = V3SessionManager.currentSession()!!
        val start = first.startTime.foregroundMicroStartTime
        awaitUntil(message = "the replay row") { rows().isNotEmpty() }
        assertEquals(listOf(listOf(first.id, "$start", "${first.randomID}", "RUNNING")), rows())
        val shots = File(dir(first.id), "screenshots")
        awaitUntil(message = "a screenshot and its line") {
            shots.list().orEmpty().isNotEmpty() && File(dir(first.id), "logs.txt").readText().contains("\"SCREENSHOT\"")
        }
        val webp = shots.listFiles()!!.single()
        assertTrue(webp.name.matches(Regex("sr_\\d+\\.webp")))
        // The text is read here because finalizing deletes logs.txt, and the compressed copy is
        // later compared against it.
        val lines = File(dir(first.id), "logs.txt").readText()

        // Backgrounding the only Activity finalizes the replay: the status becomes OFFLINE, and
        // logs.txt and the screenshots folder survive only as their gzip and zip copies.
        activity.pause().stop()
        idleMain(700)
        awaitUntil(message = "the finalized replay") { rows().singleOrNull()?.get(3) == "OFFLINE" }
        assertFalse(File(dir(first.id), "logs.txt").exists() || shots.exists())
        val gz = File(dir(first.id), "logs-cp.txt").readBytes()
        // The check uses startsWith because the compressed log may hold lines added after the read
        // above.
        assertTrue(GZIPInputStream(gz.inputStream()).reader().readText().startsWith(lines))
        val zip = File(dir(first.id), "screenshots-cp.zip").readBytes()
        // The zip must hold exactly one entry, named like the webp seen before. After that entry's
        // bytes are read, asking for another entry gives null.
        ZipInputStream(zip.inputStream()).use { assertEquals(webp.name, it.nextEntry!!.name); assertEquals(null, it.apply { readBytes() }.nextEntry) }

        activity.restart().resume()
        // The upload path joins the token, the microsecond start time and the random id, which
        // match the row fields.
        val path = "/api/sdk/v3/sessions/$TOKEN-$start-${first.randomID}"
        awaitUntil(message = "the kept replay's uploads") { uploads("screenshots").isNotEmpty() && !dir(first.id).exists() }
        // Logs go up before screenshots, and each upload body equals the compressed file's bytes.
        assertEquals(listOf("$path/logs", "$path/screenshots"), BackendStandIn.requests().map { it.path }.filter { it.startsWith(path) })
        assertArrayEquals(gz, BackendStandIn.legacyUploads("$path/logs").single().files().single().content())
        assertArrayEquals(zip, BackendStandIn.legacyUploads("$path/screenshots").single().files().single().content())
        val sent = synced().single()
        val sra = sent.getJSONObject("sra")
        assertEquals(listOf(first.id, 1, 1, 2, 0), listOf("session_id", "screenshots_count", "screenshots_metadata_count", "capturing_mode", "screenshot_quality").map(sra::get))
        assertTrue(sra.getInt("user_steps_count") >= 1 && !sra.getBoolean("sdk_sampled"))
        val metadata = asked.single()
        // The callback's metadata matches the synced device, os and app version. Its duration in
        // seconds is the synced microsecond value truncated, so 2,500,000 µs gives 2.
        assertEquals(listOf(sent["device"], sent["os"], sent["app_version"], TimeUnit.MICROSECONDS.toSeconds(sent.getLong("duration"))),
            listOf(metadata.device, metadata.os, metadata.appVersion, metadata.sessionDurationInSeconds))
        val second = V3SessionManager.currentSession()!!
        assertEquals(listOf(second.id), rows().map { it[0] })

        activity.pause().stop()
        idleMain(700)
        awaitUntil(message = "the second finalized replay ${rows()}") { rows().singleOrNull()?.get(3) == "OFFLINE" }
        activity.restart().resume()
        // The second replay is offered, its session data is still synced, and its directory is
        // deleted.
        awaitUntil(message = "the rejected replay") { asked.size == 2 && synced().size == 2 && !dir(second.id).exists() }
        assertEquals(listOf(V3SessionManager.currentSession()!!.id), rows().map { it[0] })
        assertTrue(synced()[1].getJSONObject("sra").getBoolean("sdk_sampled"))
        // Only the first replay's two uploads exist: 2 − 1 = 1.
        assertEquals(1, uploads("logs").size + uploads("screenshots").size - 1)
    }
}
