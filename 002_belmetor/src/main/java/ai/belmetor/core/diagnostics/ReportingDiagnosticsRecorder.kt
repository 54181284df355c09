package ai.belmetor.core.diagnostics

import ai.belmetor.core.platform.Clock
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.library.diagnostics.IBGDiagnostics
import java.util.concurrent.ExecutionException

/**
 * Real v1 bridge — forwards to production v1 diagnostics via the public
 * [IBGDiagnostics] API.
 */
class ReportingDiagnosticsRecorder(
    private val clock: Clock,
    private val logger: ILogger,
) : DiagnosticsRecorder {

    override fun logEvent(
        key: String,
        count: Int,
    ) {
        // No event export path in v1 diagnostics; no-op.
    }

    override fun logEventImmediately(
        key: String,
        count: Int,
    ) {
        // Same limitation — no event export path in v1.
    }

    override fun reportException(
        throwable: Throwable,
        context: String?,
        priority: Int,
    ) {
        val msg = buildMessage(context, throwable)
        IBGDiagnostics.reportNonFatal(throwable, msg, priority)
    }

    override fun reportExceptionImmediately(
        throwable: Throwable,
        context: String?,
        priority: Int,
    ) {
        val msg = buildMessage(context, throwable)
        try {
            // Blocks the calling thread until the v1 promise completes.
            IBGDiagnostics.reportNonFatalWithPromise(throwable, msg, priority).get()
        } catch (e: InterruptedException) {
            // Restore the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt()
            warn(logger, "LCQ-Core", "diagnostics", "Interrupted while reporting exception immediately")
        } catch (e: ExecutionException) {
            error(logger, "LCQ-Core", "diagnostics", "Failed to report exception immediately", e)
        }
    }

    override fun startTrace(name: String): DiagnosticTrace {
        return DiagnosticTraceV1(name, clock, logger)
    }

    /**
     * Example: context "sync" with message "boom\nline2" gives "phx:sync | boom line2". A null or
     * blank context and message together give just "phx:".
     */
    private fun buildMessage(
        context: String?,
        throwable: Throwable,
    ): String {
        val ctx = context?.takeIf { it.isNotBlank() }
        val msg = throwable.message?.takeIf { it.isNotBlank() }
        // Join the non-blank parts and flatten line breaks onto a single line.
        val body = listOfNotNull(ctx, msg)
            .joinToString(" | ")
            .replace("\r", "")
            .replace("\n", " ")
        val prefixed = "phx:$body"
        // Cap the prefixed string at 500 chars total, ellipsis included.
        val cap = 500
        // Longer strings keep the first 499 chars plus one ellipsis char, so the result is exactly
        // 500 chars.
        return if (prefixed.length > cap) {
            prefixed.take(cap - 1) + '…'
        } else {
            prefixed
        }
    }
}
