/*
 * Serializes tasks per key on a shared pool. The first task of an idle key goes to the pool at
 * once, and later tasks wait in that key's deque. When a task ends, runInLane sends the next
 * queued task to the pool or removes the key. The lanes map is the only shared state and is used
 * only under its own lock.
 */
package ai.belmetor.library.util.threading

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** Runs the tasks of one key one after another, in order, on [pool]; different keys run in parallel. */
internal class OrderedExecutor(private val pool: ExecutorService) : AbstractExecutorService(), OrderedExecutorService {

    // Tasks waiting behind the running one, per key; a key is present while its lane runs.
    private val lanes = HashMap<String, ArrayDeque<Runnable>>()

    override fun execute(key: String, runnable: Runnable) {
        synchronized(lanes) {
            val lane = lanes[key]
            if (lane != null) {
                lane.addLast(runnable)
                return
            }
            // An empty deque marks the key as running, so tasks that arrive before this one ends
            // queue behind it.
            lanes[key] = ArrayDeque()
        }
        pool.execute { runInLane(key, runnable) }
    }

    /**
     * The FutureTask itself is the queued runnable, so the future completes when the lane reaches
     * it.
     */
    override fun <V> submit(key: String, callable: Callable<V>): Future<V> =
        FutureTask(callable).also { execute(key, it) }

    private fun runInLane(key: String, runnable: Runnable) {
        try {
            runnable.run()
        } finally {
            // This runs in finally so a throwing task still advances its lane; otherwise every
            // later task of the key would wait forever.
            val next = synchronized(lanes) {
                lanes.getValue(key).removeFirstOrNull().also { if (it == null) lanes.remove(key) }
            }
            if (next != null) pool.execute { runInLane(key, next) }
        }
    }

    /**
     * Keyless tasks go straight to the pool, with no ordering.
     */
    override fun execute(command: Runnable) = pool.execute(command)

    override fun shutdown() = pool.shutdown()

    override fun shutdownNow(): MutableList<Runnable> = pool.shutdownNow()

    override fun isShutdown() = pool.isShutdown

    override fun isTerminated() = pool.isTerminated

    override fun awaitTermination(timeout: Long, unit: TimeUnit) = pool.awaitTermination(timeout, unit)
}
