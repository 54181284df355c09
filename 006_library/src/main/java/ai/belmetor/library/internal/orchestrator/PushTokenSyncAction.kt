/*
 * Resends the stored push token: the sent flag is cleared first and set back to true only through
 * the callback handed to the sender, and a missing or blank token leaves it false.
 */
package ai.belmetor.library.internal.orchestrator

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.user.handlepushtoken.PushTokenSender

internal class PushTokenSyncAction : Action {

    override fun run() {
        InstabugCore.setPushNotificationTokenSent(false)
        SettingsManager.getPushNotificationToken()?.takeIf { it.isNotBlank() }?.let {
            PushTokenSender().sendPushToken(it, ::markTokenSent)
        }
    }

    private fun markTokenSent() {
        InstabugCore.setPushNotificationTokenSent(true)
    }
}
