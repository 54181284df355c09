package ai.belmetor.core.diagnostics

/**
 * Handle for a named, timed unit of work.
 */
interface DiagnosticTrace {
    /** Attaches a scalar attribute to this in-flight span. */
    fun setAttribute(key: String, value: String)

    /** Ends the span. */
    fun end()
}
