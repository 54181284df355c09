package ai.belmetor.library.sessionreplay

/**
 * Per-session state tracked for the session replay sync flow.
 */
data class SRSessionMetadata(
    val uuid: String,
    val startTime: Long,
    val partialId: UInt,
    var status: String,
) {

    /**
     * The status field is mutable and is updated in place during sync.
     */
    override fun toString(): String =
        "SRSessionMetadata(uuid=$uuid, startTime=$startTime, partialId=$partialId, status=$status)"
}
