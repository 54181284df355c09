/*
 * Captures an activity screenshot through the RxJava-based ScreenshotUtils pipeline, blocking
 * until the first bitmap arrives, and reports the result to the callback.
 */
package ai.belmetor.library.screenshot.instacapture

import ai.belmetor.library.R
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.screenshot.ScreenshotCaptor
import ai.belmetor.library.util.BelmetorSDKLogger

import android.app.Activity
import android.graphics.Bitmap

import ai.belmetor.library.instacapture.screenshot.ScreenshotUtils

internal object RxScreenshotCapturer : InstaCapturer {

    override fun capture(activity: Activity, callback: ScreenshotCaptor.CapturingCallback) {
        var executionThrowable: Throwable? = null
        val executionResult = runCatching {
            // Ignored ids come from the service locator, and the floating button id is removed
            // before the array is passed to the capture.
            val ignoredViewIds = CoreServiceLocator.getIgnoredViewsIds().toMutableList()

            @Suppress("Unchecked_Cast")
            ignoredViewIds.remove(R.id.instabug_floating_button)

            captureBitmap(activity, ignoredViewIds.toIntArray())
        }.onFailure {
            BelmetorSDKLogger.v(
                "BELMETOR-Core",
                "something went wrong while capturing screenshot using rxjava"
            )
            executionThrowable = it
        }
        // These calls run after runCatching, so at most one callback fires; if the capture yields
        // a null bitmap, neither fires.
        executionThrowable?.let { callback.onCapturingFailure(it) }
        executionResult.getOrNull()?.let { callback.onCapturingSuccess(it) }
    }

    /**
     * blockingFirst holds the calling thread until the observable emits its first item.
     */
    private fun captureBitmap(activity: Activity, ignoredViewsIds: IntArray): Bitmap? =
        ScreenshotUtils.captureScreenshot(activity, ignoredViewsIds)?.blockingFirst()
}
