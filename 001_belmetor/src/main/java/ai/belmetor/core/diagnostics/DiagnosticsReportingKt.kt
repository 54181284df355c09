@file:JvmName("DiagnosticsReportingKt")

package ai.belmetor.core.diagnostics

import androidx.annotation.RestrictTo

/**
 * Reports [throwable] with a context built from [area] and [operation] as `area-operation`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun DiagnosticsRecorder.reportException(
    throwable: Throwable,
    area: String,
    operation: String,
    @DiagnosticPriority priority: Int = DiagnosticPriority.NORMAL,
) {
    // For example, area "client" with operation "trace-count-io" gives the context
    // "client-trace-count-io".
    reportException(throwable, context = "$area-$operation", priority = priority)
}
