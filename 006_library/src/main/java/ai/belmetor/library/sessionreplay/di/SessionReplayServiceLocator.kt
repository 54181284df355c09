/*
 * Wires the session replay feature together as process-wide singletons, most of them built lazily
 * on first access. Each lazy component reads the other lazy properties it needs, so objects are
 * built in the order they are first used, not the order they are declared. Many components share
 * one configuration provider, one directories object, one logs limiter and one monitoring
 * controller. One SessionReplayEventHandler serves both the recorder handle and the state
 * provider, and it builds a ReproComponentsProvider only when it invokes its lambda; that provider
 * hands back the same singletons. The create functions build a new object on each call, and user
 * steps and network logs reach the session store through getLogsCollector and
 * createNetworkLogReceiver.
 */
package ai.belmetor.library.sessionreplay.di

import ai.belmetor.library.Belmetor
import ai.belmetor.library.SessionSyncListener
import ai.belmetor.library.core.eventbus.V3SessionSyncResultEventBus
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.storage.DiskUtils
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.library.logscollection.SrLogSink
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.model.UserStep
import ai.belmetor.library.networkinterception.NetworkInterceptionProvider
import ai.belmetor.library.networkinterception.dispatch.NetworkLogReceiver
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkv2.INetworkManager
import ai.belmetor.library.networkv2.NetworkManager
import ai.belmetor.library.sessionV3.di.SessionDependencies
import ai.belmetor.library.sessionV3.providers.FeatureSessionDataControllerHost
import ai.belmetor.library.sessionreplay.DelayedSessionReplayEvaluator
import ai.belmetor.library.sessionreplay.DuplicateFrameSanitizer
import ai.belmetor.library.sessionreplay.EnablementListener
import ai.belmetor.library.sessionreplay.EnablementNotifier
import ai.belmetor.library.sessionreplay.EnablementObservable
import ai.belmetor.library.sessionreplay.FileOperationPipeline
import ai.belmetor.library.sessionreplay.LogStore
import ai.belmetor.library.sessionreplay.LoggingController
import ai.belmetor.library.sessionreplay.ScreenshotSaver
import ai.belmetor.library.sessionreplay.SessionFilesDeleter
import ai.belmetor.library.sessionreplay.SessionLogStore
import ai.belmetor.library.sessionreplay.SessionLogsLimiter
import ai.belmetor.library.sessionreplay.SessionMetadataDbStore
import ai.belmetor.library.sessionreplay.SessionMetadataHandler
import ai.belmetor.library.sessionreplay.SessionRecycler
import ai.belmetor.library.sessionreplay.SessionReplayBitmapProcessor
import ai.belmetor.library.sessionreplay.SessionReplayController
import ai.belmetor.library.sessionreplay.SessionReplayDelegate
import ai.belmetor.library.sessionreplay.SessionReplayDependencies
import ai.belmetor.library.sessionreplay.SessionReplayDirectories
import ai.belmetor.library.sessionreplay.SessionReplayEventHandler
import ai.belmetor.library.sessionreplay.SessionReplayStoreModule
import ai.belmetor.library.sessionreplay.SessionSyncJob
import ai.belmetor.library.sessionreplay.SessionSyncManager
import ai.belmetor.library.sessionreplay.TimedSessionSyncListener
import ai.belmetor.library.sessionreplay.bitmap.WebpBitmapCompressor
import ai.belmetor.library.sessionreplay.bitmap.hasher.BitmapHasher
import ai.belmetor.library.sessionreplay.bitmap.hasher.PixelHasher
import ai.belmetor.library.sessionreplay.bitmap.operations.GrayscaleOperation
import ai.belmetor.library.sessionreplay.bitmap.operations.MinSizeDownscaler
import ai.belmetor.library.sessionreplay.bitmap.processor.BitmapPipeline
import ai.belmetor.library.sessionreplay.capturing.LogCaptureFactory
import ai.belmetor.library.sessionreplay.capturing.strategies.ReceiverStrategy
import ai.belmetor.library.sessionreplay.configurations.ReplayConfigurations
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigProvider
import ai.belmetor.library.sessionreplay.monitoring.AnalyticsDataStore
import ai.belmetor.library.sessionreplay.monitoring.AnalyticsEventSink
import ai.belmetor.library.sessionreplay.monitoring.DataStoreSessionDataController
import ai.belmetor.library.sessionreplay.monitoring.DataStoreSessionDataControllerHost
import ai.belmetor.library.sessionreplay.monitoring.LoggingMonitor
import ai.belmetor.library.sessionreplay.monitoring.MonitoringCoordinator
import ai.belmetor.library.sessionreplay.monitoring.MonitoringDirectory.MonitoringDirectoryProvider
import ai.belmetor.library.sessionreplay.monitoring.ScheduledAnalyticsDataStore
import ai.belmetor.library.sessionreplay.monitoring.SessionDataMapper
import ai.belmetor.library.sessionreplay.monitoring.SessionLoggingController
import ai.belmetor.library.sessionreplay.monitoring.SessionReplayMonitor
import ai.belmetor.library.sessionreplay.networkLog.NetworkLogJsonMapper
import ai.belmetor.library.sessionreplay.networkLog.SrNetworkLogReceiver
import ai.belmetor.library.sessionreplay.model.UserStepSrModel
import ai.belmetor.library.sessionreplay.recorder.ScreenshotLogListener
import ai.belmetor.library.sessionreplay.recorder.ScreenshotLogRecorder
import ai.belmetor.library.settings.PerSessionSettings
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.tracking.UserStepConsumer
import ai.belmetor.library.util.threading.OrderedExecutorService
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.library.visualusersteps.ReproCapturingProxy
import org.json.JSONObject

