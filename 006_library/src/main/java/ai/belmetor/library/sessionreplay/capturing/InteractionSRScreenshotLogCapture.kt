/*
 * Debounces user steps into screenshots with source 3. Each step from the registry cancels the
 * pending capture and schedules a new one after the debouncing duration. All state changes happen
 * under the instance lock, so a step cannot reschedule once onStop has run.
 */
package ai.belmetor.library.sessionreplay.capturing

import ai.belmetor.library.eventregistry.EventRegistry
import ai.belmetor.library.model.UserStep
import ai.belmetor.library.screenshot.ProviderScreenshotCaptor
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.library.util.threading.PoolProvider
import androidx.core.util.Consumer
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Captures the screen (source 3) once the user's interactions settle: each user step restarts
 * a wait of the configured debouncing duration.
 */
internal class InteractionSRScreenshotLogCapture(
    receiver: CaptureListener,
    private val configurations: SessionReplayConfigurations,
    private val userStepRegistry: EventRegistry<UserStep>,
    settingsManager: SettingsManager,
    private val executor: ScheduledExecutorService = PoolProvider.getInstance().scheduledExecutor,
    trackingDelegate: BelmetorInternalTrackingDelegate = BelmetorInternalTrackingDelegate.getInstance(),
    screenshotCaptor: ScreenshotCaptor = ProviderScreenshotCaptor,
) : BaseSRScreenshotLogCapture(receiver, trackingDelegate, screenshotCaptor, settingsManager) {

    /**
     * Kept in a field so the exact instance added in onStart can be removed in onStop.
     */
    private val stepListener = Consumer<UserStep> { onInteraction() }
    private var pendingCapture: ScheduledFuture<*>? = null
    /**
     * Checked under the same lock that onStop takes, so a step arriving after stop schedules
     * nothing.
     */
    private var stopped = false

    @Synchronized
    private fun onInteraction() {
        if (stopped) return
        // With 500 ms and steps at 0, 200 and 400 ms, the first two captures are cancelled and one
        // runs at 900 ms. cancel(false) does not interrupt a capture that is already running.
        pendingCapture?.cancel(false)
        // The duration is read at each step, so a configuration change applies from the next step
        // on.
        pendingCapture = executor.schedule(
            { captureScreen(3) },
            configurations.debouncingDuration.toLong(),
            TimeUnit.MILLISECONDS,
        )
    }

    @Synchronized
    override fun onStart() {
        stopped = false
        userStepRegistry.addListener(stepListener)
    }

    @Synchronized
    override fun onStop() {
        stopped = true
        userStepRegistry.removeListener(stepListener)
        // Removing the listener alone would still let an already scheduled capture fire after
        // stop.
        pendingCapture?.cancel(false)
        pendingCapture = null
    }
}
