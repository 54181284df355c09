package ai.belmetor.core.runtime

import androidx.annotation.RestrictTo

/**
 * Capability for binding and unbinding [UncaughtExceptionSink] handlers.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface UncaughtExceptionBinder {
    /**
     * Binds [sink] so it receives uncaught exceptions.
     *
     * @param sink the sink to bind.
     */
    public fun bind(sink: UncaughtExceptionSink)

    /**
     * Unbinds a previously bound [sink].
     *
     * @param sink the sink to unbind.
     */
    public fun unbind(sink: UncaughtExceptionSink)
}
