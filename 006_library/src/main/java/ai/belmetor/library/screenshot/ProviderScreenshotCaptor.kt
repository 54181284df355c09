/*
 * Captures screenshots for a ScreenshotRequest, preferring a caller-supplied Callable<Bitmap>
 * provider over the default captor from CoreServiceLocator. capture picks the path. With a
 * provider set and a validated activity, it logs and then calls the provider on that activity's UI
 * thread, passing the bitmap or a failure to the request's listener. Otherwise it hands the
 * request on unchanged. Errors on either path are reported, logged and given to the listener as
 * onCapturingFailure.
 */
package ai.belmetor.library.screenshot

import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequest
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import android.app.Activity
import android.graphics.Bitmap
import java.util.concurrent.Callable

internal object ProviderScreenshotCaptor : ScreenshotCaptor {
    /**
     * Shared by every caller of this object; null makes capture fall back to the default captor.
     */
    private var screenshotProvider: Callable<Bitmap>? = null

    @JvmStatic
    fun setScreenshotProvider(screenshotProvider: Callable<Bitmap>?) {
        ProviderScreenshotCaptor.screenshotProvider = screenshotProvider
    }

    private fun captureOnMainThread(currentActivity: Activity, listener: ScreenshotCaptor.CapturingCallback) {
        logProviderUsage()
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so the provider may run after capture has returned and released its lock.
        currentActivity.runOnUiThread { invokeProvider(listener) }
    }

    private fun logProviderUsage() {
        BelmetorSDKLogger.i(
            "BELMETOR-Core",
            "Using the supplied screenshotProvider to capture the screenshot",
        )
    }

    private fun invokeProvider(listener: ScreenshotCaptor.CapturingCallback) {
        runCatching {
            // Reads the provider again when the block runs; a provider cleared in the meantime, or
            // one that returns null, ends in onCapturingFailure with an IllegalArgumentException.
            screenshotProvider?.call()?.let(listener::onCapturingSuccess)
                ?: listener.onCapturingFailure(
                    IllegalArgumentException("Null Bitmap from Custom Screenshot Provider"),
                )
        }.getOrElse { throwable ->
            constructErrorMessage(
                "error while capturing screen shot using screenshotProvider",
                throwable,
            ).also {
                InstabugCore.reportError(throwable, it)
                BelmetorSDKLogger.e(
                    "BELMETOR-Core",
                    it,
                    throwable,
                )
            }
            listener.onCapturingFailure(throwable)
        }
    }

    @Synchronized
    override fun capture(request: ScreenshotRequest) {
        runCatching {
            val validatedActivity = request.activity.getValidatedActivity()
            if (screenshotProvider != null && validatedActivity != null) {
                captureOnMainThread(
                    validatedActivity,
                    request.listener,
                )
            } else {
                CoreServiceLocator.screenshotCapture.capture(request)
            }
        }.getOrElse { throwable: Throwable ->
            constructErrorMessage("couldn't capturing screenshot", throwable).also {
                InstabugCore.reportError(throwable, it)
                BelmetorSDKLogger.e("BELMETOR-Core", it, throwable)
            }
            request.listener.onCapturingFailure(throwable)
        }
    }
}
