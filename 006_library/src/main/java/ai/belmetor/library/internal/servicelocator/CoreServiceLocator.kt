package ai.belmetor.library.internal.servicelocator

import ai.belmetor.library.Belmetor
import ai.belmetor.library.PlatformIdMapper
import ai.belmetor.library.core.FeatureStatesHandler
import ai.belmetor.library.core.PluginDelegate
import ai.belmetor.library.core.eventbus.eventpublisher.EventPublisher
import ai.belmetor.library.core.eventbus.eventpublisher.IBGEventBusExceptionHandler
import ai.belmetor.library.core.eventbus.eventpublisher.IBGEventBusExceptionHandlerImpl
import ai.belmetor.library.core.eventbus.instabugeventbus.EventBusEventPublisher
import ai.belmetor.library.datahub.DataStore
import ai.belmetor.library.datahub.IbgLogsHub
import ai.belmetor.library.datahub.NetworkLogsHub
import ai.belmetor.library.featuresflags.configs.FeatureFlagsConfigs
import ai.belmetor.library.featuresflags.configs.FeatureFlagsResponseDispatcher
import ai.belmetor.library.featuresflags.di.FeaturesFlagServiceLocator
import ai.belmetor.library.internal.sharedpreferences.DecryptingSharedPreferences
import ai.belmetor.library.logging.disklogs.DiskLogFileStore
import ai.belmetor.library.logging.disklogs.DiskLogStore
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkDiagnostics.caching.SharedPrefsNetworkDiagnosticsCache
import ai.belmetor.library.networkDiagnostics.configuration.ConfigurationResponseHandler
import ai.belmetor.library.networkDiagnostics.configuration.CorePrefConfiguration
import ai.belmetor.library.networkDiagnostics.configuration.NetworkDiagnosticsConfigurationProvider
import ai.belmetor.library.networkDiagnostics.manager.NetworkDiagnosticsManager
import ai.belmetor.library.networkDiagnostics.manager.NetworkDiagnosticsManagerImpl
import ai.belmetor.library.networkinterception.di.NetworkInterceptionServiceLocator
import ai.belmetor.library.networkv2.connection.NetworkConfig
import ai.belmetor.library.performanceclassification.DevicePerformanceClassHelper
import ai.belmetor.library.performanceclassification.DevicePerformanceClassifier
import ai.belmetor.library.sessionV3.SessionPluginDelegate
import ai.belmetor.library.sessionreplay.SessionReplayPluginDelegate
import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator
import ai.belmetor.library.tokenmapping.TokenMappingServiceLocator
import ai.belmetor.library.util.LimitConstraintApplier
import ai.belmetor.library.util.LimitConstraintsApplierImpl
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.library.util.threading.OrderedExecutorService
import ai.belmetor.library.util.threading.ReturnableExecutor
import ai.belmetor.library.util.threading.ReturnableSingleThreadExecutor
import ai.belmetor.library.webview.WebViewFeatureController
import ai.belmetor.library.AppLaunchIDProvider
import ai.belmetor.library.eventregistry.EventRegistry
import ai.belmetor.library.eventregistry.OrderedEventRegistry
import ai.belmetor.library.interactionstracking.LegacyViewUINodeTransformer
import ai.belmetor.library.interactionstracking.UINodeTransformer
import ai.belmetor.library.internal.storage.DiskUtils
import ai.belmetor.library.invocation.InvocationManagerContract
import ai.belmetor.library.model.UserStep
import ai.belmetor.library.R
import ai.belmetor.library.internal.crossplatform.FeaturesUpdateListenerHolder
import ai.belmetor.library.internal.crossplatform.FeaturesUpdateListenerStore
import ai.belmetor.library.screenshot.ProviderScreenshotCaptor
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent
import ai.belmetor.library.screenshot.instacapture.CompositeViewsFilter
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequest
import ai.belmetor.library.screenshot.instacapture.NodeFilter
import ai.belmetor.library.screenshot.instacapture.PrivateNodeFilter
import ai.belmetor.library.screenshot.instacapture.ViewsFilterProvider
import ai.belmetor.library.tracking.ScreenOffEventMonitor
import ai.belmetor.library.tracking.SessionTrackingHandler
import ai.belmetor.library.tracking.UserStepsStore
import ai.belmetor.library.util.CoolDownThrottle
import ai.belmetor.library.visualusersteps.CompositeReproCapturingProxy
import ai.belmetor.library.visualusersteps.CurrentActivityScreenshotCapturer
import ai.belmetor.library.visualusersteps.ReproCapturingProxy
import ai.belmetor.library.visualusersteps.ReproScreenshotCaptorProxy
import ai.belmetor.library.visualusersteps.ReproScreenshotsCacheDirectory
import ai.belmetor.library.visualusersteps.ReproStepsCapturingProxy
import ai.belmetor.library.visualusersteps.ReproStepsCapturingWrapper
import ai.belmetor.library.visualusersteps.ManualScreenshotCaptor
import ai.belmetor.library.visualusersteps.UserStepsLogger
import ai.belmetor.library.visualusersteps.UserStepsLogging
import ai.belmetor.library.visualusersteps.VisualUserStepsCaptor
import ai.belmetor.library.visualusersteps.manual.ThrottledScreenshotCaptor
import ai.belmetor.library.visualusersteps.manual.configuration.ManualScreenshotFeatureListener
import ai.belmetor.library.visualusersteps.manual.configuration.ManualUserStepsConfiguration
import android.app.Application
import android.view.View
import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.Executor

