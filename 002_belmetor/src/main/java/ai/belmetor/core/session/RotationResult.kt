package ai.belmetor.core.session

internal class RotationResult(
    override val finalizedOld: Session,
    private val surface: SessionSurfaceImpl,
    private val successor: SessionContext,
    private val oldHex: String,
) : SessionRotation {
    // Publishes the successor and drops the old record under the lock that guards rotate.
    override fun commit() {
        // Holding the surface lock keeps commit from interleaving with heartbeat, rotate or
        // shutdown.
        synchronized(SessionSurfaceImpl.lockOf(surface)) {
            // The successor is published before the old record is removed.
            SessionSurfaceImpl.contextHolderOf(surface).setCurrent(successor)
            SessionSurfaceImpl.storeOf(surface).remove(oldHex)
        }
    }
}
