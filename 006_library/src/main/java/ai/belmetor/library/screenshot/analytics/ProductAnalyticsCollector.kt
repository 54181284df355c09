/*
 * Counts product-level screenshot error codes raised when repro features switch from on to off,
 * and merges them into the screenshot analytics of another holder. Each OnConfigurationChanged
 * event re-reads backend and SDK feature flags through handleConfigurations, comparing each with a
 * remembered previous value. Reset clears the counts and sets every remembered value back to true.
 * getAnalytics returns the wrapped holder's data only while repro screenshots are enabled, and an
 * empty ScreenshotAnalytics otherwise, with the product error counts laid over it.
 */
package ai.belmetor.library.screenshot.analytics

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.core.eventbus.eventpublisher.Subscriber
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent.Reset
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent.ScreenshotEvent.OnConfigurationChanged
import ai.belmetor.library.visualusersteps.ReproConfigurationsProvider
import androidx.annotation.VisibleForTesting
import java.util.concurrent.atomic.AtomicInteger

/**
 * Collector class that collects product-related analytics related to screenshot features.
 * Implements the ScreenshotsAnalyticsHolder interface and subscribes to AnalyticsEvents.
 *
 * @property analyticsHolder The ScreenshotsAnalyticsHolder to retrieve screenshot analytics data.
 * @property reproConfigurations The ReproConfigurationsProvider for managing repro feature configurations.
 */
internal class ProductAnalyticsCollector(
    private val analyticsHolder: ScreenshotsAnalyticsHolder,
    private val reproConfigurations: ReproConfigurationsProvider,
) : ScreenshotsAnalyticsHolder,
    Subscriber<AnalyticsEvent> {

    @VisibleForTesting
    val productErrors: MutableMap<String, AtomicInteger> = mutableMapOf()

    /**
     * Remembered flag values start as true, so a feature that is already off at the first
     * configuration change is counted once.
     */
    private var previousReproStepsEnabled: Boolean = true
    private var previousReproScreenshotsEnabled: Boolean = true
    private var previousReproScreenshotsAvailable: Boolean = true
    private var previousIsFeatureAvailable: Boolean = true

    /**
     * Counts errorCode only on a true-to-false edge and returns the current state for the caller
     * to store. Example: previous true and current false raises the code to 1; a second call with
     * both false adds nothing; going back to true and then off again raises it to 2.
     */
    private fun updateFeatureState(currentState: Boolean, previousState: Boolean, errorCode: String): Boolean {
        if (!currentState && previousState) {
            productErrors.getOrPut(errorCode) { AtomicInteger() }.incrementAndGet()
        }
        return currentState
    }

    /**
     * Auth id 1 selects the BR_ variant; any other id, including 0 or a negative value, selects
     * the CR_ variant. The two functions below follow the same rule.
     */
    private fun adjustReproStepsDisabledSDKErrorCodes(reproAuthId: Int): String {
        return when (reproAuthId) {
            1 -> ScreenshotsErrorCodes.BR_REPRO_STEPS_DISABLED_SDK
            else -> ScreenshotsErrorCodes.CR_REPRO_STEPS_DISABLED_SDK
        }
    }

    private fun adjustScreenShotDisabledSDKErrorCodes(reproAuthId: Int): String {
        return when (reproAuthId) {
            1 -> ScreenshotsErrorCodes.BR_SCREENSHOTS_DISABLED_SDK
            else -> ScreenshotsErrorCodes.CR_SCREENSHOTS_DISABLED_SDK
        }
    }

    private fun adjustRSADisabledBEErrorCodes(reproAuthId: Int): String {
        return when (reproAuthId) {
            1 -> ScreenshotsErrorCodes.BR_RSA_DISABLED_BE
            else -> ScreenshotsErrorCodes.CR_RSA_DISABLED_BE
        }
    }

    /**
     * Callback function triggered when a new AnalyticsEvent occurs.
     * Handles and processes different types of AnalyticsEvents.
     *
     * @param event The new AnalyticsEvent that occurred.
     */
    override fun onNewEvent(event: AnalyticsEvent) {
        if (event is OnConfigurationChanged) {
            handleConfigurations()
        }
        if (event is Reset) {
            productErrors.clear()
            previousIsFeatureAvailable = true

            previousReproStepsEnabled = true
            previousReproScreenshotsEnabled = true
            previousReproScreenshotsAvailable = true
        }
    }

    fun handleConfigurations() {
        previousIsFeatureAvailable = updateFeatureState(
            InstabugCore.isFeatureAvailable("REPRO_STEPS"),
            previousIsFeatureAvailable,
            ScreenshotsErrorCodes.REPRO_STEPS_DISABLED_BE,
        )

        previousReproStepsEnabled = updateFeatureState(
            reproConfigurations.isReproStepsEnabledSDK,
            previousReproStepsEnabled,
            adjustReproStepsDisabledSDKErrorCodes(reproConfigurations.reproProxyAuthId),
        )

        // Uses the SDK repro steps state stored just above, so a screenshots switch-off is counted
        // only while repro steps are on.
        if (previousReproStepsEnabled) {
            updateFeatureState(
                reproConfigurations.isReproScreenShotsEnabledSDK,
                previousReproScreenshotsEnabled,
                adjustScreenShotDisabledSDKErrorCodes(reproConfigurations.reproProxyAuthId),
            )
        }

        // Stored even when the check above was skipped, so a screenshots switch-off that happened
        // while repro steps were off is not counted later when repro steps come back on.
        previousReproScreenshotsEnabled = reproConfigurations.isReproScreenShotsEnabledSDK

        previousReproScreenshotsAvailable = updateFeatureState(
            reproConfigurations.isReproScreenshotsAvailable,
            previousReproScreenshotsAvailable,
            adjustRSADisabledBEErrorCodes(reproConfigurations.reproProxyAuthId),
        )
    }

    /**
     * Retrieves the collected screenshot analytics data, considering relevant product analytics.
     *
     * @return A ScreenshotAnalytics containing the collected data.
     */
    override fun getAnalytics(): ScreenshotAnalytics {
        val analytics = if (reproConfigurations.isReproScreenshotsEnabled) {
            analyticsHolder.getAnalytics()
        } else {
            ScreenshotAnalytics()
        }
        // putAll places the same AtomicInteger objects in the returned analytics and replaces any
        // count already held under an equal key.
        analytics.adjustErrorCodes(productErrors)
        return analytics
    }
}
