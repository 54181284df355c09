package ai.belmetor.core.datahub

/**
 * Key for a partition within a bucket.
 *
 * - The `bucket` field is the raw [LogicalBucket] int (1 = LIVE,
 *   2 = TOMBSTONE).
 * - The `name` field names the partition within its bucket and must not
 *   be blank.
 */
data class PartitionKey(
    val bucket: Int,
    val name: String,
) {
    init {
        // Any other bucket value throws IllegalArgumentException at construction, including LIVE
        // and TOMBSTONE combined.
        require(bucket == LogicalBucket.LIVE || bucket == LogicalBucket.TOMBSTONE) {
            "PartitionKey.bucket must be LogicalBucket.LIVE or LogicalBucket.TOMBSTONE; got $bucket"
        }
        require(name.isNotBlank()) { "PartitionKey.name must not be blank" }
    }
}
