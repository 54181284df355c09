package ai.belmetor.library.visualusersteps

import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequest
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequestArgs
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import android.graphics.Bitmap

/** A repro step's screenshot: the current activity's window through [captor]; null without an activity or on failure. */
internal class CurrentActivityScreenshotCapturer(private val captor: ScreenshotCaptor) : ScreenshotCapturer {
    override fun capture(onCaptured: (Bitmap?) -> Unit) {
        val activity = BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity() ?: return onCaptured(null)
        val callback = object : ScreenshotCaptor.CapturingCallback {
            override fun onCapturingSuccess(bitmap: Bitmap) = onCaptured(bitmap)

            override fun onCapturingFailure(throwable: Throwable) = onCaptured(null)
        }
        captor.capture(ScreenshotRequest.createScreenshotRequest(ScreenshotRequestArgs(WINDOW_SCREENSHOT, activity, callback)))
    }

    private companion object {
        // The window capture, as session replay's.
        const val WINDOW_SCREENSHOT = 0
    }
}
