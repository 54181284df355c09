package ai.belmetor.core.threading

import ai.belmetor.core.sdklogger.ILogger
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Both methods always return a Cancellable. They never propagate RejectedExecutionException from
 * the pool.
 */
public class ScheduledTaskScheduler(
    private val scheduledExecutor: ScheduledExecutorService,
    private val logger: ILogger,
    private val isShutdown: AtomicBoolean,
) : Scheduler {

    /**
     * Submits a one-shot [runnable] to the scheduled pool for delayed execution. The work is wrapped defensively so
     * a throwing task is logged instead of escaping, and a post-shutdown [RejectedExecutionException] is
     * caught gracefully instead of propagating.
     *
     * @param delayMs delay before execution, in milliseconds
     * @param runnable the task to run after the delay
     * @return a [Cancellable] to cancel the task; a no-op handle if the scheduler is shut down or the pool rejected it
     */
    public override fun schedule(delayMs: Long, runnable: Runnable): Cancellable {
        // Shutdown may still land after this check, so a rejection from the pool is handled below
        // as well.
        if (isShutdown.get()) {
            logger.w("LCQ-Core", "Scheduler is shut down, task not scheduled")
            return Cancellables.getNoOp()
        }

        val future: ScheduledFuture<*>? =
            try {
                // For a one-shot task an exception would otherwise sit in the future, which
                // nothing here reads. The wrapper logs it instead.
                scheduledExecutor.schedule(
                    runnable.defensive(logger),
                    delayMs,
                    TimeUnit.MILLISECONDS,
                )
            } catch (ex: RejectedExecutionException) {
                logger.w(
                    "LCQ-Core",
                    "Scheduled pool rejected task during shutdown — task dropped",
                )
                // A rejection becomes the no-op handle below, so callers can always call cancel().
                null
            }
        return future?.let { ScheduledFutureHandle(it) } ?: Cancellables.getNoOp()
    }

    /**
     * Submits a repeating [runnable] to the scheduled pool with fixed-delay scheduling: each subsequent run begins
     * [delayMs] after the previous run finishes. Wrapped defensively; post-shutdown submissions are dropped
     * gracefully.
     *
     * @param initialDelayMs delay before the first run, in milliseconds
     * @param delayMs delay between the end of one run and the start of the next, in milliseconds
     * @param runnable the task to run repeatedly
     * @return a [Cancellable] to cancel the repeating task; a no-op handle if shut down or rejected
     */
    public override fun scheduleRepeating(
        initialDelayMs: Long,
        delayMs: Long,
        runnable: Runnable,
    ): Cancellable {
        if (isShutdown.get()) {
            logger.w("LCQ-Core", "Scheduler is shut down, task not scheduled")
            return Cancellables.getNoOp()
        }

        val future: ScheduledFuture<*>? =
            try {
                // Without the wrapper, one throwing run would stop all later runs, since a
                // periodic task is suppressed after an exception. Runs never overlap. With initial
                // 1000, delay 5000 and a 2000 ms run, starts fall at 1000, 8000, 15000.
                scheduledExecutor.scheduleWithFixedDelay(
                    runnable.defensive(logger),
                    initialDelayMs,
                    delayMs,
                    TimeUnit.MILLISECONDS,
                )
            } catch (ex: RejectedExecutionException) {
                logger.w(
                    "LCQ-Core",
                    "Scheduled pool rejected task during shutdown — task dropped",
                )
                // Same fallback as the one-shot path: the caller receives the no-op handle.
                null
            }
        return future?.let { ScheduledFutureHandle(it) } ?: Cancellables.getNoOp()
    }
}
