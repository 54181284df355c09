package ai.belmetor.core.datahub

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.storage.StorageBackend
import ai.belmetor.core.storage.ZipSizeEstimator
import android.util.JsonWriter
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Routes Tombstone entries to a storage ring per type.
 *
 * [setListener] dumps the raw content of all healthy rings as one segment
 * and their attached files as a stored (uncompressed) zip segment.
 * Unhealthy rings are quarantined and reported as anomalies.
 */
internal class TombstoneHub(
    private val ringsByType: Map<String, StorageBackend>,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : BatchSink {

    /**
     * Returns 0 for a type with no ring; otherwise returns whatever the ring's append reports.
     */
    override fun write(item: BatchItem, flags: Int): Long {
        val ring = ringsByType[item.type]
        if (ring == null) {
            logger.error("LCQ-Core", LOG_TAG, "Unknown Tombstone type: ${item.type}")
            diagnostics.reportException(
                throwable = IllegalArgumentException("unknown_tombstone_type=${item.type}"),
                area = "hub",
                operation = "unknown-tombstone-type",
                priority = 1,
            )
            return 0L
        }

        // The entry's meta is read when bit 0 of the flags is set; no storage metadata is passed on.
        if ((flags and 1) != 0) {
            item.meta
        }

        return ring.append({ outputStream ->
            val jsonWriter = JsonWriter(OutputStreamWriter(outputStream, Charsets.UTF_8))
            item.writeTo(jsonWriter, flags)
            // Flush without closing: the writer buffers its output, and closing would also close
            // the ring's stream.
            jsonWriter.flush()
        }, null)
    }

    override fun isFull(): Boolean {
        val rings = ringsByType.values
        // With no rings configured this reports false.
        if (rings.isEmpty()) {
            return false
        }
        for (ring in rings) {
            // Returns true as soon as any single ring has batchCount > 0 or cargoCount > 0.
            if (ring.batchCount > 0 || ring.cargoCount > 0) {
                return true
            }
        }
        return false
    }

    override fun setListener(sink: SegmentListener) {
        // LinkedHashMap keeps the iteration order of ringsByType, so segments list rings in a
        // stable order.
        val healthyRings = LinkedHashMap<String, StorageBackend>()

        for ((type, ring) in ringsByType) {
            if (ring.isHealthy()) {
                healthyRings[type] = ring
            } else {
                // Quarantine runs before any segment is started, so anomalies reach the sink first
                // and those rings are left out of both segments.
                quarantinePartition(type, ring, sink)
            }
        }

        writeRawSegment(sink, healthyRings)
        writeZipSegment(sink, healthyRings)
    }

    private fun writeRawSegment(sink: SegmentListener, rings: Map<String, StorageBackend>) {
        var totalSize = 0L
        for (ring in rings.values) {
            totalSize += ring.usedBytes
        }
        if (totalSize == 0L) return

        // The declared size is the sum of usedBytes; each ring then appends its content in turn,
        // e.g. 300 + 200 bytes gives a 500-byte segment.
        sink.startSegment(SegmentId.logs, totalSize)
        val stream = SinkOutputStream(sink)
        for (ring in rings.values) {
            ring.writeBodiesTo(stream)
        }
        sink.endSegment()
    }

    private fun writeZipSegment(sink: SegmentListener, rings: Map<String, StorageBackend>) {
        var totalCount = 0
        for (ring in rings.values) {
            totalCount += ring.cargoCount
        }
        // When the cargoCount values add up to 0, no zip segment or trace is started.
        if (totalCount == 0) return

        val handle = diagnostics.startTrace("phx-hub-zip-tombstone")
        try {
            val entries = mutableListOf<ZipSizeEstimator.Entry>()
            for (ring in rings.values) {
                ring.forEachCargo { uid, extension, file ->
                    val fileName = "$uid.$extension"
                    entries.add(ZipSizeEstimator.Entry(fileName.toByteArray(Charsets.UTF_8).size, file.length()))
                }
            }
            // Returning here still ends the trace through the finally block.
            if (entries.isEmpty()) return

            val zipSize = ZipSizeEstimator.estimateSize(entries)

            sink.startSegment(SegmentId.screenshotsTombstone, zipSize)

            // Closing the zip stream finishes the archive, so this must complete before
            // endSegment.
            ZipOutputStream(SinkOutputStream(sink)).use { zos ->
                for (ring in rings.values) {
                    ring.forEachCargo { uid, extension, file ->
                        val fileSize = file.length()
                        val crc32 = FileChecksum.computeCrc32(file)

                        val zipEntry = ZipEntry("$uid.$extension")
                        // STORED entries need size, compressedSize and crc set before
                        // putNextEntry, or ZipOutputStream rejects the entry.
                        zipEntry.method = ZipEntry.STORED
                        zipEntry.size = fileSize
                        zipEntry.compressedSize = fileSize
                        zipEntry.crc = crc32
                        // A fixed time means identical files always produce identical entry bytes.
                        zipEntry.time = 318211200000L // 1980-02-01T00:00:00Z

                        zos.putNextEntry(zipEntry)
                        FileInputStream(file).use { fis ->
                            fis.copyTo(zos)
                        }
                        zos.closeEntry()
                    }
                }
            }

            sink.endSegment()
        } finally {
            handle.end()
        }
    }

    override fun purge(): Set<PartitionKey> {
        val unhealthyKeys = mutableSetOf<PartitionKey>()
        for ((type, ring) in ringsByType) {
            // Only IOException is treated as a failed purge; any other exception propagates to the
            // caller.
            val purged = try {
                ring.purge()
            } catch (exception: IOException) {
                logger.error("LCQ-Core", LOG_TAG, "purge failed for type=$type", exception)
                false
            }
            if (!purged) {
                // The returned set holds only the rings that failed to purge, so it is empty when
                // every purge succeeds.
                unhealthyKeys.add(PartitionKey(2, type))
            }
        }
        return unhealthyKeys
    }

    private fun quarantinePartition(type: String, ring: StorageBackend, sink: SegmentListener) {
        // A failure reading usedBytes yields a null bytesLost rather than aborting the quarantine.
        val bytesLost = runCatching { ring.usedBytes }.getOrNull()
        // A purge failure is logged and does not stop the anomaly from being reported.
        runCatching { ring.purge() }.onFailure { e ->
            logger.error("LCQ-Core", LOG_TAG, "ring.purge() failed during quarantine for $type", e)
        }

        val anomaly = Anomaly.PartitionQuarantined(
            internalPartition = type,
            affectedSegment = SegmentId.logs,
            cause = "ring.isHealthy() returned false",
            bytesLost = bytesLost,
        )
        sink.reportAnomaly(anomaly)

        logger.error("LCQ-Core", LOG_TAG, "Quarantined Tombstone ring $type (bytesLost=$bytesLost)")
        diagnostics.reportException(
            throwable = IllegalStateException("partition_quarantined: $type"),
            area = "hub",
            operation = "partition-quarantined",
        )
    }

    private companion object {
        const val LOG_TAG = "hub"
    }
}
