package ai.belmetor.core.datahub

/**
 * Event a hub component reports to a sink through `reportAnomaly`.
 */
internal sealed class Anomaly {
    /**
     * bytesLost is nullable, and a null value carries no byte count.
     */
    data class PartitionQuarantined(
        val internalPartition: String,
        val affectedSegment: SegmentId,
        val cause: String,
        val bytesLost: Long?,
    ) : Anomaly()
}
