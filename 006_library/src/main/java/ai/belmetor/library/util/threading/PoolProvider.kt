/*
 * Creates the SDK's executors lazily and hands them out: a cached IO pool given
 * THREAD_PRIORITY_BACKGROUND, an ordered executor on that same pool, a one-thread scheduler, two
 * named ReturnableSingleThreadExecutor instances and a main-looper handler. Each is built at first
 * use by Kotlin's synchronized lazy, so one instance serves the whole process. Callers either post
 * a Runnable or submit a Callable to get a Future.
 */
package ai.belmetor.library.util.threading

import ai.belmetor.library.util.BelmetorSDKLogger
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** The SDK's shared executors. */
object PoolProvider {
    /** Identifier (thread-name prefix) of the diagnostics database executor. */
    internal const val DIAGNOSTICS_DB_EXECUTOR = "IBG-diagnostics-db-executor"

    private val diagnosticsDatabaseExecutor by lazy { ReturnableSingleThreadExecutor(DIAGNOSTICS_DB_EXECUTOR) }

    private val featuresFlagsCheckerExecutor by lazy { ReturnableSingleThreadExecutor("IBG-features-flags-checker") }

    private val mainThreadHandler by lazy { Handler(Looper.getMainLooper()) }

    val ioExecutor: ExecutorService by lazy {
        Executors.newCachedThreadPool(PriorityThreadFactory("IBG-io-executor", Process.THREAD_PRIORITY_BACKGROUND))
    }

    /**
     * Keyed tasks share the IO pool's threads; order holds only among tasks with the same key.
     */
    val orderedExecutor: OrderedExecutorService by lazy { OrderedExecutor(ioExecutor) }

    val scheduledExecutor: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor(PriorityThreadFactory("IBG-scheduled-executor", Process.THREAD_PRIORITY_BACKGROUND))
    }

    /**
     * Returns the object itself, for Java callers that expect an instance.
     */
    @JvmStatic
    fun getInstance(): PoolProvider = this

    @JvmStatic
    fun getDiagnosticsDatabaseExecutor(): ReturnableExecutor = diagnosticsDatabaseExecutor

    @JvmStatic
    fun getFeaturesFlagsCheckerExecutor(): Executor = featuresFlagsCheckerExecutor

    @JvmStatic
    fun postIOTask(runnable: Runnable) {
        ioExecutor.execute(runnable)
    }

    /**
     * An exception thrown by the callable is delivered through the Future, when get() is called.
     */
    @JvmStatic
    fun <T> submitIOTask(callable: Callable<T>): Future<T> = ioExecutor.submit(callable)

    /** Runs [runnable] on the IO pool after every task posted earlier with the same [key]. */
    @JvmStatic
    fun postOrderedIOTask(key: String, runnable: Runnable) {
        orderedExecutor.execute(key, runnable)
    }

    @JvmStatic
    fun <T> submitOrderedIOTask(key: String, callable: Callable<T>): Future<T> = orderedExecutor.submit(key, callable)

    @JvmStatic
    fun postMainThreadTask(runnable: Runnable) {
        mainThreadHandler.post(runnable)
    }

    /**
     * The task runs on the main thread, so calling get() from the main thread would block the very
     * thread that has to run it.
     */
    @JvmStatic
    fun <T> submitMainThreadTask(callable: Callable<T>): Future<T> =
        FutureTask(callable).also { mainThreadHandler.post(it) }
}

/** Runs [operation] on the scheduled executor of [threadPoolProvider] after [delayInMillis]. */
fun delayOperationOnPublicThreadpool(threadPoolProvider: PoolProvider, delayInMillis: Long, operation: () -> Unit) {
    // A delay of zero or less runs the operation as soon as the scheduler's single thread is free.
    threadPoolProvider.scheduledExecutor.schedule(Runnable(operation), delayInMillis, TimeUnit.MILLISECONDS)
}
