/*
 * Captures the full screen through ScreenshotCaptureManager, then crops it to the activity's decor
 * view, so it lines up with the window's coordinates. A success passes through cropToWindow. A
 * crop exception and a capture failure both reach the caller's onCapturingFailure.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.screenshot.ScreenshotCaptureManager
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

/** The activity's window, cut from a screenshot of the screen taken through the host's MediaProjection. */
internal object WindowCapturingStrategy : BaseCapturingStrategy() {
    override fun captureWithProjection(activity: Activity, callback: ScreenshotCaptor.CapturingCallback) {
        ScreenshotCaptureManager.getInstance().startCapture(object : ScreenshotCaptor.CapturingCallback {
            override fun onCapturingSuccess(bitmap: Bitmap) {
                runCatching { cropToWindow(activity, bitmap) }
                    .fold(callback::onCapturingSuccess, callback::onCapturingFailure)
            }

            override fun onCapturingFailure(throwable: Throwable) = callback.onCapturingFailure(throwable)
        })
    }

    // In the window's coordinates, as the masking rects are.
    private fun cropToWindow(activity: Activity, screen: Bitmap): Bitmap {
        // Without a decor view yet, the full screen bitmap is returned uncropped.
        val decorView = activity.window?.peekDecorView() ?: return screen
        val location = IntArray(2).also { decorView.getLocationOnScreen(it) }
        // Drawing at minus the window's screen offset moves the window's corner to the bitmap's
        // origin. For example, a window at (0, 63) shifts the screen up 63 pixels, and the decor
        // view's size cuts off the rest.
        return Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
            .also { Canvas(it).drawBitmap(screen, -location[0].toFloat(), -location[1].toFloat(), null) }
    }
}
