package ai.belmetor.library.screenshot.analytics

/**
 * Interface for holding and providing screenshot analytics data.
 */
internal interface ScreenshotsAnalyticsHolder {

    /**
     * Retrieves the collected screenshot analytics data.
     *
     * @return A ScreenshotAnalytics instance containing the collected analytics data.
     */
    fun getAnalytics(): ScreenshotAnalytics
}
