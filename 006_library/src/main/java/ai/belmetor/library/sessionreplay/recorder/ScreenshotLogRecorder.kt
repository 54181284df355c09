/*
 * Records session replay screenshots. Capturers made by the factory call receive, which sanitizes
 * and processes each log and hands it to the store. Source 2 and 3 logs wait in a one-slot pending
 * reference until the next log arrives. The pending log is then saved, unless the next log is
 * source 1 and falls within the flush delay, in which case it is dropped. The status returned by
 * the store is kept; once it is 2, the recorder refuses logs, stops saving and closes its
 * capturers. close() writes any pending log synchronously and resets the capturers.
 */
package ai.belmetor.library.sessionreplay.recorder

import ai.belmetor.library.LogProcessor
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.sessionreplay.LogStore
import ai.belmetor.library.sessionreplay.LogThrottle
import ai.belmetor.library.sessionreplay.ScreenshotFileOperation
import ai.belmetor.library.sessionreplay.bitmap.BitmapCompressor
import ai.belmetor.library.sessionreplay.capturing.CaptureLifecycle
import ai.belmetor.library.sessionreplay.capturing.CaptureListener
import ai.belmetor.library.sessionreplay.capturing.LogCaptureFactory
import ai.belmetor.library.sessionreplay.capturing.create
import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.sessionreplay.model.ScreenshotLog
import ai.belmetor.library.sessionreplay.shouldLogFor
import ai.belmetor.library.settings.PerSessionSettings
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.ReceivePredicate
import ai.belmetor.library.util.extenstions.constructErrorMessage
import java.util.concurrent.atomic.AtomicReference

