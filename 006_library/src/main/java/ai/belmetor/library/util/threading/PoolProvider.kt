package ai.belmetor.library.util.threading

import android.os.Process
import java.util.concurrent.Executors

/** The SDK's shared executors. */
object PoolProvider {
    /** Identifier (thread-name prefix) of the diagnostics database executor. */
    internal const val DIAGNOSTICS_DB_EXECUTOR = "IBG-diagnostics-db-executor"

    private val diagnosticsDatabaseExecutor by lazy { ReturnableSingleThreadExecutor(DIAGNOSTICS_DB_EXECUTOR) }

    private val ioExecutor by lazy {
        Executors.newCachedThreadPool(PriorityThreadFactory("IBG-io-executor", Process.THREAD_PRIORITY_BACKGROUND))
    }

    private val orderedExecutor: OrderedExecutorService by lazy { OrderedExecutor(ioExecutor) }

    @JvmStatic
    fun getDiagnosticsDatabaseExecutor(): ReturnableExecutor = diagnosticsDatabaseExecutor

    /** Runs [runnable] on the IO pool after every task posted earlier with the same [key]. */
    @JvmStatic
    fun postOrderedIOTask(key: String, runnable: Runnable) {
        orderedExecutor.execute(key, runnable)
    }
}
