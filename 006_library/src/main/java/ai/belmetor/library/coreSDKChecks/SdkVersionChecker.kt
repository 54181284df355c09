package ai.belmetor.library.coreSDKChecks

import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.settings.SettingsManager

/**
 * Checks if the SDK version has changed and performs necessary actions when it does.
 *
 * When a version change is detected, it posts an [IBGSdkCoreEvent.SdkVersionChanged] event.
 */
internal class SdkVersionChecker(private val settingsManager: SettingsManager?) {

    /**
     * Checks if the SDK version has changed and performs necessary actions.
     *
     * Flow:
     * 1. If last SDK version is not null and != current -> Post SDK version changed event
     * 2. Always update current SDK version in settings
     */
    fun checkSdkVersion(inputSdkVersion: String) {
        // Without settings, no event is posted and nothing is stored.
        if (settingsManager == null) {
            return
        }

        // Read before the write below, so this is the value stored on a previous run.
        val lastSdkVersion = settingsManager.lastSDKVersion

        // First install: lastSDKVersion is null, so we skip
        // Version change: lastSDKVersion has a value and differs from the new version
        if (lastSdkVersion != null && lastSdkVersion != inputSdkVersion) {
            IBGCoreEventPublisher.post(IBGSdkCoreEvent.SdkVersionChanged)
        }

        // Always update the current SDK version after checking
        settingsManager.currentSDKVersion = inputSdkVersion
    }
}
