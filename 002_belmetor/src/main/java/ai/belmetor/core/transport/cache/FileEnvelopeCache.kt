package ai.belmetor.core.transport.cache

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.transport.ItemWriter
import ai.belmetor.core.transport.model.EnvelopeContext
import ai.belmetor.core.transport.model.EnvelopeWriter
import ai.belmetor.core.transport.model.IdempotencyKey
import ai.belmetor.core.transport.model.internal.EnvelopeId
import ai.belmetor.core.transport.model.internal.EnvelopeMetadata
import ai.belmetor.core.transport.model.internal.EnvelopeTail
import ai.belmetor.core.transport.model.internal.TransmittableEnvelope
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * Disk-backed [TransportCache] storing each envelope as a single file:
 * `queue_directory/<envelopeId>.env`.
 *
 * The metadata is a fixed-size header at the start of the file, followed by the payload and
 * a trailing tail region, so [getMetadata]/[update]/[get] read fields in place.
 *
 * Re-stamping replaces the metadata bytes in place ([RandomAccessFile.write]); the tail region is
 * rewritten at its offset and the file is truncated to the new length. The payload is never read
 * into memory: [get] hands out a stream that opens a fresh fd wrapped in [LengthLimitedStream].
 * A write spools to a temp file that is renamed into place; [init] sweeps stale temp files.
 *
 * Thread-safety: not internally synchronized.
 */