/** The legacy core's shared objects. */
object CoreServiceLocator {
    private val sharedPreferencesExecutor by lazy { ReturnableSingleThreadExecutor("IBG-shared-prefs-executor") }

    @JvmStatic
    val platformMapper: Mapper<Pair<String, Number>, Int> by lazy { PlatformIdMapper() }

    /** The delegates [ai.belmetor.library.core.CorePlugin] drives; features add theirs here. */
    internal val pluginDelegates: List<PluginDelegate> by lazy { listOf(WebViewFeatureController(), SessionPluginDelegate, SessionReplayPluginDelegate) }

    @JvmStatic
    fun getSharedPreferencesExecutor(): ReturnableExecutor = sharedPreferencesExecutor

    private val diskLogsExecutor by lazy { ReturnableSingleThreadExecutor("IBG-logs-file-executor") }

    /** Where the SDK's disk logs are queued, in order. */
    @JvmStatic
    fun getLogsFileExecutor(): Executor = diskLogsExecutor

    private val diskLogStore: DiskLogStore by lazy { DiskLogFileStore() }

    /** The SDK's disk logs as stored. */
    @JvmStatic
    fun getFileDiskOperator(): DiskLogStore = diskLogStore

    @JvmStatic
    fun getInstabugSharedPreferences(context: Context, name: String): SharedPreferences? =
        DecryptingSharedPreferences.open(context, name)

    @JvmStatic
    internal fun getEventBusExceptionHandler(): IBGEventBusExceptionHandler = IBGEventBusExceptionHandlerImpl

    private val deviceLimitConstraintApplier: LimitConstraintApplier by lazy { LimitConstraintsApplierImpl(DevicePerformanceClassHelper()) }

    /** Trims the SDK's limits by the device's performance class. */
    @JvmStatic
    @JvmName("getLimitConstraintApplier")
    internal fun getLimitConstraintApplier(): LimitConstraintApplier = deviceLimitConstraintApplier

    /** The most characters a user attribute's key or value may have. */
    @JvmStatic
    fun getUserAttributesCharactersLimit(): Int = 90

    // The data hub's stores; their limits are trimmed by device performance class.
    private val dataHubStores: List<DataStore> by lazy {
        val limits = getLimitConstraintApplier()
        listOf(
            IbgLogsHub(PoolProvider.orderedExecutor, IbgLogsHub.createBatcher(limits)),
            NetworkLogsHub(PoolProvider.orderedExecutor, NetworkLogsHub.createBatcher(limits)),
        )
    }

    /** The data hub's stores: SDK logs and network logs. */
    @JvmStatic
    fun getDataStores(): List<DataStore> = dataHubStores