internal object SessionReplayServiceLocator {

    /**
     * Mutable and nullable; null means no user listener is set. TimedSessionSyncListener reads it
     * through a getter lambda on each use, so assigning it after that listener is built still
     * takes effect.
     */
    @JvmStatic
    var sessionSyncListener: SessionSyncListener? = null
    /**
     * Built once on first use. The components lambda is passed, not called, so
     * ReproComponentsProvider is only created when SessionReplayEventHandler invokes it. Both
     * getSessionRecorderHandle and getSessionStateProvider return this one instance.
     */
    private val featureFlagsChecker by lazy {
        SessionReplayEventHandler(
            PoolProvider.getFeaturesFlagsCheckerExecutor(),
            { SessionReplayDelegate(createReproComponents()) },
            replayConfigurationsProvider
        )
    }

    // DI related to SessionUploader
    val sessionUploader by lazy {
        // Shares the ordered executor, directories, logs limiter and monitoring controller with
        // ScreenshotSaver in capturingController, so both work on the same state.
        SessionLogStore(
            executor = CoreServiceLocator.getOrderedExecutor(),
            filesDirectory = sessionDiskStore,
            loggingController = sessionTracker,
            loggingMonitor = monitoringCoordinator
        )
    }
    val sessionDiskStore by lazy {
        // The context and base directory are passed as getters, so the application context is read
        // when the directories ask for it, not when this lazy is first built.
        SessionReplayDirectories(
            CoreServiceLocator.getOrderedExecutor(),
            ctxGetter = { Belmetor.getApplicationContext() },
            baseDirectoryGetter = { DiskUtils.getInstabugInternalDirectory(it) }
        )
    }
    /**
     * One SessionLogsLimiter is exposed through the LoggingController type and reused by
     * SessionLogStore, ScreenshotSaver and every ReproComponentsProvider.
     */
    val sessionTracker: LoggingController by lazy {
        SessionLogsLimiter(replayConfigurationsProvider)
    }

    val networkManager: INetworkManager by lazy {
        NetworkManager()
    }

