package ai.belmetor.core.threading

import ai.belmetor.core.sdklogger.ILogger

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * FIFO dispatcher that queues tasks while a task is running and submits
 * them in order as each one finishes. A task rejected by the executor
 * is dropped with a warning and the next queued task is tried.
 */
internal class QueuedDispatcher(
    private val executor: ExecutorService,
    private val logger: ILogger,
    private val isShutdown: AtomicBoolean,
    private val taskQueue: LockedTaskQueue<Runnable>,
    private val rejectionMessage: String,
) : Dispatcher {
    override fun execute(task: Runnable) {
        if (isShutdown.get()) {
            logger.w("LCQ-Core", "Dispatcher is shut down, task dropped")
            return
        }

        // False means another task is in flight and this one was queued; true means the caller
        // must submit it.
        if (!taskQueue.tryAcquireOrEnqueue(task)) {
            // Task queued — running task will pick it up
            return
        }

        // Executor was idle — submit task directly
        submitWithFallback(task)
    }

    /**
     * Loops instead of recursing, so a run of rejections drops each task in turn and stops once
     * the queue returns null.
     */
    private fun submitWithFallback(firstTask: Runnable) {
        var toSubmit: Runnable? = firstTask
        while (toSubmit != null) {
            val task = toSubmit
            val runAndContinue = Runnable {
                try {
                    task.run()
                } finally {
                    submitNext()
                }
            }
            try {
                executor.execute(runAndContinue.defensive(logger))
                return
            } catch (e: RejectedExecutionException) {
                logger.w("LCQ-Core", rejectionMessage)
                toSubmit = taskQueue.finishAndDequeue()
            }
        }
    }

    private fun submitNext() {
        val next = taskQueue.finishAndDequeue() ?: return
        submitWithFallback(next)
    }
}
