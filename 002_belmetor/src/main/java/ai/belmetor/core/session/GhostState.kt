package ai.belmetor.core.session

/** Session identity captured by [GhostHost.mintGhost]. */
data class GhostState(
    val context: SessionContext,
    val startMicros: Long,
    val startMonotonicNanos: Long,
    val processId: Int,
)
