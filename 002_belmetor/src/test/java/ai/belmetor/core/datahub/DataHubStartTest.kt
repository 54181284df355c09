package ai.belmetor.core.datahub

import ai.belmetor.library.Belmetor
import ai.belmetor.stubs.BackendStandIn
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.PhoenixProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import ai.belmetor.testing.awaitUntil
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

/** A process whose earlier run fetched a config that turns the dev generator on and keeps the hub small. */
class GeneratorProcess : PhoenixProcess() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        BackendStandIn.setFeatures(FEATURES)
        File(filesDir, "belmetor/config").apply { mkdirs() }.resolve("config.json").writeText(FEATURES)
    }

    companion object {
        val FEATURES = """
            {"ttl": 3600000000,
             "fake_generator": {"enabled": true, "cadence_mus": 100000, "burst": 5},
             "data_hub": {"streaming_quota_uncompressed_bytes": 6000,
                          "streaming_overflow_threshold_uncompressed_bytes": 2500}}
        """.trimIndent()
    }
}

@RunWith(HostRunner::class)
@Config(application = GeneratorProcess::class)
class DataHubStartTest {
    @Test
    fun generatorEntriesAreRoutedAndTheOverflowShipsABlock() {
        val app = RuntimeEnvironment.getApplication()
        Belmetor.build(app, TOKEN, SECRET)
        val hub = File(app.filesDir, "belmetor/hub")

        // The overflow of the LIVE files drains them as a BLOCK envelope, with no lifecycle event.
        awaitUntil(message = "a block envelope") { BackendStandIn.envelopes("/api/sdk/v4/streaming").isNotEmpty() }
        val block = BackendStandIn.envelopes("/api/sdk/v4/streaming").first()
        assertEquals("block", block.header("IBG-TYPE"))
        assertTrue(block.header("IBG-IDEMPOTENCY-KEY").matches(Regex("[0-9a-f]{27}")))
        val items = block.items().associateBy { it.type() }
        assertEquals(setOf("live-logs", "multi-purpose"), items.keys)
        // Each line is one session-tagged entry: logs stream to live-logs, the rest to multi-purpose.
        val logs = items.getValue("live-logs").text().trim().lines().map(::JSONObject)
        assertTrue(logs.all { it.getString("type") in setOf("CONSOLE_LOG", "BELMETOR_LOG") })
        assertTrue(logs.all { it.getJSONObject("payload").getString("raw_session_id").length == 24 })
        val multi = items.getValue("multi-purpose").text().trim().lines().map { JSONObject(it).getString("type") }
        assertEquals(setOf("NAVIGATION", "INTERACTION", "LIFECYCLE"), multi.toSet())

        // Past the streaming quota, streaming entries go to the TOMBSTONE rings.
        awaitUntil(message = "tombstone batches") {
            File(hub, "tombstone/console-logs").list()!!.any { it.endsWith(".batch") } &&
                File(hub, "tombstone/navigation").list()!!.isNotEmpty()
        }
    }
}