@Suppress("TooManyFunctions")
internal class FileEnvelopeCache(
    private val queueDirectory: File,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : TransportCache {
    init {
        if (!queueDirectory.exists()) queueDirectory.mkdirs()
        deleteStaleTempFiles()
    }

    private fun deleteStaleTempFiles() {
        // These files come from a put that stopped before its rename or cleanup. keys only lists
        // names ending in ".env", so they are never reported as envelopes.
        queueDirectory.listFiles(FileFilter { file -> file.isFile && file.name.endsWith(".env.tmp") })?.forEach { it.delete() }
    }

    private fun fileFor(id: String): File = File(queueDirectory, "$id.env")

    private fun parseId(id: String): EnvelopeId = EnvelopeId.parseOrNull(id) ?: throw IOException("Malformed envelope id: $id")

    /**
     * Open a fresh fd on [file], seek to the payload's [offset], and wrap as a stream that
     * ends at [endOffset], the start of the tail. Closing the returned stream closes the fd.
     */
    private fun openPayloadStream(
        file: File,
        offset: Int,
        endOffset: Long,
    ): InputStream {
        val raf = FileInputStream(file)
        try {
            raf.channel.position(offset.toLong()) // seek via the channel, not the stream's tracked offset
            // The stream is capped at endOffset - offset bytes, so it stops where the tail begins.
            // For example, an offset of 43 with the tail at 143 gives 100 readable bytes.
            return LengthLimitedStream(raf, endOffset - offset)
        } catch (e: Exception) {
            try {
                raf.close()
            } catch (closeException: IOException) {
                e.addSuppressed(closeException)
            }
            throw e
        }
    }

    private class LengthLimitedStream(
        private val delegate: InputStream,
        private var remaining: Long,
    ) : InputStream() {
        override fun read(): Int {
            if (remaining <= 0) return -1
            val byte = delegate.read()
            if (byte != -1) remaining -= 1
            return byte
        }

        override fun read(
            buf: ByteArray,
            off: Int,
            len: Int,
        ): Int {
            // Reports end of stream once the limit is reached, even though tail bytes still follow
            // in the file.
            if (remaining <= 0) return -1
            // Clamps the request to the bytes left, so the delegate never reads into the tail. The
            // toInt is safe because the minimum is at most len.
            val toRead = minOf(len.toLong(), remaining).toInt()
            val n = delegate.read(buf, off, toRead)
            // A result of 0 or -1 leaves the count unchanged, and -1 passes through at real end of
            // file.
            if (n > 0) remaining -= n
            return n
        }

        override fun close() = delegate.close()
    }

    override fun put(
        id: String,
        metadata: EnvelopeMetadata,
        context: EnvelopeContext,
        idempotencyKey: IdempotencyKey,
        writer: EnvelopeWriter,
    ) {
        val file = fileFor(id)
        // The temp file sits next to the target, so the rename stays within one directory.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        try {
            FileOutputStream(tmp).use { fos ->
                fos.write(FileEnvelopeMetadata.codec.fromMetadata(metadata).toBytes())
                val itemWriter = ItemWriter(fos)
                try {
                    writer.writeTo(itemWriter)
                } finally {
                    // Flushes whatever writeTo wrote, even when it throws, before the sections are
                    // appended after it.
                    fos.flush()
                }
                val ledger = itemWriter.getItems()
                // Throwing here closes the stream through use, and the catch below then deletes
                // the temp file.
                if (ledger.isEmpty()) throw IllegalStateException("envelope has no items — cannot produce a framed send")
                val itemsPayload = ledger.joinToString(",") { it.wireValue }.toByteArray(Charsets.UTF_8)
                val contextBytes = EnvelopeSerializer.encodeContext(context)
                // Section ids: 1 = items, 3 = context, 5 = idempotency key
                EnvelopeSerializer.writeRecords(
                    fos,
                    listOf(
                        1.toByte() to itemsPayload,
                        3.toByte() to contextBytes,
                        5.toByte() to idempotencyKey.value.toByteArray(Charsets.UTF_8),
                    ),
                )
            }
            // The rename runs only after the stream is closed, so the ".env" name never points to
            // a partly written file.
            if (!tmp.renameTo(file)) throw IOException("Failed to commit envelope $id (rename failed)")
        } catch (t: Throwable) {
            logger.error("LCQ-Core", "transport", "Failed to save envelope $id to disk; rolling back temp file", t)
            diagnostics.reportException(t, "transport", "save", 1)
            tmp.delete()
            // Rethrows after the temp file is removed, so the caller still sees every failure,
            // including a failed rename.
            throw t
        }
    }

    override fun get(id: String): TransmittableEnvelope {
        val file = fileFor(id)
        if (!file.exists()) throw IOException("File does not exist: $id")
        val metadata =
            RandomAccessFile(file, "r")
                .use { FileEnvelopeMetadata.codec.readFrom(it) }
                .toMetadata(parseId(id))

        val (tail, payloadEnd) = EnvelopeSerializer.readTrailer(file)
        // The payload data starts at byte offset 43
        return TransmittableEnvelope(
            metadata,
            tail,
            { openPayloadStream(file, 43, payloadEnd) },
        )
    }

    override fun getMetadata(id: String): EnvelopeMetadata {
        val file = fileFor(id)
        if (!file.exists()) throw IOException("File does not exist: $id")
        val meta =
            RandomAccessFile(file, "r")
                .use { FileEnvelopeMetadata.codec.readFrom(it).toMetadata(parseId(id)) }
        return meta
    }

    override fun update(
        id: String,
        meta: (EnvelopeMetadata) -> EnvelopeMetadata,
        tail: (EnvelopeTail) -> EnvelopeTail,
    ): EnvelopeMetadata? {
        val file = fileFor(id)
        // A missing file yields null here, while get and getMetadata throw.
        if (!file.exists()) return null
        // A malformed id throws IOException before the file is opened for writing.
        val parsedId = parseId(id)
        return RandomAccessFile(file, "rw").use { raf ->
            val current = FileEnvelopeMetadata.codec.readFrom(raf)

            // Only touch the tail region when the caller actually wants to change it; the identity
            // transform is detected by reference so callers can skip a no-op write.
            if (tail !== CacheTransforms.itemIdentity) {
                val (oldTail, ipOffset) = EnvelopeSerializer.readTrailer(raf)
                val newTail = tail(oldTail)
                val newBytes = EnvelopeSerializer.encodeTail(newTail)
                raf.seek(ipOffset)
                raf.write(newBytes)
                // Truncates when the new tail is shorter. For example, a tail at 500 rewritten to
                // 30 bytes leaves a file length of 530.
                raf.setLength(ipOffset + newBytes.size)
            }

            // Only touch the metadata span when there is an actual metadata change — write it back
            // in place (fixed size, no offset shift).
            if (meta === CacheTransforms.metadataIdentity) {
                current.toMetadata(parsedId)
            } else {
                val updated = current.copyWithMetadata(meta(current.toMetadata(parsedId)))
                // The header has a fixed size, so overwriting it at 0 never shifts the payload or
                // tail offsets.
                raf.seek(0)
                raf.write(updated.toBytes())
                updated.toMetadata(parsedId)
            }
        }
    }

    override fun delete(id: String): Boolean = fileFor(id).delete()

    override fun keys(): List<String> {
        val listed: Array<File> =
            queueDirectory.listFiles(FileFilter { file -> file.isFile && file.name.endsWith(".env") }) ?: return emptyList()
        // The order is lexicographic on the id string. nameWithoutExtension strips the ".env"
        // suffix.
        return listed.sortedBy { it.name }.map { it.nameWithoutExtension }
    }

    companion object
}