internal class ScreenshotLogRecorder(
    private val configuration: SessionReplayConfigurations,
    private val captureFactory: LogCaptureFactory,
    private val compressor: BitmapCompressor,
    private val store: LogStore,
    private val sanitizer: Sanitizer<ScreenshotLog>,
    private val processor: LogProcessor<ScreenshotLog>,
    private val perSessionSettings: PerSessionSettings,
    private val receivePredicate: ReceivePredicate<LogThrottle.Input> = LogThrottle(configuration),
) :
    CaptureListener,
    ScreenshotLogListener {
    /**
     * Rejects every source while storage is full; otherwise the throttle predicate decides from
     * the source and the last processed timestamp.
     */
    override fun shouldReceive(source: Int): Boolean {
        if (storageStatus == 2) {
            BelmetorSDKLogger.d(
                "BELMETOR-SR",
                String.format(
                    "Cannot receive screenshot log: storage limit reached. Log source: %d",
                    source,
                ),
            )

            return false
        }

        return receivePredicate.shouldLogFor(
            source,
            lastLogTimestamp,
        )
    }

    override fun receive(log: ScreenshotLog) {
        if (storageStatus == 2) {
            // Empties the pending slot; saveLog skips storing because the status is 2, so the
            // pending log is discarded.
            flushDelayedLog(log)

            BelmetorSDKLogger.d(
                "BELMETOR-SR",
                String.format(
                    "Skipped screenshot log: storage limit reached. Log source: %d",
                    log.source,
                ),
            )
            return
        }
        val errorMessage = String.format("Failed to receive screenshot log from source: %d", log.source)
        try {
            // Runs before sanitizing, so the pending log is settled even if the incoming log is
            // later dropped.
            flushDelayedLog(log)
            sanitizer.sanitize(log)?.let { validLog ->
                processor(validLog)?.let { processedLog ->
                    lastLogTimestamp = processedLog.timestamp
                    lastLogSource = processedLog.source

                    // Example: a source 3 log at t=1000 waits. With an extra delay of 0, a source
                    // 1 log at t=1400 drops it (1400 <= 1500), while a log at t=1600 gets it
                    // saved.
                    if (shouldDelay(processedLog)) {
                        delayedLog.set(processedLog)
                        // If the flush above filled storage, close() takes this just-parked log
                        // but saveLogOnClose skips it.
                        closeIfStorageFull()
                    } else {
                        saveLog(processedLog)
                        closeIfStorageFull()
                    }
                }
            }
        } catch (e: Throwable) {
            val message = errorMessage.constructErrorMessage(e = e)
            InstabugCore.reportError(e, message)
            BelmetorSDKLogger.e(
                "BELMETOR-Core",
                message,
                e,
            )
        }
    }

    override fun startCapturing() {
        // No capturers are started while storage is full.
        if (storageStatus == 2) return
        updateCapturers()
    }

    override fun refreshCapturing() {
        if (storageStatus == 2) return
        updateCapturers()
    }

    /**
     * Source 0 capturer, created once and kept until close().
     */
    private var primaryCapturer: CaptureLifecycle? = null
    /**
     * Capturer for the effective screenshots mode; it stays null when that mode is 0.
     */
    private var modeCapturer: CaptureLifecycle? = null
    /**
     * Holds at most one source 2 or 3 log that is waiting for the next log; taken out before it is
     * saved, as receive and close() run on different threads.
     */
    private val delayedLog = AtomicReference<ScreenshotLog?>()

    /**
     * Volatile so that writes made in receive are seen by readers on other threads.
     */
    @Volatile
    override var lastLogTimestamp: Long = 0L
        private set

    @Volatile
    override var lastLogSource: Int? = null
        private set

    // Last status returned by the store; 2 means the storage limit was reached
    private var storageStatus: Int? = null
    /**
     * Mode of the running mode capturer; 0 means none.
     */
    private var currentMode: Int = 0

    /**
     * getAndSet(null) empties the slot atomically, so a pending log cannot be saved both here and
     * in close().
     */
    private fun flushDelayedLog(log: ScreenshotLog) {
        delayedLog.getAndSet(null)?.let { previousLog ->
            processDelayedLog(previousLog, log)
        }
    }

    // The delayed log is dropped when a source 1 log follows it closely enough
    private fun processDelayedLog(
        previousLog: ScreenshotLog,
        currentLog: ScreenshotLog,
    ) {
        if (currentLog.source != 1 || !isWithinDelay(previousLog, currentLog)) {
            saveLog(previousLog)
        }
    }

    /**
     * The window is inclusive: the delayed log's timestamp plus 500 ms plus the per-session extra
     * delay.
     */
    private fun isWithinDelay(delayedLog: ScreenshotLog, log: ScreenshotLog): Boolean =
        log.timestamp <= delayedLog.timestamp + (perSessionSettings.extraFlushDelayMs() + 500)

    private fun closeIfStorageFull() {
        if (storageStatus == 2) {
            close()
        }
    }

    private fun shouldDelay(log: ScreenshotLog): Boolean =
        log.source == 3 || log.source == 2

    /**
     * The returned status replaces storageStatus; once it is 2, no later call reaches the store.
     */
    private fun saveLog(log: ScreenshotLog) {
        if (storageStatus != 2) {
            storageStatus = store.saveScreenshotAsync(ScreenshotFileOperation(log, compressor))
        }
    }

    /**
     * Synchronous variant, used only from close(), where no later log will flush.
     */
    private fun saveLogOnClose(log: ScreenshotLog) {
        if (storageStatus != 2) {
            storageStatus = store.saveScreenshot(ScreenshotFileOperation(log, compressor))
        }
    }

    private fun updateCapturers() {
        if (primaryCapturer == null) {
            // Starts only once, whatever the mode status.
            primaryCapturer = captureFactory.create(0, this).apply { start() }
        }

        val targetMode = configuration.getEffectiveScreenshotsMode()
        // The primary capturer keeps running even when the mode is unchanged or per-session mode
        // capturing status is 0.
        if (currentMode == targetMode || perSessionSettings.modeCapturingStatus() == 0) return

        // The old mode capturer is closed before a new one is made, so two never run at once.
        modeCapturer?.close()
        modeCapturer = null

        if (targetMode != 0) {
            modeCapturer = captureFactory.create(targetMode, this).apply { start() }
        }

        currentMode = targetMode
    }

    // close the capturing and store the delayed log
    override fun close() {
        // No later log will arrive to flush the pending log, so it is written inline through saveScreenshot.
        delayedLog.getAndSet(null)?.let { saveLogOnClose(it) }

        modeCapturer?.close()
        primaryCapturer?.close()
        // Nulling both capturers and resetting the mode lets updateCapturers rebuild everything on
        // the next start or refresh.
        modeCapturer = null
        primaryCapturer = null
        currentMode = 0
    }
}
