package ai.belmetor.library.core.plugin

import ai.belmetor.library.core.CorePlugin
import ai.belmetor.library.core.eventbus.AppStateEvent
import ai.belmetor.library.core.eventbus.AppStateEventBus
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.sessionV3.providers.FeatureSessionData
import ai.belmetor.library.sessionV3.providers.FeatureSessionDataController
import android.content.Context

/** Creates the legacy core's plugins and drives them: start, wake/sleep with the app's foreground/background, stop. */
internal object PluginManager {
    @Volatile
    private var plugins: List<Plugin> = emptyList()

    private var appStateSubscription: IBGDisposable? = null

    @JvmStatic
    @Synchronized
    fun init(context: Context) {
        plugins = listOf(CorePlugin())
        plugins.forEach { it.init(context) }
    }

    @JvmStatic
    @Synchronized
    fun start(context: Context) {
        plugins.forEach { it.start(context) }
        appStateSubscription = appStateSubscription ?: AppStateEventBus.subscribe { event ->
            when (event) {
                is AppStateEvent.ForegroundAppStateEvent -> wake()
                is AppStateEvent.BackgroundAppStateEvent -> sleep()
            }
        }
    }

    @JvmStatic
    fun wake() {
        plugins.forEach { it.wake() }
    }

    @JvmStatic
    fun sleep() {
        plugins.forEach { it.sleep() }
    }

    /** The providers of v3 session data: the plugins' and the features' own. */
    @JvmStatic
    fun getFeaturesSessionDataControllers(): List<FeatureSessionDataController<out FeatureSessionData?>> =
        SessionDataPluginResolver.instance.collectSessionDataControllers(plugins)

    @JvmStatic
    @Synchronized
    fun stop() {
        appStateSubscription?.dispose()
        appStateSubscription = null
        plugins.forEach { it.stop() }
    }
}
