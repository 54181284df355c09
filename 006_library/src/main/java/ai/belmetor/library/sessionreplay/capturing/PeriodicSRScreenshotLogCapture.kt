package ai.belmetor.library.sessionreplay.capturing

import ai.belmetor.library.screenshot.ProviderScreenshotCaptor
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.library.util.BelmetorSDKLogger
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Continuously capturing screen that triggers on a fixed configurable interval, starting after the
 * remaining cooldown when the last log was manual or navigation-triggered, otherwise immediately.
 */
internal class PeriodicSRScreenshotLogCapture(
    receiver: CaptureListener,
    private val configurations: SessionReplayConfigurations,
    private val executor: ScheduledExecutorService,
    settingsManager: SettingsManager,
    trackingDelegate: BelmetorInternalTrackingDelegate = BelmetorInternalTrackingDelegate.getInstance(),
    screenshotCaptor: ScreenshotCaptor = ProviderScreenshotCaptor,
) : BaseSRScreenshotLogCapture(receiver, trackingDelegate, screenshotCaptor, settingsManager) {

    /**
     * Written by onStop and read on the executor thread, so the flag needs atomic visibility.
     */
    private val stopped = AtomicBoolean(false)
    private var scheduledTask: ScheduledFuture<*>? = null
    private var scheduledInterval: Long? = null

    private fun getCaptureInterval(): Long = configurations.getMaxSessionDuration().toLong()

    // Sources 0 and 1 are the manual and navigation-triggered logs.
    private fun getInitialDelay(): Long = when (logSink.lastLogSource) {
        0, 1 -> getRemainingCooldown()
        else -> 0L
    }

    /**
     * Returns the remaining cooldown in milliseconds, clamped to zero.
     */
    private fun getRemainingCooldown(): Long {
        // Example: last log at 10_000, interval 5_000, now 12_000 gives 3_000; at now 16_000 the
        // raw -1_000 becomes 0.
        val cooldownEnd = logSink.lastLogTimestamp + getCaptureInterval()
        val remaining = cooldownEnd - System.currentTimeMillis()
        return remaining.coerceAtLeast(0)
    }

    /**
     * Returns true if the elapsed time since the last log is within the cooldown interval.
     */
    private fun isInCooldown(): Boolean {
        val lastLogTime = logSink.lastLogTimestamp
        // Inclusive bound: a capture exactly at the cooldown end is still skipped.
        return System.currentTimeMillis() <= lastLogTime + getCaptureInterval()
    }

    private fun scheduleCapture() {
        // The old task is cancelled before a new one starts, so only one runs; if cancel reports
        // false, nothing is rescheduled.
        if (stopped.get() || scheduledTask?.cancel(true) == false) return
        // Stored so runPeriodicCapture can detect a changed configured interval.
        scheduledInterval = getCaptureInterval()
        // Fixed delay counts from the end of each run, so a slow capture pushes the next one back.
        scheduledTask = executor.scheduleWithFixedDelay(
            { runPeriodicCapture() },
            getInitialDelay(),
            scheduledInterval!!,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun runPeriodicCapture() {
        val recoverableException: Exception

        try {
            if (stopped.get()) return

            // Source 2 identifies periodic captures.
            if (!logSink.shouldReceive(2)) {
                BelmetorSDKLogger.v(
                    "BELMETOR-SR",
                    "PeriodicSRScreenshotLogCapture: skipping capture — receiver rejected request.",
                )
                return
            }

            // Respect the cooldown after a manual or navigation-triggered log.
            when (logSink.lastLogSource) {
                0,
                1,
                -> {
                    if (isInCooldown()) {
                        BelmetorSDKLogger.d(
                            "BELMETOR-SR",
                            "PeriodicSRScreenshotLogCapture: skipping capture —\n" +
                                " respecting cooldown after manual or navigation-triggered log\n " +
                                "",
                        )
                        // Reschedule so the next capture runs when the cooldown ends.
                        scheduleCapture()
                        return
                    }
                }
            }

            // Checked again because onStop may have run on another thread during the checks above.
            if (stopped.get()) return

            captureScreen(2)
            // If the interval has changed, reschedule with the new period.
            if (scheduledInterval == getCaptureInterval()) return
            BelmetorSDKLogger.d("BELMETOR-SR", "PeriodicSRScreenshotLogCapture: capture interval changed, rescheduling task.")
            scheduleCapture()

            return
        } catch (e: InterruptedException) {
            // Only an interruption escapes; any other failure is logged below so later runs
            // continue.
            recoverableException = e
        } catch (t: Throwable) {
            BelmetorSDKLogger.e(
                "BELMETOR-SR",
                "PeriodicSRScreenshotLogCapture: unhandled exception during scheduled capture.",
                t,
            )
            return
        }

        // Log and re-throw the InterruptedException after the catch block
        BelmetorSDKLogger.d("BELMETOR-SR", "PeriodicSRScreenshotLogCapture: scheduled capture task was interrupted.")
        // A task that throws suppresses all further executions of this fixed-delay schedule.
        throw recoverableException
    }

    override fun onStart() {
        scheduleCapture()
    }

    override fun onStop() {
        // Set first so a running capture and any reschedule see the stop before the task is
        // cancelled.
        stopped.set(true)
        scheduledTask?.cancel(true)
        scheduledTask = null
    }
}
