package ai.belmetor.core.runtime

import androidx.annotation.RestrictTo

/**
 * Per-binding sink for uncaught JVM exceptions.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface UncaughtExceptionSink {
    /**
     * Handle an uncaught throwable.
     *
     * @param thread the faulting thread.
     * @param throwable the uncaught throwable.
     */
    public fun onUncaughtException(
        thread: Thread,
        throwable: Throwable,
    )
}
