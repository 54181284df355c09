package ai.belmetor.library.util.threading

import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

internal class SimpleCompletableFuture<V> : Future<V> {
    /**
     * Capacity one means the first completion wins. Later complete or cancel calls return false
     * and change nothing.
     */
    private val completion = LinkedBlockingQueue<CompletionState>(1)

    /**
     * Runs only after a successful offer, so get() blocks until then. A Failed state surfaces as
     * an ExecutionException wrapping its cause.
     */
    private val result = FutureTask {
        val done = requireNotNull(completion.peek())
        done.resolve() as V
    }

    fun completeExceptionally(ex: Throwable) = completion.offer(CompletionState.Failed(ex)).also { isOfferable ->
        // If we performed an actual completion, we also need to run the
        // FutureTask to ensure that waiting #get can be performed
        if (isOfferable) result.run()
    }

    override fun cancel(mayInterruptIfRunning: Boolean) =
        completion.offer(CompletionState.Cancelled).also { isOfferable ->
            // If we performed an actual completion, we also need to run the
            // FutureTask to ensure that waiting #get can be performed
            if (isOfferable) result.cancel(mayInterruptIfRunning)
        }

    fun complete(value: V) = completion.offer(CompletionState.Succeeded(value)).also { isOfferable ->
        // If we performed an actual completion, we also need to run the
        // FutureTask to ensure that waiting #get can be performed
        if (isOfferable) result.run()
    }

    /**
     * Blocks on value.get(). If that throws, nothing is recorded and the exception propagates.
     */
    fun complete(value: Future<V>) = complete(value.get())

    override fun isDone() = !completion.isEmpty()
    override fun get() = result.get()
    override fun get(timeout: Long, unit: TimeUnit) = result.get(timeout, unit)

    /**
     * Cancelled is a singleton, so equality is identity.
     */
    override fun isCancelled() = completion.peek() == CompletionState.Cancelled

    private sealed class CompletionState {
        abstract fun resolve(): Any?

        object Cancelled : CompletionState() {
            override fun resolve() = throw CancellationException()
        }

        class Failed(private val exception: Throwable) : CompletionState() {
            override fun resolve() = throw exception
        }

        class Succeeded(private val value: Any?) : CompletionState() {
            override fun resolve() = value
        }
    }
}
