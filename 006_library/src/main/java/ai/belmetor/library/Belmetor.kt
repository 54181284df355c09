package ai.belmetor.library

import ai.belmetor.archbridge.ArchResolver
import ai.belmetor.archbridge.BelmetorBuildConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.library.util.threading.PoolProvider
import android.app.Application
import android.content.Context

/** The host app's entry to the SDK. */
object Belmetor {
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var built = false

    @Volatile
    private var sdkEnabled = false

    /** Builds the SDK with the host's app token and request-signing secret (64 hex chars). */
    @JvmStatic
    @JvmOverloads
    fun build(application: Application, token: String, secret: String, enabled: Boolean = true) {
        appContext = application.applicationContext
        sdkEnabled = enabled
        built = true
        BelmetorCoreSurface.active().build(application, token, secret, BelmetorBuildConfig(enabled))
        // The sync decides the architecture of the next process; it runs off the main thread.
        PoolProvider.postOrderedIOTask(ArchResolver.SYNC_ORDER_KEY) {
            ArchResolver.resolutionSync(application, token).sync()
        }
    }

    @JvmStatic
    fun enable() {
        BelmetorCoreSurface.active().enable()
        sdkEnabled = true
    }

    @JvmStatic
    fun disable() {
        BelmetorCoreSurface.active().disable()
        sdkEnabled = false
    }

    /** The application context given to [build]; null before it. */
    @JvmStatic
    fun getApplicationContext(): Context? = appContext

    /** True once built, while enabled. */
    @JvmStatic
    fun isEnabled(): Boolean = built && sdkEnabled
}
