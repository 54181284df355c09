/*
 * Writes the requested flag through setSrSdkAvailable; SetEnabledAction runs it only when enabling
 * is not refused.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations

internal class ApplyEnabledAction(
    private val config: SessionReplayConfigurations,
    private val enabled: Boolean
) {
    fun run() {
        config.setSrSdkAvailable(enabled)
    }
}