    val sessionDeliveryTracker: SessionMetadataHandler by lazy {
        // If IBGDbManager.getInstance throws, the store is built with null instead of the
        // exception escaping. Because lazy caches its result, that null manager is kept for the
        // rest of the process.
        val dbManager = try {
            IBGDbManager.getInstance()
        } catch (e: Exception) {
            null
        }
        SessionMetadataDbStore(dbManager)
    }

    /**
     * Most components here receive this one provider; getReplayConfigurations returns the same
     * object through the ReplayConfigurations type.
     */
    val replayConfigurationsProvider: SessionReplayConfigProvider by lazy {
        SessionReplayConfigProvider.create()
    }

    val sessionMonitoringSink: AnalyticsDataStore by lazy {
        // Gets the ordered executor, the pool's scheduled executor and its own
        // MonitoringDirectoryProvider from createMonitoringPair.
        ScheduledAnalyticsDataStore(
            getOrderedExecutorService(),
            PoolProvider.getInstance().scheduledExecutor,
            createMonitoringPair()
        )
    }

    val monitoringCoordinator: LoggingMonitor by lazy {
        SessionLoggingController(
            sessionMonitoringSink,
            replayConfigurationsProvider
        )
    }

    @JvmStatic
    val sessionMonitor: SessionReplayMonitor by lazy {
        // createMonitoringPair returns a separate MonitoringDirectoryProvider here, built from the
        // same context and directory getters as the one in sessionMonitoringSink. The sink itself
        // is shared, passed both directly and inside AnalyticsEventSink.
        MonitoringCoordinator(
            CoreServiceLocator.getOrderedExecutor(),
            monitoringCoordinator,
            sessionMonitoringSink,
            createMonitoringPair(),
            CoreServiceLocator.getScreenshotsAnalyticsEventBus(),
            replayConfigurationsProvider,
            AnalyticsEventSink(SessionDependencies.cacheManager(), sessionMonitoringSink)
        )
    }

    val featureSessionDataController: FeatureSessionDataControllerHost by lazy {
        // The host wraps a controller that reads sessionMonitoringSink through a
        // SessionDataMapper.
        DataStoreSessionDataControllerHost(
            DataStoreSessionDataController(
                sessionMonitoringSink,
                SessionDataMapper()
            )
        )
    }

    val sessionReplayDelegate: EnablementObservable by lazy {
        // The object is declared as EnablementObservable, and ReproComponentsProvider returns the
        // same instance as its EnablementListener.
        EnablementNotifier()
    }

    val sessionSyncListenerProvider: SessionSyncListener by lazy {
        // Runs on the pool's IO executor and forwards to whatever sessionSyncListener holds at
        // that moment.
        TimedSessionSyncListener(
            PoolProvider.getInstance().ioExecutor,
            replayConfigurationsProvider,
            userSyncListenerGetter = { sessionSyncListener }
        )
    }

    val sessionRecorder: SessionRecycler by lazy {
        // When the current platform equals 4, the sync manager is wrapped in
        // DelayedSessionReplayEvaluator; otherwise the bare SessionSyncManager is used. The
        // platform is read once, on first access, and the choice is kept after that.
        if (SettingsManager.getInstance()
            .getCurrentPlatform() == 4
        ) {
            createSessionRecorder()
        } else {
            createSessionController()
        }
    }
    /**
     * A plain Lazy object, not a delegated property. LogCaptureFactory receives the Lazy itself,
     * and getCaptureStrategy reads value, so both reach the same ReceiverStrategy.
     */
    private val captureStrategy = lazy {
        ReceiverStrategy()
    }

    @JvmStatic
    val capturingController: LogStore by lazy {
        // Shares sessionUploader, directories, executor, limiter and monitoring controller with
        // the rest of the graph. Every recorder made by createRecorder writes through this one
        // instance.
        ScreenshotSaver(
            sessionUploader,
            sessionDiskStore,
            CoreServiceLocator.getOrderedExecutor(),
            sessionTracker,
            monitoringCoordinator
        )
    }

