package ai.belmetor.library.diagnostics.customtraces

import ai.belmetor.library.diagnostics.IBGDiagnostics
import java.util.concurrent.ConcurrentLinkedQueue

/** Traces logged before the SDK has its context; [flushTraces] stores them. */
internal object IBGPendingTraceHandler {
    private class PendingTrace(val name: String, val startMicros: Long, val endMicros: Long)

    private val pendingTraces = ConcurrentLinkedQueue<PendingTrace>()

    fun addTrace(name: String, startMicros: Long, endMicros: Long) {
        pendingTraces.add(PendingTrace(name, startMicros, endMicros))
    }

    @JvmStatic
    fun flushTraces() {
        while (true) {
            val trace = pendingTraces.poll() ?: return
            IBGDiagnostics.logTrace(trace.name, trace.startMicros, trace.endMicros)
        }
    }
}
