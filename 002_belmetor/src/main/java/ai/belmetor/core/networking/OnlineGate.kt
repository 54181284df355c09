package ai.belmetor.core.networking

import ai.belmetor.core.platform.HealthCheckable
import ai.belmetor.core.platform.Startable
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * SDK-internal [NetworkMonitor] impl. Delegates [isConnected] to
 * [stateProvider]'s health check and runs Core's `awaitOnline` gate via
 * a [ReentrantLock] + [Condition].
 */
@OptIn(InternalCoreApi::class)
class OnlineGate(
    private val logger: ILogger,
    private val stateProvider: HealthCheckable,
) : NetworkMonitor,
    Startable {
    /**
     * Waiters in retry park on this lock's condition, and start wakes them through the same lock.
     */
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    override fun isConnected(): Boolean = stateProvider.isHealthy()

    override fun retry() {
        lock.withLock {
            // Re-check after every wake-up: await can return spuriously, and start wakes all
            // waiters even while still offline. There is no timeout, so a thread stays parked
            // until start runs while healthy.
            while (!stateProvider.isHealthy()) {
                logger.debug("LCQ-Core", "networking", "awaitOnline: offline — parking")
                condition.await()
            }
        }
        logger.debug("LCQ-Core", "networking", "awaitOnline: online — returning")
    }

    /**
     * Signal the [Condition] so any thread parked in [retry] re-checks
     * [isConnected].
     */
    override fun start() {
        // signalAll requires the lock to be held, otherwise it throws
        // IllegalMonitorStateException.
        lock.withLock { condition.signalAll() }
    }
}
