package ai.belmetor.library

import ai.belmetor.archbridge.BelmetorBuildConfig
import ai.belmetor.archbridge.BelmetorCoreSurface
import ai.belmetor.core.lifecycle.AppLifecycleMonitor
import ai.belmetor.core.lifecycle.LifecycleListener
import ai.belmetor.core.runtime.NoOpLifecycle
import ai.belmetor.core.runtime.OrchestratorSurface
import ai.belmetor.library.core.StateTraceFlusher
import ai.belmetor.library.core.eventbus.AppStateEvent
import ai.belmetor.library.core.eventbus.AppStateEventBus
import ai.belmetor.library.core.eventbus.InstabugStateEventBus
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.core.plugin.PluginManager
import ai.belmetor.library.coreSDKChecks.SdkChecksCoordinator
import ai.belmetor.library.datahub.LaunchDataHub
import ai.belmetor.library.encryption.EncryptionMigrator
import ai.belmetor.library.firstseen.FirstSeenManager
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.storage.SdkStorageDiagnostics
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.networkv2.service.AppFeaturesService
import ai.belmetor.library.performanceclassification.DevicePerformanceClassifier
import ai.belmetor.library.rx.UndeliverableExceptionReporter
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.PoolProvider
import android.app.Application
import android.content.Context
import android.os.Build
import io.reactivex.plugins.RxJavaPlugins
import org.json.JSONObject

/** The legacy architecture's surface, active until the architecture sync has chosen phoenix. */
internal object LegacyCoreSurface : BelmetorCoreSurface {
    /** The SDK version this build runs; the phoenix runtime reports the same. */
    const val SDK_VERSION = "19.10.1"

    @Volatile
    var applicationContext: Context? = null
        private set

    @Volatile
    var appToken: String? = null
        private set

    @Volatile
    var isEnabled: Boolean = false
        private set

    @Volatile
    private var started = false

    // The legacy core starts in build; until then only the context is kept.
    override fun bootstrap(application: Application) {
        applicationContext = application.applicationContext
    }

    @Synchronized
    override fun build(application: Application, token: String, secret: String, config: BelmetorBuildConfig) {
        applicationContext = application.applicationContext
        appToken = token
        isEnabled = config.isEnabled
        // The legacy core starts once per process.
        if (started) return
        started = true
        SettingsManager.getInstance().appToken = token
        // The disk log writer hears the checks' SdkVersionChanged, which wipes the logs of the earlier SDK.
        BelmetorSDKLogger.diskLogWriter?.let { IBGCoreEventSubscriber.subscribe(it::onCoreEvent) }
        SdkChecksCoordinator().runChecks(Build.VERSION.SDK_INT, SDK_VERSION)
        EncryptionMigrator.migrateIfNeeded()
        PluginManager.init(application)
        if (isEnabled) PluginManager.start(application)
        LaunchDataHub.start()
        SdkStorageDiagnostics.reportIfLargeOnce(application)
        PoolProvider.postIOTask { DevicePerformanceClassifier.onClassificationComplete() }
        StateTraceFlusher.subscribe()
        RxJavaPlugins.setErrorHandler(UndeliverableExceptionReporter())
        BelmetorInternalTrackingDelegate.getInstance().init(application)
        AppLifecycleMonitor().apply {
            register(AppStateForwarder)
            attach(application)
        }
        if (isEnabled) {
            InstabugStateEventBus.getInstance().post(BelmetorState.ENABLED)
            fetchFromBackend()
        }
    }

    @Synchronized
    override fun enable() {
        if (isEnabled) return
        isEnabled = true
        if (!started) return
        applicationContext?.let { PluginManager.start(it) }
        // The plugins wake with the next foreground; a screen shown now wakes them at once.
        if (AppStateForwarder.inForeground) PluginManager.wake()
        InstabugStateEventBus.getInstance().post(BelmetorState.ENABLED)
        fetchFromBackend()
    }

    @Synchronized
    override fun disable() {
        if (!isEnabled) return
        isEnabled = false
        if (!started) return
        PluginManager.stop()
        InstabugStateEventBus.getInstance().post(BelmetorState.DISABLED)
    }

    override fun control(): OrchestratorSurface = NoOpLifecycle

    /**
     * Fetches the app's features, off the main thread; a changed answer goes to every features handler
     * and then to the core event subscribers (a 304 posts Features.Fetched alone). Also fetches when
     * the backend first saw this app version. Failures are logged and reported, never thrown.
     */
    private fun fetchFromBackend() {
        AppFeaturesService.getInstance().fetchAppFeatures(object : Request.Callbacks<String, Throwable> {
            override fun onSucceeded(response: String) {
                CoreServiceLocator.getFeaturesResponseDispatcher().updateConfigs(JSONObject(response))
                IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched(response))
                IBGCoreEventPublisher.post(IBGSdkCoreEvent.Features.Fetched)
            }

            // The service has logged and reported it; the stored features stay as they were.
            override fun onFailed(error: Throwable) = Unit
        })
        FirstSeenManager.getInstance().fetchFirstSeen(false)
    }

    /** The app's foreground/background, posted on [AppStateEventBus] for the plugins. */
    private object AppStateForwarder : LifecycleListener {
        @Volatile
        var inForeground = false

        // The monitor calls onStop when the app comes to the foreground and onPause when it leaves it.
        override fun onStop(tsMicros: Long) {
            inForeground = true
            AppStateEventBus.emit(AppStateEvent.ForegroundAppStateEvent())
        }

        override fun onPause(tsMicros: Long) {
            inForeground = false
            AppStateEventBus.emit(AppStateEvent.BackgroundAppStateEvent())
        }

        override fun onStart(tsMicros: Long) = Unit
    }
}
