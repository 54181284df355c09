/*
 * Builds an IO pool, a single-thread scheduled pool and a main-looper Handler, and hands out
 * dispatchers that wrap them. Serial and coalescing dispatchers run on the shared IO pool and are
 * cached per id, while dedicated dispatchers each get their own single-thread executor. One
 * AtomicBoolean is shared by the service, every dispatcher it builds and the rejection handler.
 * shutdown() sets that flag once, stops the pools and empties the caches. Dispatchers requested
 * after that are built fresh and never cached, and they drop tasks because they check the same
 * flag.
 */
package ai.belmetor.core.threading

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.warn

import android.os.Handler
import android.os.Looper
import android.os.Process

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Default [ThreadManager] implementation with three thread pools.
 *
 * - **IO pool**: 1 core thread, up to 2 threads, bounded queue of 8, [OverflowRejectionHandler] for rejected tasks.
 * - **Scheduled pool**: 1 thread (LCQ-sched).
 * - **Main thread**: [Handler] to [Looper.getMainLooper].
 *
 * The constructor is private; use [ServiceFactory.create] to create with real thread pools.
 */
internal class ThreadingService private constructor(
    private val logger: ILogger,
    private val ioPool: ExecutorService,
    private val scheduledPool: ScheduledExecutorService,
    private val mainHandler: Handler,
    private val isShutdown: AtomicBoolean,
    private val rejectionHandler: OverflowRejectionHandler?,
) : ThreadManager {

    private val ioDispatcher = ExecutorContext(ioPool, logger, isShutdown)
    private val mainDispatcher = HandlerDispatcher(mainHandler, logger, isShutdown)
    private val scheduler = ScheduledTaskScheduler(scheduledPool, logger, isShutdown)

    // Cached serial dispatchers keyed by executor ID for FIFO ordering guarantees
    private val orderedDispatchers = ConcurrentHashMap<String, Dispatcher>()

    // Cached coalescing dispatchers keyed by executor ID
    private val coalescingDispatchers = ConcurrentHashMap<String, Dispatcher>()

    // Cached lane dispatchers keyed by ID
    private val laneDispatchers = ConcurrentHashMap<String, Dispatcher>()

    // Cached dedicated single-thread dispatchers keyed by ID
    private val dedicatedDispatchers = ConcurrentHashMap<String, Dispatcher>()

    // Track dedicated executors for shutdown (serial dispatchers don't own executors)
    private val dedicatedExecutors = ConcurrentHashMap<String, ExecutorService>()

    /**
     * Built on first use from the dedicated dispatcher with id "data", so that thread starts only
     * when a parallel dispatcher is first requested; if the first request comes after shutdown,
     * the dispatcher wrapped here drops its tasks.
     */
    private val dataDispatcher by lazy {
        DataLaneExecutor(getDedicatedDispatcher("data"))
    }

    /**
     * Creates a FIFO dispatcher backed by [executor] with an unbounded queue.
     *
     * This dispatcher queues tasks while a task is running and submits them in order
     * as each one finishes. The pool queue is never used for ordering.
     */
    private fun newFifoDispatcher(executor: ExecutorService): Dispatcher =
        QueuedDispatcher(
            executor = executor,
            logger = logger,
            isShutdown = isShutdown,
            taskQueue = TaskQueue(),
            rejectionMessage = "Pool rejected ordered task during shutdown — task dropped",
        )

    /**
     * Differs from newFifoDispatcher only in using a KeyedTaskQueue and its own rejection message;
     * it always runs on ioPool.
     */
    private fun newCoalescingDispatcher(): Dispatcher =
        QueuedDispatcher(
            executor = ioPool,
            logger = logger,
            isShutdown = isShutdown,
            taskQueue = KeyedTaskQueue(),
            rejectionMessage = "Pool rejected coalescing task during shutdown — task dropped",
        )

    private fun resolveDataDispatcher(): ParallelDispatcher = dataDispatcher

    override fun getSerialExecutor(id: String): Dispatcher {
        // The lock-free read serves cached ids. On a miss, the flag is checked inside the lock
        // that shutdown() holds while clearing, so a dispatcher cached here is either cleared
        // later by shutdown() or never cached.
        return orderedDispatchers[id] ?: synchronized(orderedDispatchers) {
            if (isShutdown.get()) {
                logger.warn(
                    "LCQ-Core",
                    "threading",
                    "ThreadingService is shut down, returning inert dispatcher for '$id'",
                )
                // Not cached; because it sees the shared flag already set, it drops every task it
                // is given.
                return newFifoDispatcher(ioPool)
            }
            orderedDispatchers.getOrPut(id) { newFifoDispatcher(ioPool) }
        }
    }

    override fun getExecutor(id: String): Dispatcher {
        // Same double-checked pattern as getSerialExecutor, applied to the coalescing cache.
        return coalescingDispatchers[id] ?: synchronized(coalescingDispatchers) {
            if (isShutdown.get()) {
                logger.warn(
                    "LCQ-Core",
                    "threading",
                    "ThreadingService is shut down, returning inert dispatcher for '$id'",
                )
                return newCoalescingDispatcher()
            }
            coalescingDispatchers.getOrPut(id) { newCoalescingDispatcher() }
        }
    }

    override fun getScheduler(): Scheduler = scheduler

    fun getDedicatedDispatcher(id: String): Dispatcher {
        // Unlike the getters above, this checks the flag before the cached lookup too, so a caller
        // gets no cached dispatcher once shutdown has begun.
        if (isShutdown.get()) {
            logger.warn(
                "LCQ-Core",
                "threading",
                "ThreadingService is shut down, returning inert dispatcher for '$id'",
            )
            return newFifoDispatcher(ioPool)
        }
        // Fast path: already exists
        return dedicatedDispatchers[id] ?: synchronized(dedicatedDispatchers) {
            if (isShutdown.get()) {
                logger.warn(
                    "LCQ-Core",
                    "threading",
                    "ThreadingService is shut down, returning inert dispatcher for '$id'",
                )
                return newFifoDispatcher(ioPool)
            }
            // Re-read under the lock so that two callers racing on one id create only one
            // executor.
            dedicatedDispatchers[id] ?: run {
                // Threads are named from the id, for example "LCQ-data-0".
                val executor = Executors.newSingleThreadExecutor(createThreadFactory("LCQ-$id"))
                // Recorded so that shutdown() can stop this executor; the DirectDispatcher only
                // submits to it.
                dedicatedExecutors[id] = executor
                val dispatcher = DirectDispatcher(executor, logger, isShutdown)
                // Every write to this map happens under this lock, so putIfAbsent finds no entry
                // here and the new dispatcher is returned.
                dedicatedDispatchers.putIfAbsent(id, dispatcher) ?: dispatcher
            }
        }
    }

    override fun getParallelDispatcher(): ParallelDispatcher = resolveDataDispatcher()

    override fun shutdown() {
        // compareAndSet lets only the first caller tear down; repeated or concurrent calls return
        // at once.
        if (!isShutdown.compareAndSet(false, true)) return

        // Tasks already queued still run, but any later submission to ioPool is passed to the
        // rejection handler instead.
        ioPool.shutdown()
        rejectionHandler?.shutdown()
        scheduledPool.shutdown()

        // Dispatchers that callers already hold are not affected by the clear; they stop accepting
        // work through the shared flag.
        synchronized(orderedDispatchers) {
            orderedDispatchers.clear()
        }
        synchronized(coalescingDispatchers) {
            coalescingDispatchers.clear()
        }
        synchronized(laneDispatchers) {
            laneDispatchers.clear()
        }
        synchronized(dedicatedDispatchers) {
            // Executors are stopped and removed under the same lock that getDedicatedDispatcher
            // uses to create them, so none created concurrently escapes the teardown.
            dedicatedExecutors.values.forEach { it.shutdown() }
            dedicatedExecutors.clear()
            dedicatedDispatchers.clear()
        }
    }

    companion object ServiceFactory {

        fun create(
            logger: ILogger,
            diagnosticsRecorder: DiagnosticsRecorder? = null,
        ): ThreadingService {
            // The single flag that links shutdown() to every dispatcher and to the rejection
            // handler.
            val isShutdown = AtomicBoolean(false)
            // Receives tasks that ioPool rejects. With the one core thread busy and eight tasks
            // queued, a tenth task starts the second thread, and an eleventh arriving while both
            // threads are busy and the queue is full comes here.
            val tripwire = OverflowRejectionHandler(
                logger = logger,
                diagnostics = diagnosticsRecorder,
                isShutdown = isShutdown,
                overflowPoolFactory = OverflowPoolSupplier,
            )
            // Primary IO pool: 1 core thread, up to 2, bounded queue of 8;
            // rejected tasks are handed to the rejection handler.
            val ioPool = ThreadPoolExecutor(
                1,
                2,
                30L,
                TimeUnit.SECONDS,
                ArrayBlockingQueue(8),
                createThreadFactory("LCQ-io"),
                tripwire,
            )
            // A single thread runs all scheduled work, so a slow task delays the ones after it.
            val scheduledPool = ScheduledThreadPoolExecutor(
                1,
                createThreadFactory("LCQ-sched"),
            )
            val mainHandler = Handler(Looper.getMainLooper())

            return ThreadingService(logger, ioPool, scheduledPool, mainHandler, isShutdown, tripwire)
        }

        /**
         * Each factory has its own counter starting at 0, so threads are numbered per prefix:
         * LCQ-io-0, LCQ-io-1.
         */
        fun createThreadFactory(prefix: String): ThreadFactory {
            val counter = AtomicInteger(0)
            return ThreadFactory { runnable ->
                Thread {
                    // The priority is set inside the new thread, because the one-argument
                    // Process.setThreadPriority affects only the calling thread.
                    runWithBackgroundPriority(runnable)
                }.apply {
                    name = "$prefix-${counter.getAndIncrement()}"
                }
            }
        }

        private fun runWithBackgroundPriority(runnable: Runnable) {
            // Runs before the pool's worker loop, so every task on this thread keeps background
            // priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            runnable.run()
        }
    }
}
