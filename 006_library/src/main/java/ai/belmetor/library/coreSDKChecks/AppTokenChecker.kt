package ai.belmetor.library.coreSDKChecks

import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.settings.SettingsManager

/**
 * Checks if the app token has changed and performs necessary actions when it does.
 *
 * When a token change is detected, it saves the new token and posts
 * an [IBGSdkCoreEvent.AppTokenChanged] event.
 */
internal class AppTokenChecker(private val settingsManager: SettingsManager?) {

    /**
     * Updates the saved app token and notifies subscribers of the change.
     * Called when a token change is detected.
     */
    private fun updateSavedAppToken() {
        // The new token is saved before the event is posted, so subscribers already read the
        // updated saved token.
        if (settingsManager != null) {
            settingsManager.savedAppToken = settingsManager.appToken
        }

        // Notify subscribers that the app token changed
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.AppTokenChanged)
    }

    /**
     * Checks if the app token has changed and performs necessary actions.
     *
     * Flow:
     * 1. If saved token is null/blank -> Set it (first time)
     * 2. If saved token != current token -> Token changed, update and notify
     * 3. If saved token == current token -> No change, do nothing
     */
    fun check() {
        // With no settings there is nothing to compare, so no event is posted.
        if (settingsManager == null) {
            return
        }

        val savedToken = settingsManager.savedAppToken

        // A null or blank saved token counts as a first run. The token is stored without posting a
        // change event, so only a later differing token is reported. An equal token does nothing.
        when {
            // SDK runs for the first time, set the token
            savedToken.isNullOrBlank() -> {
                settingsManager.savedAppToken = settingsManager.appToken
            }

            // Token has changed
            savedToken != settingsManager.appToken -> {
                updateSavedAppToken()
            }
        }
    }
}
