/*
 * Keeps running replay analytics counters for one session in memory and saves a copy to the data
 * store after each change. startLogging must run first, because it creates the SRAnalytics record
 * that every mutation targets. Before that call, or after shutdown clears the record, updates are
 * skipped and nothing is stored. Logs and outcomes count only when the outcome has a tracked bit.
 * Error codes come from exception cause chains, disabled-feature codes and capture-error events.
 */
package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.screenshot.analytics.AnalyticsEvent
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.sessionreplay.model.SessionLog
import ai.belmetor.library.util.extenstions.logVerbose

internal class SessionLoggingController(
    private val dataStore: AnalyticsDataStore,
    private val configurationsProvider: SessionReplayConfigurations,
) : LoggingMonitor {
    private var currentAnalytics: SRAnalytics? = null

    // Outcome bits that are tracked by the analytics (0x80 | 0x20)
    private val outcomeMask: Int
        get() = 0x000000A0

    /**
     * Passes when either masked bit is set: 32 (0x20) gives 32 and passes, 129 (0x81) gives 128
     * and passes, while 1 gives 0 and is ignored.
     */
    private fun matchesOutcome(outcome: Int): Boolean = (outcome and outcomeMask) > 0

    private fun recordLog(log: SessionLog) {
        // A log type outside these four changes no counter.
        mutateAnalytics { analytics ->
            when (log.logType) {
                "USER_STEP" -> analytics.userStepsCount += 1
                "NETWORK_LOG" -> analytics.networkLogsCount += 1
                "IBG_LOG" -> analytics.ibgLogsCount += 1
                "SCREENSHOT" -> analytics.screenshotsMetadataCount += 1
            }
        }
    }

    private fun applyStatusMutation(
        status: Int,
        onSessionStorageViolation: (SRAnalytics) -> Unit,
    ) {
        // Only outcomes with 0x80 set go on to the when: 32 passes matchesOutcome but stops here.
        // Any 0x80 value other than 129, 130 or 131 matches no branch and changes nothing.
        if (!hasStatusFlag(status)) return
        mutateAnalytics { analytics ->
            when (status) {
                129 -> analytics.aggregateStorageViolation = true
                // The caller decides which drop counter the 130 case increments.
                130 -> onSessionStorageViolation(analytics)
                131 -> analytics.samplingDrops += 1
            }
        }
    }

    private fun hasStatusFlag(status: Int): Boolean = (status and 0x80) > 0

    private fun mutateAnalytics(operation: (SRAnalytics) -> Unit) {
        // With no active session, before startLogging or after shutdown, the operation is dropped.
        val analytics = currentAnalytics ?: return
        operation(analytics)
    }

    // Returns the deepest SessionReplayException in the cause chain, or the throwable itself if it is one
    private fun findSessionError(throwable: Throwable): SessionReplayException? {
        var effectiveThrowable = throwable
        var cause = throwable.cause
        while (cause != null) {
            if (cause is SessionReplayException) {
                effectiveThrowable = cause
            }
            cause = cause.cause
        }
        return effectiveThrowable as? SessionReplayException
    }

    override fun startLogging(sessionId: String) {
        "[Monitoring] Initializing logging controller".logVerbose("BELMETOR-SR")
        val analytics = SRAnalytics(sessionId = sessionId)

        if (configurationsProvider.isReproScreenshotsEnabled) {
            // Quality and mode are set only when repro screenshots are enabled; otherwise they
            // keep the SRAnalytics defaults.
            analytics.screenshotQuality = configurationsProvider.getEffectiveStepsMode()
            analytics.capturingMode = configurationsProvider.getEffectiveScreenshotsMode()
        }
        currentAnalytics = analytics
    }

    override fun logWithOutcome(
        log: SessionLog,
        outcome: Int,
    ) {
        // A filtered outcome is neither counted nor stored.
        if (!matchesOutcome(outcome)) return

        recordLog(log)
        applyStatusMutation(outcome) { analytics: SRAnalytics ->
            analytics.sessionStorageViolationDrops += 1
        }

        // Stores a copy of the current counters; nothing is stored when no session is active.
        currentAnalytics?.copy()?.let { dataStore.store(it) }
    }

    override fun reportOutcome(outcome: Int) {
        if (!matchesOutcome(outcome)) return

        // Each outcome that passes the filter counts one screenshot, whatever its status bits.
        mutateAnalytics { analytics ->
            analytics.screenshotsCount += 1
        }

        applyStatusMutation(outcome) { analytics: SRAnalytics ->
            analytics.screenshotsStorageViolationDrops += 1
        }

        currentAnalytics?.copy()?.let { dataStore.store(it) }
    }

    override fun reportError(throwable: Throwable?) {
        if (throwable == null) return

        // If the chain holds no SessionReplayException, no code is added, but the store below
        // still runs.
        findSessionError(throwable)?.let { error ->
            mutateAnalytics { analytics ->
                analytics.errors.add(error.code)
            }
        }

        currentAnalytics?.copy()?.let { dataStore.store(it) }
    }

    override fun applyConfigurations(configurations: DisabledFeatures) {
        mutateAnalytics { analytics ->
            analytics.errors.addAll(configurations.getDisabledCodes())
        }

        currentAnalytics?.copy()?.let { dataStore.store(it) }
    }

    override fun shutdown() {
        "[Monitoring] Shutting down logging controller".logVerbose("BELMETOR-SR")

        // Later updates do nothing until the next startLogging.
        currentAnalytics = null
    }

    override fun onNewEvent(event: AnalyticsEvent) {
        when (event) {
            is AnalyticsEvent.CaptureError -> {
                if (configurationsProvider.isReproScreenshotsAvailable) {
                    // Capture errors skip the outcome filter and are recorded only when repro
                    // screenshots are available.
                    currentAnalytics?.errors?.add(event.errorCode)
                    currentAnalytics?.copy()?.let { dataStore.store(it) }
                }
            }

            else -> Unit
        }
    }
}
