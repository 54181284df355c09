package ai.belmetor.core.transport.queue

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.transport.ByteSink
import ai.belmetor.core.transport.cache.FileEnvelopeCache
import ai.belmetor.core.transport.model.Envelope
import ai.belmetor.core.transport.model.EnvelopeContext
import ai.belmetor.core.transport.model.EnvelopeType
import ai.belmetor.core.transport.model.EnvelopeWriter
import ai.belmetor.core.transport.model.Fence
import ai.belmetor.core.transport.model.FenceId
import ai.belmetor.core.transport.model.IdempotencyKey
import ai.belmetor.core.transport.model.ItemHeader
import ai.belmetor.core.transport.model.ItemType
import ai.belmetor.core.transport.model.Priority
import ai.belmetor.core.transport.transmission.delay
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OutboxQueueTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private var nowMs = 1_000L
    private val clock = object : Clock {
        override val nanoTime get() = nowMs * 1_000_000L
        override val monotonicNanos get() = nanoTime
    }
    private val logger = DefaultLogger(Int.MAX_VALUE)
    private val names = mutableMapOf<String, String>()
    private val fence = FenceId.parse("f".repeat(24))

    private fun queue(cap: Int = 10) =
        OutboxQueue(FileEnvelopeCache(tmp.root, logger, NoOpDiagnosticsRecorder), logger, NoOpDiagnosticsRecorder, clock, cap)

    /** Enqueues an envelope one ms after the previous one; returns its outbox id, null when it was evicted at once. */
    private fun OutboxQueue.add(
        name: String,
        priority: Priority = Priority.NORMAL,
        type: EnvelopeType = EnvelopeType.BLOCK,
        fence: Fence? = null,
    ): String? {
        nowMs++
        val before = snapshot().toSet()
        enqueue(
            Envelope(
                type = type,
                writer = object : EnvelopeWriter {
                    override fun writeTo(sink: ByteSink) {
                        sink.startItem(ItemHeader.create(ItemType.LIVE_LOGS, 0))
                        sink.endItem()
                    }
                },
                context = EnvelopeContext.create("t", "1", "1", "android", "15", "a".repeat(24), "b".repeat(24), null),
                idempotencyKey = IdempotencyKey.create("e".repeat(24)),
                priority = priority,
                fence = fence,
            ),
        )
        return (snapshot() - before).singleOrNull()?.also { names[it] = name }
    }

    private fun OutboxQueue.takeName() = names.getValue(take().id)

    private fun OutboxQueue.stored() = snapshot().map(names::getValue).toSet()

    @Test
    fun theOldestDueEntryGoesFirstThenTheMostUrgentWhileTheHeadWaits() {
        val queue = queue()
        queue.add("a")
        queue.add("b", Priority.HIGH)
        queue.add("c", Priority.LOW)
        assertEquals(listOf("a", "b", "c"), List(3) { queue.takeName() })

        val d = queue.add("d")
        queue.add("e", Priority.LOW)
        queue.add("f", Priority.HIGH)
        queue.delay(d!!, nowMs + 500)
        assertEquals(listOf("f", "e"), List(2) { queue.takeName() })
        nowMs += 500
        assertEquals("d", queue.takeName())
    }

    @Test
    fun aMasterEnvelopeWaitsForTheOthersOfItsFence() {
        val queue = queue()
        queue.add("session end", Priority.HIGH, EnvelopeType.SESSION_END, Fence(fence, isMaster = true))
        queue.add("block", fence = Fence(fence, isMaster = false))
        queue.add("other session end", Priority.HIGH, EnvelopeType.SESSION_END, Fence(FenceId.parse("1".repeat(24)), true))
        assertEquals(listOf("other session end", "block", "session end"), List(3) { queue.takeName() })
    }

    @Test
    fun pastTheCapTheLeastUrgentFreeEntryIsEvictedWithItsFile() {
        val queue = queue(cap = 2)
        queue.add("master", Priority.LOW, EnvelopeType.SESSION_END, Fence(fence, isMaster = true))
        queue.add("block", Priority.HIGH, fence = Fence(fence, isMaster = false))
        queue.add("normal")
        // The LOW master is held by its fence, so the NORMAL entry goes.
        assertEquals(setOf("master", "block"), queue.stored())
        assertEquals(2, tmp.root.list()!!.count { it.endsWith(".env") })

        // Once the block is sent the master is free; among equals the oldest goes.
        queue.remove(queue.take().id)
        queue.add("newer")
        queue.add("newest")
        assertEquals(setOf("newer", "newest"), queue.stored())
        queue.add("latest")
        assertEquals(setOf("newest", "latest"), queue.stored())
    }
}
