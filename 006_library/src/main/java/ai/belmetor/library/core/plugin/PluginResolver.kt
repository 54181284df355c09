package ai.belmetor.library.core.plugin

import ai.belmetor.library.sessionV3.providers.FeatureSessionData
import ai.belmetor.library.sessionV3.providers.FeatureSessionDataController
import ai.belmetor.library.sessionV3.providers.FeatureSessionLazyDataProvider

/** Finds, among the plugins, the providers of v3 session data. */
internal interface PluginResolver {
    fun collectSessionDataControllers(plugins: List<Plugin>): List<FeatureSessionDataController<out FeatureSessionData?>>

    fun filterLazyDataProviders(plugins: List<Plugin>): List<FeatureSessionLazyDataProvider<*>>
}
