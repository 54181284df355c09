package ai.belmetor.library.model

/** How the SDK writes its own logs to disk: [level] 0 = off, 1 = logs, 2 = logs and verbose logs. */
class LoggingSettings(val level: Int) {
    @Volatile
    private var clearLogs = false

    /** Whether the stored logs are to be wiped. */
    fun shouldClearLogs(): Boolean = clearLogs

    fun setShouldClearLogs(shouldClearLogs: Boolean) {
        clearLogs = shouldClearLogs
    }
}
