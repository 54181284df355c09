package ai.belmetor.core.diagnostics

import ai.belmetor.core.platform.Clock
import ai.belmetor.core.platform.TimeUnits
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.library.diagnostics.IBGDiagnostics

/**
 * Wraps a v1 trace start time. On [end], calls [IBGDiagnostics.logTrace] with
 * calculated start/end micros using substrate-controlled clock readings.
 * No global mutable state touched in the creation path.
 */
class DiagnosticTraceV1(
    private val traceName: String,
    private val clock: Clock,
    private val logger: ILogger,
) : DiagnosticTrace {

    /**
     * Wall-clock start, used only as the reported start time. The duration comes from the
     * monotonic reading below, so wall-clock jumps do not change it.
     */
    private val startMicros: Long = clock.microTime
    private val startNanos: Long = clock.monotonicNanos
    private var ended = false

    override fun setAttribute(key: String, value: String) {
        // v1 traces only accept name + startMicros + endMicros.
        // No attribute support in v1 bridge — no-op.
    }

    override fun end() {
        // Only the first call emits. The flag flips under the lock, so repeated or concurrent
        // calls return without logging a second trace.
        synchronized(this) {
            if (ended) return
            ended = true
        }

        val endNanos = clock.monotonicNanos
        val durationMicros = TimeUnits.nanosToMicros(endNanos - startNanos)

        // Anything thrown by the v1 API is logged and swallowed, so end() never throws to its
        // caller.
        try {
            // Wall-clock start in micros plus the monotonic duration.
            val endMicros = startMicros + durationMicros
            IBGDiagnostics.logTrace(
                traceName,
                startMicros,
                endMicros,
            )
        } catch (e: Throwable) {
            logger.w(TAG, "Failed to emit trace '$traceName' to v1 diagnostics: ${e.message}")
        }
    }

    private companion object {
        private const val TAG = "IBGDiagnosticTrace"
    }
}
