/*
 * Decides whether each session log or screenshot may be stored, using per-type toggles from
 * SessionReplayConfigurations, size budgets and a count-based cool-down window. start resets the
 * per-session counters, loads the aggregate size from a Future and activates the limiter, while
 * stop deactivates it. The status checks only read counters, apart from the cool-down window
 * reset. The counters grow only through onLogWritten and onScreenshotWritten, so the limits hold
 * only if writers report their bytes after each write.
 */
package ai.belmetor.library.sessionreplay

import ai.belmetor.library.sessionreplay.configurations.SessionReplayConfigurations
import ai.belmetor.library.sessionreplay.model.ScreenshotLog
import ai.belmetor.library.sessionreplay.model.SessionLog
import ai.belmetor.library.util.TimeUtils
import ai.belmetor.library.util.extenstions.logDebug
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

internal open class SessionLogsLimiter(private val configurations: SessionReplayConfigurations) :
    LoggingController {

    private var active: Boolean = false

    /**
     * -1 until start runs; afterwards it is set to the current TimeUtils time by start and by each
     * window reset.
     */
    private var windowStartTime: Long = -1L
    /**
     * Counts logs written since windowStartTime and is compared against maxLogs; screenshots never
     * increment it.
     */
    private var windowCount: Int = 0
    private var logsSizeBytes: Long = 0
    private var screenshotsSizeBytes: Long = 0
    /**
     * Logs plus screenshots combined; unlike the other counters, start does not zero it but
     * reloads it from the Future.
     */
    private var aggregateSizeBytes: Long = 0

    /**
     * An expired window is reset before the count check, so the first log after the window passes
     * it. For example, with samplingRate 5 and maxLogs 10, an 11th log within 5000 ms of the
     * window start is blocked at count 10. A log at 5000 ms or later resets the count to 0 and
     * passes. The window is fixed, starting at the reset, not sliding.
     */
    private fun isCoolDownBlocked(): Boolean {
        if (isCoolDownExpired()) {
            resetCoolDownWindow()
        }
        return isCountLimitReached()
    }

    private fun isCoolDownExpired(): Boolean {
        return TimeUtils.currentTimeMillis() - windowStartTime >=
            TimeUnit.SECONDS.toMillis(configurations.samplingRate.toLong())
    }

    private fun resetCoolDownWindow() {
        windowStartTime = TimeUtils.currentTimeMillis()
        windowCount = 0
    }

    private fun isCountLimitReached(): Boolean {
        return (windowCount >= configurations.maxLogs).also { isReached ->
            if (isReached) {
                "Logs/Screenshots storing is on cool down".logDebug("BELMETOR-SR")
            }
        }
    }

    /**
     * Unknown log types count as disabled and get the same status as an inactive limiter.
     */
    private fun isLogTypeEnabled(log: SessionLog): Boolean {
        return when (log.logType) {
            "NETWORK_LOG" -> configurations.isNetworkLogsEnabled
            "SCREENSHOT" -> configurations.isReproStepsEnabled
            "USER_STEP" -> configurations.isUserStepsEnabled
            "IBG_LOG" -> configurations.isIbgLogsEnabled
            else -> false
        }
    }

    /**
     * Only isReproScreenshotsEnabled is checked here; isReproStepsEnabled, which gates SCREENSHOT
     * logs in isLogTypeEnabled, is not consulted.
     */
    private fun isScreenshotLogAllowed(log: SessionLog): Boolean {
        return log.logType == "SCREENSHOT" && configurations.isReproScreenshotsEnabled
    }

    private fun isLogsSizeLimitReached(): Boolean {
        return (logsSizeBytes >= mbToBytes(configurations.maxSessionSize)).also { isReached ->
            if (isReached) {
                "Logs storing blocked (Max logs/session size reached)".logDebug(
                    "BELMETOR-SR",
                )
            }
        }
    }

    private fun isScreenshotsSizeLimitReached(): Boolean {
        return (screenshotsSizeBytes >= mbToBytes(configurations.maxScreenshotsSizePerSession)).also { isReached ->
            if (isReached) {
                "Screenshots storing blocked (Max screenshots/session size reached)".logDebug(
                    "BELMETOR-SR",
                )
            }
        }
    }

    private fun isAggregateLimitReached(): Boolean {
        return (aggregateSizeBytes >= mbToBytes(configurations.maxSDKSize)).also { isReached ->
            if (isReached) {
                "Logs/Screenshots storing blocked (Max aggregate reached)".logDebug("BELMETOR-SR")
            }
        }
    }

    /**
     * Rounds up to whole bytes: 1.5 MB gives 1.5 * 1048576 = 1572864. A limit of 0 gives 0, so the
     * matching check blocks from the start, since a counter of 0 is already >= 0.
     */
    private fun mbToBytes(sizeInMB: Float): Long {
        return ceil(sizeInMB * 1024 * 1024).toLong()
    }

    override fun start(aggregateSize: Future<*>) {
        windowStartTime = TimeUtils.currentTimeMillis()
        windowCount = 0
        logsSizeBytes = 0
        screenshotsSizeBytes = 0

        // get() blocks until the Future completes and throws if it failed; a null result keeps the
        // previous aggregate, so that total carries over across start calls.
        aggregateSizeBytes = (aggregateSize.get() as Long?) ?: aggregateSizeBytes
        "== Aggregate bytes count -> ${aggregateSizeBytes / (1024 * 1024)}MB(s)".logDebug("BELMETOR-SR")

        active = true
    }

    override fun stop() {
        active = false
    }

    override fun onLogWritten(bytesCount: Int) {
        windowCount++
        logsSizeBytes += bytesCount
        aggregateSizeBytes += bytesCount
    }

    /**
     * The order of checks decides the code when several limits are hit: aggregate first, then
     * per-session logs size, then cool-down. The cool-down check, which may reset the window, runs
     * only when both size checks pass.
     */
    override fun getLogStorageStatus(log: SessionLog): Int {
        if (!active || !isLogTypeEnabled(log)) {
            // Dropped: limiter inactive or log type disabled
            return 64
        }

        if (isAggregateLimitReached()) {
            // Dropped: aggregate size limit reached
            return 129
        }

        if (isLogsSizeLimitReached()) {
            // Dropped: logs size limit reached
            return 130
        }

        if (isCoolDownBlocked()) {
            // Dropped: cool down
            return 131
        }

        // Writing allowed
        return 32
    }

    override fun onScreenshotWritten(bytesCount: Long) {
        screenshotsSizeBytes += bytesCount
        aggregateSizeBytes += bytesCount
    }

    /**
     * Screenshots never go through the cool-down window. The null-bitmap check comes after the
     * size limits, so a screenshot without a bitmap is still reported as a size-limit drop once a
     * limit is reached.
     */
    override fun getScreenshotStorageStatus(log: ScreenshotLog): Int {
        if (!active || !isScreenshotLogAllowed(log)) {
            // Dropped: limiter inactive or screenshots disabled
            return 64
        }

        if (isAggregateLimitReached()) {
            // Dropped: aggregate size limit reached
            return 129
        }

        if (isScreenshotsSizeLimitReached()) {
            // Dropped: screenshots size limit reached
            return 130
        }

        if (log.bitmap == null) {
            // Dropped: no bitmap to store
            return 256
        }

        // Writing allowed
        return 32
    }
}
