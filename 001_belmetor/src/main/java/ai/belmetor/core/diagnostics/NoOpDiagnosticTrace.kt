package ai.belmetor.core.diagnostics

/** A [DiagnosticTrace] that records nothing. */
object NoOpDiagnosticTrace : DiagnosticTrace {
    override fun setAttribute(key: String, value: String) = Unit

    override fun end() = Unit
}
