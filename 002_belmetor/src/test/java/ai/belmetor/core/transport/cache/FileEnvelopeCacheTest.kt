package ai.belmetor.core.transport.cache

import ai.belmetor.core.diagnostics.NoOpDiagnosticsRecorder
import ai.belmetor.core.sdklogger.DefaultLogger
import ai.belmetor.core.transport.ByteSink
import ai.belmetor.core.transport.model.EnvelopeContext
import ai.belmetor.core.transport.model.EnvelopeType
import ai.belmetor.core.transport.model.EnvelopeWriter
import ai.belmetor.core.transport.model.Fence
import ai.belmetor.core.transport.model.FenceId
import ai.belmetor.core.transport.model.IdempotencyKey
import ai.belmetor.core.transport.model.ItemHeader
import ai.belmetor.core.transport.model.ItemType
import ai.belmetor.core.transport.model.Priority
import ai.belmetor.core.transport.model.internal.EnvelopeId
import ai.belmetor.core.transport.model.internal.EnvelopeMetadata
import ai.belmetor.core.transport.model.internal.EnvelopeStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class FileEnvelopeCacheTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val cache by lazy { FileEnvelopeCache(tmp.root, DefaultLogger(Int.MAX_VALUE), NoOpDiagnosticsRecorder) }
    private val id = EnvelopeId.fromMicros(1_234_567L)
    private val context = EnvelopeContext.create("token", "19.10.1", "1.0", "android", "15", "a".repeat(24), "b".repeat(24), "beta")
    private val metadata = EnvelopeMetadata.create(
        EnvelopeStatus.QUEUED, EnvelopeType.SESSION_END, id, 0, Priority.HIGH,
        fence = Fence(FenceId.parse("c".repeat(24)), isMaster = true),
    )

    private fun writer(vararg items: Pair<ItemType, String>) = object : EnvelopeWriter {
        override fun writeTo(sink: ByteSink) = items.forEach { (type, text) ->
            val bytes = text.toByteArray()
            sink.startItem(ItemHeader.create(type, bytes.size.toLong()))
            sink.writeBytes(bytes, 0, bytes.size)
            sink.endItem()
        }
    }

    @Test
    fun anEnvelopeReadsBackAsWrittenAndItsScheduleIsRewrittenInPlace() {
        cache.put(id.value, metadata, context, IdempotencyKey.create("d".repeat(24)), writer(ItemType.CONTEXT to "{}", ItemType.SESSION to "end"))
        assertEquals(listOf(id.value), cache.keys())

        val stored = cache.get(id.value)
        assertEquals(metadata, stored.metadata)
        assertEquals("context,session-end", stored.tail.subTypes)
        assertEquals(context, stored.tail.context)
        assertEquals("d".repeat(24) + "000", stored.tail.idempotencyKey)
        val payload = "{\"type\":\"context\",\"content-length\":2}\n\n{}\n\n{\"type\":\"session-end\",\"content-length\":3}\n\nend\n\n"
        assertEquals(payload, stored.payload.open().use { it.readBytes().decodeToString() })

        cache.update(id.value, { it.withFailureRetryDelay(99_000L) }) { it.copy(onlyDigest = "digest-1") }
        val updated = cache.get(id.value)
        assertEquals(1, updated.metadata.failureRetryCount)
        assertEquals(99_000L, updated.metadata.retryAfter)
        assertEquals(EnvelopeStatus.DELAYED, cache.getMetadata(id.value).status)
        assertEquals("digest-1", updated.tail.onlyDigest)
        assertEquals(payload, updated.payload.open().use { it.readBytes().decodeToString() })

        assertEquals(true, cache.delete(id.value))
        assertNull(cache.update(id.value, { it }) { it })
    }

    @Test
    fun anEnvelopeWithoutItemsLeavesNoFileAndATornFileIsUnreadable() {
        assertThrows(IllegalStateException::class.java) {
            cache.put(id.value, metadata, context, IdempotencyKey.create("d".repeat(24)), writer())
        }
        assertEquals(emptyList<String>(), tmp.root.list()!!.toList())

        cache.put(id.value, metadata, context, IdempotencyKey.create("d".repeat(24)), writer(ItemType.CRASH to "x"))
        RandomAccessFile(File(tmp.root, "${id.value}.env"), "rw").use { it.setLength(it.length() - 3) }
        assertThrows(IOException::class.java) { cache.get(id.value) }
    }
}
