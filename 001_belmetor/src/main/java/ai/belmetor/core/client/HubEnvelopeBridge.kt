package ai.belmetor.core.client

import ai.belmetor.core.datahub.Anomaly
import ai.belmetor.core.datahub.SegmentId
import ai.belmetor.core.datahub.SegmentListener
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.transport.ByteSink
import ai.belmetor.core.transport.model.ItemHeader

/**
 * Bridges the [SegmentListener] write-side contract into the delivery-owned [ByteSink]. Segment
 * ids are mapped to item types through [SegmentItemMap]; an unknown [SegmentId] is
 * logged as a warning and reported to diagnostics, and its segment is skipped.
 */
internal class HubEnvelopeBridge(
    private val sink: ByteSink,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
) : SegmentListener {
    /**
     * Counts only segments with a known id that were forwarded to the sink. Skipped segments are
     * never counted.
     */
    var segmentsStarted: Int = 0
        private set

    /**
     * Set when [startSegment] saw an unknown id; the following writes/end are
     * dropped. Cleared on the next start.
     */
    private var skippingSegment = false

    override fun startSegment(
        id: SegmentId,
        contentLength: Long,
    ) {
        val itemType = SegmentItemMap.resolve(id)
        if (itemType == null) {
            skippingSegment = true
            // Sanitized before it enters a log message so a caller-supplied id
            // can't forge log lines.
            val safeId = id.name.replace("\r", "").replace("\n", "")
            warn(logger, "LCQ-Core", LOG_AREA, "Unknown segment id=$safeId — skipping")
            reportException(
                diagnostics,
                IllegalArgumentException("Unknown SegmentId: $safeId"),
                LOG_AREA,
                "start-segment",
                0,
            )
            return
        }
        // Reset here so a known segment that follows an unknown one is forwarded, even if the
        // unknown one was never ended.
        skippingSegment = false
        segmentsStarted++
        sink.startItem(ItemHeader.create(itemType, contentLength))
    }

    override fun writePayload(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ) {
        // Bytes of a skipped segment are dropped, so they never reach the sink under another item.
        if (!skippingSegment) sink.writeBytes(buffer, offset, length)
    }

    override fun endSegment() {
        if (!skippingSegment) sink.endItem()
        // This is cleared after the check, so the end of a skipped segment is swallowed and the
        // next call starts clean.
        skippingSegment = false
    }

    override fun reportAnomaly(anomaly: Anomaly) {
        // Only PartitionQuarantined anomalies are logged and reported. Every other anomaly kind is silently
        // ignored.
        if (anomaly is Anomaly.PartitionQuarantined) {
            val partition = anomaly.internalPartition.replace("\r", "").replace("\n", "")
            // The bytesLost suffix appears only when bytesLost is non-null.
            val lost = anomaly.bytesLost?.let { " bytesLost=$it" } ?: ""
            warn(logger, "LCQ-Core", LOG_AREA, "DataHub partition quarantined: partition=$partition$lost")
            // Sanitized the same way as the log message.
            reportException(
                diagnostics,
                RuntimeException("Partition quarantined: $partition"),
                LOG_AREA,
                "partition-quarantined",
                0,
            )
        }
    }
}
