/*
 * Saves session replay screenshots by first storing their metadata as a log, then asking the
 * logging controller for a storage status and, when it allows, writing the screenshot file through
 * the session directory. The async path submits the work to an ordered executor but blocks on its
 * result, so callers still receive an integer outcome. Failures are reported and logged and yield
 * 0.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.sessionreplay.monitoring.LoggingMonitor
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.util.threading.OrderedExecutorService

internal class ScreenshotSaver(
    private val sessionReplayStore: SessionReplayStore,
    private val sessionReplayDirectory: SessionReplayDirectories,
    private val executor: OrderedExecutorService,
    private val loggingController: LoggingController,
    private val loggingMonitor: LoggingMonitor
) : LogStore {

    /**
     * Blocks the caller until the ordered task finishes; a save that failed inside the task yields
     * null, which becomes 0.
     */
    override fun saveScreenshotAsync(operation: ScreenshotFileOperation): Int = runCatching {
        executor.submit("SR-ordered-exec") {
            runCatching {
                saveScreenshot(operation)
            }.onFailure {
                val errorMessage = "Failure while storing screenshot"
                    .constructErrorMessage(it)
                InstabugCore.reportError(it, errorMessage)
                BelmetorSDKLogger.e("BELMETOR-SR", errorMessage, it)
            }.getOrNull()
        }.get() ?: 0
    }.onFailure {
        val errorMessage = "Something went wrong while saving session replay screenshot"
            .constructErrorMessage(it)
        InstabugCore.reportError(it, errorMessage)
        BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
        // Restores the interrupt flag that get() cleared when it threw, so code further up still
        // sees the interruption.
        if (it is InterruptedException) Thread.currentThread().interrupt()
    }.getOrDefault(0)


    override fun saveScreenshot(operation: ScreenshotFileOperation): Int {
        val screenshot = operation.screenshot
        return with(screenshot) {
            // If the metadata is already stored, saveLog is skipped; otherwise the screenshot is
            // saved as a log, and that result gates the file write below.
            val isScreenshotStored = isMetadataStored || sessionReplayStore.saveLog(this)
            // The status is fetched and reported even when the log was not stored, so the monitor
            // sees an outcome for every screenshot.
            val shouldStore = loggingController.getScreenshotStorageStatus(this)
                .also { loggingMonitor.reportOutcome(it) }

            when {
                // statuses 129 and 130 disable storing altogether
                shouldStore == 129 || shouldStore == 130 -> 2
                // status 32 allows storing the screenshot
                !isScreenshotStored || shouldStore != 32 -> 3
                else -> runCatching {
                    // Returns 1 only when the directory write yields a non-null result, which is
                    // passed to onScreenshotWritten; a null result or a thrown error gives 0.
                    sessionReplayDirectory.submitOnSessionDirectory(operation).get()
                        ?.also { loggingController.onScreenshotWritten(it) }
                        ?.let { 1 }
                        ?: 0
                }.onFailure { loggingMonitor.reportError(it) }
                    .runOrLogAndReport("Error while storing screenshot in SR", tag = "BELMETOR-SR")
                    .getOrDefault(0)
            }
        }
    }
}
