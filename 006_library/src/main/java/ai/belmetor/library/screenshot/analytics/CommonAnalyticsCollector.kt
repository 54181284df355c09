package ai.belmetor.library.screenshot.analytics

import ai.belmetor.library.core.eventbus.eventpublisher.Subscriber
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent.CaptureError
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent.Reset
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent.ScreenshotEvent
import ai.belmetor.library.util.BelmetorSDKLogger

/**
 * Collector class that gathers common analytics data related to screenshots.
 * Implements the ScreenshotsAnalyticsHolder interface and subscribes to AnalyticsEvents.
 */
internal class CommonAnalyticsCollector : ScreenshotsAnalyticsHolder, Subscriber<AnalyticsEvent> {
    /**
     * Replaced wholesale on Reset. getAnalytics hands out copies, so callers never see later
     * increments or the reset.
     */
    private var screenshotAnalytics = ScreenshotAnalytics()

    /**
     * Callback function triggered when a new AnalyticsEvent occurs.
     * Handles and processes different types of AnalyticsEvents.
     *
     * @param event The new AnalyticsEvent that occurred.
     */
    override fun onNewEvent(event: AnalyticsEvent) {
        // OnConfigurationChanged reaches the else branch and is only logged here. Reset starts
        // fresh counters instead of zeroing the old ones.
        when (event) {
            is CaptureError -> screenshotAnalytics.onScreenshotCaptureError(event)
            is ScreenshotEvent.CaptureSuccess -> {
                screenshotAnalytics.onScreenShotSuccessfullyCaptured()
            }
            is ScreenshotEvent.CaptureDropped -> screenshotAnalytics.onScreenShotDropped()
            is Reset -> screenshotAnalytics = ScreenshotAnalytics()
            else -> BelmetorSDKLogger.v(
                "BELMETOR-Core",
                "CommonAnalyticsCollector tracks all relevant events",
            )
        }
    }

    /**
     * Retrieves a copy of the screenshot analytics data collected by this collector.
     *
     * @return A copy of the collected ScreenshotAnalytics data.
     */
    override fun getAnalytics(): ScreenshotAnalytics = screenshotAnalytics.copy()
}
