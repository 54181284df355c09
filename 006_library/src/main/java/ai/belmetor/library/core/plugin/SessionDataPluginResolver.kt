/*
 * Resolves session-data controllers and lazy data providers out of a plugin list, exposed through
 * one shared instance since the constructor is private.
 */
package ai.belmetor.library.core.plugin

import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.sessionV3.providers.FeatureSessionData
import ai.belmetor.library.sessionV3.providers.FeatureSessionDataController
import ai.belmetor.library.sessionV3.providers.FeatureSessionDataControllerHost
import ai.belmetor.library.sessionV3.providers.FeatureSessionLazyDataProvider

internal class SessionDataPluginResolver private constructor() : PluginResolver {
    override fun collectSessionDataControllers(
        plugins: List<Plugin>
    ): List<FeatureSessionDataController<out FeatureSessionData?>> {
        // Controllers from host plugins come first in list order, then the session-replay default
        // is appended, so the result is never empty, even for an empty plugin list.
        return plugins.filterIsInstance<FeatureSessionDataControllerHost>()
            .map { it.sessionDataController } +
            defaultPlugins().map { it.sessionDataController }
    }

    override fun filterLazyDataProviders(
        plugins: List<Plugin>
    ): List<FeatureSessionLazyDataProvider<*>> {
        // Plugins not implementing the provider type are dropped.
        return plugins.filterIsInstance<FeatureSessionLazyDataProvider<*>>()
    }

    private fun defaultPlugins(): List<FeatureSessionDataControllerHost> =
        listOf(SessionReplayServiceLocator.featureSessionDataController)

    companion object {
        @JvmField
        val instance: SessionDataPluginResolver = SessionDataPluginResolver()
    }
}
