/*
 * Supplies a new two-thread pool with an unbounded queue each time it is invoked.
 */
package ai.belmetor.core.threading

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Creates the overflow pool used by [OverflowRejectionHandler].
 */
internal object OverflowPoolSupplier : () -> ExecutorService {
    override fun invoke(): ExecutorService = ThreadPoolExecutor(
        2,
        2,
        60L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue<Runnable>(),
        ThreadingService.createThreadFactory("LCQ-io-overflow"),
    ).apply {
        // Lets even core threads end after 60 idle seconds, so an unused pool keeps no threads.
        allowCoreThreadTimeOut(true)
    }
}
