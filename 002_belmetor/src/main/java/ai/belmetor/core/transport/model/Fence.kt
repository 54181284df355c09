package ai.belmetor.core.transport.model

/**
 * Coordination state attached to an [Envelope].
 */
internal data class Fence(
    val id: FenceId,
    /** true on the master envelope of the fence. */
    val isMaster: Boolean,
)
