package ai.belmetor.core.session

import ai.belmetor.core.threading.Cancellable
import ai.belmetor.core.threading.Scheduler

/**
 * A restartable fixed-rate tick loop over a [Scheduler].
 */
class SessionTicker(private val scheduler: Scheduler) {
    private var handle: Cancellable? = null
    private var cadenceMs: Long = 0L

    @Synchronized
    fun start(cadenceMs: Long, tick: () -> Unit) {
        // Any running loop is cancelled first, so two loops never run at once.
        stop()
        this.cadenceMs = cadenceMs
        handle = scheduler.scheduleRepeating(cadenceMs, cadenceMs) { tick() }
    }

    /** Restarts only when [newCadenceMs] differs from the currently-running cadence. */
    @Synchronized
    fun restartIfCadenceChanged(newCadenceMs: Long, tick: () -> Unit) {
        // stop() resets cadenceMs to 0, so the handle check is what tells a stopped ticker apart
        // from a running one.
        if (newCadenceMs == cadenceMs && handle != null) return
        start(newCadenceMs, tick)
    }

    @Synchronized
    fun stop() {
        handle?.cancel()
        handle = null
        cadenceMs = 0L
    }
}
