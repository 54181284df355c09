/*
 * Controls the per-session SR analytics. Session start, end, configuration changes and cleanup
 * events are queued as tasks on the ordered executor, each running in submission order with the
 * other tasks under the same key. A session start points the monitoring directory at the session,
 * starts the logging monitor, subscribes it to the screenshot analytics bus once, and drops
 * analytics of sessions no longer cached. Ending or clearing reverses these steps, and clearing
 * also deletes all stored analytics.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.core.eventbus.eventpublisher.EventPublisher
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.internal.filestore.AllSpansSelector
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.sessionreplay.monitoring.MonitoringDirectory.MonitoringDirectoryProvider
import ai.belmetor.library.util.threading.OrderedExecutorService

/**
 * Runs the SR analytics of each session while monitoring is on: the logging monitor counts the
 * session's logs, screenshots, errors and capture errors. Runs in order with the session replay work.
 */
internal class MonitoringCoordinator(
    private val executor: OrderedExecutorService,
    private val loggingMonitor: LoggingMonitor,
    private val dataStore: AnalyticsDataStore,
    private val directoryProvider: MonitoringDirectoryProvider,
    private val screenshotsAnalyticsBus: EventPublisher<AnalyticsEvent>,
    private val configurations: SessionReplayConfigurations,
    private val analyticsEventSink: AnalyticsEventSink,
) : SessionReplayMonitor {
    /**
     * Non-null while the logging monitor is subscribed; it is only touched from tasks on the
     * ordered executor.
     */
    private var busSubscription: IBGDisposable? = null

    override fun onSessionStarted(sessionId: String) = execute {
        // Read when the task runs, not when it is queued.
        if (!configurations.isMonitoringAvailable) return@execute
        directoryProvider.setCurrentSpanId(sessionId)
        loggingMonitor.startLogging(sessionId)
        // Subscribes only if not already subscribed, so restarting a session never registers the
        // monitor on the bus twice.
        busSubscription = busSubscription ?: screenshotsAnalyticsBus.subscribe(loggingMonitor)
        // The current session id is always kept, even when the cache does not list it yet.
        analyticsEventSink.dropOrphans(sessionId)
    }

    override fun onSessionEnded() = execute { stopLogging() }

    override fun track(disabledFeatures: DisabledFeatures) = execute {
        loggingMonitor.applyConfigurations(disabledFeatures)
    }

    override fun track(event: SessionDirectoryCleanupEvent) = execute {
        loggingMonitor.reportError(event)
    }

    /**
     * Enabling does nothing here; monitoring starts with the next onSessionStarted. Disabling
     * stops logging and wipes stored analytics.
     */
    override fun applyMonitoringConfig(isEnabled: Boolean) {
        if (!isEnabled) clear()
    }

    override fun clear() = execute {
        stopLogging()
        dataStore.delete(AllSpansSelector())
    }

    /**
     * The subscription is disposed before shutdown, so bus events stop reaching the monitor before
     * it shuts down. The directory is reset last.
     */
    private fun stopLogging() {
        busSubscription?.dispose()
        busSubscription = null
        loggingMonitor.shutdown()
        directoryProvider.setCurrentSpanId(null)
    }

    /**
     * Tasks queued from any thread run one at a time, in order, under EXECUTION_KEY.
     */
    private fun execute(task: () -> Unit) = executor.execute(EXECUTION_KEY) { task() }

    private companion object {
        // The key the session replay store and saver write under, so the counts follow the writes.
        const val EXECUTION_KEY = "SR-ordered-exec"
    }
}
