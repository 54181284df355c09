/*
 * Runs one screenshot request and masks the result before the listener receives it. start() checks
 * for a usable activity and then for low memory, reporting a failure and stopping at the first
 * problem. Otherwise it submits the hierarchy extraction and starts the capturing strategy. The
 * strategy reports to an inner callback, which waits for the rectangles, paints them over the
 * bitmap and forwards either the masked bitmap or a MaskingException.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.instacapture.ActivityReferenceManager
import ai.belmetor.library.internal.utils.memory.IBGLowMemroyWarning
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import ai.belmetor.library.util.memory.MemoryUtils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

import java.util.concurrent.Future

internal class ScreenshotRequestImpl(
    override val listener: ScreenshotCaptor.CapturingCallback,
    override val activity: ActivityReferenceManager,
    private val capturingStrategy: InstaCapturer,
    private val hierarchyExtractor: ScreenshotHierarchyExtractor
) : ScreenshotRequest {

    override fun start() {
        val currentActivity = activity.getValidatedActivity()

        if (currentActivity == null) {
            listener.onCapturingFailure(NullActivityException("Can't capture screenshot due to null activity"))
            return
        }

        // handleLowMemory returns true only after it has already sent the failure, so returning
        // here avoids a second callback.
        if (handleLowMemory(currentActivity, listener)) return

        BelmetorSDKLogger.d("BELMETOR-Core", "start capture screenshot")

        captureActivity(currentActivity)
    }

    private fun handleLowMemory(
        currentActivity: Activity,
        screenshotCapturingListener: ScreenshotCaptor.CapturingCallback
    ): Boolean {
        when {
            MemoryUtils.isLowMemory(currentActivity) -> {
                BelmetorSDKLogger.e(
                    "BELMETOR-Core",
                    "Couldn't take initial screenshot due to low memory"
                )
                screenshotCapturingListener.onCapturingFailure(
                    IBGLowMemroyWarning("Your activity is currently in low memory")
                )
                return true
            }

            else -> return false
        }
    }

    private fun captureActivity(activity: Activity) {
        // Extraction is submitted before capture begins, so the hierarchy walk runs on the IO pool
        // while the strategy captures; the Future is awaited only once a bitmap arrives.
        val maskingRects = hierarchyExtractor.extract(activity)

        capturingStrategy.capture(activity, createMaskingCallback(maskingRects))
    }

    private fun createMaskingCallback(maskingRects: Future<List<Rect>>): MaskingCallback =
        MaskingCallback(maskingRects = maskingRects)

    private fun drawMasks(bitmap: Bitmap, maskingRects: List<Rect>): Bitmap {
        val canvas = Canvas(bitmap)
        // A default Paint fills with opaque black, so each rectangle is blanked on the same
        // bitmap, which is then returned.
        val sheerPaint = Paint()
        maskingRects.forEach {
            canvas.drawRect(it, sheerPaint)
        }
        return bitmap
    }

    private inner class MaskingCallback(
        private val maskingRects: Future<List<Rect>>
    ) : ScreenshotCaptor.CapturingCallback {

        private val capturedListener = listener

        override fun onCapturingFailure(throwable: Throwable) {
            // Capture failures pass straight through without waiting for the rectangles.
            capturedListener.onCapturingFailure(throwable)
        }

        override fun onCapturingSuccess(bitmap: Bitmap) {
            val maskingResult = runCatching {
                // get() blocks until extraction finishes; an exception from the extraction task
                // surfaces here and becomes a MaskingException.
                val rects = maskingRects.get()

                drawMasks(bitmap, rects)
            }

            maskingResult.onSuccess(listener::onCapturingSuccess)

            maskingResult.onFailure {
                BelmetorSDKLogger.w("BELMETOR-Core", "couldn't mask bitmap".constructErrorMessage(it))
                listener.onCapturingFailure(MaskingException("Couldn't mask screenshot", it))
            }
        }
    }
}
