/*
 * Implements every recorder call shown here as an empty body, so events and exceptions are
 * dropped.
 */
package ai.belmetor.core.diagnostics

object NoOpDiagnosticsRecorder : DiagnosticsRecorder {
    override fun logEvent(
        key: String,
        count: Int,
    ) {}

    override fun logEventImmediately(
        key: String,
        count: Int,
    ) {}

    override fun reportException(
        throwable: Throwable,
        context: String?,
        priority: Int,
    ) {}

    override fun reportExceptionImmediately(
        throwable: Throwable,
        context: String?,
        priority: Int,
    ) {}

    /**
     * Returns the single NoOpDiagnosticTrace object for any name instead of creating a new trace.
     */
    override fun startTrace(name: String): DiagnosticTrace = NoOpDiagnosticTrace
}
