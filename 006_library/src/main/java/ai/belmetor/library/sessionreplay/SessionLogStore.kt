/*
 * Stores session replay logs. The logging controller decides each log's storage status and the
 * monitor records it; only status 32 leads to a write through the session directory. saveLogAsync
 * queues saveLog on an ordered executor without waiting, while saveLog runs on the calling thread
 * and returns whether the write produced a result.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.sessionreplay.model.SessionLog
import ai.belmetor.library.sessionreplay.monitoring.LoggingMonitor
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.util.extenstions.getOrLogAndReport
import ai.belmetor.library.util.threading.OrderedExecutorService

internal class SessionLogStore(
    private val executor: OrderedExecutorService,
    private val filesDirectory: SessionReplayDirectories,
    private val loggingController: LoggingController,
    private val loggingMonitor: LoggingMonitor
) : SessionReplayStore {

    /**
     * Any status other than 32 returns false without touching the file system.
     */
    private fun storeLog(log: SessionLog): Boolean =
        loggingController.getLogStorageStatus(log)
            .also { loggingMonitor.logWithOutcome(log, it) }
            .takeIf { it == 32 } // status 32 allows storing the log
            ?.let {
                // get() blocks until the directory write completes. A non-null result goes to
                // onLogWritten and counts as stored, and null counts as not stored. Exceptions go
                // to the monitor, are then logged and reported, and become false.
                runCatching {
                    filesDirectory.submitOnSessionDirectory(SessionLogWriter(log)).get()
                        ?.also { loggingController.onLogWritten(it) }
                        ?.let { true }
                        ?: false
                }
                    .onFailure { loggingMonitor.reportError(it) }
                    .getOrLogAndReport(
                        false,
                        "Error while storing log in SR",
                        tag = "BELMETOR-SR"
                    )
            }
            ?: false


    override fun saveLogAsync(log: SessionLog) {
        // This is fire-and-forget, so failures are reported and logged here because no caller sees
        // them.
        executor.execute("SR-ordered-exec") {
            runCatching { saveLog(log) }.onFailure {
                val errorMessage = "Failure while storing log"
                    .constructErrorMessage(it)

                InstabugCore.reportError(it, errorMessage)
                BelmetorSDKLogger.e("BELMETOR-SR", errorMessage, it)
            }
        }
    }

    override fun saveLog(log: SessionLog): Boolean {
        return storeLog(log)
    }
}
