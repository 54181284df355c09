@file:JvmName("DiagnosticsReporting")

package ai.belmetor.core.diagnostics

/** `reportException(recorder, …)` form of [DiagnosticsRecorder.reportException]. */
fun reportException(
    recorder: DiagnosticsRecorder,
    throwable: Throwable,
    area: String,
    operation: String,
    @DiagnosticPriority priority: Int = DiagnosticPriority.NORMAL,
) = recorder.reportException(throwable, area, operation, priority)