    private val networkDiagnosticsConfigurationProvider by lazy { CorePrefConfiguration() }

    private val networkDiagnosticsManager: NetworkDiagnosticsManager by lazy {
        NetworkDiagnosticsManagerImpl(
            PoolProvider.orderedExecutor,
            getNetworkDiagnosticsConfigurationProvider(),
            SharedPrefsNetworkDiagnosticsCache { Belmetor.getApplicationContext() },
            PoolProvider.scheduledExecutor,
            PoolProvider::postMainThreadTask,
        )
    }

    @JvmStatic
    fun getNetworkDiagnosticsConfigurationProvider(): NetworkDiagnosticsConfigurationProvider =
        networkDiagnosticsConfigurationProvider

    @JvmStatic
    internal fun getNetworkDiagnosticsManager(): NetworkDiagnosticsManager = networkDiagnosticsManager

    private val featuresResponseDispatcher: FeatureFlagsConfigs by lazy {
        FeatureFlagsResponseDispatcher(
            listOf<Provider<FeatureFlagsConfigs?>>(
                Provider { FeatureStatesHandler },
                Provider { FeaturesFlagServiceLocator.getFeaturesFlagsConfigsHandler() },
                Provider { FeatureFlagsConfigs { ConfigurationResponseHandler().handleResponse(it) } },
                Provider { FeatureFlagsConfigs(NetworkConfig.tcpConnectionReuseConfig::onFeaturesResponse) },
                Provider { TokenMappingServiceLocator.getTokenMappingConfigsHandler() },
                // before the network config notifies the cross-platform layer, whose state carries replay's char limit
                Provider { FeatureFlagsConfigs { SessionReplayServiceLocator.replayConfigurationsProvider.applyConfigs(it.toString()) } },
                Provider { NetworkInterceptionServiceLocator.getNetworkInterceptionConfigHandler() },
                Provider { FeatureFlagsConfigs(DevicePerformanceClassifier::onClassificationResult) },
                Provider { ManualScreenshotFeatureListener(manualUserStepsConfiguration) },
                // last: the cross-platform layer hears of the update once every handler has applied it
                Provider { FeatureFlagsConfigs { getOnFeaturesUpdatedHandler().featuresUpdatedListener?.onFeaturesUpdated() } },
            ),
        )
    }

    /** The features-response dispatch: every handler of the backend's features answer. */
    @JvmStatic
    internal fun getFeaturesResponseDispatcher(): FeatureFlagsConfigs = featuresResponseDispatcher

    private val userStepsStoreInstance by lazy { UserStepsStore(limitsApplier = getLimitConstraintApplier()) }

    /** The user steps kept (at most 100, trimmed by device performance class); the session replay's user steps log. */
    @JvmStatic
    @JvmName("getUserStepsStore")
    internal fun getUserStepsStore(): UserStepsStore = userStepsStoreInstance

    private val userStepEventRegistry by lazy { OrderedEventRegistry<UserStep>(PoolProvider.orderedExecutor) }

    /** Told of each gesture logged as a user step. */
    @JvmStatic
    fun getUserStepEventRegistry(): EventRegistry<UserStep> = userStepEventRegistry

    private val userStepsLogger by lazy { UserStepsLogger(PoolProvider.orderedExecutor, getReproStepsProxy()) }

    /** Logs user steps given from outside the SDK's own tracking (e.g. a cross-platform layer). */
    @JvmStatic
    fun getUserStepsLogger(): UserStepsLogging = userStepsLogger

    private val reproScreenshotsDirectory by lazy {
        ReproScreenshotsCacheDirectory(
            PoolProvider.orderedExecutor,
            { Belmetor.getApplicationContext() },
            { DiskUtils.getInstabugDirectory(it, false) },
            AppLaunchIDProvider,
        )
    }

    // Each screen's screenshot, while a report type's repro mode authorises repro screenshots.
    private val reproScreenshotsProxy by lazy {
        ReproScreenshotCaptorProxy({ ProviderScreenshotCaptor }, reproScreenshotsDirectory, PoolProvider.orderedExecutor)
    }

