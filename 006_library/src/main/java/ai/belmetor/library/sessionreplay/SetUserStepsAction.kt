package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations

internal class SetUserStepsAction(
    private val enable: Boolean
) {
    fun apply(config: SessionReplayConfigurations) {
        // The current isUserStepsEnabled() value serves as availability; messages carry the "User
        // steps" prefix.
        val isAvailable = config.isUserStepsEnabled()
        SessionReplay.changeStateWithCheck(
            isAvailable,
            enable,
            "User steps",
            ApplyUserStepsAction(config, enable)::run
        )
    }
}
