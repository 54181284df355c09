package ai.belmetor.core.diagnostics

/**
 * SDK-facing self-observability surface (logEvent / reportException / startTrace / *Immediately).
 */
interface DiagnosticsRecorder {
    /** Records a named increment. */
    fun logEvent(key: String, count: Int = 1)

    /** Records a named increment immediately. */
    fun logEventImmediately(key: String, count: Int = 1)

    /**
     * Reports a non-fatal throwable with optional context. [priority]
     * defaults to [DiagnosticPriority.NORMAL].
     */
    fun reportException(throwable: Throwable, context: String? = null, @DiagnosticPriority priority: Int = DiagnosticPriority.NORMAL)

    /** Reports a non-fatal throwable immediately. */
    fun reportExceptionImmediately(throwable: Throwable, context: String? = null, @DiagnosticPriority priority: Int = DiagnosticPriority.NORMAL)

    /** Starts a named, timed trace span; attach attributes on the returned handle, then end it. */
    fun startTrace(name: String): DiagnosticTrace
}
