package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations

internal class SetLogsEnabledAction(
    private val enable: Boolean
) {
    fun apply(config: SessionReplayConfigurations) {
        // The server flag serves as availability; messages carry the "Belmetor logs" prefix.
        val isAvailable = config.isIbgLogsAvailable
        SessionReplay.changeStateWithCheck(
            isAvailable,
            enable,
            "Belmetor logs",
            ApplyLogsEnabledAction(config, enable)::run
        )
    }
}
