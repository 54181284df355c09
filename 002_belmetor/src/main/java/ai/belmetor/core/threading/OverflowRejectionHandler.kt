package ai.belmetor.core.threading

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.sdklogger.ILogger
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

internal class OverflowRejectionHandler(
    private val logger: ILogger,
    /** Optional incident recorder so rejected IO tasks leave a diagnostic event. */
    private val diagnostics: DiagnosticsRecorder? = null,
    private val isShutdown: AtomicBoolean,
    private val overflowPoolFactory: () -> ExecutorService,
) : RejectedExecutionHandler {

    private val lock = Any()

    /**
     * Volatile so the unlocked fast-path read sees a fully published pool.
     */
    @Volatile private var overflowPool: ExecutorService? = null

    /**
     * Lazily creates (once) and caches the overflow pool via double-checked locking.
     *
     * @return the cached or newly-created overflow pool, or `null` when the manager is shutting down (the
     * pool is never created post-shutdown, preventing an orphaned, non-drained thread pool)
     */
    private fun getOverflowPool(): ExecutorService? {
        // Once the pool exists, callers skip the lock entirely.
        val existing = overflowPool
        if (existing != null) return existing

        synchronized(lock) {
            // Re-read under the lock, since another thread may have created the pool after the
            // first check. This keeps creation to a single pool.
            val cur = overflowPool
            if (cur != null) return cur
            // Shutdown guard inside the lock: never create a pool that shutdown() already missed.
            if (isShutdown.get()) return null
            // The factory runs at most once, and only while the lock is held.
            val created = overflowPoolFactory()
            overflowPool = created
            return created
        }
    }

    /**
     * Called by the executor when the IO thread pool queue is full. Redirects the task to overflow pool instead of
     * silently dropping it. Guards against `RejectedExecutionException` from the overflow pool during shutdown.
     */
    override fun rejectedExecution(r: Runnable, executor: ThreadPoolExecutor) {
        // The warning and diagnostic event are emitted even when the task is then dropped because
        // of shutdown.
        logger.w("LCQ-Core", "IO pool saturated — task redirected to overflow pool")
        diagnostics?.logEvent("bound_io_pool_task_rejected")

        // After shutdown the task is dropped without another log line and no pool is created.
        if (isShutdown.get()) return

        try {
            // A null pool means shutdown was set between the two checks, and the task is dropped
            // silently.
            getOverflowPool()?.execute(r)
        } catch (ex: RejectedExecutionException) {
            logger.w("LCQ-Core", "Overflow pool rejected task during shutdown — task dropped")
        }
    }

    /** Shuts down the overflow pool (if it was ever created). */
    fun shutdown() {
        // Sharing the lock with creation means a pool cannot appear partway through this call.
        synchronized(lock) { overflowPool?.shutdown() }
    }

    private companion object
}
