package ai.belmetor.library.screenshot.analytics

/**
 * Sealed class that represents various events related to analytics.
 */
sealed class AnalyticsEvent {
    /**
     * Represents a generic analytics event related to screenshots.
     */
    sealed class ScreenshotEvent : AnalyticsEvent() {
        /**
         * Represents the event when a screenshot is successfully captured.
         */
        object CaptureSuccess : ScreenshotEvent()

        /**
         * Carries no data. On this event ProductAnalyticsCollector re-reads feature flags and
         * counts newly disabled ones, while CommonAnalyticsCollector only logs it.
         */
        object OnConfigurationChanged : ScreenshotEvent()

        /**
         * Represents the event when a screenshot capture is dropped.
         */
        object CaptureDropped : ScreenshotEvent()
    }

    /**
     * Represents an event related to screenshot capture errors.
     *
     * @property errorCode The error code indicating the type of capture error.
     * @property cause The underlying cause of the capture error.
     * @property reportNonFatal Indicates whether the error should be reported as non-fatal.
     */
    class CaptureError(val errorCode: String, val cause: Throwable?, val reportNonFatal: Boolean) : AnalyticsEvent()

    /**
     * Represents the event when analytics data needs to be reset.
     */
    object Reset : AnalyticsEvent()
}
