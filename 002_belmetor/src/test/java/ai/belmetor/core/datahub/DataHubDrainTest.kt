/*
 * Builds a DataHub the way DefaultHubFactory does, over a temporary folder, and fills it from
 * FakeDataGenerator with the hub paused. The LIVE and TOMBSTONE buckets are then drained as one
 * batch, written by BlockBodyWriter through an ItemWriter. The body is parsed back into typed
 * items so the test can check item order, tombstone content and the batch name. The name is the
 * first 12 bytes, as hex, of a SHA-256 over every item's content in order. Committing the batch
 * must empty both buckets and re-arm the overflow callback.
 */
package ai.belmetor.core.datahub

import ai.belmetor.core.client.BlockBodyWriter
import ai.belmetor.core.config.ConfigSnapshot
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.datahub.dev.FakeDataGenerator
import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.threading.Cancellable
import ai.belmetor.core.threading.ParallelDispatcher
import ai.belmetor.core.threading.Scheduler
import ai.belmetor.core.transport.ItemWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

/** The hub as DefaultHubFactory builds it, fed by the dev generator, drained as a crash-scope BLOCK body. */
class DataHubDrainTest {
    /**
     * The temporary root is the hub's baseDir, so the hub's files land under it, for example
     * hub/streaming/breadcrumbs.framed.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val logger = DefaultLogger(Int.MAX_VALUE)
    private val clock = object : Clock {
        // Wall-clock milliseconds are scaled to nanoseconds; monotonic time comes straight from
        // System.nanoTime.
        override val nanoTime get() = System.currentTimeMillis() * 1_000_000L
        override val monotonicNanos get() = System.nanoTime()
    }
    /**
     * This scheduler never runs anything and hands back a no-op Cancellable. As a result, the
     * generator emits only when emitBurst is called directly.
     */
    private val noScheduler = object : Scheduler {
        override fun schedule(delay: Long, runnable: Runnable) = Cancellable {}
        override fun scheduleRepeating(delay: Long, period: Long, runnable: Runnable) = Cancellable {}
    }

    /** Splits an ItemWriter body into (type, content) pairs. */
    private fun items(body: ByteArray): List<Pair<String, ByteArray>> {
        // Parses an item body. Each item is a JSON header, a blank line ("\n\n"), content-length
        // bytes of content, and two more separator bytes. For example, a 33-byte header at pos 0
        // gives end 33, start 35 and, for a content length of 3, stop 38; the next item then
        // starts at 40.
        val out = mutableListOf<Pair<String, ByteArray>>()
        var pos = 0
        while (pos < body.size) {
            // The range stops one byte before the end so that it + 1 stays in bounds. first throws
            // if no separator is left.
            val end = (pos until body.size - 1).first { body[it] == '\n'.code.toByte() && body[it + 1] == '\n'.code.toByte() }
            val header = JSONObject(String(body, pos, end - pos))
            val start = end + 2
            val stop = start + header.getInt("content-length")
            out += header.getString("type") to body.copyOfRange(start, stop)
            pos = stop + 2
        }
        return out
    }

    @Test
    fun aCrashScopeDrainCarriesLiveAndTombstoneItemsNamedByTheirDigestThenCommitEmptiesTheHub() {
        // Streaming gets a 1500-byte quota; the LIVE overflow callback is set to fire at 1000
        // bytes.
        val remote = JSONObject(
            """{"data_hub": {"streaming_quota_uncompressed_bytes": 1500, "streaming_overflow_threshold_uncompressed_bytes": 1000}}""",
        )
        // The remote JSON is resolved over an empty snapshot, and the configurator's current value
        // feeds the factory.
        val config = DataHubConfigurator().also { it.resolve(ResolvedConfig(remote, ConfigSnapshot(mapOf()))) }.current
        var overflows = 0
        val hub = DataHub.DefaultHubFactory().create(
            config = config,
            logger = logger,
            diagnostics = NoOpDiagnosticsRecorder,
            baseDir = tmp.root,
            overflowCallback = Flushable { overflows++ },
            dataExecutor = ParallelDispatcher { it.run() },
            entryDecorator = SessionTaggedEntryFactory { null },
        )
        hub.setPaused(true)
        val generator = FakeDataGenerator(hub, logger, clock, noScheduler, 5, 1000, 0, true)
        repeat(4) { generator.emitBurst() }

        // The LIVE overflow fires once until a drain purges it; past the quota, streaming went to TOMBSTONE.
        assertEquals(1, overflows)
        // After four bursts, both buckets must hold data: LIVE up to the quota, and TOMBSTONE for
        // what came after it.
        assertTrue(hub.hasBatch(LogicalBucket.LIVE) && hub.hasBatch(LogicalBucket.TOMBSTONE))

        // OR-ing the bucket flags asks for one batch spanning both buckets.
        val batch = hub.getBatch(LogicalBucket.LIVE or LogicalBucket.TOMBSTONE)
        val name = batch.name
        val body = ByteArrayOutputStream()
        BlockBodyWriter(batch, logger, NoOpDiagnosticsRecorder).writeTo(ItemWriter(body))
        val items = items(body.toByteArray())

        assertEquals(listOf("live-logs", "apm", "multi-purpose", "tombstone-logs"), items.map { it.first })
        val tombstoneTypes = items.last().second.decodeToString().trim().lines().map { JSONObject(it).getString("type") }
        assertEquals(setOf("CONSOLE_LOG", "BELMETOR_LOG", "NAVIGATION", "INTERACTION", "LIFECYCLE"), tombstoneTypes.toSet())
        // The digest covers only item contents, not headers, taken in body order.
        val digest = MessageDigest.getInstance("SHA-256").apply { items.forEach { update(it.second) } }.digest()
        // 12 bytes become 24 lowercase hex characters, which must equal the batch name.
        assertEquals(digest.take(12).joinToString("") { "%02x".format(it) }, name)

        batch.commit()
        assertFalse(hub.hasBatch(LogicalBucket.LIVE or LogicalBucket.TOMBSTONE))
        // After the commit, the streaming breadcrumbs file still holds 20 bytes.
        assertEquals(20L, File(tmp.root, "hub/streaming/breadcrumbs.framed").length())
        // The purge re-arms the overflow.
        repeat(2) { generator.emitBurst() }
        assertEquals(2, overflows)
    }
}
