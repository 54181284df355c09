package ai.belmetor.library.sessionreplay.monitoring

/** Monitors the replay sessions for the SR analytics. */
internal interface SessionReplayMonitor {
    fun onSessionStarted(sessionId: String)

    fun onSessionEnded()

    fun track(disabledFeatures: DisabledFeatures)

    fun track(event: SessionDirectoryCleanupEvent)

    fun applyMonitoringConfig(isEnabled: Boolean)

    /** Stops monitoring and drops every session's analytics. */
    fun clear()
}
