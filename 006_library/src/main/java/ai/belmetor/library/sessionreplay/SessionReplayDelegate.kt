package ai.belmetor.library.sessionreplay

import ai.belmetor.library.InstabugNetworkJob
import ai.belmetor.library.OnSessionReplayLinkReady
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.core.eventbus.V3SessionSyncResultEventBus
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.filestore.FileOperation
import ai.belmetor.library.model.v3Session.IBGSessionMapper
import ai.belmetor.library.sessionV3.manager.V3SessionManager
import ai.belmetor.library.sessionV3.model.V3SessionSyncResult
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigProvider
import ai.belmetor.library.sessionreplay.monitoring.DisabledFeatures
import ai.belmetor.library.sessionreplay.monitoring.SessionDirectoryCleanupEvent
import ai.belmetor.library.sessionreplay.monitoring.SessionReplayMonitor
import ai.belmetor.library.sessionreplay.recorder.ScreenshotLogListener
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.ExtLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.threading.OrderedExecutorService
import ai.belmetor.library.visualusersteps.ReproCapturingProxy
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.Future

/**
 * Drives session replay from SDK core events. Every entry point queues a task under EXECUTION_KEY
 * instead of acting on the caller's thread, so sessionKey, pendingLogFuture, syncSubscription and
 * the recorder are only written from tasks on that key. The exceptions are the public
 * screenRecorder accessors.
 */
