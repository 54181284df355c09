package ai.belmetor.core.datahub

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.storage.CargoDirectory
import ai.belmetor.core.storage.FramedFile
import ai.belmetor.core.storage.ZipSizeEstimator
import android.util.JsonWriter
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Segment-based [BatchSink] over the LIVE partitions.
 *
 * Routes entries to the BREADCRUMBS, TELEMETRY or MULTIPURPOSE file based on capture flags,
 * fires the overflow callback once the written bytes cross the threshold, and streams payload
 * bytes directly into the segment envelope via [SegmentListener].
 *
 * Screenshots are streamed as native zip — ZIP_STORED entries with pre-computed metadata,
 * so the bytes go straight from each disk file to the wire via `FileInputStream.copyTo`
 * without a deflate step.
 *
 * Errors thrown by the overflow callback are logged and reported, never rethrown.
 */
internal class SegmentedDataHub(
    private val breadcrumbsFile: FramedFile,
    private val telemetryFile: FramedFile,
    private val multipurposeFile: FramedFile,
    private val screenshotsDirectory: CargoDirectory,
    private val overflowCallback: Flushable,
    private val overflowThresholdBytes: Long,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : BatchSink {

    private val bytesWritten = AtomicLong(0L)
    private val overflowed = AtomicBoolean(false)

    /**
     * Accumulates totalWritten. Fires the overflow callback once when the threshold
     * is crossed; it fires again only after the partitions are truncated.
     * Callback errors are logged and reported.
     */
    private fun checkOverflow(totalWritten: Long) {
        // Adds first, so every write counts toward the total even after the callback has fired.
        val total = bytesWritten.addAndGet(totalWritten)
        if (total < overflowThresholdBytes) return
        // compareAndSet lets exactly one caller fire the callback, even when several writes cross
        // the threshold at once; purge clears the flag.
        if (!overflowed.compareAndSet(false, true)) return
        try {
            overflowCallback.flush()
        } catch (e: Throwable) {
            logger.error("LCQ-Core", "hub", "streamingOverflowCallback.onStreamingOverflow() threw", e)
            diagnostics.reportException(e, "hub", "streaming-overflow-callback-failed", 1)
        }
    }

    private fun checkPartitionHealth(
        file: FramedFile,
        partitionName: String,
        affectedSegment: SegmentId,
        sink: SegmentListener,
    ): Boolean {
        if (file.isValid()) return true
        // Read before reset so the lost size can be reported; it is null if reading an invalid
        // file throws.
        val bytesLost = runCatching { file.bodyEnd }.getOrNull()
        file.reset()
        sink.reportAnomaly(
            Anomaly.PartitionQuarantined(
                internalPartition = partitionName,
                affectedSegment = affectedSegment,
                cause = "isHealthy() returned false",
                bytesLost = bytesLost,
            )
        )
        logger.error("LCQ-Core", "hub", "Quarantined partition $partitionName (bytesLost=$bytesLost)")
        diagnostics.reportException(IllegalStateException("partition_quarantined: $partitionName"), "hub", "partition-quarantined")
        return false
    }

    private fun checkScreenshotsHealth(sink: SegmentListener): Boolean {
        if (screenshotsDirectory.isUsable()) return true
        val bytesLost = runCatching { screenshotsDirectory.totalBytes }.getOrNull()
        screenshotsDirectory.clear()
        sink.reportAnomaly(
            Anomaly.PartitionQuarantined(
                internalPartition = "SCREENSHOTS",
                affectedSegment = SegmentId.screenshotsLive,
                cause = "isHealthy() returned false",
                bytesLost = bytesLost,
            )
        )
        logger.error("LCQ-Core", "hub", "Quarantined partition SCREENSHOTS (bytesLost=$bytesLost)")
        diagnostics.reportException(IllegalStateException("partition_quarantined: SCREENSHOTS"), "hub", "partition-quarantined")
        return false
    }

    /**
     * Only IOException is turned into false; any other exception propagates to the caller.
     */
    private fun truncatePartition(file: FramedFile, name: String): Boolean {
        return try {
            file.reset()
            true
        } catch (e: IOException) {
            logger.error("LCQ-Core", "hub", "truncate failed for $name", e)
            false
        }
    }

    private fun writeSegment(sink: SegmentListener, segmentType: SegmentId, file: FramedFile) {
        // The declared length comes from validLength before any body bytes are streamed.
        sink.startSegment(segmentType, file.validLength)
        file.writeBodyTo(SinkOutputStream(sink))
        sink.endSegment()
    }

    /**
     * Writes the screenshots directory as a ZIP_STORED zip directly to the sink.
     *
     * The segment size is estimated up front from each entry's name length and file size.
     * Every entry uses [ZipEntry.STORED] with pre-computed size and CRC-32 and a fixed time.
     */
    private fun writeScreenshotsZip(
        sink: SegmentListener,
    ) {
        val trace = diagnostics.startTrace("phx-hub-zip-live")
        try {
            // The first pass only gathers name lengths and file sizes, because the segment size
            // must be declared before the zip is written.
            val entries = ArrayList<ZipSizeEstimator.Entry>()
            screenshotsDirectory.forEachCargo { name, ext, file ->
                entries.add(
                    ZipSizeEstimator.Entry(
                        nameUtf8Bytes = "$name.$ext".toByteArray(Charsets.UTF_8).size,
                        sizeBytes = file.length(),
                    )
                )
            }
            val estimatedSize = ZipSizeEstimator.estimateSize(entries)

            sink.startSegment(SegmentId.screenshotsLive, estimatedSize)
            ZipOutputStream(SinkOutputStream(sink))
                .use { zipStream ->
                    screenshotsDirectory.forEachCargo { name, ext, file ->
                        val fileSize = file.length()
                        val crc = FileChecksum.computeCrc32(file)
                        val entry =
                            ZipEntry(
                                "$name.$ext",
                            ).apply {
                                // ZipOutputStream rejects a STORED entry unless size, compressed
                                // size and CRC are set before putNextEntry.
                                method = ZipEntry.STORED
                                size = fileSize
                                compressedSize = fileSize
                                setCrc(crc)
                                // Fixed entry time
                                time = 318211200000L
                            }
                        // The fixed time keeps the zip bytes identical for identical files and
                        // names.
                        zipStream.putNextEntry(entry)
                        FileInputStream(file).use { fis ->
                            fis.copyTo(zipStream)
                        }
                        zipStream.closeEntry()
                    }
                }
            // Called after use has closed the zip stream, which writes the central directory.
            // Closing SinkOutputStream uses the no-op OutputStream.close, so the sink stays open.
            sink.endSegment()
        } finally {
            // The trace ends even when zipping or streaming throws.
            trace.end()
        }
    }

    // BatchSink implementation

    override fun write(entry: BatchItem, flags: Int): Long {
        if (flags and 0x01 != 0) entry.getMeta()
        val typeFile = when {
            // Only exactly 3 goes to MULTIPURPOSE; any other value with bit 2 set goes to
            // TELEMETRY, e.g. 2, 6 or 7.
            flags == 3 -> multipurposeFile
            flags and 2 != 0 -> telemetryFile
            else -> breadcrumbsFile
        }
        val preWriteEnd = typeFile.bodyEnd
        typeFile.append { sink ->
            val writer = JsonWriter(OutputStreamWriter(sink, Charsets.UTF_8))
            entry.writeTo(writer, flags)
            writer.flush()
        }
        // Measured from the body end, e.g. 100 before and 160 after counts 60 bytes.
        val written = typeFile.bodyEnd - preWriteEnd
        checkOverflow(written)
        return written
    }

    /**
     * True as soon as any partition holds at least one entry or file.
     */
    override fun isFull(): Boolean =
        breadcrumbsFile.entryCount > 0 ||
            telemetryFile.entryCount > 0 ||
            multipurposeFile.entryCount > 0 ||
            screenshotsDirectory.fileCount > 0

    /**
     * All partitions are health-checked before any segment is written, so anomalies are reported
     * first. Quarantined or empty partitions emit no segment.
     */
    override fun setListener(sink: SegmentListener) {
        val breadcrumbsOk = checkPartitionHealth(breadcrumbsFile, "BREADCRUMBS", SegmentId.breadcrumbs, sink)
        val telemetryOk = checkPartitionHealth(telemetryFile, "TELEMETRY", SegmentId.telemetry, sink)
        val multipurposeOk = checkPartitionHealth(multipurposeFile, "MULTIPURPOSE", SegmentId.multipurpose, sink)
        val screenshotsOk = checkScreenshotsHealth(sink)

        if (breadcrumbsOk && breadcrumbsFile.entryCount > 0) writeSegment(sink, SegmentId.breadcrumbs, breadcrumbsFile)
        if (telemetryOk && telemetryFile.entryCount > 0) writeSegment(sink, SegmentId.telemetry, telemetryFile)
        if (multipurposeOk && multipurposeFile.entryCount > 0) writeSegment(sink, SegmentId.multipurpose, multipurposeFile)
        if (screenshotsOk && screenshotsDirectory.fileCount > 0) writeScreenshotsZip(sink)
    }

    /**
     * Returns the partitions that could not be cleared; an empty set means all were cleared.
     */
    override fun purge(): Set<PartitionKey> {
        val dropped = mutableSetOf<PartitionKey>()
        if (!truncatePartition(breadcrumbsFile, "BREADCRUMBS")) dropped.add(breadcrumbsPartition)
        if (!truncatePartition(telemetryFile, "TELEMETRY")) dropped.add(telemetryPartition)
        if (!truncatePartition(multipurposeFile, "MULTIPURPOSE")) dropped.add(multipurposePartition)
        if (!screenshotsDirectory.clear()) dropped.add(screenshotsPartition)
        // Resetting both counters lets the overflow callback fire again after truncation.
        bytesWritten.set(0L)
        overflowed.set(false)
        return dropped
    }

    private companion object {
        private val breadcrumbsPartition = PartitionKey(LogicalBucket.LIVE, "BREADCRUMBS")
        private val telemetryPartition = PartitionKey(LogicalBucket.LIVE, "TELEMETRY")
        private val multipurposePartition = PartitionKey(LogicalBucket.LIVE, "MULTIPURPOSE")
        private val screenshotsPartition = PartitionKey(LogicalBucket.LIVE, "SCREENSHOTS")
    }

}