    private val reproStepsProxy by lazy {
        ReproStepsCapturingWrapper(
            { VisualUserStepsCaptor(CurrentActivityScreenshotCapturer(reproScreenshotsProxy), reproScreenshotsDirectory) },
            ReturnableSingleThreadExecutor("IBG-repro-steps-executor"),
        )
    }

    /** The repro (visual) steps, kept while a report type's repro mode authorises them. */
    @JvmStatic
    @JvmName("getReproStepsProxy")
    internal fun getReproStepsProxy(): ReproStepsCapturingProxy = reproStepsProxy

    private val reproCompositeProxy by lazy { CompositeReproCapturingProxy(listOf(reproStepsProxy, reproScreenshotsProxy)) }

    /** Every repro capturing proxy, evaluated together against a report type's repro modes. */
    @JvmStatic
    @JvmName("getReproCompositeProxy")
    internal fun getReproCompositeProxy(): ReproCapturingProxy = reproCompositeProxy

    private val manualUserStepsConfiguration by lazy { ManualUserStepsConfiguration() }

    private val manualScreenshotCaptor by lazy {
        ThrottledScreenshotCaptor(reproStepsProxy, manualUserStepsConfiguration, CoolDownThrottle(1000))
    }

    /** The manual screenshot: at most one a second, while the features response allows it. */
    @JvmStatic
    @JvmName("getManualScreenshotCaptor")
    internal fun getManualScreenshotCaptor(): ManualScreenshotCaptor = manualScreenshotCaptor

    /** Wraps views as the UI nodes touch tracking searches. */
    @JvmStatic
    fun getUiNodesTransformer(): UINodeTransformer<View> = LegacyViewUINodeTransformer

    /** Runs keyed tasks in order per key (session replay's file and monitoring work). */
    @JvmStatic
    fun getOrderedExecutor(): OrderedExecutorService = PoolProvider.orderedExecutor

    private val screenshotsAnalyticsEventBus by lazy { EventBusEventPublisher<AnalyticsEvent>() }

    /** Carries the screenshot captures' outcomes to the screenshot and session replay analytics. */
    @JvmStatic
    internal fun getScreenshotsAnalyticsEventBus(): EventPublisher<AnalyticsEvent> = screenshotsAnalyticsEventBus

    /** Matches the UI nodes to mask: private ones, and those of the chosen masking types. */
    @JvmStatic
    @JvmName("getComposedViewsFilter")
    internal fun getComposedViewsFilter(): NodeFilter =
        CompositeViewsFilter(ViewsFilterProvider.getFilters() + PrivateNodeFilter.INSTANCE)

    /** The ids of the SDK's own views: left out of masking. */
    @JvmStatic
    fun getIgnoredViewsIds(): IntArray = intArrayOf(R.id.instabug_floating_button)

    /** Where screenshot requests end unless a host provider answers them: the default starts the request. */
    @JvmStatic
    @Volatile
    var screenshotCapture: ScreenshotCaptor = object : ScreenshotCaptor {
        override fun capture(request: ScreenshotRequest) = request.start()
    }
        private set

    /** A cross-platform layer's own screenshot capture in place of the default. */
    @JvmStatic
    fun setScreenshotCaptor(captor: ScreenshotCaptor) {
        screenshotCapture = captor
    }

    private val onFeaturesUpdatedHandler by lazy { FeaturesUpdateListenerStore() }

    /** Holds the cross-platform layer's listener for features updates. */
    @JvmStatic
    fun getOnFeaturesUpdatedHandler(): FeaturesUpdateListenerHolder = onFeaturesUpdatedHandler

    /** The SDK has no gesture invocation of its own in this build. */
    @JvmStatic
    fun getInvocationManagerContract(): InvocationManagerContract? = null

    private var screenOffEventMonitor: SessionTrackingHandler? = null

    @JvmStatic
    @Synchronized
    @JvmName("getScreenOffEventMonitor")
    internal fun getScreenOffEventMonitor(application: Application): SessionTrackingHandler =
        screenOffEventMonitor ?: ScreenOffEventMonitor(application).also { screenOffEventMonitor = it }
}
