package ai.belmetor.core.session

import ai.belmetor.core.platform.Clock
import android.os.Process

/**
 * A [SessionComponent] that only carries a pre-minted session identity.
 *
 * [getSerializer] is the one working member: it returns the [GhostState]
 * created by [mintGhost]. Every other member throws.
 */
internal class GhostHost(
    private val clock: Clock,
    private val processId: Int = Process.myPid(),
) : SessionComponent {
    /**
     * Volatile, so an identity minted on one thread is visible to getSerializer on another without
     * locking.
     */
    @Volatile
    private var ghost: GhostState? = null

    /** Mints a fresh identity from the current clock readings. */
    fun mintGhost() {
        // The session id and the launch id are built from the same microsecond reading.
        val nowMicro = clock.microTime
        // Calling mintGhost again replaces the previous identity.
        ghost = GhostState(
            context = SessionContext(
                sessionId = SessionIds.create(nowMicro),
                launchId = SessionIds.create(nowMicro),
            ),
            startMicros = nowMicro,
            startMonotonicNanos = clock.monotonicNanos,
            processId = processId,
        )
    }

    /** Throws if [mintGhost] hasn't run. */
    override fun getSerializer(): GhostState = checkNotNull(ghost) { "exportState before mintGhost" }

    /**
     * The return type is Nothing, so each override below type-checks whatever its declared return
     * type is.
     */
    private fun notDrivable(op: String): Nothing =
        throw UnsupportedOperationException("GhostHost is identity-only; '$op' is not drivable before build")

    override fun current(): SessionContext = notDrivable("current")
    override fun onForeground(tsMicros: Long) = notDrivable("onForegroundEntered")
    override fun onBackground(tsMicros: Long) = notDrivable("onBackgroundEntered")
    override fun rotate(): SessionRotation = notDrivable("rotate")
    override fun recover(): RecoveryResult = notDrivable("recover")
    override fun adoptGhost(ghost: GhostState) = notDrivable("adopt")
    override fun removeSession(sessionId: String) = notDrivable("removeRecovered")
    override fun shutdown() = notDrivable("shutdown")
}
