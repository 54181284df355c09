package ai.belmetor.library.networkDiagnostics.manager

import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.networkDiagnostics.caching.NetworkDiagnosticsCache
import ai.belmetor.library.networkDiagnostics.configuration.NetworkDiagnosticsConfigurationProvider
import ai.belmetor.library.networkDiagnostics.model.DiagnosticsCounters
import ai.belmetor.library.networkDiagnostics.model.DiagnosticsSummary
import ai.belmetor.library.networkDiagnostics.model.NetworkDiagnosticsCallback
import ai.belmetor.library.networkDiagnostics.model.NetworkDiagnosticsWrapper
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.DateFormatter
import ai.belmetor.library.util.DateProvider
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.OrderedExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Counts request outcomes per day in memory. They are saved to cache after REQUESTS_LIMIT
 * requests, after DUMP_TIMEOUT_MS without a new request, or at session end. The stored summary is
 * reported when its failure ratio reaches FAILURE_THRESHOLD.
 */
internal class NetworkDiagnosticsManagerImpl(
    private val executor: OrderedExecutorService,
    private val configurationProvider: NetworkDiagnosticsConfigurationProvider,
    private val cachingManager: NetworkDiagnosticsCache,
    private val scheduledExecutor: ScheduledExecutorService,
    private val mainThreadExecutor: Executor
) : NetworkDiagnosticsManager {
    private var wrapper: NetworkDiagnosticsWrapper? = null

    private var requestCount = 0

    private var dumpTask: ScheduledFuture<*>? = null

    private var coreEventSubscription: IBGDisposable? = null

    @Volatile
    private var pendingCallback: NetworkDiagnosticsCallback? = null

    override fun onSessionStart() {
        executeTask { loadCachedDiagnostics(this@NetworkDiagnosticsManagerImpl) }
    }

    override fun onRequestFailed() {
        executeTask { applyRequestFailure(this@NetworkDiagnosticsManagerImpl) }
    }

    override fun onRequestSucceeded() {
        executeTask { applyRequestSuccess(this@NetworkDiagnosticsManagerImpl) }
    }

    /**
     * Handles the session end event: cancels any pending scheduled dump and dumps to cache.
     * If the session crashed this happens immediately, otherwise it is posted to [executor].
     */
    fun onSessionEnded(crashed: Boolean) {
        BelmetorSDKLogger.v(
            "BELMETOR-Core",
            "Session ended. Dumping network diagnostics to cache",
        )
        BelmetorSDKLogger.d(
            "BELMETOR-Core",
            "ND: $wrapper",
        )
        // The timer is cancelled first so a pending timed dump does not save a second time.
        val dump = {
            cancelScheduledDump()
            dumpToCache()
        }
        // On a crash the dump runs on the calling thread instead of waiting behind tasks already
        // queued on executor.
        if (crashed) {
            dump()
        } else {
            executeTask { dump() }
        }
    }

    override fun reportDiagnostics(callback: NetworkDiagnosticsCallback) = executeTask {
        // A null wrapper means nothing was loaded, either because the feature is disabled or no
        // session has started; the callback then waits for the next load.
        val current = wrapper ?: run {
            pendingCallback = callback
            return@executeTask
        }

        // For example, 7 failed of 10 total gives 0.7, which triggers the callback; 6 of 10 does
        // not.
        if (isFailureThresholdReached(
                totalRequests = DiagnosticsSummary.totalRequests(current.summary),
                failedCount = current.summary.failedRequests
            )
        ) {
            val date = DateFormatter.format(
                current.summary.date, "dd-MM-yyyy"
            )
            val totalRequestsCount = DiagnosticsSummary.totalRequests(current.summary)
            val logMessage = "Calling NetworkDiagnosticsCallback with: " +
                    "Date $date, " +
                    "Total requests count $totalRequestsCount, " +
                    "And failed requests count ${current.summary.failedRequests}"
            BelmetorSDKLogger.v("BELMETOR-Core", logMessage)
            // The callback gets values read from current, so the summary reset below does not
            // affect what it receives.
            mainThreadExecutor.execute {
                callback.onReady(
                    date,
                    totalRequestsCount,
                    current.summary.failedRequests
                )
            }

            // Zeroing the summary, also in the cache that later sessions load, means the same
            // summary triggers the callback only once. The current day's counters are left untouched.
            wrapper = current.copy(
                summary = current.summary.copy(
                    succeededRequests = 0,
                    failedRequests = 0
                )
            ).also { cachingManager.save(it) }
        }
    }

    override fun clearCache() {
        executeTask {
            cancelScheduledDump()
            wrapper = null
            resetRequestCount()
            cachingManager.clear()
        }
    }

    /** Runs [block] on the ordered [executor] under the network diagnostics key. */
    private inline fun executeTask(crossinline block: () -> Unit) {
        // Every state change shares the TAG key, so these tasks run in order against each other.
        executor.execute(TAG) {
            block()
        }
    }

    fun subscribeToCoreEvents() {
        // Every session start subscribes, so the previous subscription is dropped first.
        coreEventSubscription?.dispose()
        coreEventSubscription = IBGCoreEventSubscriber.subscribe { coreEvent ->
            handleSDKCoreEvents(coreEvent)
        }
    }

    private fun handleSDKCoreEvents(coreEvent: IBGSdkCoreEvent?) {
        if (coreEvent is IBGSdkCoreEvent.V3Session) {
            when (coreEvent) {
                IBGSdkCoreEvent.V3Session.V3SessionFinished -> onSessionEnded(
                    SettingsManager.getInstance().isCrashedSession()
                )
                else -> {} // no-op
            }
        }
    }

    /**
     * This overwrites dumpTask without cancelling it. checkRequestThreshold cancels the previous
     * task before calling this.
     */
    fun scheduleDump() {
        dumpTask = scheduledExecutor.schedule(
            Runnable { runTimedDump(this@NetworkDiagnosticsManagerImpl) },
            DUMP_TIMEOUT_MS,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Restarts the dump countdown every time a request is recorded, or dumps right away
     * once [REQUESTS_LIMIT] requests have been recorded.
     */
    private fun checkRequestThreshold() {
        // Reset the dump countdown on every new request
        cancelScheduledDump()

        // With REQUESTS_LIMIT at 5, the fifth recorded request dumps at once. requestCount is only
        // reset by a successful dumpToCache.
        if (requestCount >= REQUESTS_LIMIT) {
            // Threshold reached — dump immediately and reset the counter.
            BelmetorSDKLogger.v(
                "BELMETOR-Core",
                "Request count threshold reached. Dumping network diagnostics to cache"
            )

            BelmetorSDKLogger.d(
                "BELMETOR-Core",
                "ND: $wrapper"
            )

            dumpToCache()
        } else {
            scheduleDump()
        }
    }

    private fun dumpToCache() {
        // Nothing is saved when no request has been recorded since the last dump. The count is
        // reset only after a save.
        if (requestCount > 0 && wrapper != null) {
            cachingManager.save(wrapper!!)
            resetRequestCount()
        }
    }

    private fun resetRequestCount() {
        requestCount = 0
    }

    private fun cancelScheduledDump() {
        // Passing false lets a timer task that has already started finish instead of interrupting
        // it.
        dumpTask?.cancel(false)
        dumpTask = null
    }

    private fun resetWrapper() {
        // Only the counters' date is compared. The old summary is discarded and replaced by the
        // previous counters, whatever day they belong to.
        if (wrapper != null && wrapper!!.counters.date != DateProvider.currentDate()) {
            val previousWrapper = wrapper!!
            // On a new day the stored counters become the summary and counting starts afresh
            wrapper = NetworkDiagnosticsWrapper(
                counters = DiagnosticsCounters(),
                summary = previousWrapper.counters
            )
        }
    }

    private fun isFailureThresholdReached(
        totalRequests: Int, failedCount: Int
    ): Boolean {
        // The totalRequests > 0 check avoids dividing by zero. Float division makes 3 of 4 give
        // 0.75 rather than 0.
        return totalRequests > 0 && (failedCount.toFloat() / totalRequests) >= FAILURE_THRESHOLD
    }

    companion object {
        private const val TAG = "NetworkDiagnostics"

        /** Maximum number of requests tracked in memory before dumping to cache. */
        private const val REQUESTS_LIMIT = 5

        /** Ratio of failed / total requests that triggers dispatching the callback. */
        private const val FAILURE_THRESHOLD = 0.7f

        /** Delay (ms) after which tracked diagnostics are written to cache. */
        private const val DUMP_TIMEOUT_MS = 10_000L

        /**
         * Runs when a session starts: loads diagnostics cached in prior sessions, subscribes to
         * core events, moves the counters to the summary when the day changed and reports to a
         * callback that waited for the load.
         */
        private fun loadCachedDiagnostics(manager: NetworkDiagnosticsManagerImpl) {
            if (manager.configurationProvider.getNetworkDiagnosticsEnabled()) {
                BelmetorSDKLogger.v(
                    "BELMETOR-Core",
                    "Loading cached network diagnostics"
                )
                // The cache is loaded before resetWrapper so the day check sees the cached
                // counters' date.
                manager.wrapper = manager.cachingManager.load()
                manager.subscribeToCoreEvents()
                manager.resetWrapper()
                manager.pendingCallback?.let { manager.pendingCallback = null; manager.reportDiagnostics(it) }
            }
        }

        /**
         * Bumps the failed-request counter on the in-memory wrapper and then
         * delegates threshold evaluation to [checkRequestThreshold].
         */
        private fun applyRequestFailure(manager: NetworkDiagnosticsManagerImpl) {
            val current = manager.wrapper
            // Requests recorded while the feature is disabled, or before a session start has
            // loaded the wrapper, are dropped.
            if (manager.configurationProvider.getNetworkDiagnosticsEnabled() && current != null) {
                manager.requestCount += 1
                manager.wrapper = current.copy(
                    counters = current.counters.copy(
                        failedRequests = current.counters.failedRequests + 1
                    )
                )
                BelmetorSDKLogger.d(
                    "BELMETOR-Core",
                    "ND: Number of failed requests increased: ${manager.wrapper?.counters}"
                )
                manager.checkRequestThreshold()
            }
        }

        /** Success-request counterpart of [applyRequestFailure]. */
        private fun applyRequestSuccess(manager: NetworkDiagnosticsManagerImpl) {
            val current = manager.wrapper
            if (manager.configurationProvider.getNetworkDiagnosticsEnabled() && current != null) {
                manager.requestCount += 1
                manager.wrapper = current.copy(
                    counters = current.counters.copy(
                        succeededRequests = current.counters.succeededRequests + 1
                    )
                )
                BelmetorSDKLogger.d(
                    "BELMETOR-Core",
                    "ND: Number of succeeded requests increased: ${manager.wrapper?.counters}"
                )
                manager.checkRequestThreshold()
            }
        }

        /** Persists the current wrapper to cache once the dump timer has fired. */
        private fun dumpOnTimeout(manager: NetworkDiagnosticsManagerImpl) {
            BelmetorSDKLogger.v(
                "BELMETOR-Core",
                "Network diagnostics timed dumping to cache"
            )
            BelmetorSDKLogger.d(
                "BELMETOR-Core",
                "ND: ${manager.wrapper}"
            )
            manager.dumpToCache()
        }

        /** Moves the fired dump timer's work onto the ordered executor. */
        private fun runTimedDump(manager: NetworkDiagnosticsManagerImpl) {
            // The timer fires on scheduledExecutor. Moving the work to the ordered executor keeps
            // the wrapper and requestCount changes in sequence with the request handlers.
            manager.executeTask { dumpOnTimeout(manager) }
        }
    }
}
