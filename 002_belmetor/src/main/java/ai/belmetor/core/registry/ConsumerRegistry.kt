package ai.belmetor.core.registry

import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Generic registry for dynamic consumer registration using [CopyOnWriteArraySet].
 *
 * Thread-safe for concurrent registration from app threads and iteration during notification.
 */
class ConsumerRegistry<T : Any>(
    private val logger: ILogger,
    private val diagnosticsRecorder: DiagnosticsRecorder,
    prefix: String,
) : ObservableRegistry<T> {
    /**
     * A set means registering the same consumer twice keeps one entry. Iteration runs over a
     * snapshot, so changes made during a fan-out apply from the next call.
     */
    private val consumers = CopyOnWriteArraySet<T>()

    // A non-empty prefix is separated from the log message by a space.
    private val logPrefix = if (prefix.isEmpty()) "" else "$prefix "

    override fun register(consumer: T) {
        consumers.add(consumer)
    }

    override fun unregister(consumer: T) {
        consumers.remove(consumer)
    }

    override fun fanOut(action: T.() -> Unit) {
        for (consumer in consumers) {
            try {
                action(consumer)
            } catch (t: Throwable) {
                logger.error(
                    "LCQ-Core",
                    "registry",
                    "${logPrefix}Consumer threw during fan-out: ${t.message}",
                    t,
                )
                diagnosticsRecorder.reportException(t, "registry", "fan-out", 1)
            }
        }
    }
}
