package ai.belmetor.library.internal.servicelocator

import ai.belmetor.library.Belmetor
import ai.belmetor.library.PlatformIdMapper
import ai.belmetor.library.core.FeatureStatesHandler
import ai.belmetor.library.core.PluginDelegate
import ai.belmetor.library.core.eventbus.eventpublisher.IBGEventBusExceptionHandler
import ai.belmetor.library.core.eventbus.eventpublisher.IBGEventBusExceptionHandlerImpl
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
import ai.belmetor.library.tokenmapping.TokenMappingServiceLocator
import ai.belmetor.library.util.LimitConstraintApplier
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.library.util.threading.ReturnableExecutor
import ai.belmetor.library.util.threading.ReturnableSingleThreadExecutor
import ai.belmetor.library.webview.WebViewFeatureController
import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.Executor

/** The legacy core's shared objects. */
object CoreServiceLocator {
    private val sharedPreferencesExecutor by lazy { ReturnableSingleThreadExecutor("IBG-shared-prefs-executor") }

    @JvmStatic
    val platformMapper: Mapper<Pair<String, Number>, Int> by lazy { PlatformIdMapper() }

    /** The delegates [ai.belmetor.library.core.CorePlugin] drives; features add theirs here. */
    internal val pluginDelegates: List<PluginDelegate> by lazy { listOf(WebViewFeatureController()) }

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

    // The data hub's stores; their limits are not yet trimmed by device performance class.
    private val dataHubStores: List<DataStore> by lazy {
        val limits = object : LimitConstraintApplier {
            override fun applyConstraints(originalLimit: Long) = originalLimit

            override fun applyConstraints(originalLimit: Int) = originalLimit
        }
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

    // Later areas add their handlers here: performance classification, manual screenshots.
    private val featuresResponseDispatcher: FeatureFlagsConfigs by lazy {
        FeatureFlagsResponseDispatcher(
            listOf<Provider<FeatureFlagsConfigs?>>(
                Provider { FeatureStatesHandler },
                Provider { FeaturesFlagServiceLocator.getFeaturesFlagsConfigsHandler() },
                Provider { FeatureFlagsConfigs { ConfigurationResponseHandler().handleResponse(it) } },
                Provider { FeatureFlagsConfigs(NetworkConfig.tcpConnectionReuseConfig::onFeaturesResponse) },
                Provider { TokenMappingServiceLocator.getTokenMappingConfigsHandler() },
                Provider { NetworkInterceptionServiceLocator.getNetworkInterceptionConfigHandler() },
            ),
        )
    }

    /** The features-response dispatch: every handler of the backend's features answer. */
    @JvmStatic
    internal fun getFeaturesResponseDispatcher(): FeatureFlagsConfigs = featuresResponseDispatcher
}
