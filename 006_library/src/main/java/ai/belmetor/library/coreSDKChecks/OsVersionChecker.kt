package ai.belmetor.library.coreSDKChecks

import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.settings.SettingsManager

/**
 * Checks if the OS version has changed since the last start; when it has, posts an
 * [IBGSdkCoreEvent.OSVersionChanged] event.
 */
internal class OsVersionChecker(private val settingsManager: SettingsManager?) {

    fun checkOsVersion(currentOsVersion: Int) {
        if (settingsManager == null) {
            return
        }

        // The first start has no stored version, so nothing is posted.
        val lastOsVersion = settingsManager.lastOsVersion
        if (lastOsVersion != null && lastOsVersion != currentOsVersion) {
            IBGCoreEventPublisher.post(IBGSdkCoreEvent.OSVersionChanged)
        }

        settingsManager.lastOsVersion = currentOsVersion
    }
}
