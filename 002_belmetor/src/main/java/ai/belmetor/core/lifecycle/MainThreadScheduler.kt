/*
 * Posts delayed one-shot work to the main thread's Handler; each returned Cancellable removes that
 * runnable, and repeating schedules are refused with an exception.
 */
package ai.belmetor.core.lifecycle

import ai.belmetor.core.threading.Cancellable
import ai.belmetor.core.threading.Scheduler
import android.os.Handler
import android.os.Looper

class MainThreadScheduler : Scheduler {
    private val handler = Handler(Looper.getMainLooper())

    override fun schedule(
        delayMs: Long,
        runnable: Runnable,
    ): Cancellable {
        handler.postDelayed(runnable, delayMs)
        // removeCallbacks drops every pending post of this same runnable on the handler, not only
        // the one made here.
        return Cancellable { handler.removeCallbacks(runnable) }
    }

    override fun scheduleRepeating(
        initialDelayMs: Long,
        delayMs: Long,
        runnable: Runnable,
    ): Cancellable =
        throw UnsupportedOperationException(
            "MainThreadScheduler is debounce-only (scheduleDelayed); heartbeats use ThreadingService.scheduler()",
        )
}
