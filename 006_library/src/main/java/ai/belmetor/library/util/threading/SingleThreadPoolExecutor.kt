/*
 * A ThreadPoolExecutor fixed at one thread, which lets even that core thread time out so no thread
 * lingers after keepAliveTime without work. Tasks wait in workQueue and run one at a time.
 * Subclasses get helpers that tag a failure log or an OutOfMemoryError report with the identifier.
 */
package ai.belmetor.library.util.threading

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.util.BelmetorSDKLogger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** A pool of one thread, which ends after [keepAliveTime] idle. */
internal open class SingleThreadPoolExecutor(
    private val identifier: String,
    keepAliveTime: Long,
    unit: TimeUnit,
    workQueue: BlockingQueue<Runnable>,
    threadFactory: ThreadFactory,
) : ThreadPoolExecutor(1, 1, keepAliveTime, unit, workQueue, threadFactory) {

    /**
     * allowCoreThreadTimeOut(true) throws IllegalArgumentException when keepAliveTime is zero, so
     * a positive keep-alive is required.
     */
    init {
        allowCoreThreadTimeOut(true)
    }

    protected fun defensiveLog(throwable: Throwable) {
        BelmetorSDKLogger.e("BELMETOR-Core", "Task on Exec#$identifier failed", throwable)
    }

    protected fun reportOOM(error: OutOfMemoryError) {
        IBGDiagnostics.reportNonFatal(error, "OOM in Exec#$identifier")
    }
}
