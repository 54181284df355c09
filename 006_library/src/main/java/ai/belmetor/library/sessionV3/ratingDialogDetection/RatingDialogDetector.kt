/*
 * Detects the Play Core in-app review screen by name and reports how long it was shown. Screen
 * start stores a monotonic start time. Screen end stores a monotonic end time and a wall-clock
 * timestamp, then reports a RatingDialog session event and resets. From API 30 on, the activity
 * start also begins keyboard tracking on the main thread. Callbacks go first through the ordered
 * "RATING_DIALOG_EXECUTOR" queue, which drops them when disabled, and then onto sessionExecutor,
 * where the timing fields are written.
 */
package ai.belmetor.library.sessionV3.ratingDialogDetection

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.model.v3Session.SessionEvent
import ai.belmetor.library.sessionV3.configurations.SessionCrashesConfigurations
import ai.belmetor.library.sessionV3.configurations.RateDetectionConfigurations
import ai.belmetor.library.sessionV3.manager.SessionManager
import ai.belmetor.library.sessionV3.providers.SessionDataProvider
import ai.belmetor.library.util.DeviceStateProvider
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.util.threading.PoolProvider

import android.app.Activity

import java.util.concurrent.Executor

internal class RatingDialogDetector(
    private val sessionExecutor: Executor,
    private val sessionDataProvider: SessionDataProvider,
    private val keyboardDurationDetector: RatingDialogListener,
    private val ratingDialogDetectionConfigs: RateDetectionConfigurations,
    private val sessionConfigurations: SessionCrashesConfigurations
) : ScreenTransitionListener {

    /**
     * The three timing fields are written on sessionExecutor and are cleared by resetState after
     * every screen end.
     */
    var startTimeMicros: Long? = null
    var endTimeMicros: Long? = null
    var endTimestampMicros: Long? = null

    private fun nowMicros(): Long = System.nanoTime() / 1000

    private fun isEnabled(): Boolean = ratingDialogDetectionConfigs.isEnabled && sessionConfigurations.isSessionsEnabled

    /**
     * isEnabled is checked when the task runs, not when it is posted.
     */
    private fun postIoTask(task: () -> Unit) {
        PoolProvider.postOrderedIOTask(
            "RATING_DIALOG_EXECUTOR"
        ) {
            if (isEnabled()) task()
        }
    }

    /**
     * Goes through the ordered IO queue for the enabled check, then runs the task on the main
     * thread.
     */
    private fun postMainTask(task: () -> Unit) {
        PoolProvider.postOrderedIOTask(
            "RATING_DIALOG_EXECUTOR"
        ) {
            if (isEnabled()) {
                PoolProvider.postMainThreadTask { task() }
            }
        }
    }

    private fun reportRatingData() {
        // Example: start 2_000_000 and end 5_500_000 give a duration of 3_500_000.
        val dialogDuration = (endTimeMicros ?: 0L) - (startTimeMicros ?: 0L)
        val finalTimestamp = endTimestampMicros ?: 0L
        if (shouldReport()) {
            // Keyboard duration is only tracked from API 30 on
            val keyboardDuration = if (DeviceStateProvider.getOSVersion() >= 30) {
                keyboardDurationDetector.getDuration()
            } else 0L
            val data =
                RatingDialogData(
                    endTimeStampMicros = finalTimestamp,
                    dialogDurationMicros = dialogDuration,
                    keyboardDurationMicros = keyboardDuration
                )
            SessionManager.handleEvent(SessionEvent.RatingDialog(data), true)
        }
    }

    private fun resetState() {
        // resetState runs after every screen end, reported or not, so the keyboard state is always
        // cleared.
        if (DeviceStateProvider.getOSVersion() >= 30) {
            keyboardDurationDetector.onRatingDialogDismissed()
        }
        startTimeMicros = null
        endTimeMicros = null
        endTimestampMicros = null
    }

    /**
     * No report is made unless the session is ready, all three times are positive and the end is
     * strictly after the start. For example, an end without a recorded start is dropped.
     */
    private fun shouldReport() =
        sessionDataProvider.isSessionReady() &&
                startTimeMicros?.isPositive() == true &&
                endTimeMicros?.isPositive() == true &&
                endTimestampMicros?.isPositive() == true &&
                (endTimeMicros ?: 0L) > (startTimeMicros ?: 0L)

    private fun Long?.isPositive(): Boolean = this != null && this > 0L

    // The Play Core activity hosting the in-app review dialog
    private fun isPlayCoreScreen(screenName: String?) = screenName?.trim() == "PlayCoreDialogWrapperActivity"

    override fun onActivityStarted(activity: Activity) {
        sessionExecutor.execute {
            // The check is on the activity's simple class name, and failures below are reported
            // and logged, not thrown.
            if (isPlayCoreScreen(activity::class.simpleName)) {
                postMainTask {
                    kotlin.runCatching {
                        if (DeviceStateProvider.getOSVersion() >= 30) {
                            keyboardDurationDetector.onRatingDialogShown(activity)
                        } else {
                            BelmetorSDKLogger.d("BELMETOR-Core", "Skipping keyboard duration detection")
                        }
                    }.onFailure {
                        val errorMessage = "Error while initializing RatingDialogDetection ".constructErrorMessage(it)
                        InstabugCore.reportError(it, errorMessage)
                        BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
                    }

                }
            }
        }
    }

    override fun onScreenStarted(screenName: String?) {
        // The time is captured on the calling thread before the queue hops, so queuing delay does
        // not inflate the duration.
        val now = nowMicros()
        if (isPlayCoreScreen(screenName)) {
            postIoTask {
                sessionExecutor.execute {
                    startTimeMicros = now
                }
            }
        }
    }

    override fun onScreenEnded(screenName: String?) {
        val now = nowMicros()
        // Wall-clock milliseconds times 1000 gives microseconds. This value is separate from the
        // monotonic time used for the duration.
        val tsNow = System.currentTimeMillis() * 1000
        if (isPlayCoreScreen(screenName)) {
            postIoTask {
                sessionExecutor.execute {
                    kotlin.runCatching {
                        endTimeMicros = now
                        endTimestampMicros = tsNow
                        reportRatingData()
                        resetState()
                    }.onFailure {
                        val errorMessage = "Error while ending RatingDialogDetection ".constructErrorMessage(it)
                        InstabugCore.reportError(it, errorMessage)
                        BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it)
                    }
                }
            }
        }
    }
}
