package ai.belmetor.core.threading

import ai.belmetor.core.sdklogger.ILogger

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fire-and-forget [Dispatcher] that submits tasks to a single dedicated
 * [ExecutorService], guarded by a shutdown check and [defensive].
 */
internal class DirectDispatcher(
    private val executor: ExecutorService,
    private val logger: ILogger,
    private val isShutdown: AtomicBoolean,
) : Dispatcher {
    /**
     * Ordering comes from the executor; a single-thread executor runs tasks in submission order.
     */
    override fun execute(task: Runnable) {
        if (isShutdown.get()) {
            logger.w("LCQ-Core", "Dispatcher is shut down, task dropped")
            return
        }
        try {
            executor.execute(task.defensive(logger))
        } catch (e: RejectedExecutionException) {
            // Rejection is logged and swallowed, so callers never see the exception.
            logger.w("LCQ-Core", "Pool rejected task during shutdown — task dropped")
        }
    }
}
