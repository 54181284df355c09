/*
 * Holds the data hub's quotas, overflow threshold, per-type tombstone policies and submit queue
 * capacity, and checks them together. validate collects one message per broken rule instead of
 * throwing, so an empty list means the values passed; it is not run on construction. equals and
 * hashCode compare all five values, including the policy map by content.
 */
package ai.belmetor.core.datahub

/**
 * Configuration parameters for the data hub.
 */
class DataHubConfig(
    val streamingQuotaBytes: Long,
    val telemetryQuotaCount: Int,
    val streamingOverflowThresholdBytes: Long,
    perTypeTombstonePolicies: Map<String, TombstonePartitionPolicy>,
    val submitQueueCapacity: Int,
) {
    /**
     * Copies the constructor map, so later changes to the caller's map do not show up here.
     */
    val perTypeTombstonePolicies: Map<String, TombstonePartitionPolicy> = perTypeTombstonePolicies.toMap()

    fun validate(): List<String> {
        val errors = mutableListOf<String>()
        if (streamingQuotaBytes <= 0L) errors.add("streamingQuotaBytes must be > 0")
        if (telemetryQuotaCount <= 0) errors.add("telemetryQuotaCount must be > 0")
        // The threshold must lie within the quota: with a 1000-byte quota, 1000 passes, but 0 or
        // 1001 each add an error.
        if (streamingOverflowThresholdBytes <= 0 ||
            streamingOverflowThresholdBytes > streamingQuotaBytes) {
            errors.add("streamingOverflowThresholdBytes must be in (0, streamingQuotaBytes]")
        }
        if (perTypeTombstonePolicies.isEmpty()) {
            errors.add("perTypeTombstonePolicies must be non-empty")
        }
        if (submitQueueCapacity <= 0) errors.add("submitQueueCapacity must be > 0")
        return errors
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataHubConfig) return false
        if (streamingQuotaBytes != other.streamingQuotaBytes) return false
        if (telemetryQuotaCount != other.telemetryQuotaCount) return false
        if (streamingOverflowThresholdBytes != other.streamingOverflowThresholdBytes) return false
        if (perTypeTombstonePolicies != other.perTypeTombstonePolicies) return false
        if (submitQueueCapacity != other.submitQueueCapacity) return false
        return true
    }

    override fun hashCode(): Int {
        var result = streamingQuotaBytes.hashCode()
        // Folds the fields in with the usual 31 multiplier, in the same order that equals compares
        // them.
        result = 31 * result + telemetryQuotaCount.hashCode()
        result = 31 * result + streamingOverflowThresholdBytes.hashCode()
        result = 31 * result + perTypeTombstonePolicies.hashCode()
        result = 31 * result + submitQueueCapacity.hashCode()
        return result
    }

    override fun toString(): String {
        return "DataHubConfig(" +
                "streamingQuotaBytes=$streamingQuotaBytes, " +
                "telemetryQuotaCount=$telemetryQuotaCount, " +
                "streamingOverflowThresholdBytes=$streamingOverflowThresholdBytes, " +
                "perTypeTombstonePolicies=$perTypeTombstonePolicies, " +
                "submitQueueCapacity=$submitQueueCapacity)"
    }
}