internal class SessionReplayDelegate(private val dependencies: SessionReplayDependencies) :
    SessionReplayController {

    /**
     * Provides access to the per-session span directories.
     */
    private val spanManager: SessionReplayDirectories = dependencies.sessionReplayDirectories()

    /**
     * Holds the [InstabugNetworkJob], started once session data is stored or ready for sync.
     */
    private val networkJob: InstabugNetworkJob = dependencies.sessionSyncJob()

    /**
     * [LoggingController] that is handed the directory size of a starting session and released
     * when the session ends or the feature is disabled.
     */
    private val fileCleaner: LoggingController = dependencies.loggingController()

    /**
     * [OrderedExecutorService] on which all the delegate's state is handled.
     */
    private val executor: OrderedExecutorService = dependencies.executor()

    /**
     * [SessionMetadataHandler] stores and queries session metadata, such as session start times and states.
     */
    private val sessionStore: SessionMetadataHandler = dependencies.sessionMetadataHandler()

    /**
     * [FileOperation] used when finalizing old sessions.
     */
    private val fileOperation: FileOperation<List<SessionFilesDirectory>, List<String>> = dependencies.fileOperationPipeline()

    /**
     * Holds the configuration provider [SessionReplayConfigProvider].
     */
    private val configurations: SessionReplayConfigProvider = dependencies.configProvider()

    /**
     * Reference to [ReproCapturingProxy], evaluated against the current configurations.
     */
    private val capturingProxy: ReproCapturingProxy = dependencies.reproCapturingProxy()

    /**
     * Tracks session replay sessions and configurations for monitoring.
     */
    private val monitor: SessionReplayMonitor = dependencies.sessionMonitor()

    /**
     * Reference to [EnablementListener], notified of the feature's enablement state.
     */
    private val featureFlags: EnablementListener = dependencies.enablementListener()

    private var screenRecorder: ScreenshotLogListener? = null
    fun getScreenRecorder(): ScreenshotLogListener? {
        return screenRecorder
    }

    fun setScreenRecorder(screenRecorder: ScreenshotLogListener?) {
        this.screenRecorder = screenRecorder
    }

    /**
     * Reference to a pending log operation, awaited when the running session ends.
     */
    private var pendingLogFuture: Future<*>? = null

    /**
     * Holds the current running session key. Only updated within the executor.
     */
    private var sessionKey: String? = null

    /**
     * Session replay enablement as read when the current session started in foreground.
     */
    private var replayEnabled: Boolean = false

    /**
     * Reference to [V3SessionSyncResultEventBus] for obtaining session sync results.
     */
    private val syncEventBus: V3SessionSyncResultEventBus = dependencies.v3SessionSyncResultEventBus()

    /**
     * Holds the subscription to the session sync result event bus.
     */
    private var syncSubscription: Disposable? = null

    /**
     * Holds the [SessionRecycler], run when a new session starts.
     */
    private val sessionRecycler: SessionRecycler = dependencies.sessionRecycler()

    /**
     * Subscription is only set up when both session replay and V3 sessions are on. Otherwise it
     * waits for a later configuration change to call subscribeToSyncEvents.
     */
    init {
        executor.execute(
            EXECUTION_KEY,
            InitTask(
                executor, TAG, INIT_ERROR_LOG,
                this@SessionReplayDelegate
            )
        )
    }

    private class InitTask(
        private val executor: OrderedExecutorService,
        private val errorTag: String,
        private val errorMessage: String,
        private val delegate: SessionReplayDelegate
    ) : Runnable {
        override fun run() {
            // Each task catches its own failure, then reports and logs it, so one bad task does
            // not escape onto the shared executor.
            runCatching {
                if (delegate.configurations.isSrEnabled && InstabugCore.isV3SessionEnabled()) {
                    // This queues a separate task, so the subscription exists only after this task
                    // and anything queued before that task have run.
                    delegate.subscribeToSyncEvents()
                }
            }.onFailure {
                val message = errorMessage.constructErrorMessage(it)
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e(errorTag, message, it)
            }
        }
    }

    override fun onNewEvent(event: IBGSdkCoreEvent) {
        executor.execute(
            EXECUTION_KEY,
            NewEventTask(
                executor, TAG, NEW_EVENT_ERROR_LOG,
                event, this@SessionReplayDelegate
            )
        )
    }

    private class NewEventTask(
        private val executor: OrderedExecutorService,
        private val errorTag: String,
        private val errorMessage: String,
        private val event: IBGSdkCoreEvent,
        private val delegate: SessionReplayDelegate
    ) : Runnable {
        override fun run() {
            runCatching {
                when (event) {
                    is IBGSdkCoreEvent.V3Session -> {
                        delegate.handleV3SessionEvent(event)
                    }

                    is IBGSdkCoreEvent.FeaturesFetched -> {
                        delegate.updateMonitoringState()
                    }

                    is IBGSdkCoreEvent.ReproState -> {
                        // This reads modesMap from the event itself. applyReproConfigurations
                        // instead reads the modes from SettingsManager.
                        delegate.handleReproConfigurations(event.modesMap)
                    }

                    else -> Unit
                }
            }.onFailure {
                val message = errorMessage.constructErrorMessage(it)
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e(errorTag, message, it)
            }
        }
    }

    override fun addFuture(future: Future<*>) {
        executor.execute(
            EXECUTION_KEY,
            PendingLogTask(
                executor, TAG, OBSERVE_DIR_CHANGE_ERROR_LOG,
                this@SessionReplayDelegate, future
            )
        )
    }

    private class PendingLogTask(
        private val executor: OrderedExecutorService,
        private val errorTag: String,
        private val errorMessage: String,
        private val delegate: SessionReplayDelegate,
        private val future: Future<*>
    ) : Runnable {
        override fun run() {
            runCatching {
                // Written inside a task so it is ordered against endRunningSession, which waits on
                // and clears it.
                delegate.pendingLogFuture = future
            }.onFailure {
                val message = errorMessage.constructErrorMessage(it)
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e(errorTag, message, it)
            }
        }
    }

    override fun resetDelegate() {
        executor.execute(
            EXECUTION_KEY,
            ConfigChangeTask(
                executor, TAG, RUNTIME_CONFIGS_ERROR_LOG,
                this@SessionReplayDelegate
            )
        )
    }

    private class ConfigChangeTask(
        private val executor: OrderedExecutorService,
        private val errorTag: String,
        private val errorMessage: String,
        private val delegate: SessionReplayDelegate
    ) : Runnable {
        override fun run() {
            runCatching {
                ExtLogger.v(FEATURE_CONFIGURATIONS_CHANGED_LOG, TAG)
                delegate.handleFeatureConfigChanges()
            }.onFailure {
                val message = errorMessage.constructErrorMessage(it)
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e(errorTag, message, it)
            }
        }
    }

    override fun getSessionReplayLink(onSessionReplayLinkReady: OnSessionReplayLinkReady) {
        executor.execute(
            EXECUTION_KEY,
            LinkReadyTask(
                executor, TAG, SESSION_LINK_ERROR_LOG,
                onSessionReplayLinkReady, this@SessionReplayDelegate
            )
        )
    }

    private class LinkReadyTask(
        private val executor: OrderedExecutorService,
        private val errorTag: String,
        private val errorMessage: String,
        private val ready: OnSessionReplayLinkReady,
        private val delegate: SessionReplayDelegate
    ) : Runnable {
        override fun run() {
            runCatching {
                // The listener is called on the executor thread. It gets null when there is no
                // base URL or no running session key.
                ready.onSessionReplayLinkReady(delegate.buildSessionLink())
            }.onFailure {
                val message = errorMessage.constructErrorMessage(it)
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e(errorTag, message, it)
            }
        }
    }

    private fun subscribeToSyncEvents() {
        executor.execute(
            EXECUTION_KEY,
            SyncSubscribeTask(
                executor, TAG, SYNC_SUBSCRIBE_ERROR_LOG,
                this@SessionReplayDelegate
            )
        )
    }

    private class SyncSubscribeTask(
        private val executor: OrderedExecutorService,
        private val errorTag: String,
        private val errorMessage: String,
        private val delegate: SessionReplayDelegate
    ) : Runnable {
        override fun run() {
            runCatching {
                // Guards against double subscription, because every enabled configuration change
                // calls subscribeToSyncEvents again. The return leaves run(), since runCatching is
                // inline.
                if (delegate.syncSubscription != null) return
                delegate.syncSubscription =
                    delegate.syncEventBus.subscribe(SyncResultHandler(delegate))
            }.onFailure {
                val message = errorMessage.constructErrorMessage(it)
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e(errorTag, message, it)
            }
        }
    }

    /**
     * Runs on the executor, never directly on the bus callback thread.
     */
    private fun handleSessionSyncResult(result: V3SessionSyncResult) {
        when (result) {
            is V3SessionSyncResult.ReadyForSync -> {
                // Finalizing first turns stale RUNNING records, other than the current V3 session,
                // into OFFLINE. Only then are the listed ids passed to the OFFLINE /
                // READY_FOR_SYNC status change.
                finalizeOldSessions()
                sessionStore.updateV3SyncStatus(
                    result.sessionIds(),
                    OFFLINE,
                    READY_FOR_SYNC
                )

                networkJob.start()
            }

            is V3SessionSyncResult.OfflineSessions -> {
                // Each deletion blocks until that session's files are gone, so ids are deleted one
                // at a time.
                result.sessionIds().forEach { id ->
                    deleteSession(id)
                }
            }
        }
    }

    private class SyncResultHandler(private val delegate: SessionReplayDelegate) :
        Consumer<V3SessionSyncResult> {
        /**
         * The bus may call back on any thread. Re-queuing under EXECUTION_KEY keeps result
         * handling in line with the session start and end tasks.
         */
        override fun accept(it: V3SessionSyncResult) {
            delegate.executor.execute(
                EXECUTION_KEY,
                SyncResultTask(
                    delegate.executor, TAG, SYNC_RESULT_ERROR_LOG,
                    delegate, it
                )
            )
        }

        private class SyncResultTask(
            private val executor: OrderedExecutorService,
            private val errorTag: String,
            private val errorMessage: String,
            private val delegate: SessionReplayDelegate,
            private val result: V3SessionSyncResult
        ) : Runnable {
            override fun run() {
                runCatching {
                    delegate.handleSessionSyncResult(result)
                }.onFailure {
                    val message = errorMessage.constructErrorMessage(it)
                    InstabugCore.reportError(it, message)
                    BelmetorSDKLogger.e(errorTag, message, it)
                }
            }
        }
    }

    private fun unsubscribeFromSyncEvents() {
        executor.execute(
            EXECUTION_KEY,
            SyncUnsubscribeTask(
                executor, TAG, SYNC_UNSUBSCRIBE_ERROR_LOG,
                this@SessionReplayDelegate
            )
        )
    }

    private class SyncUnsubscribeTask(
        private val executor: OrderedExecutorService,
        private val errorTag: String,
        private val errorMessage: String,
        private val delegate: SessionReplayDelegate
    ) : Runnable {
        override fun run() {
            runCatching {
                // Nulling the field lets a later SyncSubscribeTask subscribe again after a disable
                // and re-enable.
                delegate.syncSubscription?.dispose()
                delegate.syncSubscription = null
            }.onFailure {
                val message = errorMessage.constructErrorMessage(it)
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e(errorTag, message, it)
            }
        }
    }

    /**
     * Handles V3 session events such as started or finished.
     *
     * - When a session starts in the foreground, it updates the `replayEnabled` state based on the current
     *   feature configurations and starts a new session accordingly.
     * - When the session finishes, it ends the currently running session.
     *
     * The method is called from the executor.
     *
     * @param event The session event received, which can either indicate a session start or completion.
     */

    private fun handleV3SessionEvent(event: IBGSdkCoreEvent.V3Session) {
        when (event) {
            is IBGSdkCoreEvent.V3Session.V3StartedInForeground -> {
                // Captured only at a foreground start. Later configuration changes report
                // monitoring with this value until the next start.
                replayEnabled = configurations.isSrEnabled
                startNewSession(event)
            }

            IBGSdkCoreEvent.V3Session.V3SessionFinished -> endRunningSession()

            else -> Unit
        }
    }

    /**
     * Updates the monitoring state when features are fetched.
     *
     * The method is called from the executor.
     */
    private fun updateMonitoringState() {
        monitor.applyMonitoringConfig(configurations.isMonitoringAvailable)
    }

    /**
     * Handles changes to feature configurations.
     *
     * This method processes updates to feature configurations, checking if the SR feature should be enabled or disabled.
     * It also manages the monitoring state and screenshot functionality based on the current configurations.
     *
     * If the SR feature or v3 sessions are disabled, it performs clean-up operations, such as clearing the current
     * session and deleting stored sessions.
     *
     * This method is expected to run from the executor.
     */

    private fun handleFeatureConfigChanges() {
        ExtLogger.v(HANDLING_FEATURE_CONFIGURATIONS_LOG, TAG)
        applyReproConfigurations()
        // replayEnabled is the value read at the last foreground start, not srEnabled below.
        val disabledFeaturesMap = DisabledFeatures(configurations, replayEnabled)
        monitor.track(disabledFeaturesMap)
        val srEnabled = configurations.isSrEnabled
        featureFlags.onEnablementChanged(srEnabled)
        val v3Enabled = InstabugCore.isV3SessionEnabled()
        // Disabling either feature wipes all state: the current key and span, the size tracking,
        // the monitor state, and every stored session's files and metadata.
        if (!srEnabled || !v3Enabled) {
            ExtLogger.v(WARNING_DISABLING_SR_LOG, TAG)
            sessionKey = null
            spanManager.setCurrentSpanId(null)
            fileCleaner.stop()
            monitor.clear()
            deleteStoredSessions()
            // Unsubscribing is queued, so sync results queued before it are still handled against
            // the now empty store.
            unsubscribeFromSyncEvents()

            screenRecorder?.close()
            screenRecorder = null
            return
        }
        // With screenshots off the recorder is dropped, so only a recorder that stays enabled is
        // told about the new configurations.
        if (!configurations.isReproScreenshotsEnabled) {
            screenRecorder?.close()
            screenRecorder = null
        }
        screenRecorder?.refreshCapturing()

        // This is a no-op when already subscribed, so calling it on every change is harmless.
        subscribeToSyncEvents()
        startSessionIfNotRunning()

        // A running session keeps no recorder once it was closed, so it is re-initiated here
        // in case screenshots got enabled at runtime
        startScreenRecorderIfNeeded()
    }

    /**
     * Recovers a session after the feature is enabled at runtime, when no foreground start event
     * will arrive for the session already in progress.
     */
    private fun startSessionIfNotRunning() {
        // only start a new session if a session isn't already running
        if (spanManager.getCurrentSpanDirectory() != null) {
            ExtLogger.v(SESSION_ALREADY_RUNNING_LOG, TAG)
            return
        }
        // the running session is taken from the v3 session module
        val asyncCurrentSession = V3SessionManager.currentSession()

        // A V3 session whose start time is unset counts as not started, and no replay session is
        // created from it.
        val session = asyncCurrentSession?.takeUnless { it.startTime.getMicroStartTime() == -1L }
        val sessionStartEvent = session?.let {
            IBGSessionMapper.getAsForegroundStartEvent(it)
        }

        if (sessionStartEvent != null) {
            startNewSession(sessionStartEvent)
        } else ExtLogger.v(
            WARNING_STARTING_NEW_SESSION_NOT_POSSIBLE,
            TAG
        )
    }

    /**
     * Handles changes in Repro configurations.
     *
     * This method processes the latest Repro configurations, updating the SR configurations and monitoring state.
     * It also applies capturing evaluations based on the new configurations.
     *
     * The method is executed within the executor.
     *
     * @param modeMap A map containing the current mode settings for the Repro configurations.
     */

    private fun handleReproConfigurations(modeMap: Map<Int, Int>) {
        ExtLogger.v(REPRO_CONFIGURATIONS_CHANGED_LOG, TAG)
        configurations.handle(modeMap)
        val disabledFeaturesMap = DisabledFeatures(configurations, replayEnabled)
        monitor.track(disabledFeaturesMap)
        capturingProxy.evaluate(configurations)
    }

    /**
     * Deletes all stored session metadata and files.
     *
     * This method retrieves all session metadata and deletes each session by its UUID.
     */

    private fun deleteStoredSessions() {
        val storedSessionsIds = sessionStore.getAll().map { it.uuid }
        storedSessionsIds.forEach { sessionUuid -> deleteSession(sessionUuid) }
    }

    /**
     * Deletes the session files, waits for the deletion to complete
     * and then removes the session metadata from the store.
     *
     * @param sessionId The unique identifier of the session to be deleted.
     */
    private fun deleteSession(sessionId: String) {
        // Blocks the executor until the files are deleted, so metadata is removed only afterwards.
        // If the wait throws, the metadata stays and the session can be found and deleted again
        // later.
        spanManager.runOperation(SessionFilesDeleter(sessionId)).get()
        sessionStore.deleteSession(sessionId)
    }

    // Waits on the pending logs before the running session is cleared on the executor
    private fun endRunningSession() {
        ExtLogger.v("Running session ended, waiting on pending logs", TAG)
        // This blocks the executor until the pending log write finishes, so its output is not cut
        // off by the cleanup below. It is nulled so a second finish event does not wait on it
        // again.
        pendingLogFuture?.get()
        pendingLogFuture = null

        // Cleanup runs inline within this task, so a session start queued after the finish event
        // is not cleared by it.
        EndSessionTask(
            executor, TAG, FINISH_SESSION_ERROR_LOG,
            this@SessionReplayDelegate
        ).run()
    }

    private class EndSessionTask(
        private val executor: OrderedExecutorService,
        private val errorTag: String,
        private val errorMessage: String,
        private val delegate: SessionReplayDelegate
    ) : Runnable {
        override fun run() {
            runCatching {
                ExtLogger.v("Ending running session", TAG)
                // The recorder is dropped so the next session builds a fresh one in
                // startScreenRecorderIfNeeded.
                delegate.screenRecorder?.close()
                delegate.screenRecorder = null
                delegate.sessionKey = null
                delegate.fileCleaner.stop()
                delegate.spanManager.setCurrentSpanId(null)
                delegate.monitor.onSessionEnded()
                // This runs after the span id is cleared. Which session is kept RUNNING depends
                // only on V3SessionManager's current session.
                delegate.finalizeOldSessions()
            }.onFailure {
                val message = errorMessage.constructErrorMessage(it)
                InstabugCore.reportError(it, message)
                BelmetorSDKLogger.e(errorTag, message, it)
            }
        }
    }

    /**
     * Starts a replay session for a foreground V3 start. sessionKey joins start time and partial
     * id: startTime 1000 and partialId 7 give "1000-7", later linked as
     * "$baseUrl/1000-7?utm_source=sdk".
     */
    private fun startNewSession(sessionStartEvent: IBGSdkCoreEvent.V3Session.V3StartedInForeground) {
        ExtLogger.v(NEW_SESSION_STARTING_LOG, TAG)
        // Applied before the enablement check so the check and the capturing evaluation see the
        // latest stored repro modes.
        applyReproConfigurations()
        // On this early return nothing below runs: no span, no metadata and no recorder for this
        // session.
        if (!configurations.isSrEnabled) {
            ExtLogger.v(WARNING_SESSION_REPLAY_DISABLED_ABORTING_STARTING_A_NEW_SESSION_LOG, TAG)
            return
        }
        // sessionKey is used to build the link to the session
        sessionKey = "${sessionStartEvent.startTime}-${sessionStartEvent.partialId}"
        monitor.onSessionStarted(sessionStartEvent.uuid)
        monitor.track(DisabledFeatures(configurations, replayEnabled))

        //Set current session directory
        spanManager.setCurrentSpanId(sessionStartEvent.uuid)

        // Must follow setCurrentSpanId: the aggregate size is that of every session but the new one.
        val sessionDirectorySizeFuture =
            spanManager.submitOnOldSpans(SessionDirectorySizeCalculator())
        fileCleaner.start(sessionDirectorySizeFuture)

        // Done before the new session's metadata is inserted. In any case the current V3 session
        // id is never finalized.
        finalizeOldSessions()

        sessionRecycler.recycle()

        sessionStore.insert(sessionStartEvent.toSessionMetaData())

        networkJob.start()

        startScreenRecorderIfNeeded()
    }

    /**
     * Creates a recorder only if none exists and screenshots are enabled, so repeated calls never
     * start a second recorder.
     */
    private fun startScreenRecorderIfNeeded() {
        // only create the recorder if none exists yet and screenshots are enabled
        if (screenRecorder == null && configurations.isReproScreenshotsEnabled) {
            screenRecorder = dependencies.screenshotLogListener().apply {
                this.startCapturing()
            }
        }
    }

    //Marks stored RUNNING sessions other than the current one as OFFLINE
    private fun finalizeOldSessions() {
        // Failures are tracked by the monitor and then logged and reported. They are never thrown,
        // so session start, end and sync handling go on.
        runCatching {//failures are reported instead of thrown
            ExtLogger.v("== Finalizing old sessions", TAG)

            // Only RUNNING records are candidates; OFFLINE and READY_FOR_SYNC records are left as
            // they are.
            val storedSessions =
                sessionStore.getByStatuses(RUNNING)
                    .map { it.uuid }
            // Filtering by the V3 current session id keeps a session that is still in progress
            // from being finalized. With no current session, every RUNNING record is finalized.
            val currentSessionId = V3SessionManager.currentSession()?.id
            val oldSessions = storedSessions.filter { it != currentSessionId }

            val oldSessionsFileOperation =
                SessionsFileOperationBatch(oldSessions, fileOperation)
            (spanManager.runOperation(
                oldSessionsFileOperation
            )
                .get())
                ?.forEach {
                // Only the ids returned by the batch are marked OFFLINE. A null result updates
                // nothing, and those sessions stay RUNNING for a later pass.
                sessionStore.updateStatus(
                    it,
                    OFFLINE
                )
            }

        }.onFailure {
            monitor.track(SessionDirectoryCleanupEvent(it))
        }.runOrLogAndReport("Error finalizing old SR sessions")
    }

    /**
     * New metadata always starts as RUNNING, which makes it a candidate for finalizeOldSessions once
     * it is no longer the current V3 session.
     */
    private fun IBGSdkCoreEvent.V3Session.V3StartedInForeground.toSessionMetaData() =
        SRSessionMetadata(
            uuid,
            startTime,
            partialId,
            RUNNING
        )

    private fun applyReproConfigurations() {
        SettingsManager.getInstance().reproConfigurations?.modesMap?.let {
            configurations.handle(it)
        }
        capturingProxy.evaluate(configurations)
    }

    private fun buildSessionLink(): String? {
        // No link when the base URL is missing, or when there is no session key: before a start,
        // after a session ends, or after the feature is disabled.
        val baseUrl = configurations.getSessionLinkUrl() ?: return null
        val sessionKey = sessionKey ?: return null
        return "$baseUrl/$sessionKey$SESSION_LINK_SOURCE_PARAM"
    }

    internal companion object {
        const val TAG = "BELMETOR-SR"
        const val EXECUTION_KEY = "SR-ordered-exec"
        const val SESSION_LINK_SOURCE_PARAM = "?utm_source=sdk"
        const val RUNTIME_CONFIGS_ERROR_LOG = "Failure while handling runtime configurations"
        const val NEW_EVENT_ERROR_LOG = "Failure while handling new event"
        const val INIT_ERROR_LOG = "Something went wrong while Initializing SRDelegate"
        const val OBSERVE_DIR_CHANGE_ERROR_LOG = "Failure while setting pending log"
        const val FINISH_SESSION_ERROR_LOG = "Failure while ending running session"
        const val SESSION_LINK_ERROR_LOG = "Error while getting running session composite id"
        const val SYNC_SUBSCRIBE_ERROR_LOG =
            "Something went wrong while subscribing to V3SessionSyncEventBus"
        const val SYNC_UNSUBSCRIBE_ERROR_LOG =
            "Something went wrong while unsubscribing from V3SessionSyncEventBus"
        const val SYNC_RESULT_ERROR_LOG =
            "Something went wrong while handling V3SessionSyncResult"
        const val FEATURE_CONFIGURATIONS_CHANGED_LOG =
            "Feature configurations changed, processing new configurations"
        const val HANDLING_FEATURE_CONFIGURATIONS_LOG =
            "== Handling feature configuration changes"
        const val REPRO_CONFIGURATIONS_CHANGED_LOG =
            "Repro configurations changed, processing new configurations"
        const val SESSION_ALREADY_RUNNING_LOG =
            "== A session already running, aborting session starting attempt"
        const val WARNING_STARTING_NEW_SESSION_NOT_POSSIBLE =
            "== Starting new session is not possible, v3 is not started"
        const val WARNING_DISABLING_SR_LOG =
            "== Feature is disabled, cleansing old files"
        const val READY_FOR_SYNC = "READY_FOR_SYNC"
        const val OFFLINE = "OFFLINE"
        const val RUNNING = "RUNNING"
        const val WARNING_SESSION_REPLAY_DISABLED_ABORTING_STARTING_A_NEW_SESSION_LOG =
            "== Feature disabled, aborting starting process"
        const val NEW_SESSION_STARTING_LOG =
            "New session is starting"
    }

}
