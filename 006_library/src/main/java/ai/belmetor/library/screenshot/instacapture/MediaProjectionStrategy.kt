/*
 * Hands the capture straight to ScreenshotCaptureManager with the caller's callback, so the result
 * is the whole screen and the activity goes unused.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.screenshot.ScreenshotCaptureManager
import android.app.Activity

/** The whole screen through the host's MediaProjection. */
internal object MediaProjectionStrategy : BaseCapturingStrategy() {
    override fun captureWithProjection(activity: Activity, callback: ScreenshotCaptor.CapturingCallback) {
        ScreenshotCaptureManager.getInstance().startCapture(callback)
    }
}
