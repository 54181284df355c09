package ai.belmetor.library

import ai.belmetor.archbridge.BelmetorBuildConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.runtime.NoOpLifecycle
import ai.belmetor.core.runtime.OrchestratorSurface
import android.app.Application
import android.content.Context

/** The legacy architecture's surface, active until the architecture sync has chosen phoenix. */
internal object LegacyCoreSurface : BelmetorCoreSurface {
    @Volatile
    var applicationContext: Context? = null
        private set

    @Volatile
    var appToken: String? = null
        private set

    @Volatile
    var isEnabled: Boolean = false
        private set

    // The legacy core starts in build; until then only the context is kept.
    override fun bootstrap(application: Application) {
        applicationContext = application.applicationContext
    }

    override fun build(application: Application, token: String, secret: String, config: BelmetorBuildConfig) {
        applicationContext = application.applicationContext
        appToken = token
        isEnabled = config.isEnabled
    }

    override fun enable() {
        isEnabled = true
    }

    override fun disable() {
        isEnabled = false
    }

    override fun control(): OrchestratorSurface = NoOpLifecycle
}
