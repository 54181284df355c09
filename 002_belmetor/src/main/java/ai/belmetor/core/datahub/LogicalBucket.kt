package ai.belmetor.core.datahub

/** Logical buckets an entry is written to; the values are bits, so a drain scope may combine them. */
object LogicalBucket {
    const val LIVE = 1
    const val TOMBSTONE = 2
}
