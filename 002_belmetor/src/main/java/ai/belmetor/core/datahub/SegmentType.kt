/*
 * SegmentId pairs a bucket number with a non-blank type name, checks both once at construction,
 * and compares by both fields, so the two "SCREENSHOTS" instances in the companion stay distinct.
 * The companion holds the fixed IDs used across the hub.
 */
package ai.belmetor.core.datahub

/**
 * Identifies a segment by logical bucket and type name.
 *
 * @param bucket [LogicalBucket.LIVE] or [LogicalBucket.TOMBSTONE].
 * @param name   Segment type name; must not be blank.
 */
class SegmentId(
    private val bucket: Int,
    val name: String,
) {
    init {
        // Only bucket values 1 and 2 pass. The companion instances go through this check when the
        // class loads, so a LogicalBucket constant outside that range would fail there.
        require(bucket == 1 || bucket == 2) {
            "SegmentId.bucket must be LogicalBucket.LIVE or LogicalBucket.TOMBSTONE; got $bucket"
        }
        require(name.isNotBlank()) {
            "SegmentId.name must not be blank"
        }
    }

    override fun toString(): String = "SegmentId(bucket=$bucket, name=$name)"

    /**
     * Int.hashCode returns the value itself, so bucket 2 with name "LOGS" gives 62 plus
     * "LOGS".hashCode().
     */
    override fun hashCode(): Int = 31 * bucket.hashCode() + name.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SegmentId) return false
        if (bucket != other.bucket) return false
        if (name != other.name) return false
        return true
    }

    companion object {
        /** LIVE-partition segments. */
        @JvmField
        val breadcrumbs = SegmentId(LogicalBucket.LIVE, "BREADCRUMBS")
        @JvmField
        val telemetry = SegmentId(LogicalBucket.LIVE, "TELEMETRY")
        @JvmField
        val multipurpose = SegmentId(LogicalBucket.LIVE, "MULTIPURPOSE")
        @JvmField
        val screenshotsLive = SegmentId(LogicalBucket.LIVE, "SCREENSHOTS")

        /** TOMBSTONE-partition segments. */
        @JvmField
        val logs = SegmentId(LogicalBucket.TOMBSTONE, "LOGS")
        @JvmField
        val screenshotsTombstone = SegmentId(LogicalBucket.TOMBSTONE, "SCREENSHOTS")
    }
}