    private val trackingManager by lazy {
        // Fetched once. userStepsSink invokes it as a function and getTrackingRecorder returns it.
        CoreServiceLocator.getUserStepsStore()
    }

    @JvmStatic
    val bitmapHasher: BitmapHasher by lazy { PixelHasher() }

    @JvmStatic
    fun getReplayConfigurations(): ReplayConfigurations = replayConfigurationsProvider

    private fun getOrderedExecutorService() = CoreServiceLocator.getOrderedExecutor()

    /**
     * Returns a new provider on each call; sessionMonitoringSink and sessionMonitor each receive
     * their own.
     */
    private fun createMonitoringPair() = MonitoringDirectoryProvider(
        { Belmetor.getApplicationContext() },
        { DiskUtils.getInstabugInternalDirectory(it) }
    )


    private fun createReproComponents() = ReproComponentsProvider()

    /**
     * Builds a new manager on each call; sessionRecorder calls it only once, inside its lazy. The
     * SessionFilesDeleter constructor reference is passed so the manager can create deleters
     * itself.
     */
    private fun createSessionController(): SessionSyncManager {
        return SessionSyncManager(
            SessionDependencies.cacheManager(),
            sessionSyncListenerProvider,
            sessionDeliveryTracker,
            sessionDiskStore,
            ::SessionFilesDeleter,
            sessionMonitoringSink,
            SessionDependencies.networkJob
        )
    }

    private fun createSessionRecorder(): SessionRecycler {
        // Wraps a freshly built SessionSyncManager, so the delayed path does not share a manager
        // with any other caller.
        return DelayedSessionReplayEvaluator(
            createSessionController(),
            replayConfigurationsProvider,
            PoolProvider.getInstance()
        )
    }


    fun createBitmapProcessor(): BitmapPipeline {
        // The list puts MinSizeDownscaler before GrayscaleOperation, and only the grayscale step
        // receives the config provider.
        return BitmapPipeline(
            listOf(
                MinSizeDownscaler(),
                GrayscaleOperation(replayConfigurationsProvider)
            )
        )
    }

    fun createBitmapCapturer(): SessionReplayBitmapProcessor {
        return SessionReplayBitmapProcessor(
            createBitmapProcessor()
        )
    }

    fun createCapturingHandler(): LogCaptureFactory {
        return LogCaptureFactory(
            captureStrategy,
            configProvider = replayConfigurationsProvider,
            userStepRegistry = CoreServiceLocator.getUserStepEventRegistry(),
            settingsManager = getSettingsManager()
        )
    }

    fun createBitmapCompressor(): WebpBitmapCompressor {
        return WebpBitmapCompressor(replayConfigurationsProvider)
    }

    fun createScreenshotCaptor(): DuplicateFrameSanitizer {
        return DuplicateFrameSanitizer(
            configuration = replayConfigurationsProvider,
            bitmapHasher = bitmapHasher
        )
    }

    fun createRecorder(): ScreenshotLogRecorder {
        // On each call it builds a new capture factory, compressor, sanitizer and bitmap
        // processor. It shares capturingController, the config provider and the hasher with every
        // other recorder.
        return ScreenshotLogRecorder(
            replayConfigurationsProvider,
            createCapturingHandler(),
            createBitmapCompressor(),
            capturingController,
            createScreenshotCaptor(),
            createBitmapCapturer(),
            PerSessionSettings.getInstance()
        )
    }

    fun getSettingsManager(): SettingsManager = SettingsManager.getInstance()

