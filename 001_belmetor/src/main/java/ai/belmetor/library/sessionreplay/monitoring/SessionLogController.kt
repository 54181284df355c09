package ai.belmetor.library.sessionreplay.monitoring

import ai.belmetor.library.sessionreplay.configurations.ConfigurationsProvider
import ai.belmetor.library.sessionreplay.model.LogEntry
import ai.belmetor.library.screenshot.analytics.AnalyticsEvent
import ai.belmetor.library.util.extenstions.logDWithThreadName

// Implements LogController using the provided DataStore implementation to maintain logging data for each session.
internal class SessionLogController(
    private val dataStore: DataStore,
    private val configurationsProvider: ConfigurationsProvider,
) : LogController {
    /**
     * Null before start and after shutdown, so every update and store below is then a no-op.
     */
    private var session: SessionRecord? = null

    // Outcome bits that are tracked by this controller
    private val outcomeMask: Int
        get() = 160

    /**
     * 160 is 0xA0, which contains the 0x80 storage-violation bit, so any outcome flagged as a
     * violation also passes this check.
     */
    private fun Int.matchesOutcome(): Boolean = (this and outcomeMask) > 0

    // Status bit that flags a session storage violation
    private fun Int.isStorageViolation(): Boolean =
        (this and 0x80) > 0

    private fun logSessionEntry(log: LogEntry) = updateSession { session -> session.countLog(log) }

    private fun Int.handleStatus(onSessionStorageViolation: (SessionRecord) -> Unit) {
        if (!this.isStorageViolation()) return

        updateSession { session -> onSessionStorageViolation(session) }
    }

    /**
     * Apply operation on Session object if it is not null
     */
    private fun updateSession(operation: (SessionRecord) -> Unit) = session?.let { session -> operation(session) }

    /**
     * Get StorageViolationException if exist
     */
    private fun Throwable.findStorageException(): StorageViolationException? {
        // Walks the whole cause chain and keeps the deepest StorageViolationException. The
        // throwable itself is returned only when no cause is one, and null when neither is.
        var current: Throwable = this
        var message: Throwable? = current.cause
        while (message != null) {
            if (message is StorageViolationException) {
                current = message
            }
            message = message.cause
        }

        return current as? StorageViolationException
    }

    override fun start(sessionId: String) {
        logDWithThreadName("[Monitoring] Initializing logging controller", "BELMETOR-SR")

        session =
            SessionRecord(sessionId).apply {
                // When repro screenshots are disabled, the limits keep SessionRecord's own
                // defaults.
                if (configurationsProvider.isReproScreenshotsEnabled) {
                    reproScreenshotsCountLimit = configurationsProvider.reproScreenshotsCountLimit
                    reproScreenshotsSizeLimit = configurationsProvider.reproScreenshotsSizeLimit
                }
            }
    }

    /**
     * Associates a log entry with the current session when the given outcome matches [outcomeMask],
     * then stores a snapshot of the session.
     *
     * @param log The log entry to be associated with the session.
     * @param outcome A bitmask indicating the session to which the log belongs.
     */
    override fun onLogEntry(
        log: LogEntry,
        outcome: Int,
    ) {
        if (!outcome.matchesOutcome()) return

        // Counting the entry and the violation before storing puts both in the same stored
        // snapshot.
        logSessionEntry(log)
        outcome.handleStatus { session -> session.countLogStorageViolation() }
        // A copy is handed to the store, so the next change to the live session does not reuse the
        // stored object.
        session?.let { dataStore.store(it.copy()) }
    }

    /**
     * Records an outcome on the current session when it matches [outcomeMask],
     * then stores a snapshot of the session.
     *
     * @param outcome A bitmask indicating the session to which the outcome belongs.
     */
    override fun onOutcome(outcome: Int) {
        if (!outcome.matchesOutcome()) return

        updateSession { session -> session.countOutcome() }
        outcome.handleStatus { session -> session.countOutcomeStorageViolation() }
        session?.let { dataStore.store(it.copy()) }
    }

    override fun onError(throwable: Throwable?) {
        if (throwable != null) {
            throwable.findStorageException()?.let { exception ->
                updateSession { session -> session.markStorageViolation(exception) }
            }
            // Stores even when no storage exception was found, as long as a throwable was given
            // and a session exists.
            session?.let { dataStore.store(it.copy()) }
        }
    }

    override fun onConfigurationsChanged(configurations: SessionConfigurations) {
        updateSession { session -> session.applyConfigurations(configurations) }
        session?.let { dataStore.store(it.copy()) }
    }

    override fun shutdown() {
        logDWithThreadName("[Monitoring] Shutting down logging controller", "BELMETOR-SR")
        session = null
    }

    override fun onNewEvent(event: AnalyticsEvent) {
        // Errors are recorded only for an active session and only while repro screenshots are
        // available. Otherwise nothing is stored.
        if (event !is AnalyticsEvent.ErrorEvent) return
        val errors =
            session
                .takeIf { configurationsProvider.isReproScreenshotsAvailable }
                ?.reproScreenshotsErrors ?: return
        errors.add(event.error)
        session?.let { dataStore.store(it.copy()) }
    }

}
