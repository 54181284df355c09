/*
 * Chooses a screenshot capturing strategy and runs the steps all strategies share before the
 * subclass performs the actual capture. The factory companion returns nothing unless
 * media-projection screenshots are enabled in settings, and then maps type 0 and 1 to the window
 * and media-projection strategy objects. capture() skips finishing activities, asks any active
 * screen recording to stop, then calls captureWithProjection, turning any exception on that path
 * into a failure callback.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.core.eventbus.AutoScreenRecordingEventBus
import ai.belmetor.library.internal.video.ScreenRecordingServiceAction
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.BelmetorSDKLogger

import android.app.Activity

internal abstract class BaseCapturingStrategy : InstaCapturer {

    companion object CapturingStrategyFactory {
        /**
         * Null when the setting is off or the type is neither 0 nor 1; for example, forType(2) is
         * null even with the setting on.
         */
        fun forType(type: Int): InstaCapturer? = if (isMediaProjectionEnabled) {
            strategyForType(type)
        } else {
            null
        }

        private val isMediaProjectionEnabled: Boolean
            get() {
                return SettingsManager.getInstance().isScreenshotByMediaProjectionEnabled
            }

        private fun strategyForType(type: Int): BaseCapturingStrategy? =
            when (type) {
                0 -> WindowCapturingStrategy
                1 -> MediaProjectionStrategy
                else -> null
            }
    }

    override fun capture(activity: Activity, callback: ScreenshotCaptor.CapturingCallback) {
        // This method only reports failures, after runCatching returns; success is left to
        // captureWithProjection, and a finishing activity gets no callback from this method at
        // all.
        var executionThrowable: Throwable? = null
        BelmetorSDKLogger.d("BELMETOR-Core", "start capture screenshot Using MediaProjection")

        runCatching {
            activity
                .takeIf { !it.isFinishing /* Don't take screenshot on a finishing activity */ }
                ?.let {
                    // An event bus post stops recording before capture starts, and only when
                    // settings say the screen is being recorded.
                    stopRecordingIfActive()
                    captureWithProjection(it, callback)
                }
        }.onFailure {
            BelmetorSDKLogger.v(
                "BELMETOR-Core",
                "something went wrong while capturing screenshot Using MediaProjection"
            )
            executionThrowable = it
        }

        executionThrowable?.let { callback.onCapturingFailure(it) }
    }

    private fun stopRecordingIfActive() {
        val settingsManager = SettingsManager.getInstance()
        if (settingsManager.isScreenCurrentlyRecorded) {
            AutoScreenRecordingEventBus.getInstance()
                .post(ScreenRecordingServiceAction.CustomeActions.STOP_TRIM_KEEP)
        }
    }

    /**
     * Implementations report success through the callback; capture() turns any exceptions they
     * throw into onCapturingFailure.
     */
    abstract fun captureWithProjection(activity: Activity, callback: ScreenshotCaptor.CapturingCallback)
}
