package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations

internal class SetUserStepsAction(
    private val enable: Boolean
) {
    fun apply(config: SessionReplayConfigurations) {
        // The server flag serves as availability; messages carry the "User steps" prefix.
        val isAvailable = config.isUserStepsAvailable
        SessionReplay.changeStateWithCheck(
            isAvailable,
            enable,
            "User steps",
            ApplyUserStepsAction(config, enable)::run
        )
    }
}
