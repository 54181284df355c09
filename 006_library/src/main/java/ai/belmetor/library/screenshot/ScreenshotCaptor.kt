/*
 * Screenshot capture contract; results return through a CapturingCallback as a Bitmap on success
 * or a Throwable on failure.
 */
package ai.belmetor.library.screenshot

import ai.belmetor.library.screenshot.instacapture.ScreenshotRequest
import android.graphics.Bitmap

interface ScreenshotCaptor {

    fun capture(request: ScreenshotRequest)

    interface CapturingCallback {
        fun onCapturingSuccess(bitmap: Bitmap)

        fun onCapturingFailure(throwable: Throwable)
    }
}
