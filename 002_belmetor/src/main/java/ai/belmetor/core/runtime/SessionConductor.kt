package ai.belmetor.core.runtime

import ai.belmetor.core.client.Client
import ai.belmetor.core.config.RuntimeConfigController
import ai.belmetor.core.datahub.PausableFlusher
import ai.belmetor.core.diagnostics.DiagnosticsRecorder
import ai.belmetor.core.diagnostics.reportException
import ai.belmetor.core.sdklogger.ILogger
import ai.belmetor.core.sdklogger.error
import ai.belmetor.core.sdklogger.warn
import ai.belmetor.core.session.SessionSurface
import ai.belmetor.core.threading.Cancellable
import ai.belmetor.core.threading.ParallelDispatcher
import ai.belmetor.core.threading.Scheduler

/**
 * Drives the session lifecycle of the Phoenix runtime from application-lifecycle signals.
 *
 * On background it closes the in-flight sessions, drains the live data and arms a grace timer. If the
 * foreground returns before the grace expires, the timer is cancelled; otherwise the timer ends the
 * transaction: the session is rotated, captured through [Client.captureSession], and the rotation is
 * committed only when the capture is durable. On foreground the grace timer is cancelled, the surface is
 * told about the foreground and the config is reloaded.
 *
 * Screen-off counts as background only when [screenOffAsBackground] is set; otherwise [onStart] is inert.
 */
public class SessionConductor internal constructor(
    private val surface: SessionSurface,
    private val client: Client,
    private val routingControl: PausableFlusher,
    private val configController: RuntimeConfigController,
    private val graceTimer: Scheduler,
    private val dataLane: ParallelDispatcher,
    private val logger: ILogger,
    private val diagnostics: DiagnosticsRecorder,
    private val gracePeriodMs: Long,
    private val screenOffAsBackground: Boolean,
) : RuntimeComponent {

    /**
     * Null means no grace timer is armed. It is written from the lifecycle callbacks and from the
     * timer callback.
     */
    @Volatile private var graceTask: Cancellable? = null

    override fun start() {
        // Opportunistic config re-fetch.
        configController.reload()
    }

    override fun onStart(tsMicros: Long) {
        if (screenOffAsBackground) {
            // Screen-off counts as background only when configured.
            onPause(tsMicros)
        }
    }

    override fun onPause(tsMicros: Long) {
        // The background work is queued on the data lane, so the caller does not wait for the
        // sessions to close or for the drain.
        dataLane.execute {
            runGuarded {
                surface.onBackground(tsMicros) // close the in-flight sessions
                client.drainLiveData()
            }
        }
        // The timer is armed on the calling thread right away. It does not wait for the queued
        // background work.
        scheduleGraceTimer()
    }

    override fun onStop(tsMicros: Long) {
        cancelGraceTimer() // a restore before grace expires is a seamless session continuation
        dataLane.execute {
            runGuarded {
                surface.onForeground(tsMicros)
            }
        }
        configController.reload()
    }

    override fun flush() {
        dataLane.execute {
            runGuarded {
                client.drainLiveData()
            }
        }
    }

    override fun attach(conductor: RuntimeComponent) = Unit

    private fun scheduleGraceTimer() {
        // A timer that is already armed is kept. Repeated pauses do not push the expiry out, so
        // the grace runs from the first pause.
        if (graceTask != null) return
        graceTask =
            graceTimer.schedule(gracePeriodMs) {
                // Grace expired while still backgrounded: end the transaction on the data lane.
                onGraceExpired()
            }
    }

    private fun cancelGraceTimer() {
        graceTask?.cancel()
        // The field is cleared so that the next pause can arm a fresh timer.
        graceTask = null
    }

    private fun onGraceExpired() {
        // The field is cleared before the transaction is queued, so a pause that arrives while it
        // runs arms a new timer instead of being ignored.
        graceTask = null
        dataLane.execute { runGuarded { endTransaction() } }
    }

    /**
     * Rotates the session and commits the rotation only if the session capture is durable.
     */
    private fun endTransaction() {
        // The trace ends in the finally block even if rotate or capture throws. The exception then
        // reaches runGuarded.
        val trace = diagnostics.startTrace("phx-conductor-end-txn")
        try {
            val guard = surface.rotate()
            val durable = client.captureSession(guard.finalizedOld.toSessionEvent(), guard.finalizedOld.context)
            // Commit only if the capture is durable; otherwise the rotation is left for recovery. There is
            // deliberately no in-session retry here.
            if (durable) {
                // The routing flush runs only after the commit returns. If commit throws, nothing
                // is flushed.
                guard.commit()
                routingControl.flush()
            } else {
                // The guard is neither committed nor discarded here.
                warn(
                    logger,
                    "LCQ-Core",
                    "runtime",
                    "session capture not durable — rotation left for recovery (no in-session retry)",
                )
                reportException(
                    diagnostics,
                    IllegalStateException("session capture not durable — rotation left for recovery"),
                    "runtime",
                    "end-transaction",
                    0,
                )
            }
        } finally {
            trace.end()
        }
    }

    /**
     * This catches every Throwable, including Errors, and reports it instead of rethrowing, so a
     * failed task never stops later tasks on the lane.
     */
    private fun runGuarded(task: () -> Unit) {
        try {
            task()
        } catch (t: Throwable) {
            // A conductor task must never take the process down.
            error(logger, "LCQ-Core", "runtime", "session conductor task threw", t)
            reportException(diagnostics, t, "runtime", "guarded", 1)
        }
    }

    private companion object
}
