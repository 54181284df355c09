package ai.belmetor.library

import ai.belmetor.archbridge.ArchResolver
import ai.belmetor.archbridge.BelmetorBuildConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.orchestrator.PushTokenSyncAction
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.networkDiagnostics.model.NetworkDiagnosticsCallback
import ai.belmetor.library.sessionV3.di.SessionServiceLocator
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.overairversion.OverAirVersionDispatcher
import ai.belmetor.library.util.overairversion.OverAirVersionFactory
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.library.webview.di.WebViewServiceLocator
import android.app.Application
import android.content.Context
import android.net.Uri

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
        sdkEnabled = true
        BelmetorCoreSurface.active().enable()
    }

    @JvmStatic
    fun disable() {
        sdkEnabled = false
        BelmetorCoreSurface.active().disable()
    }

    /** The application context given to [build]; null before it. */
    @JvmStatic
    fun getApplicationContext(): Context? = appContext

    /** True once built, while enabled. */
    @JvmStatic
    fun isEnabled(): Boolean = built && sdkEnabled

    /** Files kept for the next report, file uri to its json; this build has no report feature to send them yet. */
    private val fileAttachments = LinkedHashMap<Uri, String>()

    /** Keeps the file at [uri], with its [json], for the next report. */
    @JvmStatic
    @Synchronized
    fun addFileAttachment(uri: Uri, json: String) {
        fileAttachments[uri] = json
    }

    /**
     * Reports the last counted day to the host's callback when its failed requests reach the threshold
     * (before a session start has loaded the counters, at that load).
     */
    @JvmStatic
    fun setNetworkDiagnosticsCallback(callback: NetworkDiagnosticsCallback) {
        CoreServiceLocator.getNetworkDiagnosticsManager().reportDiagnostics(callback)
    }

    /**
     * Keeps the app's push notification token and sends it to the backend, off the main thread (while
     * the SDK is disabled, at its next start).
     */
    @JvmStatic
    fun setPushNotificationToken(token: String) {
        SettingsManager.getInstance().setPushNotificationToken(token)
        if (isEnabled()) PoolProvider.postIOTask { PushTokenSyncAction().run() }
    }

    /** Tells the SDK the app shows its own store rating dialog now; the running v3 session's rating data records it. */
    @JvmStatic
    fun onCustomRatingDialogShown() {
        SessionServiceLocator.customRatingDialogApi.scheduleCustomTimestamp(System.currentTimeMillis() * 1000)
    }

    /** Turns the user steps of the pages loaded through the SDK's web view client on or off (the backend must allow them too). */
    @JvmStatic
    fun setWebViewUserStepsEnabled(enabled: Boolean) {
        WebViewServiceLocator.webViewSettings.userStepsStateEnabled = enabled
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.WebViewsSDKConfigurationChanged)
    }

    /** Turns the network logs of the pages loaded through the SDK's web view client on or off (the backend must allow them too). */
    @JvmStatic
    fun setWebViewNetworkLogsEnabled(enabled: Boolean) {
        WebViewServiceLocator.webViewSettings.networkLogStateEnabled = enabled
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.WebViewsSDKConfigurationChanged)
    }

    /** Sets the app's over-the-air version: [type] 0 = CodePush, 1 = Expo; a blank version resets it. */
    @JvmStatic
    fun setOverAirVersion(version: String?, type: Int) {
        OverAirVersionDispatcher(OverAirVersionFactory()).dispatch(version, type, true)
    }

}
