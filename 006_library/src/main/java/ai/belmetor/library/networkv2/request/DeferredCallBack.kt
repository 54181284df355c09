package ai.belmetor.library.networkv2.request

import ai.belmetor.library.util.threading.SimpleCompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * [Request.Callbacks] Implementation to be used when the request goes through
 * two stage result processing: the callbacks only complete the backing
 * [SimpleCompletableFuture] with a [Runnable], and the actual processing
 * happens when that [Runnable] is run.
 */
internal abstract class DeferredCallBack<T, K>(
    private val future: SimpleCompletableFuture<Runnable?> = SimpleCompletableFuture()
) : Request.Callbacks<T, K>, Future<Runnable?> by future {

    /**
     * Implement this function to be called when the [Runnable] completed by
     * [onSucceeded] is run. If you have processing and parsing logic,
     * this is its place.
     *
     * @param response The received response to be processed.
     */
    abstract fun deferredOnSucceeded(response: T)

    /**
     * Implement this function to be called when the [Runnable] completed by
     * [onFailed] is run. If you have processing and parsing logic,
     * this is its place.
     *
     * @param error The received error response to be processed
     */
    abstract fun deferredOnFailed(error: K)

    /**
     * Only captures the response. deferredOnSucceeded runs later, on whichever thread takes the
     * Runnable from the future and runs it.
     */
    final override fun onSucceeded(response: T) {
        future.complete(
            Runnable {
                deferredOnSucceeded(response)
            }
        )
    }

    /**
     * As with onSucceeded, the error is only captured here, and deferredOnFailed runs when the
     * Runnable is run.
     */
    final override fun onFailed(error: K) {
        future.complete(
            Runnable {
                deferredOnFailed(error)
            }
        )
    }

    /**
     * Completes the backing [SimpleCompletableFuture] only if it's not done yet.
     *
     * @param runnable A [Runnable] to complete the future with. (optional)
     */
    fun completeIfNotCompleted(runnable: Runnable = Runnable { }) {
        // Keeps a result already delivered by onSucceeded or onFailed. The default no-op Runnable
        // still lets waiters on get() return, with no processing.
        if (!this.isDone) {
            future.complete(runnable)
        }
    }
}
