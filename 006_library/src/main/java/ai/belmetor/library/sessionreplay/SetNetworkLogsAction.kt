package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations

internal class SetNetworkLogsAction(
    private val enable: Boolean
) {
    fun apply(config: SessionReplayConfigurations) {
        // The server flag serves as availability; messages carry the "Network logs" prefix.
        val isAvailable = config.isNetworkLogsAvailable
        SessionReplay.changeStateWithCheck(
            isAvailable,
            enable,
            "Network logs",
            ApplyNetworkLogsAction(config, enable)::run
        )
    }
}
