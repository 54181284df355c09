package ai.belmetor.library.core.plugin

import android.content.Context

/** A part of the legacy core that [PluginManager] drives from the SDK's start to its stop. */
abstract class Plugin {
    protected var appContext: Context? = null
        private set

    open fun init(context: Context) {
        appContext = context
    }

    abstract fun start(context: Context)

    abstract fun wake()

    abstract fun sleep()

    abstract fun stop()

    abstract fun getLastActivityTime(): Long

    abstract fun isFeatureEnabled(): Boolean
}