    /**
     * Each field below is read once, when an instance is built, so the first construction also
     * forces every singleton it names.
     */
    class ReproComponentsProvider : SessionReplayDependencies {
        private val fileOperations = FileOperationPipeline()
        // Built once per provider instance, so every call to sessionSyncJob on that instance
        // returns the same job.
        private val syncJob = SessionSyncJob(
            networkManager,
            sessionDeliveryTracker,
            sessionDiskStore,
            replayConfigurationsProvider
        )
        private val directories = sessionDiskStore
        private val logsController = sessionTracker
        private val orderedExecutor = CoreServiceLocator.getOrderedExecutor()
        private val metadataHandler = sessionDeliveryTracker
        private val configurations = replayConfigurationsProvider
        private val enablement = sessionReplayDelegate

        override fun fileOperationPipeline(): FileOperationPipeline {
            return fileOperations
        }

        override fun sessionSyncJob(): SessionSyncJob {
            return syncJob
        }

        override fun sessionReplayDirectories(): SessionReplayDirectories {
            return directories
        }

        override fun loggingController(): LoggingController {
            return logsController
        }

        override fun executor(): OrderedExecutorService {
            return orderedExecutor
        }

        override fun sessionMetadataHandler(): SessionMetadataHandler {
            return metadataHandler
        }

        override fun configProvider(): SessionReplayConfigProvider {
            return configurations
        }

        // Fetched from CoreServiceLocator on each call instead of being stored in a field.
        override fun reproCapturingProxy(): ReproCapturingProxy {
            return CoreServiceLocator.getReproCompositeProxy()
        }

        override fun sessionMonitor(): SessionReplayMonitor {
            return sessionMonitor
        }

        override fun enablementListener(): EnablementListener {
            return enablement
        }

        // Returns the object declaration itself, so every caller shares the same event bus.
        override fun v3SessionSyncResultEventBus(): V3SessionSyncResultEventBus {
            return V3SessionSyncResultEventBus
        }

        override fun sessionRecycler(): SessionRecycler {
            return sessionRecorder
        }

        // Calls createRecorder each time, so each call returns a new ScreenshotLogRecorder.
        override fun screenshotLogListener(): ScreenshotLogListener {
            return createRecorder()
        }
    }


    @JvmStatic
    fun getSessionRecorderHandle(): SessionReplayEventHandler {
        return featureFlagsChecker
    }

    @JvmStatic
    fun getSessionStateProvider(): SessionReplayController {
        return featureFlagsChecker
    }

    /**
     * Returns the UserStepsStore that getLogsCollector keeps the user steps in.
     */
    @JvmStatic
    fun getTrackingRecorder(): UserStepConsumer {
        return trackingManager
    }

    @JvmStatic
    fun getCaptureStrategy(): ReceiverStrategy {
        // Reading value builds the ReceiverStrategy on first call, or returns the one already
        // built for LogCaptureFactory.
        return captureStrategy.value
    }

    /**
     * Keeps each user step in the UserStepsStore and writes it to the running session's log.
     */
    @JvmStatic
    fun getLogsCollector(): SrLogSink {
        return userStepsSink
    }

    private val userStepsSink by lazy {
        // The inner lazy delays creating the session store until the first log arrives, not when
        // the sink is built.
        val sessionLog by lazy { SessionReplayStoreModule.createStore() }
        // Each log goes first to the steps store and then to the session log. If the log is not a
        // UserStep, the cast throws ClassCastException after the step has already been stored.
        SrLogSink { log ->
            trackingManager(log)
            sessionLog(UserStepSrModel(log as UserStep))
        }
    }

    @JvmStatic
    fun createNetworkLogReceiver(): NetworkLogReceiver {
        // Calls createStore on each call and pairs it with the JSON mapper and the network
        // interception sanitizer.
        return SrNetworkLogReceiver(
            SessionReplayStoreModule.createStore(),
            createNetworkLogMapper(),
            NetworkInterceptionProvider.sanitizer()
        )
    }

    private fun createNetworkLogMapper(): Mapper<NetworkLogModel, JSONObject?> {
        // Maps each NetworkLogModel to a nullable JSONObject for SrNetworkLogReceiver.
        return NetworkLogJsonMapper()
    }
}
