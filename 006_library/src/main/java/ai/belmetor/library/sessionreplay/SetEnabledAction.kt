package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations

internal class SetEnabledAction(
    private val enabled: Boolean
) {
    /**
     * Availability is the server flag, so enabling is refused while the company account has it off.
     */
    fun apply(config: SessionReplayConfigurations) {
        val isAvailable = config.isSrAvailable
        SessionReplay.changeStateWithCheck(
            isAvailable,
            enabled,
            actionOnAvailable = ApplyEnabledAction(config, enabled)::run
        )
    }
}
