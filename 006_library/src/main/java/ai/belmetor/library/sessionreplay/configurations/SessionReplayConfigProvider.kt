package ai.belmetor.library.sessionreplay.configurations

import ai.belmetor.library.visualusersteps.ReproConfigurationsProvider

/** All session replay configurations, updated from the features response and the repro modes. */
internal interface SessionReplayConfigProvider : SessionReplayConfigurations, ReplayConfigurations,
    ColdLaunchProvider, ReproConfigurationsProvider {

    fun applyConfigs(newConfig: String)

    fun handle(modesMap: Map<Int, Int>)

    companion object {
        fun create(): SessionReplayConfigProvider = SessionReplayConfig()
    }
}
