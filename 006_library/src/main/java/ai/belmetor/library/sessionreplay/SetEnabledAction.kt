package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations

internal class SetEnabledAction(
    private val enabled: Boolean
) {
    /**
     * Availability is config.isEnabled(), so enabling is refused while that returns false.
     */
    fun apply(config: SessionReplayConfigurations) {
        val isAvailable = config.isEnabled()
        SessionReplay.changeStateWithCheck(
            isAvailable,
            enabled,
            actionOnAvailable = ApplyEnabledAction(config, enabled)::run
        )
    }
}
