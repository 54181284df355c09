package ai.belmetor.library.coreSDKChecks

import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.settings.SettingsManager

/**
 * Class used to manage the change of the SDK version. It needs the SettingsManager to
 * retrieve the last SDK version used, update it and post an event in case of any change
 * comparing with the given SDK version
 *
 * @param settingsManager an object used to read and store the SDK version
 */
internal class SdkVersionChecker(private val settingsManager: SettingsManager?) {

    fun checkSdkVersion(inputSdkVersion: String) {
        // A null settingsManager turns the whole check into a no-op: no event is posted and
        // nothing is stored.
        settingsManager?.apply {
            // A null lastSDKVersion means no version was stored yet, so no change event is posted.
            if (lastSDKVersion != null && lastSDKVersion != inputSdkVersion) {
                // post event sdk version changed
                IBGCoreEventPublisher.post(IBGSdkCoreEvent.SdkVersionChanged)
            }
            currentSDKVersion = inputSdkVersion
        }
    }
}
