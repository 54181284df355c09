package ai.belmetor.core.runtime

import ai.belmetor.core.client.Client
import ai.belmetor.core.client.EventId
import ai.belmetor.core.config.ResolvedConfig
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.postmortem.PostmortemInput
import ai.belmetor.core.postmortem.ProcessLedger
import ai.belmetor.core.postmortem.ProcessPostmortemAgent
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.debug
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.verbose
import ai.belmetor.core.session.SessionContext
import ai.belmetor.core.session.SessionState

import android.content.Context

import java.io.File

/**
 * Recovers session state at boot.
 *
 * Scans for legitimately-ended and hanging sessions, walks process post-mortem
 * to label the hang cause, and captures a single synthetic terminal
 * event attributed to the previous process when applicable.
 */
internal class SessionRecovery(private val inputs: BootstrapInputs) {
    fun recover(graph: SdkComponents, lastSeenConfig: ResolvedConfig) {
        val rc = inputs.kernel
        val logger = rc.logger
        val baseDir = rc.baseDir
        val sessionSurface = graph.sessionSurface
        val client = graph.client

        val recovery = sessionSurface.recover()
        debug(
            logger, Tag, Subsystem,
            "session recover — ended=${recovery.legitimatelyEnded.size}, hanging=${recovery.hanging != null}",
        )

        // Emit a session-ended event for each prior legitimately-ended session whose marker was left behind.
        for (ended in recovery.legitimatelyEnded) {
            val captured = client.captureSession(ended.toSessionEvent(), ended.context)
            // The marker is removed only after a successful capture, so a failed capture leaves it
            // to be retried on a later boot.
            if (captured) sessionSurface.removeSession(ended.context.sessionId.hex)
        }

        // Hanging session: synthesize a terminal event attributed to the previous process via post-mortem.
        val hanging = recovery.hanging
        // Null when there is no hanging session. Post-mortem still runs, so agent cleanup happens
        // on every boot.
        val ledger = hanging?.let { ProcessLedger(it.processId, it.startMicros, null) }
        val durablyRecovered = recoverPostmortem(
            inputs.application.applicationContext,
            baseDir,
            ledger,
            hangingContext = hanging?.context,
            client = client,
            lastSeenConfig = lastSeenConfig,
        )

        // Terminal record for the hanging session — `CRASHED` if a synthetic attributed terminal event
        // was captured, `ABNORMAL` otherwise.
        if (hanging != null) {
            // CRASHED needs a captured attributed event. Attribution alone, or no agent, gives
            // ABNORMAL.
            val terminalReason = if (durablyRecovered) SessionState.CRASHED else SessionState.ABNORMAL
            val terminal = hanging.copy(endReason = terminalReason)
            val captured = client.captureSession(terminal.toSessionEvent(), terminal.context)
            if (captured) sessionSurface.removeSession(terminal.context.sessionId.hex)
        }

        // Runs after every capture above, so the flushes include the recovered events. The config
        // is applied last.
        graph.hub.flush()
        graph.contextsHub.flush(CONTEXTS_FLUSH_TIMEOUT_MS)
        graph.configController.apply()
    }

    /**
     * Walks post-mortem; if attribution succeeds and we have a `hangingContext` deep enough to author
     * an event, captures a single terminal event under the previous process and hands its id to the
     * agent's cleanup. Every collaborator call is wrapped so a failure is logged and reported.
     *
     * @return `true` only when a synthetic attributed terminal event was captured. The session-ended
     *   flag tracks this (not mere attribution) so a hang whose event wasn't captured reads `ABNORMAL`.
     */
    private fun recoverPostmortem(
        ctx: Context,
        baseDir: File,
        ledger: ProcessLedger?,
        hangingContext: SessionContext?,
        client: Client,
        lastSeenConfig: ResolvedConfig,
    ): Boolean {
        val logger = inputs.kernel.logger
        val diagnostics = inputs.kernel.diagnostics
        val input = PostmortemInput(
            lastSeenConfig = lastSeenConfig,
            processLedger = ledger,
            currentProcess = null,
        )
        // With no agent there is no detection and no cleanup, and the result false makes a hanging
        // session read ABNORMAL.
        val agent = createPostmortemAgent(ctx, baseDir) ?: return false
        var durablyRecovered = false
        val result = try {
            agent.detect(input)
        } catch (t: Throwable) {
            error(logger, Tag, Subsystem, "Post-mortem detect failed", t)
            diagnostics.reportException(t, Subsystem, "detect", 1)
            // A failed detect gives a null result. Nothing is captured, but cleanup still runs
            // with an empty set.
            null
        }

        val reported = mutableSetOf<EventId>()
        val attributed = result?.attributedToProcess
        // Both are required. An attribution with no hanging context authors no event.
        if (attributed != null && hangingContext != null) {
            val captured = try {
                client.captureTerminalEvent(attributed, hangingContext)
            } catch (t: Throwable) {
                error(logger, Tag, Subsystem, "Post-mortem capture failed", t)
                diagnostics.reportException(t, Subsystem, "capture", 1)
                // A throwing capture counts the same as a capture that returned false.
                false
            }
            if (captured) {
                // Only ids whose event was captured are handed to cleanup.
                reported.add(attributed.id)
                durablyRecovered = true
            }
            debug(logger, Tag, Subsystem, "Captured attributed post-mortem event (durable=$captured)")
        }

        // Cleanup runs whether detect and capture succeeded or not. A failure here does not change
        // the return value.
        try {
            agent.cleanup(reported)
        } catch (t: Throwable) {
            error(logger, Tag, Subsystem, "Post-mortem cleanup failed", t)
            diagnostics.reportException(t, Subsystem, "cleanup", 0)
        }

        return durablyRecovered
    }

    /**
     * Resolves the post-mortem agent via reflection — null when no impl is on the classpath or
     * construction fails.
     */
    private fun createPostmortemAgent(ctx: Context, baseDir: File): ProcessPostmortemAgent? {
        val logger = inputs.kernel.logger
        val diagnostics = inputs.kernel.diagnostics
        val className = "ai.belmetor.crashv2.postmortem.DefaultProcessPostmortemAgent"
        return try {
            val companionClass = Class.forName(className)
            val companionMethod = companionClass.getMethod(
                "create",
                Context::class.java,
                File::class.java,
                ILogger::class.java,
                DiagnosticsRecorder::class.java,
            )
            // invoke(null, ...) needs a static create with exactly these four parameter types. A
            // wrong return type is caught as Throwable below.
            companionMethod.invoke(null, ctx, baseDir, logger, diagnostics) as ProcessPostmortemAgent
        } catch (e: ClassNotFoundException) {
            verbose(logger, Tag, Subsystem, "Post-mortem agent module absent: $className")
            null
        } catch (t: Throwable) {
            error(logger, Tag, Subsystem, "Failed to construct post-mortem agent: $className", t)
            diagnostics.reportException(t, Subsystem, "discover", 0)
            null
        }
    }

    private companion object {
        private const val Tag = "LCQ-Core"
        private const val Subsystem = "runtime"
        private const val CONTEXTS_FLUSH_TIMEOUT_MS = 1000L
    }
}
