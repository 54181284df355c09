/*
 * Runs a returnable task on the executor and blocks the caller until it produces a value. Every
 * failure becomes a null result instead of an exception.
 */
package ai.belmetor.library.util.threading

import ai.belmetor.library.apichecker.ReturnableRunnable
import ai.belmetor.library.util.extenstions.ExtLogger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * Defaults: 60-second keep-alive, an unbounded LinkedBlockingQueue, and a PriorityThreadFactory
 * named by identifier.
 */
internal open class ReturnableSingleThreadExecutor @JvmOverloads constructor(
    private val identifier: String,
    keepAliveTime: Long = 60,
    unit: TimeUnit = TimeUnit.SECONDS,
    workQueue: BlockingQueue<Runnable> = LinkedBlockingQueue(),
    threadFactory: ThreadFactory = PriorityThreadFactory(identifier, 10),
) : SingleThreadPoolExecutor(identifier, keepAliveTime, unit, workQueue, threadFactory), ReturnableExecutor {

    override fun <T> executeAndGet(runnable: ReturnableRunnable<T>?): T? =
        try {
            submit(Callable {
                // Exceptions thrown by run are caught inside the task. They are logged, and an
                // OutOfMemoryError is also reported, so the future completes with null.
                try {
                    runnable?.run()
                } catch (e: Throwable) {
                    defensiveLog(e)
                    if (e is OutOfMemoryError) {
                        reportOOM(e)
                    }
                    null
                }
            }).get()
        } catch (e: ExecutionException) {
            defensiveLog(e)
            null
        } catch (e: InterruptedException) {
            ExtLogger.logMessage("Future task submitted to Exec#$identifier has bee interrupted")
            null
        } catch (e: OutOfMemoryError) {
            null
        }

}
